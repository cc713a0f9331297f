/*
 * Declares one no-argument refresh method for implementers to define.
 */
package t3.task.ui;

public interface Refreshable {
    public void refresh();
}
