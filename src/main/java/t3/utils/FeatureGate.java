/*
 * Static licence gate for the whole program. Build information is loaded lazily from a resource,
 * and every accessor calls ensureInitialized first, so no setup order is required. The status
 * starts as no licence and changes only through setLicenseStatus, which notifies listeners;
 * feature checks read it on every call. It also keeps a stack of shutdown actions.
 */
package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseStatus;
import t3.common.license.NoLicense;

/**
 * The licence gate: which licensed features are on, plus the build's name, version and date.
 * The licence status starts as NoLicense and changes only through LicenseService (the licence
 * server's answer); with no licence every licensed feature is off.
 */
public final class FeatureGate {

	private static final FeatureGate INSTANCE = new FeatureGate();

	private static AppInfo appInfo;
	private static Instant buildDate;
	private static ProductInfo productInfo;
	/**
	 * volatile so a status set on one thread is seen by feature checks on other threads without
	 * locking.
	 */
	private static volatile LicenseStatus status;
	/**
	 * An ArrayDeque is not thread-safe, so it is touched only inside the synchronized
	 * addShutdownAction and popShutdownAction.
	 */
	private static final Deque<Runnable> shutdownActions = new ArrayDeque<>();
	/**
	 * Copy-on-write so a listener can be added while setLicenseStatus is iterating.
	 */
	private static final List<Runnable> licenceListeners = new CopyOnWriteArrayList<>();

	private FeatureGate() {
	}

	public static FeatureGate getInstance() {
		return INSTANCE;
	}

	/** Reads the build information; the licence status is NoLicense until the server says more. */
	public static synchronized void initialize() {
		// appInfo serves as the done flag; because the method is synchronized, two racing first
		// calls read the resource only once.
		if (appInfo != null) {
			return;
		}
		Properties build = new Properties();
		// Looked up relative to this class's package; if the resource is missing, the properties
		// stay empty and every value below takes its default.
		try (InputStream in = FeatureGate.class.getResourceAsStream("build.properties")) {
			if (in != null) {
				build.load(in);
			}
		} catch (IOException e) {
			Logger.warn(e, "Cannot read the build information");
		}
		appInfo = new AppInfo(build.getProperty("name", "Mongo Desktop Client"), build.getProperty("version", "0.0.0"));
		try {
			buildDate = Instant.parse(build.getProperty("buildDate", "1970-01-01T00:00:00Z"));
		} catch (DateTimeParseException e) {
			buildDate = Instant.EPOCH;
		}
		productInfo = new ProductInfo(appInfo.getName(), null);
		status = new NoLicense(productInfo);
	}

	private static void ensureInitialized() {
		if (appInfo == null) {
			initialize();
		}
	}

	public static String getName() {
		ensureInitialized();
		return appInfo.getName();
	}

	public static AppInfo getAppInfo() {
		ensureInitialized();
		return appInfo;
	}

	public static AppInfo getVersionInfo() {
		return getAppInfo();
	}

	public static Instant getBuildDate() {
		ensureInitialized();
		return buildDate;
	}

	/** The product and the edition of the licence in force. */
	public static ProductInfo getProductInfo() {
		ensureInitialized();
		// Read from the current status, not the stored productInfo, so the edition follows the
		// licence.
		return getLicenseStatus().getProduct();
	}

	public static LicenseInfo getLicenseInfo() {
		return new LicenseInfo(true);
	}

	/** Licences are activated through the licence server. */
	public static boolean isActivationEnabled() {
		return true;
	}

	/** Debug runs: -Deldanex.debug=true. */
	public static boolean isDebugMode() {
		return Boolean.getBoolean("eldanex.debug");
	}

	public static LicenseStatus getLicenseStatus() {
		ensureInitialized();
		return status;
	}

	public static LicenseStatus currentStatus() {
		return getLicenseStatus();
	}

	public static LicenseStatus currentLicenseStatus() {
		return getLicenseStatus();
	}

	/** Sets the licence in force (LicenseService does, from the server's answer). */
	public static void setLicenseStatus(LicenseStatus newStatus) {
		ensureInitialized();
		// A null argument becomes a fresh no-licence status, so this method never stores null, and
		// that status grants nothing.
		status = newStatus == null ? new NoLicense(productInfo) : newStatus;
		Logger.info("Licence: {}", status);
		// Listeners run synchronously on the caller's thread; one that throws a RuntimeException
		// is logged and the rest still run.
		for (Runnable listener : licenceListeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				Logger.error(e, "A licence listener failed");
			}
		}
	}

	/** Runs the listener each time the licence in force changes. */
	public static void addLicenseListener(Runnable listener) {
		licenceListeners.add(listener);
	}

	/** Whether the licence in force grants the feature. */
	public static boolean isEnabled(Feature feature) {
		return getLicenseStatus().grants(feature);
	}

	public static boolean hasFeature(Feature feature) {
		return isEnabled(feature);
	}

	/**
	 * True when the feature is on; otherwise tells the user that the licence does not cover it and
	 * returns false.
	 */
	public static boolean checkAccess(Shell shell, Feature feature) {
		if (isEnabled(feature)) {
			return true;
		}
		// e.g. with no licence the text ends "(no licence)." and adds a line asking for a licence
		// that includes the feature.
		String message = feature.getDisplayName() + " is not covered by the licence in force ("
				+ describe(getLicenseStatus()) + ").\n\nActivate a licence that includes it to use it.";
		Logger.info("{} refused: not licensed", feature);
		showRefusal(shell, message);
		return false;
	}

	/**
	 * This method and the checks after it are the same call under other names.
	 */
	public static boolean checkFeature(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean check(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean isAvailable(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean ensureAvailable(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean ensureEnabled(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean requestFeature(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	public static boolean confirmEnabled(Shell shell, Feature feature) {
		return checkAccess(shell, feature);
	}

	private static void showRefusal(Shell shell, String message) {
		// Without a live shell no dialog is shown; the caller still gets false.
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Display display = shell.getDisplay();
		Runnable show = () -> {
			if (!shell.isDisposed()) {
				MessageDialog.openInformation(shell, "Licence required", message);
			}
		};
		// The dialog must open on the display's thread: it runs directly when already there, else
		// syncExec blocks this thread until the user dismisses it.
		if (display.getThread() == Thread.currentThread()) {
			show.run();
		} else {
			display.syncExec(show);
		}
	}

	/** e.g. "no licence", "TRIAL, 12 days left". */
	public static String describe(LicenseStatus licence) {
		switch (licence.getType()) {
		case NONE:
			return "no licence";
		default:
			long days = licence.getDaysLeft();
			// e.g. a valid TRIAL with 12 days left gives "TRIAL, 12 days left"; an expired one
			// gives "TRIAL, expired" with no count, and a negative count is omitted.
			return licence.getType() + (licence.isValid() ? "" : ", expired") + (days >= 0 && licence.isValid() ? ", " + days + " days left" : "");
		}
	}

	/** Runs the action on shutdown(), latest added first. */
	public static synchronized void addShutdownAction(Runnable action) {
		// push adds at the head, so shutdown runs actions in reverse order of registration.
		shutdownActions.push(action);
	}

	public static void shutdown() {
		Runnable action;
		// Each action is removed under the lock but run outside it, so an action may register more
		// actions, which this loop then also runs; each registration runs once.
		while ((action = popShutdownAction()) != null) {
			try {
				action.run();
			} catch (RuntimeException e) {
				Logger.error(e, "A shutdown action failed");
			}
		}
	}

	private static synchronized Runnable popShutdownAction() {
		return shutdownActions.poll();
	}

	/** The text of the About dialog. */
	public String getInfo() {
		AppInfo app = getAppInfo();
		// Also creates the data folder if absent, because AppPaths.getDataDir does so on every
		// call.
		return app.getName() + "\nVersion " + app.getVersionString()
				+ "\nBuilt " + getBuildDate()
				+ "\nLicence: " + describe(getLicenseStatus())
				+ "\n\nJava " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
				+ "\n" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
				+ "\nData folder: " + AppPaths.getDataDir();
	}
}
