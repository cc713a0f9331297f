/*
 * Opens the in-app ActivationDialog over a RegistrationWizard and types an email and a key on its
 * activation page. It presses Finish against a local licence server started by
 * LicenceServerStandIn on a free port. The test checks that the dialog stays open with an error
 * starting "Activation failed", that FeatureGate reports LicenseType.NONE and that every Feature
 * stays disabled. Everything runs on the current thread; the dialog does not block on open.
 */
package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.licence.LicenceServerStandIn;
import t3.eldanex.gui.registration.pages.RegistrationPage;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.LicenseType;
import t3.utils.settings.AppSettings;

/**
 * The in-app registration wizard sends the typed key to the licence server; the stand-in
 * refuses it, the wizard stays open with the server's refusal, and nothing is licensed.
 */
class RegistrationGateTest {

	@TempDir
	static Path home;
	static HttpServer licence;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		licence = LicenceServerStandIn.start(0);
		AppSettings.getInstance().setLicenceServerUrl("http://127.0.0.1:" + licence.getAddress().getPort());
	}

	@AfterAll
	static void tearDown() {
		licence.stop(0);
	}

	@Test
	void activationIsRefusedAndNothingIsLicensed() {
		Display display = Display.getCurrent();
		// own records whether this test created the display, so the finally block disposes only a
		// display it made and leaves one owned by other code.
		boolean own = display == null;
		try {
			if (own) {
				display = new Display();
			}
		} catch (SWTError e) {
			assumeTrue(false, "needs a display");
			return;
		}
		// Starts from an initialized gate with a null licence status, so the checks at the end see
		// only what this activation attempt leaves.
		FeatureGate.initialize();
		FeatureGate.setLicenseStatus(null);
		Shell parent = new Shell(display);
		try {
			ActivationDialog dialog = new ActivationDialog(parent, new RegistrationWizard(true, true), true, false, false, false, true, parent);
			// With blocking off, open returns at once and this thread can drive the dialog itself.
			dialog.setBlockOnOpen(false);
			dialog.open();
			RegistrationPage page = (RegistrationPage) dialog.getCurrentPage();
			assertEquals("activation", page.getPageName());

			// The fields are taken in widget-tree order, so the first Text must be the email and
			// the second the key.
			Text[] fields = texts((Composite) page.getControl());
			fields[0].setText("someone@example.com");
			fields[1].setText("NOT-A-REAL-KEY");
			assertTrue(page.isPageComplete());

			dialog.getShell().getDefaultButton();
			// The assertions right after rely on the Finish handling, including the server's
			// answer, being done when this call returns.
			pressFinish(dialog.getShell());

			assertFalse(dialog.getShell() == null || dialog.getShell().isDisposed(), "the wizard stays open");
			assertNotNull(page.getErrorMessage());
			assertTrue(page.getErrorMessage().startsWith("Activation failed"), page.getErrorMessage());
			assertEquals(LicenseType.NONE, FeatureGate.currentStatus().getType());
			// Every Feature value is checked, so a feature added to the enum is covered without
			// changing this test.
			for (Feature feature : Feature.values()) {
				assertFalse(FeatureGate.isEnabled(feature), feature.name());
			}

			// In-app registration closes without asking and without ending the program.
			assertTrue(dialog.close());
		} finally {
			parent.dispose();
			if (own) {
				display.dispose();
			}
		}
	}

	/**
	 * JFace dialogs store each button's id as an Integer in its data, which is how Finish is
	 * found; if there is none, the test fails with an AssertionError.
	 */
	private static void pressFinish(Shell shell) {
		for (Control control : all(shell)) {
			if (control instanceof org.eclipse.swt.widgets.Button && Integer.valueOf(IDialogConstants.FINISH_ID).equals(control.getData())) {
				control.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				return;
			}
		}
		throw new AssertionError("no Finish button");
	}

	/**
	 * Same pre-order flattening as in MainWindowTest: each control comes before its children.
	 */
	private static java.util.List<Control> all(Composite parent) {
		java.util.List<Control> result = new java.util.ArrayList<>();
		for (Control c : parent.getChildren()) {
			result.add(c);
			if (c instanceof Composite) {
				result.addAll(all((Composite) c));
			}
		}
		return result;
	}

	private static Text[] texts(Composite parent) {
		return all(parent).stream().filter(c -> c instanceof Text).toArray(Text[]::new);
	}
}
