/*
 * Edits a partial index filter: a checkbox turns a JSON filter editor and a "Validate JSON" button
 * on or off, and the editor's text is parsed into a RootDocument stored as the partial filter
 * expression of the parent index tab's model. The options are shown only when the connection
 * supports server version 3.2; otherwise a centered label shows the required and connected
 * versions. Every text edit and checkbox toggle writes into the model through applyParentState and
 * saveTo, and loadValue moves the model's expression back into the editor. Saved state holds the
 * checkbox selection and the filter text under two keys, which the restoring constructor reads
 * back.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.DocumentFormatter;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentNode;
import t3.utils.document.RootDocument;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.parse.JsonParseException;
import t3.utils.export.ExportFormat;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonFormatter;
import t3.utils.json.parser.text.JsonTextParser;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateParameters;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

public class PartialIndexOptionsSubTab extends IndexSubTab implements ShellEventListener {
    /**
     * Minimum version for the layout choice and the label; validate checks 3.2 through its own
     * ServerVersion.of call.
     */
    private static final ServerVersion serverVersion =ServerVersion.of(3, 2);

    private static final String tabName ="Partial Index Options";

    private final Composite
        contentComposite,
        optionsComposite;
    /**
     * Package-visible because PartialCheckListener reads the checkbox and PartialValidateListener
     * focuses the filter editor.
     */
    Button
        createPartialCheckbox;
    CodeEditor
        filterEditor;
    private Button
        validateButton;
    private static final String stateTypeName ="IndexPartialIndexOptionsSubTab";


    /**
     * Restores a subtab from its saved state.
     * @param state the saved state
     * @param parameters parameters holding the parent index tab
     */
    PartialIndexOptionsSubTab (PartialIndexOptionsSubTabState state, StateParameters parameters) {
        this(
            (IndexTab) parameters.get(
                "parentIndexTab"));
        // The checkbox is restored before the text so that, if setting the text runs the modify
        // listener, saveTo sees the restored selection.
        restoreCheckbox(state);
        restoreFilterText(state);
    }

    private void restoreCheckbox(PartialIndexOptionsSubTabState state) {
        // A missing or non-Boolean value leaves the checkbox, editor and button as the constructor
        // built them.
        if (state.get(stateCheckboxChecked) instanceof Boolean) {
            setCheckedState((Boolean) state.get(stateCheckboxChecked));
        }
    }

    private void restoreFilterText(PartialIndexOptionsSubTabState state) {
        if (!ItemUtils.isDisposed( filterEditor ))
            filterEditor.setText((String) state.get(stateFilterText));
    }

    /**
     * @param indexTab the containing index tab
     * @return the existing subtab for the index tab, or a newly created one
     */
    public static PartialIndexOptionsSubTab getInstance(IndexTab indexTab) {
        // The lookup is keyed by the parent index tab; only a newly built subtab is registered, so
        // findExisting can return it next time.
        StateParameters parameters
            =new StateParameters("parentIndexTab", indexTab);
        PartialIndexOptionsSubTab result =
            (PartialIndexOptionsSubTab) ShellEventListener.findExisting(PartialIndexOptionsSubTab.class, parameters);
        if (result==null) {
            result =new PartialIndexOptionsSubTab(indexTab);
            result.register();
        }
        return result;
    }

    private PartialIndexOptionsSubTab(IndexTab indexTab) {
        super(indexTab, SWT.NONE);
        setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .span( 1,1 )
            .grab( true, true )
            .build());

        // always create both composites so we can switch between them
        optionsComposite =new Composite(this, SWT.NONE);
        optionsComposite.setLayout(LayoutFactory.grid()
            .columns(1)
            .build());
        optionsComposite.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, true )
            .build());
        addFilterControls(optionsComposite);

        contentComposite =new Composite(this, SWT.NONE);
        contentComposite.setLayout(LayoutFactory.centeredGrid()
            .columns(1)
            .build());
        contentComposite.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, true )
            .build());

        addVersionLabel(contentComposite);

        // The expand flags are set before updateLayout so the chosen content fills the whole
        // subtab.
        setExpandHorizontal(true);
        setExpandVertical(true);
        updateLayout(serverVersion, optionsComposite, contentComposite);
    }

    private void addVersionLabel(Composite parent) {

	Label label =new Label(parent, SWT.WRAP);
	label.setLayoutData(GridDataBuilder.createWrapping()
	    .align( SWT.FILL, SWT.CENTER )
	    .grab( true, true )
	    .build());
	label.setAlignment(SWT.CENTER);
	final StringBuilder sb =new StringBuilder();
	final boolean connected;
	// A null parent tab or no connection leaves the version text empty.
	final Connection conn =parentIndexTab==null? null :parentIndexTab.getConnection();
	connected = conn !=null;
	if (connected) {
	    sb.append(parentIndexTab.getConnection().getServerInfo().getVersionText());
	}
	label.setText(
	    String.format(
		"%s support is available as of MongoDB  %s.%nConnected Server Version: %s",
		getTabName(),
		serverVersion.toVersionString(),
		sb));
    }


    public void refreshLayout() {
	// After choosing the content, the current checkbox and filter are also written into the parent
	// model.
	updateLayout(serverVersion, optionsComposite, contentComposite);
	applyParentState(parentIndexTab);
    }

    /**
     * Construct all the controls for partial index options.
     * @param parent the group to contain all controls.
     */
    private void addFilterControls(Composite parent) {
        createPartialCheckbox
            =new Button(parent, SWT.CHECK);
        createPartialCheckbox.setText("Create partial index");
        // The listener syncs the editor and button with the box, warns when sparse is also
        // selected, and pushes the state into the model.
        createPartialCheckbox.addSelectionListener(
            new PartialCheckListener(this));
        createPartialCheckbox.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, false )
            .build());

        final Label infoLabel =new Label(parent, SWT.WRAP);
        infoLabel.setLayoutData(GridDataBuilder.createWrapping()
            .grab( true, false )
            .build());
        infoLabel.setText(
            "Partial indices only index the documents in a collection that meet the filter expression entered below.\n\n"+
            "Partial indices and the sparse option (see Fields tab) are mutually exclusive."
        );
        Label exLabel =new Label(parent, SWT.NONE);
        exLabel.setText("Filter Expression:");
        filterEditor =new CodeEditor(
            parent,
            SWT.BORDER,
            EditorKind.JAVA_JSON,
            1030
        );
        // Uses the parent tab's shared focus listener, as the validate button does.
        filterEditor.addEditorFocusListener(
            parentIndexTab
                .getFocusListener());
        filterEditor.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, true )
            .build());
        // The editor starts out holding an empty JSON object.
        filterEditor.setText("{\n}");
        filterEditor.addTextModifyListener(
            (ModifyEvent event) -> {
                // Each keystroke runs saveTo; when the text does not parse, validate has already
                // set the model's expression to null and saveTo returns early, so the model never
                // keeps a stale filter.
                applyParentState(parentIndexTab);
                stateChanged();
            }
        );
        addValidateRow(parent);
    }

    private void addValidateRow(Composite parent) {
        Composite buttonRow =new Composite(parent, SWT.NONE);
        buttonRow.setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.FILL )
            .grab( true, false )
            .build());
        buttonRow.setLayout(LayoutFactory.grid()
            .columns(4)
            .equalWidth(false)
            .build());

        validateButton =new Button(buttonRow, SWT.PUSH);
        validateButton.setText("Validate JSON");
        validateButton.addFocusListener(
            parentIndexTab.getFocusListener());
        validateButton.addSelectionListener(
            new PartialValidateListener(this));
        // The button starts disabled; setCheckedState and applyEnabled enable it only while the
        // checkbox is selected.
        validateButton.setEnabled(false);
        // filler taking the remaining row space
        (new Label(buttonRow, SWT.NONE)).setLayoutData(GridDataBuilder.create()
            .align( SWT.FILL, SWT.CENTER )
            .grab( true, false )
            .build());
    }

    /**
     * Parses the partial filter text into a document. If it fails to parse and
     * showDialog is set then an error dialog is displayed.
     * @return the partial filter text as a document. If the parse fails then null is returned.
     */
    private RootDocument parseFilter(final boolean showDialog) {

        final JsonTextParser jParser
            =new JsonTextParser();
        try {
            return jParser.parse(filterEditor.getText(), true);

        } catch (final JsonParseException tokEx) {
            // Silent callers such as saveTo pass false and just get null back.
            if (showDialog) {
                final StringBuilder sb =new StringBuilder("Partial filter expression contains invalid JSON:\n\n");
                sb.append(tokEx.getMessage());
                sb.append(" at line ");
                sb.append(tokEx.getLine());
                sb.append(", col ");
                sb.append(tokEx.getColumn());
                MessageDialogs.showInformation(getShell(), "JSON Validation", sb.toString());
                // Start and end are the same offset, so the caret is placed at the error without
                // selecting text.
                filterEditor.setSelection(tokEx.getPosition(), tokEx.getPosition());
            }
        }
        // Reached only when parsing failed.
        return null;
    }

    @Override
    public String getTabName() {
        return tabName;
    }

    @Override
    public boolean validate(boolean showDialog) {
        // if the server precedes v3.2 then no partial filter
        if (
            parentIndexTab.supportsServerVersion(
                ServerVersion.of(3, 2))
            &&
            !ItemUtils.isDisposed( createPartialCheckbox )
        ) {
            final IndexDefinition iDefs =parentIndexTab.getModel();
            // Validation also writes the model: a checked box stores the parsed filter, or null
            // when parsing fails (then false is returned), and an unchecked box clears the
            // expression.
            if (createPartialCheckbox.getSelection()) {
                final RootDocument filterDoc = parseFilter(showDialog);
                iDefs.setPartialFilterExpression(filterDoc);
                return (filterDoc != null);
            } else {
                iDefs.setPartialFilterExpression(null);
                return true;
            }
        }
        return true;
    }

    /**
     * Determines whether the index should be partial or not.
     * @return true if the partial index checkbox is selected.
     */
    public boolean isPartialEnabled() {
        // Gives false once the checkbox is disposed, whatever its last selection.
        return
            !ItemUtils.isDisposed(createPartialCheckbox)
                && createPartialCheckbox.getSelection();
    }

    final void setCheckedState(final boolean checks) {
        // If any of the three controls is disposed, nothing changes, which keeps them in step.
        if (ItemUtils.anyDisposed( createPartialCheckbox, filterEditor, validateButton ))
            return;

        createPartialCheckbox.setSelection(checks);
        filterEditor.setEnabled(checks);
        validateButton.setEnabled(checks);
    }

    /**
     * Enables/disables all editable controls on this tab to correspond with states
     * maintained by the containing tab.
     * @param enabled true => enable, otherwise disable.
     */
    @Override
    public void applyEnabled(boolean enabled) {
        // determine partial filter enable state
        if (!ItemUtils.isDisposed( createPartialCheckbox )) {
            createPartialCheckbox.setEnabled(enabled);
            if (!ItemUtils.isDisposed( validateButton))
                   validateButton.setEnabled(enabled && createPartialCheckbox.getSelection());
            if (!ItemUtils.isDisposed( filterEditor ))
                filterEditor.setEnabled(enabled && createPartialCheckbox.getSelection());
        }
    }

    /**
     * Applies the create partial filter index options as specified
     * on this tab to the parameter index definition.
     * @param iDef the index definition to update
     */
    @Override
    public void saveTo(final IndexDefinition iDef) {
        final RootDocument filterDoc;
        // On success the text is parsed twice, once inside validate and once here; an unchecked
        // box stores null.
        if (createPartialCheckbox.getSelection()) {
            if (validate(false))
                filterDoc =parseFilter(false);
            else
                return;
        } else filterDoc =null;
        iDef.setPartialFilterExpression(filterDoc);
    }
    /**
     * Obtains the partial filter expression of the current index and displays
     * it in the filter editor.
     */
    @Override
    public void loadValue() {
        final DocumentNode filterDoc
            =parentIndexTab.getModel().copy().getPartialFilterExpression();
        // A null expression leaves the checkbox and editor as they were, but stateChanged still
        // notifies the parent.
        if (filterDoc != null) {
	    setCheckedState(true);
            // The expression's value is wrapped in a RootDocument so the JSON formatter can print
            // it as multi-line JSON text.
            final RootDocument doc =new RootDocument();
            doc.setContent(filterDoc.getValue());
            final DocumentFormatter ft =new JsonFormatter();
            filterEditor.setText(ft.withFormat(ExportFormat.JSON_SIMPLE_MULTILINE).format(doc).text);
        }
        stateChanged();
    }

    /**
     * These keys tie createState to the restoring constructor; changing one breaks restoring saved
     * states.
     */
    public static String getSubordinateStateKey() { return "indexpartialindexoptionssubtab"; }
    static final String stateCheckboxChecked = "partialIndexOptionsChecked";
    static final String stateFilterText = "partialFilterText";

    /**
     * The selection is stored as a Boolean, which restoreCheckbox requires, and the filter text as
     * a String.
     */
    public PartialIndexOptionsSubTabState createState() {
        PartialIndexOptionsSubTabState result =new PartialIndexOptionsSubTabState();
        saveCheckbox(result);
        saveFilterText(result);
        return result;
    }
    private void saveCheckbox(PartialIndexOptionsSubTabState state) {
        state.put(stateCheckboxChecked, createPartialCheckbox.getSelection());
    }

    private void saveFilterText(PartialIndexOptionsSubTabState state) {
        state.put(stateFilterText, filterEditor.getText());
    }
    @Override
    public SavedState captureState() {
        // Delegates to createState, so both return the same snapshot.
        return createState();
    }
}
