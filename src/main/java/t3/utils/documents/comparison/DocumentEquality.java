/*
 * Decides whether two BSON documents or values are equal under a comparison config, and builds
 * lookup keys that agree with that equality so keys can be matched through a hash map. areEqual
 * and differingFields walk the union of field names through fieldEqual, which hands values present
 * on both sides to valuesEqual. valuesEqual recurses through maps and lists and sends numbers to
 * numbersEqual, which compares them as BigDecimal. A null config means strict number types and no
 * tolerance, while a null field still matches a missing one.
 */
package t3.utils.documents.comparison;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

import app.compare.ComparisonConfig;

/**
 * Equality of documents and values as a comparison config says: numbers of different types are
 * equal when numbersEqual is on, floating values within the tolerance when that option is on,
 * a null field equals a missing one when treatNullAsMissing is on. Field order does not matter.
 */
public final class DocumentEquality {

	private DocumentEquality() {
	}

	public static boolean areEqual(Document a, Document b, ComparisonConfig config) {
		return mapsEqual(a, b, config);
	}

	/** The top-level fields whose values differ (in the order of a, then b's extra fields). */
	public static List<String> differingFields(Map<String, Object> a, Map<String, Object> b, ComparisonConfig config) {
		// a and b must not be null here, unlike in mapsEqual.
		List<String> fields = new ArrayList<>();
		Set<String> keys = new LinkedHashSet<>(a.keySet());
		keys.addAll(b.keySet());
		for (String key : keys) {
			if (!fieldEqual(a, b, key, config)) {
				fields.add(key);
			}
		}
		return fields;
	}

	static boolean mapsEqual(Map<String, Object> a, Map<String, Object> b, ComparisonConfig config) {
		if (a == null || b == null) {
			return a == b;
		}
		// The union takes a's field names first, then b's extra ones; each field is looked up by
		// name, so field order never matters.
		Set<String> keys = new LinkedHashSet<>(a.keySet());
		keys.addAll(b.keySet());
		for (String key : keys) {
			if (!fieldEqual(a, b, key, config)) {
				return false;
			}
		}
		return true;
	}

	private static boolean fieldEqual(Map<String, Object> a, Map<String, Object> b, String key, ComparisonConfig config) {
		boolean inA = a.containsKey(key);
		boolean inB = b.containsKey(key);
		if (inA && inB) {
			return valuesEqual(a.get(key), b.get(key), config);
		}
		// A field on one side only is equal only when its value is null and null counts as
		// missing. For example, {b: null} against {} is equal with treatNullAsMissing on or a null
		// config, while {b: 0} against {} is never equal.
		Object present = inA ? a.get(key) : b.get(key);
		return present == null && (config == null || config.isTreatNullAsMissing());
	}

	@SuppressWarnings("unchecked")
	public static boolean valuesEqual(Object a, Object b, ComparisonConfig config) {
		// Two nulls are equal; null against any value is not.
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return numbersEqual((Number) a, (Number) b, config);
		}
		if (a instanceof Map && b instanceof Map) {
			return mapsEqual((Map<String, Object>) a, (Map<String, Object>) b, config);
		}
		// Lists compare position by position, so [1, 2] and [2, 1] are unequal.
		if (a instanceof List && b instanceof List) {
			List<Object> la = (List<Object>) a;
			List<Object> lb = (List<Object>) b;
			if (la.size() != lb.size()) {
				return false;
			}
			for (int i = 0; i < la.size(); i++) {
				if (!valuesEqual(la.get(i), lb.get(i), config)) {
					return false;
				}
			}
			return true;
		}
		// Arrays compare by content here, because Objects.equals on arrays compares identity.
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return Objects.equals(a, b);
	}

	private static boolean numbersEqual(Number a, Number b, ComparisonConfig config) {
		boolean acrossTypes = config != null && config.isNumbersEqual();
		// Without numbersEqual, Integer 1 and Long 1 differ because of their classes, even though
		// their values match.
		if (!acrossTypes && a.getClass() != b.getClass()) {
			return false;
		}
		// NaN and infinities cannot become BigDecimal, so they compare as doubles, where
		// Double.compare makes NaN equal NaN.
		if (isSpecial(a) || isSpecial(b)) {
			return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
		}
		BigDecimal x = toBigDecimal(a);
		BigDecimal y = toBigDecimal(b);
		// The tolerance applies when either side is floating. For example, 2.5 and 2.5000001
		// differ by 1.0E-7, which is within 1e-6, so they are equal; without the tolerance,
		// compareTo finds them unequal. compareTo ignores scale, so 2.50 equals 2.5.
		if (config != null && config.isCompareFloatsWithTolerance() && (isFloating(a) || isFloating(b))) {
			return x.subtract(y).abs().compareTo(BigDecimal.valueOf(config.getFloatComparisonTolerance())) <= 0;
		}
		return x.compareTo(y) == 0;
	}

	private static boolean isFloating(Number n) {
		return n instanceof Double || n instanceof Float || n instanceof Decimal128 || n instanceof BigDecimal;
	}

	private static boolean isSpecial(Number n) {
		if (n instanceof Decimal128) {
			return ((Decimal128) n).isNaN() || ((Decimal128) n).isInfinite();
		}
		return (n instanceof Double || n instanceof Float) && (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()));
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof Decimal128) {
			return ((Decimal128) n).bigDecimalValue();
		}
		if (n instanceof Double || n instanceof Float) {
			// BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1
			// rather than its full binary expansion.
			return BigDecimal.valueOf(n.doubleValue());
		}
		// Any other Number goes through longValue, which is exact for Integer, Long, Short and
		// Byte.
		return BigDecimal.valueOf(n.longValue());
	}

	/**
	 * A value to look keys up by: equal (by this class's rules, without the tolerance) keys give
	 * equal lookup values. Numbers of different types meet only when numbersEqual is on, and a
	 * null field meets a missing one only when nullAsMissing is on.
	 */
	@SuppressWarnings("unchecked")
	public static Object lookupKey(Object value, boolean numbersEqual, boolean nullAsMissing) {
		if (value instanceof Number) {
			Number n = (Number) value;
			// stripTrailingZeros makes 2.50 and 2.5 give the same key, matching compareTo's
			// scale-free equality; special values become Double so they never reach BigDecimal.
			Object number = isSpecial(n) ? (Object) n.doubleValue() : toBigDecimal(n).stripTrailingZeros();
			// Without numbersEqual the key pairs the class name with the value, so Integer 1 and
			// Long 1 give different keys, mirroring the class check in numbersEqual.
			return numbersEqual ? number : Arrays.asList(value.getClass().getName(), number);
		}
		if (value instanceof Map) {
			// The TreeMap sorts field names so field order cannot change the key; with
			// nullAsMissing, null fields are dropped, so {a: 1, b: null} and {a: 1} give the same
			// key.
			Map<String, Object> sorted = new TreeMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (e.getValue() != null || !nullAsMissing)
					sorted.put(e.getKey(), lookupKey(e.getValue(), numbersEqual, nullAsMissing));
			}
			return sorted;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object o : (List<Object>) value) {
				list.add(lookupKey(o, numbersEqual, nullAsMissing));
			}
			return list;
		}
		// Byte arrays hash by identity, so they are turned into Base64 strings; Binary also keeps
		// its subtype, so the same bytes with different subtypes do not meet.
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		if (value instanceof Binary) {
			return ((Binary) value).getType() + ":" + Base64.getEncoder().encodeToString(((Binary) value).getData());
		}
		return value;
	}
}
