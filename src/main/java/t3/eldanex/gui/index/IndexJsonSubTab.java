/*
 * Shows an index's key and option documents as editable JSON in two code editors and keeps them in
 * step with the parent index tab. Every edit re-parses and re-validates both editors without
 * dialogs, and only when both pass does the parent tab's state get applied. loadValue fills the
 * editors from a copy of the parent's model and records that text as the original values. saveTo
 * writes the parsed documents into a definition. createState and the restoring constructor carry
 * editor text and originals through a JsonSubTabState under fixed string keys.
 */
package t3.eldanex.gui.index;

import com.google.common.base.Strings;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.index.support.GeoOptionsValidator;
import t3.eldanex.gui.index.support.IndexCollationValidator;
import t3.eldanex.gui.index.support.IndexDocumentValidator;
import t3.eldanex.gui.index.support.StorageEngineValidator;
import t3.eldanex.gui.index.support.TextOptionsValidator;
import t3.utils.DocumentExporter;
import t3.utils.document.DocumentField;
import t3.utils.document.EmbeddedDocument;
import t3.utils.document.RootDocument;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.export.ExportFormat;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonDocumentExporter;
import t3.utils.json.parser.document.DocumentJsonParser;
import t3.utils.parse.JsonParseException;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

public class IndexJsonSubTab extends IndexSubTab implements ShellEventListener {
    
    private static final String SUBTAB_KEY = "IndexJsonSubTab";
    
    private static final String tabName = "JSON";

    /**
     * Both editors are always checked together by validate, so a valid edit in one editor is not
     * applied while the other holds invalid JSON.
     */
    final CodeEditor fieldsEditor;
    final CodeEditor optionsEditor;
    private final Button revertButton;
    private final Button validateButton;
    
    /**
     * Text last loaded by loadValue, or restored from saved state; saved as an empty string when
     * null.
     */
    String originalFields;
    String originalOptions;

    /**
     * Returns the tab registered for the parent tab, creating it when there is none.
     */
    public static IndexJsonSubTab getOrCreate(IndexTab parentTab) {
        // The key "parentIndexTab" must match the key the restoring constructor reads, or restored
        // tabs could not find their parent.
        StateContext context = new StateContext("parentIndexTab", parentTab);
        IndexJsonSubTab tab = (IndexJsonSubTab) ShellEventListener.findInstance(IndexJsonSubTab.class, context);
        if (tab == null) {
            tab = new IndexJsonSubTab(parentTab);
            // initialize runs only on a newly built tab, so a reused instance is not set up a
            // second time.
            tab.initialize();
        }
        return tab;
    }
    
    /**
     * Constructor used when restoring dynamic editor state.
     */
    IndexJsonSubTab(JsonSubTabState state, StateContext context) {
        // Chains to the widget-building constructor first, because restoreEditorValues writes into
        // editors that must already exist.
        this((IndexTab) context.get("parentIndexTab"));
        restoreEditorValues(state);
        restoreOriginalValues(state);
    }

    private void restoreEditorValues(JsonSubTabState state) {
        if (!ItemUtils.isDisposed(fieldsEditor)) {
            // A missing key yields null, which nullToEmpty turns into empty editor text rather
            // than a failure.
            String value = (String) state.get("fieldsEditor");
            fieldsEditor.setText(Strings.nullToEmpty(value));
        }
        if (!ItemUtils.isDisposed(optionsEditor)) {
            String value = (String) state.get("optionsEditor");
            optionsEditor.setText(Strings.nullToEmpty(value));
        }
    }
    
    private void restoreOriginalValues(JsonSubTabState state) {
        // These stay null when the keys are absent; saveOriginals later writes null as "", so a
        // save and restore round trip turns null into "".
        originalFields = (String) state.get("originalFieldsValue");
        originalOptions = (String) state.get("originalOptionsValue");
    }
    
    private IndexJsonSubTab(IndexTab parentTab) {
        super(parentTab, SWT.NONE);

        setLayout(LayoutFactory.create().numColumns(1).equalWidth(false).build());

        //-------------------------------------------------------------------
        // main layout
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(LayoutFactory.create().numColumns(1).equalWidth(false).build());

        Label label;
        
        //-------------------------------------------------------------------
        // fields
        
        label = new Label(composite, SWT.NONE);
        label.setText("Fields:");
        label.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());

        fieldsEditor = new CodeEditor(composite, SWT.BORDER,
                EditorKind.JAVA_JSON, 1030);
        fieldsEditor.addTextFocusListener(parentTab.getFocusListener());
        // Validation runs with dialogs off on every modification, so typing never pops up errors;
        // the parent is updated only once the whole JSON passes.
        fieldsEditor.addTextModifyListener((ModifyListener) e -> {
            // apply the edited JSON to the parent tab when it is valid
            if (validate(false)) {
                applyParentState(parentTab);
                updateLayout();
            }
        });
        fieldsEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // The fields editor starts disabled, and applyEnabled is the method in this class that
        // turns it back on.
        fieldsEditor.setEnabled(false);

        //-------------------------------------------------------------------
        // index options

        label = new Label(composite, SWT.NONE);
        label.setText("Index Options:");
        label.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());

        optionsEditor = new CodeEditor(composite, SWT.BORDER, EditorKind.JAVA_JSON, 1030);
        optionsEditor.addTextFocusListener(parentTab.getFocusListener());
        optionsEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        optionsEditor.addTextModifyListener((ModifyListener) e -> {
            // apply the edited JSON to the parent tab when it is valid
            if (validate(false)) {
                applyParentState(parentTab);
                updateLayout();
            }
        });
        
        //-------------------------------------------------------------------
        // buttons
        
        Composite composite1 = new Composite(composite, SWT.NONE);
        composite1.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // Four columns are declared but only three children are added: the two buttons and a
        // filler label.
        composite1.setLayout(LayoutFactory.create().numColumns(4).equalWidth(false).build());

        validateButton = new Button(composite1, SWT.PUSH);
        validateButton.setText("Validate JSON");
        validateButton.addFocusListener(parentTab.getFocusListener());
        validateButton.addSelectionListener(new JsonValidateListener(this));

        revertButton = new Button(composite1, SWT.PUSH);
        revertButton.setText("Revert Manual Changes");
        revertButton.addFocusListener(parentTab.getFocusListener());
        revertButton.addSelectionListener(new RestoreTextListener(this));
        
        // The empty label grabs the spare horizontal space, which keeps the two buttons packed at
        // the left.
        label = new Label(composite1, SWT.NONE);
        label.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        setExpandHorizontal(true);
        setExpandVertical(true);
        setContent(composite);
    }

    @Override
    public boolean validate(boolean showErrorDialog) {

        // check JSON only
        
        RootDocument fieldsJsonDocument = parseEditor(fieldsEditor, showErrorDialog);
        if (fieldsJsonDocument == null) {
            return false;
        }

        Optional<String> s = IndexDocumentValidator.validateFields(fieldsJsonDocument);
        if (s.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showError(getShell(), "Error in Fields", s.get());
            }
            return false;
        }
        
        return validateOptions(showErrorDialog);
    }
    
    /**
     * Checks only the options editor, always with error dialogs.
     */
    public boolean isValid2() {
        return validateOptions(true);
    }
    
    /**
     * Each check returns an Optional message, where empty means pass. The order is parse, general
     * options, text options, geo options, collation and storage engine, and each failure returns
     * false before any later check runs.
     */
    public boolean validateOptions(boolean showErrorDialog) {

        // check JSON
        
        RootDocument optionsJsonDocument = parseEditor(optionsEditor, showErrorDialog);
        if (optionsJsonDocument == null) {
            return false;
        }
        
        Optional<String> s = IndexDocumentValidator.validateOptions(optionsJsonDocument);
        if (s.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showError(getShell(), "Error in Options", s.get());
            }
            return false;
        }
        
        // text options
        
        s = TextOptionsValidator.validate(optionsJsonDocument);
        if (s.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showError(getShell(), "Error in Text Options", s.get());
            }
            return false;
        }
        
        s = GeoOptionsValidator.validate(optionsJsonDocument);
        if (s.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showError(getShell(), "Error in Geo Options", s.get());
            }
            return false;
        }
        
        // The collation check runs only when the option is an embedded document; an absent or
        // scalar collation skips it.
        DocumentField collation = optionsJsonDocument.getChild(IndexDefinition.COLLATION_FIELD);
        if (collation instanceof EmbeddedDocument) {
            s = IndexCollationValidator.validate((EmbeddedDocument) collation);
            if (s.isPresent()) {
                if (showErrorDialog) {
                    MessageDialogs.showError(getShell(), "Error in Collation", s.get());
                }
                return false;
            }
        }

        s = StorageEngineValidator.validate(optionsJsonDocument);
        if (s.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showError(getShell(), "Error in Storage Engine", s.get());
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns null both for a disposed editor and for unparseable text, so callers cannot tell the
     * two apart.
     */
    private RootDocument parseEditor(CodeEditor editor, boolean showErrorDialog) {
        if (ItemUtils.isDisposed(editor)) {
            return null;
        }
        DocumentJsonParser jsonParser = new DocumentJsonParser();
        try {
            RootDocument doc = jsonParser.parse(editor.getText(), true);
            return doc;
        } catch (JsonParseException e) {
            if (showErrorDialog) {
                // Compares by identity to label the dialog, so any editor other than fieldsEditor
                // is reported as "Options".
                String context = editor == fieldsEditor ? "Fields" : "Options";
                String errorText = String.format("%s definition contains invalid JSON:%n%n%s at line %s, col %s", context, e.getMessage(), e.getLine(), e.getColumn());
                MessageDialogs.showWarning(getShell(), "JSON Validation", errorText);
                // A zero-length selection at the error offset puts the caret where parsing failed.
                editor.selectRange(e.getOffset(), e.getOffset());
                editor.setFocus();
            }
        }
        return null;
    }

    @Override
    public String getTabName() {
        return tabName;
    }

    @Override
    public void applyEnabled(boolean enabled) {
        if (!ItemUtils.isDisposed(fieldsEditor)) {
            fieldsEditor.setEnabled(enabled);
        }
        if (!ItemUtils.isDisposed(optionsEditor)) {
            optionsEditor.setEnabled(enabled);
        }
        if (!ItemUtils.isDisposed(validateButton)) {
            validateButton.setEnabled(enabled);
        }
        if (!ItemUtils.isDisposed(revertButton)) {
            revertButton.setEnabled(enabled);
        }
    }
    
    @Override
    public void saveTo(IndexDefinition definition) {
        
        // keys
        RootDocument keys = parseEditor(fieldsEditor, false);
        if (keys == null) {
            keys = new RootDocument();
        }
        definition.setKeys(keys);

        // options
        RootDocument options = parseEditor(optionsEditor, false);
        if (options == null) {
            options = new RootDocument();
        }
        definition.setOptions(options);
    }
    
    @Override
    public void loadValue() {
        // Works on a copy of the parent's model, so exporting it cannot change the model itself.
        IndexDefinition indexDefinition = parentIndexTab.getModel().copy();
        DocumentExporter jsonExporter =
                new JsonDocumentExporter();

        // write out keys
        String keys = null;
        if (indexDefinition.getKeys() != null) {
            keys = jsonExporter
                    .withFormat(ExportFormat.JSON_SIMPLE_MULTILINE)
                    .export(indexDefinition.getKeys())
                    .text;
        }
        
        // write out options
        String options = null;
        if (indexDefinition.getOptions() != null) {
            options = jsonExporter
                    .withFormat(ExportFormat.JSON_SIMPLE_MULTILINE)
                    .export(indexDefinition.getOptions())
                    .text;
        }

        // An editor and its original are updated only when the model part is non-null and the
        // editor is alive, so both keep their previous text otherwise.
        if (!ItemUtils.isDisposed(fieldsEditor)) {
            if (keys != null) {
                fieldsEditor.setText(keys);
                originalFields = keys;
            }
        }
        if (!ItemUtils.isDisposed(optionsEditor)) {
            if (options != null) {
                optionsEditor.setText(options);
                originalOptions = options;
            }
        }
        
        updateLayout();
    }

    public static String getSubordinateStateKey() {
        return "indexjsonsubtab";
    }

    /**
     * Captures the current editor text and the originals; a disposed editor's key is left out, so
     * restoring later gives that editor empty text.
     */
    public JsonSubTabState createState() {
        JsonSubTabState state = new JsonSubTabState();
        
        saveEditorValues(state);
        saveOriginals(state);
        
        return state;
    }

    private void saveOriginals(JsonSubTabState state) {
        state.put("originalFieldsValue", Strings.nullToEmpty(originalFields));
        state.put("originalOptionsValue", Strings.nullToEmpty(originalOptions));
    }
    
    private void saveEditorValues(JsonSubTabState state) {
        if (!ItemUtils.isDisposed(fieldsEditor)) {
            state.put("fieldsEditor", fieldsEditor.getText());
        }
        if (!ItemUtils.isDisposed(optionsEditor)) {
            state.put("optionsEditor", optionsEditor.getText());
        }
    }

    @Override
    public SavedState getState() {
        return createState();
    }

}
