/*
 * Fixes an ExportEntry's kind to "folder" and stores the folder path in a map under "type" and
 * "path" keys.
 */
package t3.utils.export;

import java.util.HashMap;
import java.util.Map;

/** The container of a script job's outputs: the folder each unit's .txt file is written to. */
public class SharedUserItem extends ExportEntry {

	public static final String FOLDER = "folder";

	public SharedUserItem(String folder) {
		super(FOLDER, folder);
	}

	public Map toMap() {
		Map map = new HashMap<>();
		map.put("type", getType());
		map.put("path", getPath());
		return map;
	}

	public static SharedUserItem fromMap(Map map) {
		// The stored "type" is ignored; a null map gives an empty path, and a map without "path"
		// gives a null one.
		return new SharedUserItem(map == null ? "" : (String) map.get("path"));
	}
}
