package t3.utils.toolbar;

/** The main window's toolbar, as the application context offers it. */
public interface Toolbar {
}
