/*
 * Runs update checks and passes on their outcome. check reads update.json through the
 * OnlineService and builds a Result holding the running version plus the version, url and notes
 * found, or an error text. It then hands that Result to every registered Listener and returns it.
 * checkForUpdates runs a non-manual check on a new thread when the settings allow it;
 * performManualUpdateCheck runs a manual check on the caller's thread. compareVersions decides
 * whether the version found is newer.
 */
package t3.utils.online.updates;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.utils.FeatureGate;
import t3.utils.NamedThread;
import t3.utils.online.OnlineService;
import t3.utils.settings.AppSettings;

/**
 * Checks the feed's update.json ({"version": "...", "url": "...", "notes": "..."}) for a newer
 * version than this one and tells the observers.
 */
public class UpdateManager {

	/** Told the outcome of each check. */
	public interface Listener {
		void updateChecked(Result result, boolean manual);
	}

	/** The outcome of one check: the latest version, or why it could not be read. */
	public static final class Result {
		private final String currentVersion;
		private final String latestVersion;
		private final String url;
		private final String notes;
		private final String error;

		Result(String currentVersion, String latestVersion, String url, String notes, String error) {
			this.currentVersion = currentVersion;
			this.latestVersion = latestVersion;
			this.url = url;
			this.notes = notes;
			this.error = error;
		}

		public boolean isUpdateAvailable() {
			// An update is offered only when the feed was read and its version is strictly higher,
			// e.g. 1.10 over 1.9. An equal version offers none, and so does a missing one, because
			// null sorts lowest.
			return error == null && compareVersions(latestVersion, currentVersion) > 0;
		}

		public boolean hasError() {
			return error != null;
		}

		public String getError() {
			return error;
		}

		public String getCurrentVersion() {
			return currentVersion;
		}

		public String getLatestVersion() {
			return latestVersion;
		}

		public String getUrl() {
			return url;
		}

		public String getNotes() {
			return notes;
		}
	}

	/**
	 * Created on first use by getInstance, which is synchronized so that concurrent first calls
	 * share one manager.
	 */
	private static UpdateManager instance;

	private final OnlineService service;
	private final String currentVersion;
	/**
	 * The list is copy-on-write so observers can be added while a background check is walking it.
	 */
	private final List<Listener> observers = new CopyOnWriteArrayList<>();

	public UpdateManager(OnlineService service, String currentVersion) {
		this.service = service;
		this.currentVersion = currentVersion;
	}

	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager(new OnlineService(AppSettings.getInstance()), FeatureGate.getAppInfo().getVersion());
		}
		return instance;
	}

	public void addObserver(Listener observer) {
		observers.add(observer);
	}

	/** The automatic check at start, in the background, when the settings allow it. */
	public void checkForUpdates() {
		if (AppSettings.getInstance().isCheckForUpdates()) {
			// The check, and so every listener call, runs on this new thread; listeners must move
			// UI work to the UI thread themselves.
			new NamedThread(() -> check(false), "updateCheck").start();
		}
	}

	/** The check the user asked for; runs on the calling thread. */
	public Result performManualUpdateCheck() {
		return check(true);
	}

	/** Reads update.json and tells the observers. */
	public Result check(boolean manual) {
		Result result;
		try {
			// A body that is not JSON, or is not a JSON object, makes Gson throw a runtime
			// exception, which ends in the error branch below.
			JsonObject info = JsonParser.parseString(service.fetch("update.json")).getAsJsonObject();
			// A readable document with no "version" key still yields a Result, but one with an
			// error, so isUpdateAvailable is false.
			result = new Result(currentVersion, text(info, "version"), text(info, "url"), text(info, "notes"),
					info.has("version") ? null : "The update information names no version");
		} catch (IOException | RuntimeException e) {
			// Failures never reach the caller. They become a Result whose error text carries the
			// exception's message.
			Logger.info("Update check failed: {}", e.toString());
			result = new Result(currentVersion, null, null, null, "The update information cannot be read: " + e.getMessage());
		}
		// Every outcome, errors included, is passed on; each listener uses the manual flag to
		// decide whether to show it.
		for (Listener observer : observers) {
			observer.updateChecked(result, manual);
		}
		return result;
	}

	private static String text(JsonObject o, String key) {
		// A missing key and a JSON null both give null. Other primitives are read as text, so the
		// number 2 becomes "2".
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** Compares dotted versions number by number ("1.10" after "1.9"); null is the lowest. */
	public static int compareVersions(String a, String b) {
		if (a == null || b == null) {
			// Null ranks below any version and two nulls are equal: (null, "1") gives -1 and ("1",
			// null) gives 1.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		// Dots and hyphens both separate parts, so "2.0-3" has the parts 2, 0 and 3.
		String[] pa = a.split("[.\\-]");
		String[] pb = b.split("[.\\-]");
		// The shorter version counts as padded with zeros, so "1.2" equals "1.2.0". Parts compare
		// as numbers, so 10 beats 9.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int c = Long.compare(number(pa, i), number(pb, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		if (i >= parts.length) {
			return 0;
		}
		try {
			// A part keeps only its leading digits: "3rc1" reads as 3, and a part with no leading
			// digit, such as "beta", reads as 0.
			return Long.parseLong(parts[i].replaceAll("\\D.*", "").isEmpty() ? "0" : parts[i].replaceAll("\\D.*", ""));
		} catch (NumberFormatException e) {
			// Digits too many for a long also read as 0.
			return 0;
		}
	}
}
