/*
 * A plain HashMap from shown names to real names; putting a shown name again overwrites its
 * earlier real name.
 */
package t3.utils.editor;

import java.util.HashMap;
import java.util.Map;

/** Names shown to the user mapped to the names they stand for (e.g. an alias to a field path). */
public class NameMapper {
	private final Map<String, String> names = new HashMap<>();

	public void put(String shownName, String realName) {
		names.put(shownName, realName);
	}

	/** The real name for the shown one; null when it is not mapped. */
	public String lookup(String shownName) {
		return names.get(shownName);
	}
}
