package t3.utils.toolbar;

/** The toolbar of the main window. */
public class DefaultToolbar implements Toolbar {
}
