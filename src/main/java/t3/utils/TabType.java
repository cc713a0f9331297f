/*
 * Gives the index and GridFS tab types their title prefix.
 */
package t3.utils;

/** The kinds of tab decorated by {@link TabDecorator}: the prefix of their titles. */
public enum TabType {
	INDEX("Index"),
	BUCKET("GridFS");

	private final String prefix;

	TabType(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
