/*
 * Checks that with no licence status every Feature is disabled and every access check fails, that
 * each call against the server from LicenceServerStandIn returns false, and that initialising
 * against an unreachable address leaves the type at NONE. FeatureGate keeps its status statically,
 * so tests reset it with setLicenseStatus(null) before asserting.
 */
package t3.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.licence.LicenceServerStandIn;
import t3.common.license.account.LicenseService;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.LicenseType;

/** With no licence every licensed feature is off, and the licence server stand-in grants none. */
class LicenceGateTest {

	@TempDir
	static Path home;
	static HttpServer server;
	static LicenseService service;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		server = LicenceServerStandIn.start(0);
		// The URL supplier reads the server's bound port, so the service talks to the server
		// started on the line above.
		service = new LicenseService(() -> "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void noLicenceMeansNoFeature() {
		FeatureGate.setLicenseStatus(null);
		assertEquals(LicenseType.NONE, FeatureGate.currentStatus().getType());
		for (Feature feature : Feature.values()) {
			assertFalse(FeatureGate.isEnabled(feature), feature.name());
			// The feature's name is the failure message, so a failing assertion says which feature
			// was enabled.
			assertFalse(FeatureGate.checkAccess(null, feature), feature.name());
		}
		assertFalse(new TrialState().canResume());
	}

	@Test
	void standInRefusesEveryRequest() {
		FeatureGate.setLicenseStatus(null);
		assertFalse(service.validate());
		assertFalse(service.activate("someone@example.com", "ANY-KEY-1234"));
		assertFalse(service.startTrial("someone@example.com"));
		assertFalse(service.resumeTrial());
		assertFalse(service.goToFree());
		assertTrue(service.getLastMessage().contains("No licence"), service.getLastMessage());
		assertFalse(service.isLicenseValid());
		assertFalse(FeatureGate.isEnabled(Feature.COLLECTION_TAB));
	}

	@Test
	void unreachableServerLeavesNoLicence() {
		// The service points at port 1 of the local host, where the test expects no answer;
		// initialize() must then leave the licence type at NONE.
		LicenseService nowhere = new LicenseService(() -> "http://127.0.0.1:1");
		nowhere.initialize();
		assertEquals(LicenseType.NONE, FeatureGate.currentStatus().getType());
		assertFalse(FeatureGate.isEnabled(Feature.TASKS));
	}
}
