/*
 * Keeps the ordered list of comparison configs that make up a compare job. It can deep-copy the
 * list and convert it to and from a map of the form {"pairs": [config maps]}, which is the form
 * that is saved and compared.
 */
package t3.compare.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.compare.ComparisonConfig;

/** The collection pairs of a compare job, each with its comparison config. */
public class CollectionPairs {

	private final List<ComparisonConfig> pairs = new ArrayList<>();

	public CollectionPairs() {
	}

	public CollectionPairs(List<ComparisonConfig> configs) {
		pairs.addAll(configs);
	}

	public List<ComparisonConfig> getPairs() {
		return pairs;
	}

	public void add(ComparisonConfig config) {
		pairs.add(config);
	}

	public CollectionPairs copy() {
		CollectionPairs copy = new CollectionPairs();
		for (ComparisonConfig config : pairs) {
			// Each config is copied too, so editing the copy leaves this job's configs unchanged.
			copy.add(config.copy());
		}
		return copy;
	}

	public Map toMap() {
		List<Map> list = new ArrayList<>();
		for (ComparisonConfig config : pairs) {
			list.add(config.toMap());
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("pairs", list);
		return map;
	}

	public static CollectionPairs fromMap(Map map) {
		CollectionPairs result = new CollectionPairs();
		// A null map, a missing "pairs" entry, or one that is not a list all yield an empty job;
		// every element must be a Map, or the cast fails.
		Object list = map == null ? null : map.get("pairs");
		if (list instanceof List) {
			for (Object o : (List) list) {
				result.add(ComparisonConfig.fromStrictMap((Map) o));
			}
		}
		return result;
	}
}
