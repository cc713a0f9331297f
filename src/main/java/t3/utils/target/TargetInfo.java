/*
 * Reads the product name from a system property on every call, treating an unset or blank value as
 * MongoDB and trimming the rest.
 */
package t3.utils.target;

/**
 * The database product this build of the program is for: the system property eldanex.target
 * (e.g. "Amazon DocumentDB"); unset for plain MongoDB.
 */
public final class TargetInfo {

	private TargetInfo() {
	}

	/** The product's name, or null for MongoDB. */
	public static String getDatabaseName() {
		String target = System.getProperty("eldanex.target");
		return target == null || target.isBlank() ? null : target.trim();
	}
}
