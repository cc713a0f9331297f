/*
 * Runs the update check and the notification fetch against a local HTTP server that serves JSON
 * files written into a temporary folder. The feed URL reaches UpdateManager through AppSettings
 * and OnlineService, while NotificationFetcher is given it directly. The server must be running
 * before either call. It is stopped in finally so its port is freed even when an assertion fails.
 */
package t3.utils.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.feeds.FeedServerStandIn;
import t3.common.notifications.FeedNotification;
import t3.common.notifications.NotificationFetcher;
import t3.utils.online.updates.UpdateManager;
import t3.utils.settings.AppSettings;

/** The update check and the notifications read the feed stand-in's files. */
class FeedTest {

	@TempDir
	Path dir;

	@Test
	void updateCheckAndNotifications() throws Exception {
		Path feed = Files.createDirectory(dir.resolve("feed"));
		Files.writeString(feed.resolve("update.json"), "{\"version\":\"1.10.0\",\"url\":\"http://example.invalid/get\"}");
		// Notification b carries version 0.9, and the fetch below for 1.0.0 returns only a, so b
		// is left out for that version.
		Files.writeString(feed.resolve("notifications.json"), "[{\"id\":\"a\",\"title\":\"For all\",\"text\":\"Hello\"},"
				+ "{\"id\":\"b\",\"title\":\"Old\",\"text\":\"Only 0.9\",\"version\":\"0.9\"}]");
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		HttpServer server = FeedServerStandIn.start(feed, 0);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			AppSettings settings = AppSettings.load(dir.resolve("settings.json"));
			settings.setFeedUrl(url);

			// 1.10.0 must count as newer than 1.9.2, which plain string order would get wrong,
			// since "1.1" sorts before "1.9".
			UpdateManager.Result newer = new UpdateManager(new OnlineService(settings), "1.9.2").check(true);
			assertTrue(newer.isUpdateAvailable());
			assertEquals("1.10.0", newer.getLatestVersion());
			// An equal version is not an update.
			assertFalse(new UpdateManager(new OnlineService(settings), "1.10.0").check(true).isUpdateAvailable());

			List<FeedNotification> items = new NotificationFetcher("1.0.0", null, url).fetch();
			assertEquals(1, items.size());
			assertEquals("Hello", items.get(0).getText());

			Files.delete(feed.resolve("update.json"));
			// Without update.json the server answers 404, and the check reports that as an error
			// in its result rather than throwing.
			assertTrue(new UpdateManager(new OnlineService(settings), "1.0.0").check(true).hasError());
		} finally {
			server.stop(0);
		}
	}
}
