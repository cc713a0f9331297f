package t3.eldanex.gui.queries;

/** A tab view that shows the results of a query (the main window looks it up in the active tab). */
public interface QueryView {
}
