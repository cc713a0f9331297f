/*
 * Answers questions about product name, version, edition and licence state by delegating to
 * FeatureGate. It also reloads the licence through LicenseService, passes licence changes on to UI
 * code and draws the window icons. Every licence query reads FeatureGate's current status afresh,
 * so results follow the latest licence. LICENSE_EVENTS is the one shared relay returned to all
 * callers.
 */
package t3.utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.common.license.LicenseStatus;
import t3.common.license.account.LicenseService;
import t3.common.licensing.License;
import t3.common.licensing.model.BasicLicense;
import t3.utils.connman.version.Version;

/** The product as the main window sees it: name, build, licence and window icons. */
public final class Product {

	private static final LicenseEvents LICENSE_EVENTS = new LicenseEvents();

	private Product() {
	}

	public static String getName() {
		return FeatureGate.getName();
	}

	public static String getVersion() {
		return FeatureGate.getAppInfo().getVersion();
	}

	/** The edition of the licence in force, or its kind when it names none. */
	public static String getEdition() {
		LicenseStatus status = FeatureGate.currentStatus();
		String edition = status.getProduct() == null ? null : status.getProduct().getEdition();
		// Example: a trial licence whose product names no edition gives "TRIAL"; a status with no
		// product at all is handled the same way.
		return edition != null ? edition : status.getType().name();
	}

	/** Debug runs count as development builds. */
	public static boolean isDevelopmentBuild() {
		return FeatureGate.isDebugMode();
	}

	public static boolean hasFeature(Feature feature) {
		return FeatureGate.hasFeature(feature);
	}

	public static boolean checkFeature(Shell shell, Feature feature) {
		return FeatureGate.checkFeature(shell, feature);
	}

	public static BuildInfo getBuildInfo() {
		return new BuildInfo();
	}

	/** The licence in force; BasicLicense when there is none. */
	public static License getLicense() {
		LicenseStatus status = FeatureGate.currentStatus();
		// A new License object is built on every call from the status just read.
		return status.getType() == LicenseType.NONE ? new BasicLicense() : new License(status);
	}

	public static License getFallbackLicense() {
		return new BasicLicense();
	}

	/** Asks the licence server again. */
	public static void reloadLicense() {
		LicenseService.getInstance().initialize();
	}

	public static LicenseEvents getLicenseEvents() {
		return LICENSE_EVENTS;
	}

	/** Adds the program's window icons (16, 32, 48 and 128 pixels); the caller disposes them. */
	public static void loadWindowIcons(List<Image> icons) {
		Display display = Display.getDefault();
		// One image per size, so each call adds four new images that the caller must dispose.
		for (int size : new int[] { 16, 32, 48, 128 }) {
			icons.add(drawIcon(display, size));
		}
	}

	private static Image drawIcon(Display display, int size) {
		Image image = new Image(display, size, size);
		GC gc = new GC(image);
		// The colour is a native resource, so the finally block disposes it with the GC even when
		// drawing fails. The image itself is returned undisposed.
		Color green = new Color(display, 19, 170, 82);
		try {
			gc.setAntialias(SWT.ON);
			gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(0, 0, size, size);
			gc.setBackground(green);
			// Corner arcs scale with the icon: a 48-pixel icon gets 16-pixel arcs.
			gc.fillRoundRectangle(0, 0, size, size, size / 3, size / 3);
			gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			Point extent = gc.textExtent("M");
			// Centres the letter by its measured extent and draws it with a transparent background
			// over the fill.
			gc.drawText("M", (size - extent.x) / 2, (size - extent.y) / 2, true);
		} finally {
			gc.dispose();
			green.dispose();
		}
		return image;
	}

	/** Facts about this build. */
	public static final class BuildInfo {

		/**
		 * Whether the program may start only with a valid licence installed. It may not: without
		 * one it starts with every licensed feature off.
		 */
		public boolean isLicenseRequired() {
			return false;
		}

		/** This program's version. */
		public Version getVersion() {
			// Parsed from the same version text that Product.getVersion returns.
			return Version.parse(FeatureGate.getAppInfo().getVersion());
		}

		public boolean isLicenseInstalled() {
			// Any kind but NONE counts as installed, free and trial included.
			return FeatureGate.currentStatus().getType() != LicenseType.NONE;
		}
	}

	/** Tells listeners, on the UI thread, when the licence in force changes. */
	public static final class LicenseEvents {

		public void addListener(Runnable listener) {
			// Each call registers another relay with FeatureGate.
			FeatureGate.addLicenseListener(() -> {
				Display display = Display.getDefault();
				// On the UI thread the listener runs at once. From any other thread it is queued
				// on the UI thread, and it is dropped once the display is disposed.
				if (display.getThread() == Thread.currentThread()) {
					listener.run();
				} else if (!display.isDisposed()) {
					display.asyncExec(listener);
				}
			});
		}
	}
}
