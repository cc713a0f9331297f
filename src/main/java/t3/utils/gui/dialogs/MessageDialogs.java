/*
 * Every dialog goes through one of two open overloads, a plain message or a body built by a
 * function. Both run through inUi, which runs the dialog on the UI thread or blocks the caller
 * until that thread has run it. The many short methods simply forward to showInfo, showWarning,
 * showError, confirm or open. Remembered answers live in a DialogStore section and are saved as
 * soon as a new one is kept. The option and don't-ask dialogs pass state out of their bodies
 * through one-element arrays.
 */
package t3.utils.gui.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

/**
 * Message boxes: information, warnings, errors (optionally with the error's details), questions
 * with chosen buttons, and questions whose answer can be remembered ("Don't ask again", kept under
 * a key in {@link DialogStore}). Each may be called from any thread; it waits for the answer.
 */
public final class MessageDialogs {
	/**
	 * The name of the DialogStore section that holds one remembered button index per key.
	 */
	private static final String REMEMBERED = "remembered-answers";

	private MessageDialogs() {
	}

	// ---- information, warnings, errors --------------------------------------------------------

	public static void showInfo(Shell shell, String title, String message) {
		// A single OK button with default index 0; the index returned is ignored.
		open(shell, title, message, MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
	}

	public static void showInformation(Shell shell, String title, String message) {
		showInfo(shell, title, message);
	}

	public static void showMessage(Shell shell, String title, String message) {
		showInfo(shell, title, message);
	}

	public static void showWarning(Shell shell, String title, String message) {
		open(shell, title, message, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
	}

	public static void showWarningMessage(Shell shell, String title, String message) {
		showWarning(shell, title, message);
	}

	public static void showError(Shell shell, String title, String message) {
		open(shell, title, message, MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL }, 0);
	}

	public static void openError(Shell shell, String title, String message) {
		showError(shell, title, message);
	}

	public static void showErrorMessage(Shell shell, String title, String message) {
		showError(shell, title, message);
	}

	/** The message, the error's own message, and its stack trace in a details box. The error is logged. */
	public static void showError(Shell shell, String title, String message, Throwable error) {
		// Logged before the dialog opens, with the message as the log text.
		Logger.error(error, message);
		// The error's message is appended only when it adds something. With message "Save failed"
		// and error message "Disk full", the label reads "Save failed", a blank line, then "Disk
		// full". With equal or null messages the label is the message alone.
		String text = error == null || error.getMessage() == null || error.getMessage().equals(message) ? message
				: message + "\n\n" + error.getMessage();
		open(shell, title, parent -> detailsArea(parent, text, error), MessageDialog.ERROR,
				new String[] { IDialogConstants.OK_LABEL }, 0);
	}

	/** The error's own message (or its kind) with its details. */
	public static void showError(Shell shell, String title, Throwable error) {
		// A null error uses the title as the message. An error without a message uses its class's
		// simple name, such as "NullPointerException".
		String message = error == null ? title
				: error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
		showError(shell, title, message, error);
	}

	public static void showErrorDetails(Shell shell, String title, String message, Throwable error) {
		showError(shell, title, message, error);
	}

	public static void showException(Shell shell, String title, String message, Throwable error) {
		showError(shell, title, message, error);
	}

	/** An error titled "Error" with the message and the error's details. */
	public static void showFailure(Shell shell, String message, Throwable error) {
		showError(shell, "Error", message, error);
	}

	/** An error titled "Error": the message, then the details. */
	public static void showFailure(Shell shell, String message, String details) {
		// An empty or null details string leaves the message alone. This calls the three-string
		// showError, so no stack-trace box appears.
		showError(shell, "Error", details == null || details.isEmpty() ? message : message + "\n\n" + details);
	}

	private static Control detailsArea(Composite parent, String message, Throwable error) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		Label label = new Label(area, SWT.WRAP);
		label.setText(message);
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width hint makes the wrapping label break lines at 420 pixels instead of stretching
		// the dialog.
		labelData.widthHint = 420;
		label.setLayoutData(labelData);
		if (error != null) {
			StringWriter trace = new StringWriter();
			// The stack trace, printed with any causes, fills the scrolling text box. A null error
			// gives the label only.
			error.printStackTrace(new PrintWriter(trace));
			Text details = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			details.setText(trace.toString());
			GridData detailsData = new GridData(SWT.FILL, SWT.FILL, true, true);
			detailsData.heightHint = 120;
			detailsData.widthHint = 420;
			details.setLayoutData(detailsData);
		}
		return area;
	}

	// ---- questions -----------------------------------------------------------------------------

	/** OK/Cancel; true for OK. */
	public static boolean confirm(Shell shell, String title, String message) {
		return confirm(shell, title, message, IDialogConstants.OK_LABEL);
	}

	/** A question with the button okLabel and Cancel; true for okLabel. */
	public static boolean confirm(Shell shell, String title, String message, String okLabel) {
		return open(shell, title, message, MessageDialog.QUESTION,
				new String[] { okLabel, IDialogConstants.CANCEL_LABEL }, 0) == 0;
	}

	/** Yes/No; true for Yes. */
	public static boolean askYesNo(Shell shell, String title, String message) {
		return open(shell, title, message, MessageDialog.QUESTION,
				new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0) == 0;
	}

	/**
	 * OK/Cancel with a "Don't show this again" box. Once OK was given with the box ticked, later
	 * calls with the same key answer true without asking.
	 */
	public static boolean confirmWithToggle(Shell shell, String title, String message, String key) {
		// Cancel is index 1, so only OK pressed with the box ticked is remembered. A later call
		// with the same key then returns 0, which means true.
		return openRememberedDialog(shell, title, message, MessageDialog.QUESTION, key,
				new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0, 1) == 0;
	}

	public static boolean confirmOnce(Shell shell, String title, String message, String key) {
		return confirmWithToggle(shell, title, message, key);
	}

	/**
	 * A message of that kind (MessageDialog.INFORMATION, QUESTION, ...) with those buttons; returns
	 * the index of the button pressed, -1 when closed otherwise.
	 */
	public static int open(Shell shell, String title, String message, int kind, String[] buttons, int defaultIndex) {
		// The MessageDialog is both built and opened inside inUi, so it never touches widgets from
		// another thread.
		return inUi(() -> new MessageDialog(parent(shell), title, null, message, kind, defaultIndex, buttons).open());
	}

	/** As {@link #open(Shell, String, String, int, String[], int)}, with a body the function builds. */
	public static int open(Shell shell, String title, Function<Composite, Control> body, int kind, String[] buttons,
			int defaultIndex) {
		// The message passed to MessageDialog is null, so the custom area built by body carries
		// all the text.
		return inUi(() -> new MessageDialog(parent(shell), title, null, null, kind, defaultIndex, buttons) {
			@Override
			protected Control createCustomArea(Composite parent) {
				Control area = body.apply(parent);
				// The body fills the custom area so it grows with the dialog.
				area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				return area;
			}
		}.open());
	}

	public static int openChoice(Shell shell, String title, String message, int kind, String[] buttons,
			int defaultIndex) {
		return open(shell, title, message, kind, buttons, defaultIndex);
	}

	public static int ask(Shell shell, String title, String message, int kind, String[] buttons, int defaultIndex) {
		return open(shell, title, message, kind, buttons, defaultIndex);
	}

	/**
	 * A question with buttons and, under the message, one choice among options (radio buttons,
	 * headed by optionsLabel when not empty). Returns the button and the option chosen.
	 */
	public static DialogResult ask(Shell shell, String title, String message, int kind, String[] buttons,
			int defaultIndex, String optionsLabel, String[] options, int defaultOption) {
		// A one-element array is used because the radio listeners, being lambdas, can change only
		// the contents of an effectively final variable. It starts at defaultOption, so an
		// untouched dialog returns that option.
		int[] chosen = { defaultOption };
		int button = open(shell, title, parent -> {
			Composite area = new Composite(parent, SWT.NONE);
			area.setLayout(new GridLayout(1, false));
			Label text = new Label(area, SWT.WRAP);
			text.setText(message);
			GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			textData.widthHint = 420;
			text.setLayoutData(textData);
			if (optionsLabel != null && !optionsLabel.isEmpty()) {
				new Label(area, SWT.NONE).setText(optionsLabel);
			}
			for (int i = 0; i < options.length; i++) {
				int index = i;
				Button radio = new Button(area, SWT.RADIO);
				radio.setText(options[i]);
				// With options {"A","B","C"} and defaultOption 1, "B" starts selected, and chosen
				// stays 1 unless another option is clicked.
				radio.setSelection(i == defaultOption);
				radio.addListener(SWT.Selection, e -> {
					// SWT sends Selection to the radio being cleared as well, so only the one
					// being turned on updates chosen.
					if (radio.getSelection()) {
						chosen[0] = index;
					}
				});
			}
			return area;
		}, kind, buttons, defaultIndex);
		// chosen is read after the dialog has closed. The option is reported whichever button was
		// pressed, or when none was (-1).
		return new DialogResult(button, chosen[0]);
	}

	/**
	 * A message with buttons and a "Don't ask again" box. When a button other than the cancel
	 * one is pressed with the box ticked, its index is kept under the key and returned by later
	 * calls without asking.
	 */
	public static int openRememberedDialog(Shell shell, String title, String message, int kind, String key,
			String[] buttons, int defaultIndex, int cancelIndex) {
		IDialogSettings remembered = DialogStore.section(REMEMBERED);
		// A remembered answer skips the dialog entirely, whatever title or message is passed now.
		if (remembered.get(key) != null) {
			return remembered.getInt(key);
		}
		boolean[] dontAsk = { false };
		int answer = open(shell, title, parent -> {
			Composite area = new Composite(parent, SWT.NONE);
			area.setLayout(new GridLayout(1, false));
			Label text = new Label(area, SWT.WRAP);
			text.setText(message);
			GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			textData.widthHint = 420;
			text.setLayoutData(textData);
			Button toggle = new Button(area, SWT.CHECK);
			toggle.setText("Don't ask me again");
			toggle.addListener(SWT.Selection, e -> dontAsk[0] = toggle.getSelection());
			return area;
		}, kind, buttons, defaultIndex);
		// Nothing is kept when the box is ticked but the dialog was closed otherwise (-1) or the
		// cancel button was pressed. A kept answer is written to the file at once.
		if (dontAsk[0] && answer >= 0 && answer != cancelIndex) {
			remembered.put(key, answer);
			DialogStore.save();
		}
		return answer;
	}

	// ---- plumbing ------------------------------------------------------------------------------

	private static Shell parent(Shell shell) {
		// A missing or disposed shell falls back to the display's active shell, which may itself
		// be null.
		if (shell != null && !shell.isDisposed()) {
			return shell;
		}
		return Display.getDefault().getActiveShell();
	}

	private static <T> T inUi(Supplier<T> dialog) {
		Display display = Display.getDefault();
		// On the UI thread already, the dialog runs directly.
		if (display.getThread() == Thread.currentThread()) {
			return dialog.get();
		}
		// From any other thread, the caller blocks until the UI thread has run the dialog, then
		// receives its result.
		return display.syncCall(dialog::get);
	}
}
