/*
 * Holds an ordered list of field specs, each a name plus a match type. The list round-trips
 * through two forms: comma-separated text (toText and parse) and a list of maps (toMapList and
 * fromMapList). Iteration visits the specs in insertion order, and the comparison code walks the
 * list that way.
 */
package app.compare;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** An ordered list of field specs (match, compared or ignored fields). */
public class FieldList implements Iterable<FieldSpec> {

	/**
	 * Insertion order is kept, and duplicates are not removed.
	 */
	private final List<FieldSpec> fields = new ArrayList<>();

	public FieldList() {
	}

	/** A copy holding copies of the other list's specs. */
	public FieldList(FieldList other) {
		// Each spec is copied through FieldSpec's copy constructor, so later changes to a spec in
		// one list do not reach the other list.
		for (FieldSpec spec : other) {
			fields.add(new FieldSpec(spec));
		}
	}

	/** Fields from comma-separated names; a name ending in " (any)" matches any occurrence. */
	public static FieldList parse(String text) {
		// A null text gives an empty list rather than null, unlike fromMapList.
		FieldList list = new FieldList();
		if (text == null) {
			return list;
		}
		// Example: "a.b, tags (any),," gives a.b as ABSOLUTE_PATH and tags as ANY_OCCURRENCE; the
		// empty parts are dropped.
		for (String part : text.split(",")) {
			String name = part.trim();
			MatchType type = MatchType.ABSOLUTE_PATH;
			if (name.endsWith("(any)")) {
				// Cuts the five characters "(any)" and then trims, so the blank before the marker
				// is optional.
				name = name.substring(0, name.length() - 5).trim();
				type = MatchType.ANY_OCCURRENCE;
			}
			// A part that is empty after trimming adds nothing. This also holds for a lone
			// "(any)".
			if (!name.isEmpty()) {
				list.addField(new FieldSpec(name, type));
			}
		}
		return list;
	}

	public void addField(FieldSpec spec) {
		fields.add(spec);
	}

	public FieldSpec getField(int index) {
		return fields.get(index);
	}

	public int size() {
		return fields.size();
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}

	public void clear() {
		fields.clear();
	}

	public List<String> getNames() {
		List<String> names = new ArrayList<>();
		for (FieldSpec spec : fields) {
			names.add(spec.fieldName);
		}
		return names;
	}

	/**
	 * Raw Map is used so the result can be stored as a plain settings value; each entry comes from
	 * FieldSpec.toMap.
	 */
	public List<Map> toMapList() {
		List<Map> list = new ArrayList<>();
		for (FieldSpec spec : fields) {
			list.add(spec.toMap());
		}
		return list;
	}

	/** Reads toMapList's output; null gives null (the caller's default), unreadable entries are skipped. */
	public static FieldList fromMapList(List list) {
		// Null is kept distinct from an empty list: null tells the caller nothing was stored,
		// while an empty list means no fields.
		if (list == null) {
			return null;
		}
		FieldList result = new FieldList();
		for (Object o : list) {
			// Elements that are not maps, and maps that FieldSpec.fromMap turns into null, are
			// skipped without an error.
			FieldSpec spec = o instanceof Map ? FieldSpec.fromMap((Map) o) : null;
			if (spec != null) {
				result.addField(spec);
			}
		}
		return result;
	}

	/** Names joined with ", ", ANY_OCCURRENCE ones marked " (any)" (parse reads it back). */
	public String toText() {
		StringBuilder b = new StringBuilder();
		for (FieldSpec spec : fields) {
			// The separator goes before every entry except the first, so there is no trailing
			// comma.
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append(spec.fieldName).append(spec.eG == MatchType.ANY_OCCURRENCE ? " (any)" : "");
		}
		return b.toString();
	}

	@Override
	public Iterator<FieldSpec> iterator() {
		// The iterator is over the live backing list, so a removal through it changes this
		// FieldList.
		return fields.iterator();
	}

	@Override
	public String toString() {
		return toText();
	}
}
