/*
 * Null-tolerant lookup on Gson trees: a null object, a missing member and an explicit JSON null
 * all give null.
 */
package t3.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Gson tree helpers. */
public final class JsonHelper {

	private JsonHelper() {
	}

	/** The member, or null when it is missing or JSON null. */
	public static JsonElement getElement(JsonObject object, String name) {
		if (object == null || !object.has(name)) {
			return null;
		}
		JsonElement element = object.get(name);
		return element.isJsonNull() ? null : element;
	}
}
