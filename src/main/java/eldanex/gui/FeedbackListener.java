/*
 * Handles a click on the feedback icon by logging it, showing a multi-line text dialog and writing
 * any non-blank text to a new UTF-8 file under the data folder's feedback directory. The file name
 * carries a local timestamp to the second. A confirmation dialog shows the saved path. A failed
 * write is logged with its exception and shown to the user in an error dialog, so the click never
 * ends silently after the user has typed something.
 */
package eldanex.gui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.AppPaths;
import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar: lets the user write feedback. Nothing is sent anywhere: the text is kept in the
 * data folder ("feedback/"), where the user can find it and pass it on.
 */
class FeedbackListener extends SelectionAdapter {

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.FEEDBACK.getId());
		Shell shell = GlobalToolBar.appWindow.getShell();
		// The anonymous subclass only changes how the input box looks; the empty initial value and
		// null validator mean any text, including an empty one, can be confirmed.
		InputDialog dialog = new InputDialog(shell, "Feedback", "Your feedback:", "", null) {
			@Override
			protected int getInputTextStyle() {
				return SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL;
			}

			@Override
			protected Control createDialogArea(org.eclipse.swt.widgets.Composite parent) {
				Control area = super.createDialogArea(parent);
				((org.eclipse.swt.layout.GridData) getText().getLayoutData()).heightHint = 160;
				return area;
			}
		};
		// Cancel short-circuits before getValue is read; text made only of whitespace counts as
		// blank and is dropped without writing a file.
		if (dialog.open() != Window.OK || dialog.getValue().isBlank()) {
			return;
		}
		Path file = AppPaths.resolve("feedback", "feedback-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
		try {
			// The feedback directory may not exist yet, and writeString does not create parents,
			// so without this the first save would fail with an IOException.
			Files.createDirectories(file.getParent());
			Files.writeString(file, dialog.getValue(), StandardCharsets.UTF_8);
			MessageDialog.openInformation(shell, "Feedback", "Thank you. Your feedback was saved to\n" + file);
		} catch (IOException ex) {
			Logger.error(ex, "Could not save the feedback");
			MessageDialog.openError(shell, "Feedback", "Could not save the feedback: " + ex.getMessage());
		}
	}
}
