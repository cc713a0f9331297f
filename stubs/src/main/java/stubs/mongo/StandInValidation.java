/*
 * Only the listed $jsonSchema keywords are checked. Others that MongoDB supports, such as anyOf,
 * oneOf, not and patternProperties, are ignored, so documents relying on them pass.
 */
package stubs.mongo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;

/**
 * Document validation of the MongoDB stand-in: a collection's validator (query operators, and
 * $jsonSchema with bsonType/type, required, properties, additionalProperties, enum, minimum,
 * maximum, minLength, maxLength, pattern, items, minItems, maxItems) decides whether an inserted
 * or replacing document is accepted.
 */
final class StandInValidation {

	private StandInValidation() {
	}

	/** True when the options' validator accepts the document (or validation is off or only warns). */
	static boolean accepts(Document options, Document document) {
		if (options == null || !(options.get("validator") instanceof Document)) {
			return true;
		}
		// validationLevel moderate is treated like strict here. MongoDB exempts updates to
		// documents that were already invalid.
		if ("off".equals(options.get("validationLevel")) || "warn".equals(options.get("validationAction"))) {
			return true;
		}
		Document validator = ((Document) options.get("validator")).clone();
		Object schema = validator.remove("$jsonSchema");
		if (schema instanceof Document && !matchesSchema((Document) schema, document)) {
			return false;
		}
		return validator.isEmpty() || new DefaultQueryMatcher().matches(document, validator);
	}

	@SuppressWarnings("unchecked")
	static boolean matchesSchema(Document schema, Object value) {
		Object type = schema.containsKey("bsonType") ? schema.get("bsonType") : schema.get("type");
		if (type != null && !(type instanceof Collection ? ((Collection<Object>) type).stream().anyMatch(t -> isType(String.valueOf(t), value)) : isType(String.valueOf(type), value))) {
			return false;
		}
		if (schema.get("enum") instanceof Collection && !((Collection<Object>) schema.get("enum")).contains(value)) {
			return false;
		}
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (schema.get("minimum") instanceof Number && number < ((Number) schema.get("minimum")).doubleValue()) {
				return false;
			}
			if (schema.get("maximum") instanceof Number && number > ((Number) schema.get("maximum")).doubleValue()) {
				return false;
			}
		}
		if (value instanceof String) {
			String text = (String) value;
			if (schema.get("minLength") instanceof Number && text.length() < ((Number) schema.get("minLength")).intValue()) {
				return false;
			}
			if (schema.get("maxLength") instanceof Number && text.length() > ((Number) schema.get("maxLength")).intValue()) {
				return false;
			}
			if (schema.get("pattern") instanceof String && !Pattern.compile((String) schema.get("pattern")).matcher(text).find()) {
				return false;
			}
		}
		if (value instanceof List) {
			List<Object> items = (List<Object>) value;
			if (schema.get("minItems") instanceof Number && items.size() < ((Number) schema.get("minItems")).intValue()) {
				return false;
			}
			if (schema.get("maxItems") instanceof Number && items.size() > ((Number) schema.get("maxItems")).intValue()) {
				return false;
			}
			if (schema.get("items") instanceof Document && !items.stream().allMatch(item -> matchesSchema((Document) schema.get("items"), item))) {
				return false;
			}
		}
		if (value instanceof Map) {
			Map<String, Object> object = (Map<String, Object>) value;
			if (schema.get("required") instanceof Collection && !object.keySet().containsAll((Collection<Object>) schema.get("required"))) {
				return false;
			}
			Document properties = schema.get("properties") instanceof Document ? (Document) schema.get("properties") : new Document();
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				if (object.containsKey(property.getKey()) && property.getValue() instanceof Document
						&& !matchesSchema((Document) property.getValue(), object.get(property.getKey()))) {
					return false;
				}
			}
			if (Boolean.FALSE.equals(schema.get("additionalProperties")) && !properties.keySet().containsAll(object.keySet())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isType(String type, Object value) {
		switch (type) {
		case "object":
			return value instanceof Map;
		case "array":
			return value instanceof List;
		case "string":
			return value instanceof String;
		case "int":
			return value instanceof Integer;
		case "long":
			return value instanceof Long;
		case "double":
			return value instanceof Double;
		case "decimal":
			return value instanceof de.bwaldvogel.mongo.bson.Decimal128;
		case "number":
			return value instanceof Number;
		case "bool":
		case "boolean":
			return value instanceof Boolean;
		case "date":
			return value instanceof java.time.Instant || value instanceof java.util.Date;
		case "objectId":
			return value instanceof ObjectId;
		case "null":
			return value == null;
		// An unknown type name matches every value here, whereas MongoDB refuses such a validator.
		default:
			return true;
		}
	}
}
