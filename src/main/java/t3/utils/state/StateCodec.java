/*
 * Converts LayoutState trees to Gson JSON objects and back, recursing through the children.
 * StateStore calls toJson when writing a node's file and fromJson when loading one. Values that
 * cannot be put into JSON are dropped on write. Read values come back as plain Java types, so
 * enums return as their name strings and arrays as lists.
 */
package t3.utils.state;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.pmw.tinylog.Logger;

/**
 * Saved states to and from JSON: {"class", "owner", "version", "values", "children"}. Values are
 * kept when they are text, numbers, booleans, enums (as their name), or lists and maps of those;
 * anything else (a widget, an editor) is left out.
 */
final class StateCodec {

	private StateCodec() {
	}

	static JsonObject toJson(LayoutState state) {
		JsonObject json = new JsonObject();
		json.addProperty("class", state.getClass().getName());
		if (state.getOwner() != null) {
			json.addProperty("owner", state.getOwner());
		}
		json.addProperty("version", state.getVersion());
		JsonObject values = new JsonObject();
		// A value toElement cannot represent is left out of the values object entirely rather than
		// stored as null.
		state.forEach((key, value) -> {
			JsonElement element = toElement(value);
			if (element != null) {
				values.add(key, element);
			}
		});
		json.add("values", values);
		JsonArray children = new JsonArray();
		state.getChildren().forEach(child -> children.add(toJson(child)));
		json.add("children", children);
		return json;
	}

	private static JsonElement toElement(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		} else if (value instanceof String || value instanceof Character) {
			return new JsonPrimitive(value.toString());
		} else if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		} else if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		} else if (value instanceof Enum) {
			return new JsonPrimitive(((Enum<?>) value).name());
		} else if (value instanceof Map) {
			JsonObject object = new JsonObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				JsonElement element = toElement(entry.getValue());
				if (element != null) {
					// Keys go through String.valueOf, so a null key becomes the text "null" and an
					// enum key its toString.
					object.add(String.valueOf(entry.getKey()), element);
				}
			}
			return object;
		} else if (value instanceof Collection || value.getClass().isArray()) {
			JsonArray array = new JsonArray();
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					JsonElement element = toElement(item);
					// Inside a list an unsupported item becomes null instead of being dropped, so
					// later items keep their index: [1, aWidget, "a"] is written as [1, null,
					// "a"].
					array.add(element == null ? JsonNull.INSTANCE : element);
				}
			} else {
				for (int i = 0; i < Array.getLength(value); i++) {
					JsonElement element = toElement(Array.get(value, i));
					array.add(element == null ? JsonNull.INSTANCE : element);
				}
			}
			return array;
		}
		Logger.debug("Not saving a value of type {}", value.getClass().getName());
		return null;
	}

	/** The state, or null when its class is gone or cannot be made. */
	@SuppressWarnings("unchecked")
	static LayoutState fromJson(JsonObject json) {
		LayoutState state;
		// A file without "class" is read as a plain LayoutState. A class that exists but is not a
		// LayoutState makes the whole node unreadable (null).
		String className = json.has("class") ? json.get("class").getAsString() : LayoutState.class.getName();
		try {
			Class<?> type = Class.forName(className);
			if (!LayoutState.class.isAssignableFrom(type)) {
				return null;
			}
			state = newState((Class<? extends LayoutState>) type);
		} catch (ReflectiveOperationException | LinkageError e) {
			Logger.warn("Cannot read a saved state of class {}", className);
			return null;
		}
		if (json.has("owner")) {
			state.setOwnerName(json.get("owner").getAsString());
		}
		if (json.has("version")) {
			state.setStoredVersion(json.get("version").getAsInt());
		}
		if (json.has("values")) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("values").entrySet()) {
				state.put(entry.getKey(), toValue(entry.getValue()));
			}
		}
		if (json.has("children")) {
			for (JsonElement child : json.getAsJsonArray("children")) {
				// A child whose class cannot be loaded is skipped, while its parent and siblings
				// are kept.
				LayoutState childState = fromJson(child.getAsJsonObject());
				if (childState != null) {
					state.addChild(childState);
				}
			}
		}
		return state;
	}

	private static LayoutState newState(Class<? extends LayoutState> type) throws ReflectiveOperationException {
		try {
			// The no-arg constructor is tried first, then a Map constructor given an empty map.
			// setAccessible lets private constructors be used. With neither constructor, the
			// NoSuchMethodException reaches fromJson, which answers null.
			java.lang.reflect.Constructor<? extends LayoutState> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException e) {
			java.lang.reflect.Constructor<? extends LayoutState> constructor = type.getDeclaredConstructor(Map.class);
			constructor.setAccessible(true);
			return constructor.newInstance(new LinkedHashMap<>());
		}
	}

	private static Object toValue(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		} else if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
			return map;
		} else if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			element.getAsJsonArray().forEach(e -> list.add(toValue(e)));
			return list;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		} else if (primitive.isNumber()) {
			String text = primitive.getAsString();
			// A whole number becomes an Integer when it fits and a Long otherwise: "42" gives
			// Integer 42, while "3000000000" changes under the int cast and stays a Long. Text
			// such as "1.5" or "1e3" fails the pattern and becomes a Double. A whole number beyond
			// long range makes parseLong throw, and StateStore.load catches that by skipping the
			// file.
			if (text.matches("-?\\d+")) {
				long number = Long.parseLong(text);
				return number == (int) number ? (Object) (int) number : (Object) number;
			}
			return primitive.getAsDouble();
		}
		return primitive.getAsString();
	}
}
