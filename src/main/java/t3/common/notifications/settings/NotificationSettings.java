/*
 * Supplies the feed URL from AppSettings. It keeps the ids of shown notifications as one
 * newline-joined string in the config store under notifications.shown, reread and rewritten on
 * each call.
 */
package t3.common.notifications.settings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import t3.utils.ConfigStore;
import t3.utils.settings.AppSettings;

/** Where the notifications come from (the feed) and which were shown already. */
public final class NotificationSettings {

	private static final String SHOWN_KEY = "notifications.shown";
	private static final NotificationSettings INSTANCE = new NotificationSettings();

	private NotificationSettings() {
	}

	public static NotificationSettings getInstance() {
		return INSTANCE;
	}

	public String getEndpoint() {
		return AppSettings.getInstance().getFeedUrl();
	}

	public synchronized boolean isShown(String id) {
		return shown().contains(id);
	}

	public synchronized void markShown(String id) {
		Set<String> ids = shown();
		// Writes only when the id is new. LinkedHashSet keeps insertion order, so the stored list
		// grows in the order items were shown.
		if (ids.add(id)) {
			store().putString(SHOWN_KEY, String.join("\n", ids));
		}
	}

	private Set<String> shown() {
		String text = store().getString(SHOWN_KEY, "");
		Set<String> ids = new LinkedHashSet<>();
		// Splitting empty text would yield one empty id, so it is skipped to keep the set empty.
		if (!text.isEmpty()) {
			ids.addAll(Arrays.asList(text.split("\n")));
		}
		return ids;
	}

	private static ConfigStore store() {
		return AppSettings.getInstance().store();
	}
}
