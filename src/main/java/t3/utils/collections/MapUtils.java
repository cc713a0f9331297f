/*
 * Finds which of the required keys a map lacks and returns them in sorted order.
 */
package t3.utils.collections;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Map helpers. */
public final class MapUtils {

	private MapUtils() {
	}

	/** The keys the map lacks (all of them for a null map), sorted. */
	public static Set<String> findMissingKeys(Set<String> required, Map<?, ?> map) {
		// A TreeSet keeps the result in natural order: required {b, a, c} against a map holding
		// only a gives [b, c].
		Set<String> missing = new TreeSet<>();
		for (String key : required) {
			if (map == null || !map.containsKey(key)) {
				missing.add(key);
			}
		}
		return missing;
	}
}
