/*
 * Runs a job's chosen units for the main window. It checks the feature, copies the job, resolves
 * the source and then the target connection, validates, masks on a background thread and reports
 * back on the UI thread. The shell supplier is asked each time a dialog is needed.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;

/** Runs data masking jobs for the main window (from the masking tab and from saved tasks). */
public class DataMaskingTabs {

	private final Supplier<Shell> shell;

	public DataMaskingTabs(Supplier<Shell> shell) {
		this.shell = shell;
	}

	/**
	 * Masks the units of the job off the UI thread with the job's connections, then shows the
	 * outcome; with openInEditor the target collections are opened in collection tabs after.
	 */
	public void run(DataMaskingJob job, List<?> units, boolean openInEditor) {
		Shell parent = shell.get();
		if (!FeatureGate.hasFeature(Feature.DATA_MASKING)) {
			MessageDialogs.showWarning(parent, "Data Masking Unavailable", "Data Masking is not available with the current license.");
			return;
		}
		// The run works on a copy, so edits made meanwhile do not change it.
		DataMaskingJob copy = job.copy();
		// Units are matched by index from the job into the copy; a unit that is not in the job is
		// skipped.
		List<MaskingContext> chosen = new ArrayList<>();
		for (Object unit : units) {
			int index = job.getUnits().indexOf(unit);
			if (index >= 0) {
				chosen.add(copy.getUnits().get(index));
			}
		}
		// The target is resolved only after the source callback runs, so validation sees both.
		DataMaskingJob.resolveConnection(copy.getSourceConnectionId(), source -> DataMaskingJob.resolveConnection(copy.getTargetConnectionId(), target -> {
			List<ValidationProblem> problems = copy.validate(source, target, chosen);
			if (!problems.isEmpty()) {
				StringBuilder text = new StringBuilder();
				problems.forEach(p -> text.append(p.getDescription()).append('\n'));
				MessageDialogs.showError(parent, "Failed to Run", text.toString().trim());
				return;
			}
			// Captured before the thread starts, because Display.getCurrent returns null off the
			// UI thread.
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			new NamedThread(() -> {
				// The run stops when the display is disposed, e.g. when the application closes.
				List<String> lines = copy.run(source, target, chosen, () -> display.isDisposed());
				Logger.info("Data masking finished: {}", lines);
				display.asyncExec(() -> showOutcome(lines, target, chosen, openInEditor));
			}, "data masking").start();
		}));
	}

	private void showOutcome(List<String> lines, Connection target, List<MaskingContext> units, boolean openInEditor) {
		Shell parent = shell.get();
		// A failure is recognised by the ": failed: " text that DataMaskingJob.run writes.
		boolean failed = lines.stream().anyMatch(line -> line.contains(": failed: "));
		String text = String.join("\n", lines);
		if (failed) {
			MessageDialogs.showError(parent, "Data Masking", "Some units failed:\n\n" + text);
		} else if (openInEditor && ConnectionTreeActions.getInstance() != null) {
			for (MaskingContext unit : units) {
				ConnectionTreeActions.getInstance().openCollectionTab(target, unit.getTargetRef().getDatabaseName(),
						unit.getTargetRef().getCollectionName());
			}
		} else {
			MessageDialogs.showInfo(parent, "Data Masking", "Data masking finished:\n\n" + text);
		}
	}
}
