/*
 * Points the data folder at a temporary directory through the eldanex.home system property,
 * changes settings of every kind, saves, and loads the same file into a new AppSettings to check
 * each value came back. Typed setters, a named section and the raw store are all written by the
 * one save call.
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.AppInfo;
import t3.utils.AppPaths;

/** Settings survive a save and a fresh load from the data folder. */
class AppSettingsTest {

	@TempDir
	Path home;

	@Test
	void roundTrip() {
		// The property is set before AppPaths.resolve runs. The test expects the resolved file to
		// sit directly under the temporary folder.
		System.setProperty("eldanex.home", home.toString());
		Path file = AppPaths.resolve("settings.json");
		AppSettings settings = AppSettings.load(file);
		// A new settings file starts with this loopback licence server URL.
		assertEquals("http://127.0.0.1:8741", settings.getLicenceServerUrl());
		List<String> changed = new ArrayList<>();
		// Each notification passes a list of changed keys. The expected list shows that only the
		// four typed setters notify, in call order, while the section value and the store flag do
		// not.
		settings.addListener(changed::addAll);

		settings.setPageSize(75);
		settings.setFeedUrl("http://127.0.0.1:9999");
		settings.setResultViewMode(ResultViewMode.TABLE);
		settings.setLastShownVersion(new AppInfo("Tool", "1.2.3"));
		settings.getSection("CodeGeneration").setValue("lastSelectedLanguage", "Java");
		settings.store().putBoolean("AppWindow.shell.", true);
		settings.save();

		assertTrue(Files.isRegularFile(home.resolve("settings.json")));
		assertEquals(List.of("pageSize", "feedUrl", "resultViewMode", "lastShownVersion"), changed);

		AppSettings again = AppSettings.load(file);
		assertEquals(75, again.getPageSize());
		assertEquals("http://127.0.0.1:9999", again.getFeedUrl());
		assertEquals(ResultViewMode.TABLE, again.getResultViewMode());
		assertEquals(new AppInfo("Tool", "1.2.3"), again.getLastShownVersion());
		assertEquals("Java", again.getSection("CodeGeneration").getValue("lastSelectedLanguage"));
		assertTrue(again.store().getBoolean("AppWindow.shell.", false));
		// A key never stored gives back the default that was passed in.
		assertFalse(again.store().getBoolean("missing", false));
	}
}
