/*
 * Adapts a list of units to UnitLimitChecker, which only needs their count.
 */
package t3.task.ui;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/** The unit checks of {@link UnitLimitChecker} for a list of units. */
public final class ExecutionConfirmation {

	private ExecutionConfirmation() {
	}

	public static boolean confirm(Shell shell, List<?> units, ConfirmationType type) {
		// A null list counts as zero units, so the "no units" message shows and false is returned.
		return UnitLimitChecker.confirm(shell, units == null ? 0 : units.size(), type.operation);
	}
}
