/*
 * Holds a changeable format and path, renders them as text for display, and converts them to and
 * from a map for storage.
 */
package t3.utils.export;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an export goes: a folder (JSON, CSV and BSON dump files, one a collection) or, for a BSON
 * archive, the archive file; and the format.
 */
public class ExportTarget {

	private ExportFormat format;
	private String path;

	public ExportTarget(ExportFormat format, String path) {
		this.format = format;
		this.path = path;
	}

	public ExportFormat getFormat() {
		return format;
	}

	public void setFormat(ExportFormat format) {
		this.format = format;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String describe() {
		return format.getLabel() + " to " + path;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		// Stores the constant name rather than the label, because fromMap reads it back with
		// valueOf.
		map.put("format", format.name());
		map.put("path", path);
		return map;
	}

	public static ExportTarget fromMap(Map map) {
		// valueOf throws NullPointerException when "format" is absent, and
		// IllegalArgumentException when it names no constant, such as a label.
		return new ExportTarget(ExportFormat.valueOf((String) map.get("format")), (String) map.get("path"));
	}

	@Override
	public String toString() {
		return describe();
	}
}
