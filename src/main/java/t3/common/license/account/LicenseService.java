/*
 * Every public request builds a base body with request(), adds its own fields and goes through
 * ask. ask posts the body and, only on HTTP 200 with granted true, builds a licence with toLicense
 * and installs it in FeatureGate. Refusals and transport failures leave the current licence as it
 * is and only record a message for getLastMessage. initialize is the start-up check.
 */
package t3.common.license.account;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.common.license.LicenseStatus;
import t3.common.license.free.FreeLicense;
import t3.common.license.registered.RegisteredLicense;
import t3.common.license.trial.TrialLicense;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.ProductInfo;
import t3.utils.settings.AppSettings;

/**
 * Talks to the licence server (AppSettings' licenceServerUrl) and sets the licence in force from
 * its answers. Each request is a JSON POST to URL/licence/ACTION; the answer is a JSON object with
 * "granted" and, when granted, the licence ("type", "edition", "features", "expires", "holder").
 * Any other answer, or no answer, leaves the program unlicensed.
 */
public final class LicenseService {

	/**
	 * The server URL is read through the supplier on every request, so a changed setting applies
	 * without rebuilding the singleton.
	 */
	private static final LicenseService INSTANCE = new LicenseService(() -> AppSettings.getInstance().getLicenceServerUrl());

	private final Supplier<String> serverUrl;
	/**
	 * One shared client. Connecting is capped at 5 seconds, while ask caps each whole request at
	 * 15.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * volatile so a read from another thread sees the latest write.
	 */
	private volatile String lastMessage = "";

	public LicenseService(Supplier<String> serverUrl) {
		this.serverUrl = serverUrl;
	}

	public static LicenseService getInstance() {
		return INSTANCE;
	}

	/** Asks the server which licence this installation holds. */
	public void initialize() {
		// Any failed check, whether a refusal or no connection, ends with null handed to
		// FeatureGate.setLicenseStatus.
		if (!validate()) {
			FeatureGate.setLicenseStatus(null);
		}
	}

	/** Whether a licence is in force now. */
	public boolean isLicenseValid() {
		return FeatureGate.getLicenseStatus().isValid();
	}

	public boolean validate() {
		return ask("validate", request());
	}

	/** Activates a licence key for the e-mail address. */
	public boolean activate(String email, String key) {
		JsonObject body = request();
		body.addProperty("email", email);
		body.addProperty("key", key);
		return ask("activate", body);
	}

	/** Asks for a trial, on the user's request. */
	public boolean startTrial(String email) {
		JsonObject body = request();
		body.addProperty("email", email);
		return ask("trial", body);
	}

	public boolean resumeTrial() {
		return ask("trial/resume", request());
	}

	/** Leaves a trial for the free tier. */
	public boolean goToFree() {
		return ask("free", request());
	}

	/** The server's message on the last refusal, or why it could not be asked. */
	public String getLastMessage() {
		return lastMessage;
	}

	private JsonObject request() {
		JsonObject body = new JsonObject();
		body.addProperty("installationId", AppSettings.getInstance().getInstallationId());
		body.addProperty("product", FeatureGate.getName());
		body.addProperty("version", FeatureGate.getAppInfo().getVersion());
		return body;
	}

	private boolean ask(String action, JsonObject body) {
		String url = serverUrl.get();
		try {
			// Trailing slashes are stripped so the base URL gains exactly one slash before
			// licence. A malformed URL makes URI.create throw IllegalArgumentException, which is
			// caught below.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/licence/" + action))
					.timeout(Duration.ofSeconds(15))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
					.build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			JsonObject answer = parseAnswer(response.body());
			// All four conditions must hold. A 200 whose granted field is false or missing counts
			// as a refusal.
			if (response.statusCode() == 200 && answer != null && answer.has("granted") && answer.get("granted").getAsBoolean()) {
				FeatureGate.setLicenseStatus(toLicense(answer));
				lastMessage = "";
				return true;
			}
			// Prefers the server's own message. Otherwise a 403 with a non-JSON body, for example,
			// gives The licence server refused (HTTP 403).
			lastMessage = answer != null && answer.has("message") ? answer.get("message").getAsString() : "The licence server refused (HTTP " + response.statusCode() + ")";
			Logger.info("Licence server refused {}: {}", action, lastMessage);
		} catch (IOException | IllegalArgumentException e) {
			lastMessage = "The licence server at " + url + " cannot be reached";
			Logger.warn("{}: {}", lastMessage, e.toString());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
			lastMessage = "Interrupted";
		}
		return false;
	}

	private static JsonObject parseAnswer(String text) {
		try {
			JsonElement e = JsonParser.parseString(text);
			// Unparsable text and non-object JSON, such as an array, both give null, which ask
			// treats as a refusal.
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The licence a granting answer describes. */
	static LicenseStatus toLicense(JsonObject answer) {
		// The product name is always this program's own; only the edition comes from the answer.
		ProductInfo product = new ProductInfo(FeatureGate.getName(), text(answer, "edition"));
		Set<Feature> features = EnumSet.noneOf(Feature.class);
		if (answer.has("features") && answer.get("features").isJsonArray()) {
			for (JsonElement f : answer.getAsJsonArray("features")) {
				try {
					// Names missing from the Feature enum are skipped and logged, so one unknown
					// name does not reject the whole licence.
					features.add(Feature.valueOf(f.getAsString()));
				} catch (IllegalArgumentException unknown) {
					Logger.debug("Unknown feature {} in the licence", f);
				}
			}
		}
		String expiresText = text(answer, "expires");
		// A missing or null expires field means no end. Present text must be an ISO-8601 instant,
		// or Instant.parse throws.
		Instant expires = expiresText == null ? null : Instant.parse(expiresText);
		// String.valueOf turns a missing type into the text null. That text falls to the default
		// branch rather than causing a NullPointerException in the switch.
		String type = String.valueOf(text(answer, "type"));
		switch (type) {
		case "TRIAL":
			return new TrialLicense(product, features, expires);
		case "FREE":
			// Free licences carry no expiry. pausedTrialDays defaults to 0, meaning no paused
			// trial.
			return new FreeLicense(product, features, answer.has("pausedTrialDays") ? answer.get("pausedTrialDays").getAsInt() : 0);
		case "ACCOUNT_BASED":
			return new AccountBasedLicense(product, features, expires, text(answer, "holder"));
		case "REGISTERED":
			return new RegisteredLicense(product, features, expires, text(answer, "holder"));
		default:
			// Inside ask this is caught as IllegalArgumentException, and the call returns false.
			throw new IllegalArgumentException("Unknown licence type " + type);
		}
	}

	private static String text(JsonObject o, String key) {
		// An absent key and a JSON null both give null.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
