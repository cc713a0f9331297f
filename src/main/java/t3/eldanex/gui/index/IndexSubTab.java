package t3.eldanex.gui.index;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.docsview.ControlHolder;
import t3.utils.state.LayoutState;
import t3.utils.state.ShellEventListener;
import t3.utils.swt.ItemUtils;

/**
 * The abstract base class of subordinate Index editor tabs typically Fields, Collation
 */
public abstract class IndexSubTab extends ScrolledComposite implements ShellEventListener {

    protected final IndexTab
	parentIndexTab;

    /** Controls whose values are saved with the sub tab's state, by key. */
    private final Map<String, Control> registeredControls = new LinkedHashMap<>();

    protected IndexSubTab(IndexTab indexTab, int style) {
	// The parent widget is the index tab's sub tab folder, not the index tab itself.
	super(indexTab.getTabFolder(), style);
	parentIndexTab =indexTab;
    }

    /**
     * Returns the name of this tab as it is to appear on the tab label.
     * @return the name of this tab as it is to appear on the tab label.
     */
    abstract String getTabName();

    /**
     * Controls the enabled/disabled state of all controls on this index subtab.
     * @param enabled true => enable, otherwise disable.
     */
    abstract void applyEnabled(boolean enabled);

    /**
     * Called to bring this index subtab's state into the parameter index definition
     * instance.
     * @param iDef the index bein edited.
     */
    abstract void saveTo(IndexDefinition iDef);

    /**
     * Called to bring the current index state into this tab.
     */
    abstract void loadValue();

    /**
     * Called to determine whether this subtab state is valid.
     * @param showDialog whether a dialog is shown when the state is invalid.
     * @return true => no problem, otherwise false.
     */
    abstract boolean validate(boolean showDialog);

    /**
     * Validates this subtab, showing a dialog when it is invalid.
     * @return true if invalid otherwise false
     */
    boolean hasErrors() {
	// True means invalid. validate(true) may show an error dialog before this returns.
	return !validate(true);
    }
    /**
     * Applies the current state of this subtab to the containing tab.
     * @param container the container of this subtab.
     */
    void applyParentState(final IndexTab container) {
        // When the container is disposed, nothing is saved.
        if (!ItemUtils.isDisposed( container ))
            saveTo(container.getModel());
    }
    /**
     * Shows the parameter composite if the server supports the parameter
     * version, otherwise the fallback composite.
     * @param composite the new content of this scrolling composite.
     * @param serverVersion the version which must be supported.
     * @param contentComposite in case the server version is not supported
     */
    void updateLayout(final ServerVersion serverVersion, final Composite composite, final Composite contentComposite) {
	if (supportsVersion(serverVersion)) {
	    // The minimum size is the content's preferred size (-1 is SWT.DEFAULT), so scrolling
	    // starts once the view is smaller than the content.
	    setMinSize(composite.computeSize(-1, -1));
	    setContent(composite);
	} else {
	    // Used when the server is too old or there is no connection.
	    setContent(contentComposite);
	}
	// Lays out all descendants again after the content has been swapped.
	layout(true, true);
    }
    /**
     * Lays out the current content again, its minimum size following its preferred size.
     */
    void updateLayout() {
	Control content = getContent();
	if (content != null && !content.isDisposed())
	    setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	layout(true, true);
    }
    /**
     * Answers true if the underlying server supports the parameter.
     * @param serverVersion the version against which check is made.
     * @return true => supported, otherwise not.
     */
    private boolean supportsVersion(final ServerVersion serverVersion) {
	Connection conn =null;
	if (parentIndexTab != null)
	    conn = parentIndexTab.getConnection();
	// No connection counts as unsupported.
	return conn !=null && conn.supports(serverVersion);
    }


    /**
     * Registers this sub tab for state lookups. Declared here because SWT's widgets have a
     * package-private register() that the JVM would otherwise pick (IllegalAccessError).
     */
    @Override
    public void register() {
	ShellEventListener.super.register();
    }

    /**
     * Writes this sub tab into the parent's model and tells the parent tab it changed.
     */
    void refreshTab() {
	applyParentState(parentIndexTab);
	notifyChanged();
    }

    /**
     * Tells the parent tab that the index definition changed.
     */
    void notifyChanged() {
	if (parentIndexTab != null && !parentIndexTab.isDisposed())
	    parentIndexTab.notifyChanged();
    }

    /**
     * Same as {@link #notifyChanged()}.
     */
    void stateChanged() {
	notifyChanged();
    }

    /**
     * Saves the value of the control (a text or a combo's selection) under the key with this sub
     * tab's state; {@link #setupView()} puts it back when the sub tab is restored.
     */
    void registerControl(Control control, String key) {
	registeredControls.put(key, control);
    }

    /**
     * Marks the state as this sub tab's and writes the registered controls' values into it.
     * @param state the state being captured.
     */
    public void registerState(LayoutState state) {
	state.setOwner(getClass());
	registeredControls.forEach((key, control) -> {
	    if (control instanceof Text && !control.isDisposed())
		state.put(key, ((Text) control).getText());
	    else if (control instanceof Combo && !control.isDisposed())
		state.put(key, ((Combo) control).getSelectionIndex());
	});
    }

    /**
     * Restoring: fills the registered controls from the state being restored.
     */
    void setupView() {
	LayoutState state = ShellEventListener.getActiveInstance();
	if (state != null) {
	    registeredControls.forEach((key, control) -> {
		Object value = state.get(key);
		if (control instanceof Text && value instanceof String && !control.isDisposed())
		    ((Text) control).setText((String) value);
		else if (control instanceof Combo && value instanceof Number && !control.isDisposed())
		    ((Combo) control).select(((Number) value).intValue());
	    });
	}
	if (this instanceof ShellEventListener)
	    ((ShellEventListener) this).onRestored();
    }

    /**
     * Answers true if the parameter control is gone otherwise false.
     * @param control the component whose existence is to be tested.
     * @return true if control is gone otherwise false.
     */
    protected boolean isControlGone(ControlHolder control) {
	// A null holder and a disposed control both count as gone.
	return control ==null || ItemUtils.isDisposed(control.getControl());
    }

}
