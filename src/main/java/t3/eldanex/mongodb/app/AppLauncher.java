/*
 * Starts the desktop application on the calling thread, which becomes the GUI thread. It installs
 * error handlers, creates the SWT display, loads saved state and creates the main window. It then
 * sets up licensing, the TypeScript engine, the controller and the connection resolver, and shows
 * registration and first-run dialogs. After that it dispatches events until the shell is disposed,
 * then shuts down. The static fields `mainThread`, `display`, `shell` and `mainWindow` are set by
 * `run` and read by the other methods, so `runOffUiThread` and the registration methods depend on
 * `run` having reached those assignments.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.file.Path;
import java.security.Security;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.e.analysistab.AnalysisWindow;
import t3.analysis.session.AnalysisSession;
import t3.common.errors.reporting.ErrorReporter;
import t3.common.identity.IdGenerator;
import t3.common.license.LicenseStatus;
import t3.common.license.account.LicenseService;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.dialogs.DialogType;
import t3.eldanex.gui.dialogs.FeaturesDialog;
import app.sharing.ResourceCache;
import app.sharing.SharedFolderCache;
import t3.sharing.notifications.NotificationHub;
import t3.sharing.ui.NotificationManager;
import t3.task.TaskManager;
import t3.task.TaskScheduling;
import t3.utils.AppPaths;
import t3.utils.FeatureFlags;
import t3.utils.FeatureGate;
import t3.utils.FutureHelper;
import t3.utils.NamedThread;
import t3.utils.PlatformUtils;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionRegistry;
import t3.utils.gui.GuiSetup;
import t3.utils.gui.theming.ThemeSetting;
import t3.utils.settings.AppSettings;
import t3.utils.state.BackgroundMonitor;
import t3.utils.state.StateManager;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.monitor.SwtResourceMonitor;
import t3.utils.swt.tabs.TabConnections;
import t3.utils.typescript.TypeScriptEngine;
import t3.utils.updates.OldBundleCleaner;
import t3.utils.usage.UsageLogger;

public class AppLauncher {

	static {
		// The provider is registered when the class loads, so it is in place before `run` does
		// anything.
		Security.addProvider(new BouncyCastleProvider());
	}

	private static AppController appController;
	/**
	 * Compared against the current thread both by the uncaught-exception handler and by
	 * `runOffUiThread`.
	 */
	private static Thread mainThread;
	private static Display display;
	private static Shell shell;

	/**
	 * Package-visible so `MainShellListener` can show the startup dialogs once the features dialog
	 * closes.
	 */
	static ConnectionTreeActions mainWindow;

	/**
	 * Written only by `showRegistrationWizard` and `refreshRegistrationState`, from
	 * `isRegistered()`, and read through `isRegistrationRequired()`.
	 */
	private static boolean registrationRequired;

	/**
	 * With 0 days, the date gate in `maybeShowRegistration` reduces to "now is after the build
	 * date".
	 */
	private static final int REGISTRATION_DELAY_DAYS = 0;


	public static void run() {
		// Remember the GUI thread.
		mainThread = Thread.currentThread();

		// Setup an ERROR-level log handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {

			// Every uncaught exception is logged, but only those thrown on the GUI thread are also
			// passed to the error reporter.
			if (thread == mainThread) { // errors on the GUI thread are also reported
				ErrorReporter.INSTANCE.handleCaughtException(throwable);
			}

			Logger.error(throwable, "Uncaught exception on thread {}", thread.getName());
		});

		FeatureGate.initialize();

		if (PlatformUtils.isWindows()) {
			Display.setAppName("ExampleVendor.DataTool");
		} else {
			Display.setAppName(FeatureGate.getName());
		}

		SwtResourceMonitor swtResourceMonitor = null;
		// In debug mode the display comes from the resource monitor. The same monitor is attached
		// to the main window later and is stopped and disposed after the loop.
		if (FeatureGate.isDebugMode()) {
			swtResourceMonitor = new SwtResourceMonitor();
			display = swtResourceMonitor.getDisplay();
		} else {
			display = new Display();
		}

		ThemeSetting.INSTANCE.apply(display);

		logDpi(display);

		// The blank check keeps the `equals` call off a null property. The crash happens only for
		// the exact value "true".
		if (StringUtils.isNotBlank(System.getProperty("3t.force-crash")) &&
				System.getProperty("3t.force-crash").equals("true")) {

			throw new RuntimeException("Forced RuntimeException");
		}

		GuiSetup.init();

		// Validity is read before loading. When the state is not valid, it is still loaded, and
		// the writer is then reset before it starts.
		boolean loadState = AppSettings.getInstance().isStateValid();

		Path statePath = AppPaths.resolve(FeatureGate.isDebugMode()? "state.debug" : "state");

		StopWatch stopWatch = StopWatch.createStarted();
		StateManager.load(statePath);

		stopWatch.stop();

		// Nanoseconds to milliseconds by integer division, for example 2,500,000 ns logs as 2 ms.
		Logger.debug("Initializing state took {} ms", stopWatch.getNanoTime()/1000000);

		if (!loadState) {
			StateManager.getWriter().reset();
		}

		StateManager.getWriter().start();
		// Each started service in `run` is paired with a shutdown action registered with
		// FeatureGate. `FeatureGate.shutdown()` is called after the loop.
		FeatureGate.addShutdownAction(StateManager.getWriter()::stop);

		// The team-sharing event handlers are registered before the main window exists. The
		// notification hub itself is only started after license initialization.
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			SharedFolderCache.INSTANCE.setupEventHandler();
			ResourceCache.INSTANCE.setupEventHandler();
			NotificationManager.INSTANCE.setupEventHandler();
		}

		// Instantiate the main window.
		shell = new Shell(display, SWT.SHELL_TRIM);
		mainWindow = ConnectionTreeActions.getOrCreate(shell);

		// License info feeds the usage logger with version, license type and installation id
		// before `LicenseService` is initialized.
		initLicenseInfo();

		warmUpTypeScriptEngine();

		FeatureGate.addShutdownAction(AppLauncher::shutdownTypeScriptEngine);

		// Initialize license state
		LicenseService.getInstance().initialize();

		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			NotificationHub.INSTANCE.start();
		}

		appController = new AppController(mainWindow);
		// Temporary files are erased right after the controller is created, before its services
		// start.
		appController.eraseTempFiles();

		ConnectionManager connectionManager = appController.getConnectionManager();

		ConnectionRegistry.register(connectionManager);
		// Restored and task tabs get their saved connection back: the open one, else the saved one opened.
		TabConnections.setResolver((id, then) -> {
			// A null future means there is nothing to open, and the callback gets null at once.
			// Otherwise success and failure both call back on the UI thread, with failure reported
			// as null.
			ListenableFuture<Connection> future = appController.connectAsync(id, false);
			if (future == null) {
				then.accept(null);
			} else {
				FutureHelper.whenComplete(future, connection -> ItemUtils.runInUi(() -> then.accept(connection)),
						error -> ItemUtils.runInUi(() -> then.accept(null)));
			}
		});
		// The tree's restore pumps events, which may restore the saved tabs: the resolver is set first.
		appController.initServices();

		AnalysisWindow analysisWindow = new AnalysisSession(connectionManager);

		// When the analysis window closes, the main window re-enables its selection actions.
		analysisWindow.setOnClose(() -> mainWindow.enableSelectionActions(mainWindow.getShell()));
		mainWindow.setSchemaProvider(analysisWindow);

		Logger.info("DPI resolution:  " + Display.getDefault().getDPI().y);

		// Bring the main window to front.
		mainWindow.bringToFront();

		// The monitor is attached only in debug mode with the system property set. It is copied to
		// a local because the reassigned variable cannot be captured by the lambda.
		if (FeatureGate.isDebugMode() &&
				swtResourceMonitor != null &&
				System.getProperty("showSwtNativeResourceMonitor") != null) {
			SwtResourceMonitor monitor = swtResourceMonitor;
			ItemUtils.runMonitored(() -> monitor.attach(mainWindow.getShell(), Collections.singleton("t3.")));
		}

		// Errors reported through the display dispose the main window's shell. The dispatch loop
		// below exits once `shell` is disposed.
		display.setErrorHandler(throwable -> {
			ErrorReporter.getInstance().handleCaughtException(throwable);
			mainWindow.getShell().dispose();
		});

		// Same as the error handler, but the window is suspended before its shell is disposed.
		display.setRuntimeExceptionHandler(throwable -> {
			ErrorReporter.getInstance().handleCaughtException(throwable);
			mainWindow.setSuspended(true);
			mainWindow.getShell().dispose();
		});

		// `test` is true here, so the wizard path refreshes registration state and clears tabs
		// first.
		checkRegistration(mainWindow.getShell());

		FeaturesDialog featuresDialog = showFeaturesDialogIfNeeded(mainWindow.getShell());

		// Without a features dialog the startup dialogs are shown now. Otherwise they wait for
		// that dialog's shell to close, through `MainShellListener`.
		if (featuresDialog == null) {
			mainWindow.showStartupDialogs();
		} else {
			featuresDialog.getShell().addShellListener(new MainShellListener());
		}

		// Start the task manager and scheduler and the background monitor
		TaskManager.getInstance().reload();
		// The scheduler and background monitor each get a matching stop action at shutdown.
		TaskScheduling.INSTANCE.start();
		FeatureGate.addShutdownAction(TaskScheduling.INSTANCE::stop);
		BackgroundMonitor.INSTANCE.start();
		FeatureGate.addShutdownAction(BackgroundMonitor.INSTANCE::stop);

		System.setProperty("org.eclipse.swt.display.useSystemTheme", "false");

		startOldBundleCleanerThread();

		// Measured from DesktopApp.startTimeMillis, not from entry into run().
		Logger.info("Application startup took " + (System.currentTimeMillis() - DesktopApp.startTimeMillis) + "ms");

		// enter the dispatch loop...
		try {
			// A throwable escaping dispatch is reported and ends the loop, and the cleanup below
			// still runs.
			while (!shell.isDisposed()) {
				pumpEvents();
			}
		} catch (Throwable throwable) {
			ErrorReporter.getInstance().handleCaughtException(throwable);
		}

		// cleanup
		if (FeatureGate.isDebugMode() && swtResourceMonitor != null) {
			swtResourceMonitor.stopMonitoring();
			swtResourceMonitor.disposeMonitor();
		}

		// Shutdown comes before the controller and the display are disposed.
		FeatureGate.shutdown();

		appController.dispose();
		display.dispose();
	}

	private static void startOldBundleCleanerThread() {
		new NamedThread(OldBundleCleaner.create(), "oldBundleCleaner").start();
	}

	public static void checkRegistration(Shell parentShell) {
		// Never forced in-app, and always in test mode, which refreshes registration state first.
		maybeShowRegistration(parentShell, false, true);
	}

	public static void maybeShowRegistration(Shell parentShell, boolean forceInAppRegistration, boolean test) {
		// Unless forced, nothing is shown until the build date plus the delay has passed. With a
		// delay of 0, a build dated today is skipped until the current instant is after the build
		// instant.
		if (!forceInAppRegistration && !Instant.now().isAfter(FeatureGate.getBuildDate().plus(REGISTRATION_DELAY_DAYS, ChronoUnit.DAYS))) {
			return;
		}

		// In the activation branch, the wizard opens at the activation page, and only when the
		// license is enforced and valid. In every other case it opens at the welcome page.
		if (FeatureGate.isActivationEnabled() && (!FeatureGate.getProductInfo().isUnset() || new IdGenerator().generate() != null)) {
			if (FeatureGate.getLicenseInfo().isEnforced() && LicenseService.getInstance().isLicenseValid()) {
				showRegistrationWizard(parentShell, forceInAppRegistration, test, true);
			}
		} else {
			showRegistrationWizard(parentShell, forceInAppRegistration, test, false);
		}
	}

	private static void showRegistrationWizard(Shell parentShell, boolean forceInAppRegistration, boolean test, boolean activationFlow) {
		if (test) {
			refreshRegistrationState();
		} else {
			// Takes the value of `isRegistered()` without the tab clearing and reset done in test
			// mode.
			registrationRequired = mainWindow.getMainWindow().isRegistered();
		}

		RegistrationWizard wizard = new RegistrationWizard(forceInAppRegistration, activationFlow);

		// The dialog gets no parent on Windows or when forced. `alwaysMax` and `showSplitter` are
		// false. The forced flag and `parentShell` are passed twice, so the dialog's close logic
		// matches the superclass's mode.
		new ActivationDialog(
				parentShell,
				wizard,
				forceInAppRegistration,
				PlatformUtils.isWindows() || forceInAppRegistration,
				false,
				false,
				forceInAppRegistration,
				parentShell
		).open();
	}

	private static void refreshRegistrationState() {
		registrationRequired = mainWindow.getMainWindow().isRegistered();
		mainWindow.clearTabs();
		// When `isRegistered()` returns false, the stored registration is reset, after all tabs
		// have been cleared.
		if (!registrationRequired) {
			mainWindow.getMainWindow().resetRegistration();
		}
	}

	public static boolean isRegistrationRequired() {
		return registrationRequired;
	}

	private static FeaturesDialog showFeaturesDialogIfNeeded(Shell parentShell) {
		AppSettings settings = AppSettings.getInstance();

		// Shown only while no version has been recorded. Storing and saving the app info means
		// later starts return null here.
		if (settings.getLastShownVersion() == null) {
			FeaturesDialog dialog = new FeaturesDialog(parentShell, DialogType.FEATURES, null);

			dialog.showDialog();

			settings.setLastShownVersion(FeatureGate.getAppInfo());
			settings.save();
			return dialog;
		}
		return null;
	}

	/**
	 * Waits and dispatches events.
	 */
	 private static void pumpEvents() {
		 // When no event was waiting, `sleep` blocks until another arrives or `display.wake()` is
		 // called.
		 if (!display.readAndDispatch()) {
			 display.sleep();
		 }
	 }

	/**
	 * Runs the given block in background, if on the GUI thread.
	 *
	 * @param runnable the block to run.
	 */
	public static void runInBackground(Runnable runnable) {
		// The fresh flag is never set, so the wait ends only when the block finishes or its thread
		// dies.
		runOffUiThread(runnable, new AtomicBoolean(false), Thread.NORM_PRIORITY);
	}

	/**
	 * Runs the given block in background, if on the GUI thread.
	 *
	 * @param runnable the block to run.
	 * @param completed stops waiting for the block once set.
	 * @param priority the thread priority.
	 */
	public static void runOffUiThread(Runnable runnable, AtomicBoolean completed, int priority) {

		// off the GUI thread the block runs directly.
		if (Thread.currentThread() != mainThread) {
			// Off the GUI thread the block runs synchronously on the caller.
			runnable.run();
			return;
		}

		AtomicBoolean finished = new AtomicBoolean(false);
		NamedThread thread = new NamedThread(() -> {
			try {
				runnable.run();
			} finally {
				// Set in `finally`, so a throwing block still ends the wait. The wake makes a
				// sleeping `pumpEvents` return so the loop re-checks its condition.
				finished.set(true);
				ItemUtils.runOnDisplay(display, () -> display.wake());
			}
		}, "offload");

		thread.setPriority(priority);
		thread.start();
		// Events keep being dispatched while waiting, so the UI stays responsive. The loop stops
		// when the caller sets `completed`, the block finishes, or the thread dies.
		while (!completed.get() && !finished.get() && thread.isAlive()) {
			pumpEvents();
		}

		// make sure it doesn't hang around forever
		if (thread.isAlive()) {
			// Reached when `completed` ended the wait early. Interruption stops the worker only if
			// the block reacts to it.
			thread.interrupt();
		}
	}

	private static void initLicenseInfo() {
		LicenseStatus status = FeatureGate.getLicenseStatus();

		// The visitor returns Object. `LicenseTypeNamer` returns a String for each license kind,
		// which makes the cast below hold.
		var licenseType = status.accept(new LicenseTypeNamer());

		UsageLogger.INSTANCE.setAppVersion(FeatureGate.getVersionInfo().getVersion());
		UsageLogger.INSTANCE.setLicenseType((String) licenseType);

		// An id is generated only when none is stored, as "<full app name>$<version>", and saved
		// at once so it persists across starts.
		if (Strings.nullToEmpty(AppSettings.getInstance().getInstallationId()).isEmpty()) {
			AppSettings.getInstance().setInstallationId(status.getProduct().getFullAppName() +
				"$" +
				FeatureGate.getVersionInfo().getVersion()
			);
			AppSettings.getInstance().save();
		}

		UsageLogger.INSTANCE.run();
	}

	private static void warmUpTypeScriptEngine() {
		long start = System.currentTimeMillis();
		TypeScriptEngine engine = TypeScriptEngine.getInstance();

		// Startup is asynchronous, and the duration is measured from the `start` call. On success,
		// three warm-up cycles run on their own thread before `finishWarmup`; on failure only the
		// last error is logged.
		engine.start(success -> {
			long duration = System.currentTimeMillis() - start;

			if (success) {
				Logger.info("Startup of TypeScriptEngine succeeded after " + duration + "ms");

				new NamedThread(() -> {
					for (int i = 1; i <= 3; i++) {
						Logger.debug("Warming up the TypeScriptEngine, cycle {}.", i);
						long wuStart = System.currentTimeMillis();
						engine.warmUpCycle();
						Logger.debug("Warmup cycle {} completed, took {} ms.", i, System.currentTimeMillis() - wuStart);
					}

					engine.finishWarmup();
				}, "TypeScriptEngineWarmupThread").start();
			} else {
				Logger.info(engine.getLastError(), "Startup of TypeScriptEngine failed after " + duration + "ms");
			}
		});
	}

	private static void shutdownTypeScriptEngine() {
		long start = System.currentTimeMillis();
		TypeScriptEngine engine = TypeScriptEngine.getInstance();

		// Stop is asynchronous too. The callback only logs the outcome and how long it took.
		engine.stop(success -> {
			long duration = System.currentTimeMillis() - start;

			if (success) {
				Logger.info("Shutdown of TypeScriptEngine succeeded after " + duration + "ms");
			} else {
				Logger.info(engine.getLastError(), "Shutdown of TypeScriptEngine failed after " + duration + "ms");
			}
		});
	}


	private static void logDpi(Display display) {
		// A null display is ignored instead of failing the DPI lookup.
		if (display == null) {
			return;
		}

		Point dpi = display.getDPI();
		Logger.debug(String.format("DPI: %d %d", dpi.x, dpi.y));
	}

	public static Shell getShell() {
		return shell;
	}

	public static ConnectionTreeActions getMainWindow() {
		return mainWindow;
	}

}
