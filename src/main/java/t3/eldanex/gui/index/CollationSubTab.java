/*
 * Lets the user edit an index's collation document with a CollationEditor, shown only when the
 * connected server supports version 3.4; otherwise a centered label shows the required and
 * connected versions. Each editor change writes the collation into the parent index tab's model
 * through applyParentState and saveTo, while loadValue copies the model's collation back into the
 * editor when it validates. getInstance returns the registered subtab for an index tab or builds
 * and registers a new one. The restoring constructor rebuilds the widgets, puts the saved
 * collation into the editor and pushes it back into the model.
 */
package t3.eldanex.gui.index;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.CollationEditor;
import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.index.support.IndexCollationValidator;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentNode;
import t3.utils.json.DocumentConverter;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateParameters;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

public class CollationSubTab extends IndexSubTab implements ShellEventListener {
    private static final String tabName ="Collation";
    private static final ServerVersion serverVersion
        = ServerVersion.of(3, 4);
    private final CollationEditor
        collationEditor;
    private final Composite
        contentComposite;
    private static final String stateTypeName ="IndexCollationSubTab";

    /**
     * Restores a subtab from its saved state.
     * @param window the saved state
     * @param parameters parameters holding the parent index tab
     */
    CollationSubTab (MainWindow window, StateParameters parameters) {
        // Delegating first builds every widget and sets parentIndexTab, which the steps below
        // need.
        this(
            (IndexTab) parameters.get(
                "parentIndexTab"));
        // The restored collation goes into the editor before applyParentState, so the model
        // receives the restored value rather than an empty one.
        collationEditor.setDocument(window.getCollation());
        applyParentState(parentIndexTab);
        onRestored();
    }

    /**
     * The lookup is keyed by the parent index tab, so each index tab gets one subtab; only a newly
     * built one is registered, which lets findExisting return it on the next call.
     */
    public static CollationSubTab getInstance(IndexTab indexTab) {
        StateParameters parameters
            =new StateParameters("parentIndexTab", indexTab);
        CollationSubTab result =
            (CollationSubTab) ShellEventListener.findExisting(CollationSubTab.class, parameters);
        if (result==null) {
            result =new CollationSubTab(indexTab);
            result.register();
        }
        return result;
    }

    private CollationSubTab(IndexTab indexTab) {
        // V_SCROLL lets the collation editor scroll vertically when it is taller than the visible
        // area.
        super(indexTab, SWT.V_SCROLL);
        setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .span( 1,1 )
            .grab( true, true ).build());
        setExpandHorizontal(true);
        setExpandVertical(true);

        // always create both composites so we can switch between them
        collationEditor =CollationEditor.create(this, 0, indexTab::activateStages);
        collationEditor.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, true )
            .build());
        // Each edit writes the editor's document into the parent model; applyParentState skips
        // this once the parent tab is disposed.
        collationEditor.addChangeListener(doc -> applyParentState(indexTab));

        contentComposite =new Composite(this, SWT.NONE);
        contentComposite.setLayout(LayoutFactory.centeredGrid()
            .columns(1)
            .build());
        contentComposite.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, true )
            .build());

        addVersionLabel(contentComposite);
        // Puts the editor in as content when the connection supports 3.4; with no connection or an
        // older server the version label is shown instead.
        updateLayout(serverVersion, collationEditor, contentComposite);
    }

    /**
     * Runs the version check again against the current connection, so the content can switch
     * between the editor and the label.
     */
    public void refreshLayout() {
        updateLayout(serverVersion, collationEditor, contentComposite);
    }


    private void addVersionLabel(Composite parent) {

	Label label =new Label(parent, SWT.WRAP);
	label.setLayoutData(GridDataBuilder.create()
	    .align( SWT.FILL, SWT.CENTER )
	    .grab( true, true )
	    .build());
	label.setAlignment(SWT.CENTER);
	final StringBuilder sb =new StringBuilder();
	final Connection connection =parentIndexTab.getConnection();
	// Without a connection the version text stays empty, so the label ends with "Connected Server
	// Version: " and nothing after it.
	if (connection != null) {
	    sb.append(connection.getServerInfo().getVersionText());
	}
	label.setText(
	    String.format(
		"%s support is available as of MongoDB  %s.%nConnected Server Version: %s",
		tabName,
		serverVersion.toVersionString(),
		sb));
    }


    @Override
    public void applyEnabled(boolean enabled) {
	if (ItemUtils.isDisposed(collationEditor))
	    return;
	collationEditor.setEnabled(enabled);
    }
    @Override
    public void saveTo(IndexDefinition indexDef) {
        if (ItemUtils.isDisposed(collationEditor))
            return;
        // An empty Optional from the editor becomes null, which clears the collation in the index
        // definition.
        indexDef.setCollation(
            (Document) collationEditor.getDocument().orElse(null));
    }
    @Override
    public void loadValue() {
	if (ItemUtils.isDisposed(collationEditor))
	    return;
	// Reads the collation from the model's copy() rather than from the model itself.
	DocumentNode tDoc
	   =parentIndexTab.getModel()
	    .copy()
	    .getCollationDocument();
	if (tDoc == null) {
	    collationEditor.setDocument((Document) null);
	} else {
	    // validate returning an empty result means no problems; when it reports problems, the
	    // editor keeps whatever it showed before.
	    if (IndexCollationValidator.validate(tDoc).isEmpty()) {
                final Document doc = DocumentConverter.toDocument(tDoc);
                collationEditor.setDocument(doc);
	    }
	}
    }
    @Override
    String getTabName() {
	return tabName;
    }

    @Override
    boolean validate(boolean showDialog) {
        // Always valid, so this subtab never blocks saving and never shows a dialog.
        return true;
    }


    /**
     * Returns the key identifying the saved state of this subtab.
     * @return the subordinate state key of this subtab.
     */
    public static String getSubordinateStateKey() {
        return "indexcollationsubtab";
    }

    /**
     * Obtains the current state of this subtab so that it can be
     * restored later.
     * @return the state of this subtab as it exists at this time.
     */
    @Override
    public MainWindow createState() {
        // The snapshot holds the editor's collation as JSON text.
        final MainWindow result =new MainWindow();
        // The state is filled through fillState, so createState and captureState build the same
        // snapshot.
        fillState(result);
        return result;
    }
    /**
     * Inserts the state of this subtab into the parameter state.
     * @param state the state to receive a snapshot of the collation editor.
     */
    private void fillState(final MainWindow state) {
        // Hands the editor itself to the state, which takes its collation from it.
        state.setCollationEditor(
            collationEditor);
    }
    @Override
    public SavedState captureState() {
        return createState();
    }
}
