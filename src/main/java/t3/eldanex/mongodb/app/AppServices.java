/*
 * Holds one JsonFormatter, created with the object and handed out by getJsonFormatter, so all
 * callers share it.
 */
package t3.eldanex.mongodb.app;

import t3.utils.json.JsonFormatter;

/**
 * Shared formatting services of the controller.
 */
public class AppServices {
	private final JsonFormatter jsonFormatter = new JsonFormatter();

	public JsonFormatter getJsonFormatter() {
		return jsonFormatter;
	}
}
