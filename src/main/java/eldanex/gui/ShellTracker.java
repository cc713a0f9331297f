package eldanex.gui;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * Shell listener that keeps track of the currently active shell.
 */
public class ShellTracker implements ShellListener {

    /**
     * Null until a shell is activated, and again after the tracked shell deactivates or closes.
     */
    private Shell activeShell;

    @Override
    public void shellActivated(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        // Activation events from widgets that are not shells leave the tracked shell unchanged.
        if (e.widget instanceof Shell) {
            activeShell = (Shell) e.widget;
        }
    }

    @Override
    public void shellClosed(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        // Clears only when the tracked shell itself closes, so closing some other shell keeps the
        // current one.
        if (e.widget == activeShell) {
            activeShell = null;
        }
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        Logger.debug("widget: " + e.widget);
        // Deactivation of any other shell must not drop the tracked one.
        if (e.widget == activeShell) {
            activeShell = null;
        }
    }

    @Override
    public void shellDeiconified(ShellEvent e) {

    }

    @Override
    public void shellIconified(ShellEvent e) {

    }

    /**
     * Returns the currently active shell, or {@code null} if no shell is active.
     * @return active shell or {@code null} if no shell is active
     */
    public Shell getActiveShell() {
        return activeShell;
    }
}
