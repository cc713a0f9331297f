/*
 * Downloads the feed through OnlineService and keeps the items meant for this version and edition.
 * In fetchInto it drops items whose id NotificationSettings already records as shown.
 * fetchNotifications is the usual entry: it builds a fetcher from the app version, product edition
 * and feed URL and collects the new items. Each item is marked as it is handed to the sink, so a
 * failing sink leaves the earlier items marked.
 */
package t3.common.notifications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.common.notifications.settings.NotificationSettings;
import t3.utils.FeatureGate;
import t3.utils.Product;
import t3.utils.online.OnlineService;

/**
 * Reads the in-app notifications from the feed's notifications.json: an array of
 * {"id","title","text","link"}, each optionally limited to a "version" (prefix of this version)
 * and an "edition".
 */
public class NotificationFetcher {

	private final String version;
	private final String edition;
	private final String endpoint;

	public NotificationFetcher(String version, String edition, String endpoint) {
		this.version = version;
		this.edition = edition;
		this.endpoint = endpoint;
	}

	/** The notifications meant for this version and edition. */
	public List<FeedNotification> fetch() throws IOException {
		List<FeedNotification> result = new ArrayList<>();
		JsonArray items;
		try {
			items = JsonParser.parseString(OnlineService.get(endpoint, "notifications.json")).getAsJsonArray();
		} catch (RuntimeException e) {
			// Parse errors and a non-array body both become IOException, so callers handle a
			// single failure type.
			throw new IOException("The notifications cannot be read", e);
		}
		for (JsonElement element : items) {
			JsonObject o = element.getAsJsonObject();
			String forVersion = text(o, "version");
			String forEdition = text(o, "edition");
			// The version is a prefix match: an item limited to 2.1 matches 2.1 and 2.1.4. The
			// edition is compared ignoring case, and a null edition here matches only items
			// without one.
			if ((forVersion == null || (version != null && version.startsWith(forVersion)))
					&& (forEdition == null || forEdition.equalsIgnoreCase(edition))) {
				result.add(new FeedNotification(text(o, "id"), text(o, "title"), text(o, "text"), text(o, "link")));
			}
		}
		return result;
	}

	/**
	 * The notifications of the feed at the settings' feedUrl for this version and edition that
	 * were not shown before; they count as shown from now on.
	 */
	public static List<FeedNotification> fetchNotifications() throws IOException {
		List<FeedNotification> fresh = new ArrayList<>();
		new NotificationFetcher(FeatureGate.getAppInfo().getVersion(), Product.getEdition(),
				NotificationSettings.getInstance().getEndpoint()).fetchInto(fresh::add);
		return fresh;
	}

	/** Hands each notification not shown before to the sink and marks it shown. */
	public int fetchInto(Consumer<FeedNotification> sink) throws IOException {
		NotificationSettings settings = NotificationSettings.getInstance();
		int count = 0;
		for (FeedNotification n : fetch()) {
			String id = n.getId() == null ? null : n.getId().toString();
			// Items without an id are always handed on and never marked, so they return on every
			// fetch.
			if (id == null || !settings.isShown(id)) {
				sink.accept(n);
				if (id != null) {
					settings.markShown(id);
				}
				count++;
			}
		}
		return count;
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
