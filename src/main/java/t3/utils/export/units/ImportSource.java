/*
 * An immutable pair of an optional file path and a description. toString returns the description,
 * so the object displays as that text.
 */
package t3.utils.export.units;

/**
 * Where a unit's data comes from. For SQL sources there is no file: the path is null and the
 * description names the table or query.
 */
public class ImportSource {

	private final String path;
	private final String description;

	public ImportSource(String path, String description) {
		this.path = path;
		this.description = description;
	}

	/** The source file, or null when the source is not a file. */
	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
