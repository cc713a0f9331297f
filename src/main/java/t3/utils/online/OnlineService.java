/*
 * Fetches text documents over HTTP. fetch joins the configured feed address with a document name
 * and hands both to get. get builds the URI, sends one GET through a shared client and returns the
 * body only for status 200. Every failure reaches the caller as an IOException: a malformed
 * address, a transport error, another status or an interrupt.
 */
package t3.utils.online;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import t3.utils.settings.AppSettings;

/** Reads documents from the program's feed (AppSettings' feedUrl) over HTTP. */
public class OnlineService {

	/**
	 * One client serves all calls. It gives up connecting after 5 seconds and follows redirects in
	 * NORMAL mode.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	private final AppSettings settings;

	public OnlineService(AppSettings settings) {
		this.settings = settings;
	}

	/** The feed document NAME (e.g. "update.json") as text. */
	public String fetch(String name) throws IOException {
		return get(settings.getFeedUrl(), name);
	}

	/** GET BASE/NAME; anything but HTTP 200 is an IOException. */
	public static String get(String base, String name) throws IOException {
		URI uri;
		try {
			// Trailing slashes are cut first so the join never doubles them: a base ending in
			// "feed//" with the name "update.json" gives ".../feed/update.json".
			uri = URI.create(base.replaceAll("/+$", "") + "/" + name);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad feed address " + base, e);
		}
		// These 15 seconds bound the whole request, on top of the client's connect timeout.
		HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).GET().build();
		try {
			HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new IOException(uri + " answered HTTP " + response.statusCode());
			}
			return response.body();
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers further up the stack can still see the
			// interrupt.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading " + uri, e);
		}
	}
}
