/*
 * Builds and drives the Fields sub-tab of an index editor. It holds a two-column table of field
 * names and index types, with add, remove and move buttons, and check boxes for unique, sparse,
 * hidden, expire-after and background. loadValue fills the widgets from a copy of the parent tab's
 * model. saveTo and validate rebuild a keys document from the table rows, while createState and
 * applyOptions with setExtraDataFields write the widgets to a settings map and read them back.
 * Edits call applyParentState on the parent index tab, many of them followed by notifyChanged, and
 * the whole widget tree is built in the private constructor before any settings are read into it.
 */
package t3.eldanex.gui.index;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.editing.CellEditingSupport;
import t3.eldanex.gui.index.support.IndexDocumentValidator;
import t3.eldanex.gui.index.types.IndexFieldType;
import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;
import t3.utils.state.TabArgs;
import t3.utils.state.TabState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.menus.ContextMenuBuilder;
import t3.utils.menus.ContextMenus;
import t3.utils.help.HelpTopic;
import t3.utils.connman.Connection;
import t3.utils.connman.version.ServerVersion;
import t3.utils.docsview.DocumentTableViewer;
import t3.utils.docsview.ViewerActivationStrategy;
import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;
import t3.utils.gui.GuiUtils;
import t3.utils.gui.ViewerEditorConfig;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Implementing ShellEventListener lets getInstance look up an existing tab for a given parent
 * index tab before it builds a new one.
 */
public final class IndexFieldsTab extends IndexSubTab implements ShellEventListener {

  
    private static final String unusedPrefixMarker = "$3T_shuffle$";
    private static final String unusedSuffixMarker = "$**";

    private static final String tabName = "Fields";
    /**
     * Each row's data is a DocumentField. Column 0 text is the name used for duplicate checks and
     * for key names in buildDocument, and column 1 holds the type description.
     */
    Table fieldsTable;
    private DocumentTableViewer fieldViewer;
    private Button addFieldButton;
    private Button removeFieldButton;
    private Button moveUpButton;
    private Button moveDownButton;
  
    private Button uniqueButton;

    Button sparseButton;
    private Button hiddenButton;
    Button expireButton;
    /**
     * Read as a number only while expireButton is checked, but saved to settings as raw text
     * either way.
     */
    Text expireSecondsText;
    private Label secondsLabel;
    private Button backgroundButton;

    /**
     * One shared instance goes on all five option check boxes. It is added after each box's own
     * listener, except on the background box where it is added first, and SWT runs listeners in
     * the order they were added.
     */
    private final SelectionAdapter refreshListener = new RefreshSelectionListener(this);

    private static final String INDEX_FIELDS_SUB_TAB = "IndexFieldsSubTab";

    /**
     * Restores a tab from saved state: the parent index tab comes from the "parentIndexTab"
     * argument, the private constructor builds the widgets, and then rows and option values are
     * copied in from the settings.
     */
    IndexFieldsTab(IndexFieldsSubTabFactory settings, StateContext args) {
        this((IndexTab)args.get("parentIndexTab"));
        setExtraDataFields(settings);
        applyOptions(settings);
    }

    /**
     * Each option is applied only when the settings hold a value of the expected type, so a
     * missing or wrongly typed entry leaves the widget as built (unchecked, or empty text).
     * setSelection on an SWT button sends no selection event, so the per-option listeners do not
     * run while restoring.
     */
    private void applyOptions(IndexFieldsSubTabFactory settings) {
        boolean optSelected = false;
        Object selObj = settings.get("background");
        if(selObj instanceof Boolean) {
            optSelected = (Boolean) selObj;
            backgroundButton.setSelection(optSelected);
        }

        selObj = settings.get("sparse");
        if(selObj instanceof Boolean) {
            optSelected = (Boolean) selObj;
            sparseButton.setSelection(optSelected);
        }

        selObj = settings.get("hidden");
        if(selObj instanceof Boolean) {
            optSelected = (Boolean) selObj;
            hiddenButton.setSelection(optSelected);
        }

        selObj = settings.get("unique");
        if(selObj instanceof Boolean) {
            optSelected = (Boolean) selObj;
            uniqueButton.setSelection(optSelected);
        }        

        selObj = settings.get("expire");
        if(selObj instanceof Boolean) {
            optSelected = (Boolean) selObj;
            expireButton.setSelection(optSelected);
        }         
        
        // setText on the seconds field does fire its modify listener, which calls applyParentState
        // and notifyChanged.
        String strTextValue = "";
        selObj = settings.get("expireSeconds");
        if(selObj instanceof String) {
            strTextValue = (String) selObj;
            expireSecondsText.setText(strTextValue);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void setExtraDataFields(IndexFieldsSubTabFactory settings) {
        List<?> entriesObj;
        if(settings.getVersion() == 2) {
            entriesObj = ((List<Map<String, Object>>) settings.get("tableEntries"))
            .stream()
            .map(entry -> DocumentField.fromMap(entry))
            .toList();
        } else {
            entriesObj = (List<?>) settings.get("tableEntries");
        }

        if(entriesObj == null) {
            return;
        }

        fieldViewer.setInput(entriesObj);
    }

    /**
     * Reuses a tab already registered under this parent index tab; initialize is called only on a
     * tab built here.
     */
    public static IndexFieldsTab getInstance(IndexTab parentTab) {
        TabArgs args = new TabArgs("parentIndexTab", parentTab);
        IndexFieldsTab result = (IndexFieldsTab) ShellEventListener.findInstance(IndexFieldsTab.class, args);
        if (result == null) {
            result = new IndexFieldsTab(parentTab);
            result.initialize();
        }

        return result;
    }

    /**
     * Builds the fields section above the options group inside one composite handed to setContent.
     * Later methods read these widgets, so all of them exist once this returns.
     */
    private IndexFieldsTab(IndexTab parentTab) {
        super(parentTab, SWT.NONE);
        setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).span(1, 1).grab(true, true).build());
        setLayout(GuiUtils.columns(1));
        setExpandHorizontal(true);
        setExpandVertical(true);

        Composite indexComp = new Composite(this, SWT.NONE);
        indexComp.setLayout(LayoutFactory.gridLayout().build());
        indexComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).span(1, 1).grab(true, true).build());

        createFieldsSection(indexComp);
        createIndexOptions(indexComp);

        setContent(indexComp);
    }

    /**
     * Puts the field table on the left and a column of buttons on the right, and wires the
     * viewer's labels, cell editors, focus-cell editing, context menu and drag and drop.
     */
    private void createFieldsSection(Composite indexComp) {
        Composite topComp = new Composite(indexComp, SWT.NONE);
        topComp.setLayout(LayoutFactory.gridLayout().numColumns(1).makeColumnsEqual(false).build());
        topComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, true).build());

        Label label = new Label(topComp, SWT.NONE);
        label.setText("Indexed Fields:");
        label.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(false, false).build());

        Composite content = new Composite(topComp, SWT.NONE);
        content.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, true).build());
        content.setLayout(GuiUtils.columns(2));

        Composite tableHolder = new Composite(content, SWT.NONE);
        tableHolder.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, true).build());
        // TableColumnLayout is set on tableHolder, so that composite must hold only this table.
        fieldsTable = (Table) WidgetFactory.tableCreator.create(tableHolder);
        TableColumn column1 = new TableColumn(fieldsTable, SWT.NONE);
        column1.setText("Field");
        TableColumn column2 = new TableColumn(fieldsTable, SWT.NONE);
        column2.setText("Index Type");
        TableColumnLayout tcLayout = new TableColumnLayout();
        // Column widths share the table width 6 to 4. In a 500-pixel table the field column gets
        // about 300 pixels and the type column about 200.
        tcLayout.setColumnData(column1, new ColumnWeightData(6));
        tcLayout.setColumnData(column2, new ColumnWeightData(4));
        tableHolder.setLayout(tcLayout);

        fieldViewer = new DocumentTableViewer(fieldsTable);
        TableViewerColumn column1View = new TableViewerColumn(fieldViewer, column1);
        TableViewerColumn column2View = new TableViewerColumn(fieldViewer, column2);
        column1View.setLabelProvider(new FieldNameLabelProvider(this));
        column2View.setLabelProvider(new FieldTypeLabelProvider(this));

        // The name column edits through FieldEditingSupport. The type column uses a generic
        // CellEditingSupport whose callback receives the edited field and the chosen description.
        column1View.setEditingSupport(new FieldEditingSupport(this, fieldViewer));
        column2View.setEditingSupport(new CellEditingSupport(fieldViewer, (f, s) -> {
            // An unknown description is ignored and the field keeps its value. Otherwise the value
            // becomes the type's value, and parent state and the change notice follow.
            IndexFieldType fieldType = IndexFieldType.fromDescription(s);
            if (fieldType == null) {
                return;
            }

            f.setValue(fieldType.getValue());
            applyParentState(parentIndexTab);
            notifyChanged();
        }));

        TableViewerFocusCellManager fcManager = new TableViewerFocusCellManager(fieldViewer, new ViewerActivationStrategy(fieldViewer));
        fieldViewer.attachFocusCellManager(fcManager);
        // editor feature flags
        TableViewerEditor.create(fieldViewer, fcManager, new ViewerEditorConfig(fieldViewer), 40);

        // ArrayContentProvider lets setInput take the plain lists passed by loadValue and
        // setExtraDataFields.
        fieldViewer.setContentProvider(new ArrayContentProvider());
        Menu contextMenu = new Menu(fieldsTable);
        fieldsTable.setMenu(contextMenu);
        contextMenu.addMenuListener(new FieldsContextMenuListener(this, contextMenu));

        ContextMenuBuilder ctxMenuBuilder = new ContextMenuBuilder();
        // The context menu's remove entry calls removeSelectedField directly.
        ctxMenuBuilder.addItem(HelpTopic.GENERAL_REMOVE_ITEM).onSelect(this::removeSelectedField);
        ContextMenus.attach(fieldsTable, ctxMenuBuilder);

        // All input controls in this tab share the parent tab's focus listener.
        fieldsTable.addFocusListener(parentIndexTab.getFocusListener());

        // drag and drop support
        int dndopts = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        // Drag and drop carry plain text only, with the same operation set offered for dragging
        // rows out and for dropping into the table.
        Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
        fieldViewer.addDragSupport(dndopts, transferTypes, new ShuffleDragSourceListener(this));
        fieldViewer.addDropSupport(dndopts, transferTypes, new FieldsDropListener(this, fieldViewer));

        Composite buttonsComp = new Composite(content, SWT.NONE);
        // The button column grabs only vertical space, so it stays as wide as its widest button
        // while the table takes the rest of the width.
        buttonsComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(false, true).build());
        buttonsComp.setLayout(LayoutFactory.gridLayout().numColumns(1).margins(5, 2).padding(0, 0, 0, 0).spacing(0, 0).build());

        addFieldButton = new Button(buttonsComp, SWT.PUSH);
        addFieldButton.setText("Add Field(s)...");
        addFieldButton.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, false).build());
        addFieldButton.setAlignment(SWT.CENTER);
        addFieldButton.addSelectionListener(new AddFieldSelectionListener(this));

        removeFieldButton = new Button(buttonsComp, SWT.PUSH);
        removeFieldButton.setText("Remove Field");
        removeFieldButton.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, false).build());
        removeFieldButton.setAlignment(SWT.CENTER);
        removeFieldButton.addSelectionListener(new RemoveFieldButtonListener(this));

        moveUpButton = new Button(buttonsComp, SWT.PUSH);
        moveUpButton.setText("Move Up");
        moveUpButton.setAlignment(SWT.CENTER);
        moveUpButton.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, false).build());
        moveUpButton.addSelectionListener(new MoveUpSelectionListener(this));

        moveDownButton = new Button(buttonsComp, SWT.PUSH);
        moveDownButton.setText("Move Down");
        moveDownButton.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, false).build());
        moveDownButton.setAlignment(SWT.CENTER);
        moveDownButton.addSelectionListener(new MoveDownSelectionListener(this));
    }
    
    /**
     * Returns null unless exactly one row is selected, so no selection and multi-selection are
     * treated alike. It also returns null when the table is null or disposed.
     */
    final TableItem getSelectedItem() {
        if( ItemUtils.isNullOrDisposed(fieldsTable)) {
            return null;
        }
        TableItem[] sel = fieldsTable.getSelection();
        if(sel == null || sel.length != 1) {
            return null;
        }

        return sel[0];
    }
    
    /**
     * Finds the selected row's position and removes that row's data object from the viewer, which
     * drops the row. indexOf gives -1 for an item not in the table, and the range check rejects
     * it.
     */
    final void removeSelectedField() {
        TableItem sel = getSelectedItem();
        if(sel == null)
            return;
        
        int index = fieldsTable.indexOf(sel);
        if(index < 0 || index >= fieldsTable.getItems().length) {
            return;
        }
        
        TableItem item = fieldsTable.getItems()[index];
        fieldViewer.remove(item.getData());
        
        applyParentState(parentIndexTab);
    }

    /**
     * Appends a row through the viewer, which keeps the row tied to its DocumentField for
     * buildDocument and writeEntries. A name already in the table is ignored without notice, and
     * matching is exact and case-sensitive.
     */
    void addField(String fieldName, IndexFieldType fieldType) {
        if(ItemUtils.isNullOrDisposed(fieldsTable)) {
            return ;
        }
        
        boolean isContains = containsField(fieldName);
        if(isContains) {
            return;
        }

        fieldViewer.add(new DocumentField(fieldName, fieldType.toFieldType(), fieldType.getValue()));
        applyParentState(parentIndexTab);
    }

    /**
     * Places a row at rowIdx by building the TableItem directly, so both column texts and the data
     * are set by hand. rowIdx may equal the row count, which appends: with 3 rows, 0 to 3 are
     * accepted and 4 is rejected. Duplicate names and unknown type descriptions are ignored.
     */
    void insertField(String fieldName, String fieldTypeDesc, int rowIdx) {
        if(ItemUtils.isNullOrDisposed(fieldsTable)) {
            return ;
        }

        boolean isContains = containsField(fieldName);
        if(isContains) {
            return;
        }
        
        IndexFieldType fieldType = IndexFieldType.fromDescription(fieldTypeDesc);
        if(fieldType == null) {
            return;
        }
        
        if(rowIdx < 0 || rowIdx > fieldsTable.getItems().length) {
            return;
        }
        
        TableItem item = new TableItem(fieldsTable, SWT.NONE, rowIdx);
        item.setText(0, fieldName);
        item.setText(1, fieldTypeDesc);

        // in insert mode, adds document field
        item.setData(new DocumentField(fieldName, fieldType.toFieldType(), fieldType.getValue()));
        applyParentState(parentIndexTab);
    }

    /**
     * Returns the first row whose column 0 text equals the name, or null. It matches on the
     * displayed text, not on the DocumentField data.
     */
    final TableItem findItem(String fieldName) {
        if(ItemUtils.isNullOrDisposed(fieldsTable)) {
            return null;
        }
        
        for (TableItem tbItem : fieldsTable.getItems()) {
            if (tbItem.getText(0).equals(fieldName)) {
                return tbItem;
            }
        }

        return null;

    }
    
    /**
     * Same scan as findItem, reduced to true or false; a null or disposed table reports false.
     */
    private boolean containsField(String fieldName) {
        if(ItemUtils.isNullOrDisposed(fieldsTable)) {
            return false;
        }
        
        for (TableItem tbItem : fieldsTable.getItems()) {
            if (tbItem.getText(0).equals(fieldName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a four-column group where unique, sparse and hidden each take one cell. The expire
     * row spans all four columns and also holds the background option at its right end.
     */
    private Group createIndexOptions(Composite indexComp) {
        Group optComp = new Group(indexComp, SWT.SHADOW_NONE);
        optComp.setText("Index Options");
        optComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(true, false).build());
        optComp.setLayout(LayoutFactory.gridLayout().numColumns(4).makeColumnsEqual(false).margins(20, 5).build());

        ContentComposite uniqueComp = new ContentComposite(optComp, SWT.NONE);
        uniqueComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(false, false).build());
        uniqueComp.setLayout(LayoutFactory.gridLayout().numColumns(2).margins(2, 5).padding(0, 0, 0, 0).spacing(0, 0).build());
        uniqueButton = ItemUtils.createCheckButton(uniqueComp);
        uniqueButton.setText("Unique");
        uniqueButton.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(false, false).build());
        uniqueButton.addSelectionListener(new UniqueSelectionListener(this));
        uniqueButton.addFocusListener(parentIndexTab.getFocusListener());
        uniqueButton.addSelectionListener(refreshListener);
        ItemUtils.setTooltip(uniqueComp, 
            "Set this if you want to create a unique index.\n\n" + 
            "A unique index will prevent the insertion of documents where the index key(s) match(es) an"
                    + " already existing value in the collection.\n\n"
                    + "The unique constraint is often combined with the sparse option.", 400);


        ContentComposite sparseComp = new ContentComposite(optComp, SWT.NONE);
        sparseComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(false, false).build());
        sparseComp.setLayout(GuiUtils.columns(2));
        sparseButton = ItemUtils.createCheckButton(sparseComp);
        sparseButton.setText("Sparse");
        sparseButton.addSelectionListener(new SparseSelectionListener(this));
        sparseButton.addFocusListener(parentIndexTab.getFocusListener());
        sparseButton.addSelectionListener(refreshListener);
        ItemUtils.setTooltip(sparseComp, 
                "Set this if you want to create a sparse index.\n\n" + 
                "Sparse indexes omit references to documents that do not include the indexed field.\n\n" +
                "For fields that are only present in some documents, sparse indexes may provide significant space savings.", 400);

        ContentComposite hiddenComp = new ContentComposite(optComp, SWT.NONE);
        hiddenComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(false, false).build());
        hiddenComp.setLayout(GuiUtils.columns(2));
        hiddenButton = ItemUtils.createCheckButton(hiddenComp);
        hiddenButton.setText("Hidden");
        hiddenButton.addSelectionListener(new HiddenSelectionListener(this));
        hiddenButton.addFocusListener(parentIndexTab.getFocusListener());
        hiddenButton.addSelectionListener(refreshListener);

        ItemUtils.setTooltip(hiddenComp, 
                "Set this if you want to create a hidden index.\n\n" + 
                "Hidden indexes are not visible to the query planner and cannot be used to support a query.\n\n"
                + "The support of hidden index is from MongoDB 4.4.", 400);

        ContentComposite expComp = new ContentComposite(optComp, SWT.NONE);
        expComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).span(4, 1).grab(true, false).build());
        expComp.setLayout(GuiUtils.columns(5));
        expireButton = ItemUtils.createCheckButton(expComp);
        expireButton.setText("Expire After");
        expireButton.addFocusListener(parentIndexTab.getFocusListener());
        expireButton.addSelectionListener(new ExpireSelectionListener(this));
        expireButton.addFocusListener(parentIndexTab.getFocusListener());
        expireButton.addSelectionListener(refreshListener);

        // The seconds field is five times the converted line height wide. It starts disabled until
        // the expire box is checked or loadValue finds a stored value.
        expireSecondsText = (Text) WidgetFactory.textCreator.create(expComp);
        GridData expTextGridData = GridDataBuilder.create().align(GridData.FILL, GridData.FILL).grab(false, false)
                .size(ItemUtils.toPixels(expireSecondsText.getLineHeight()) * 5, -1).build();
        expireSecondsText.setLayoutData(expTextGridData);

        expireSecondsText.addFocusListener(parentIndexTab.getFocusListener());
        expireSecondsText.setEnabled(false);
        // Runs on every keystroke and also on every setText from code, including restores in
        // applyOptions and loadValue.
        expireSecondsText.addModifyListener((e) -> {
            applyParentState(parentIndexTab);
            notifyChanged();
        });

        secondsLabel = new Label(expComp, SWT.NONE);
        secondsLabel.setText("Seconds");
        ItemUtils.setTooltip(expComp, "TTL indexes are special indexes that MongoDB can use to automatically"
                + " remove documents from a collection after a certain amount of time.\n\n" + 
                "Specify the time to live in seconds that documents should remain in the collection for.\n\n"
                + "The indexed field must be a date type.", 400);

        ContentComposite bgComp = new ContentComposite(expComp, SWT.NONE);
        bgComp.setLayoutData(GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(true, false).build());
        bgComp.setLayout(GuiUtils.columns(1));
        ContentComposite bgInnerComp = new ContentComposite(bgComp, SWT.NONE);
        // The right-aligned inner composite pushes the background check box to the far end of the
        // expire row.
        bgInnerComp.setLayoutData(GridDataBuilder.create().align(SWT.END, GridData.CENTER).grab(true, false).build());
        bgInnerComp.setLayout(GuiUtils.columns(2));
        backgroundButton = ItemUtils.createCheckButton(bgInnerComp);
        backgroundButton.setText("Create In Background");
        backgroundButton.setLayoutData(GridDataBuilder.create().align(SWT.BEGINNING, GridData.CENTER).grab(false, false).build());

        backgroundButton.addFocusListener(parentIndexTab.getFocusListener());
        backgroundButton.addSelectionListener(refreshListener);
        backgroundButton.addSelectionListener(new BackgroundSelectionListener(this));

        ItemUtils.setTooltip(bgInnerComp, 
                "Set this if you want to create the index in the background.\n\n" + 
                "By default, MongoDB builds indexes in the foreground, which prevents all read and write"
                        + " operations to the database while the index builds. "
                        + "Background index construction allows read and write operations to continue while building the index.\n\n"
                        + "Background index builds take longer to complete and result in an index that is initially larger, or less compact, "
                        + "than an index built in the foreground. Over time, the compactness of indexes built in the background will approach foreground-built indexes.", 400);
        return optComp;
    }

    /**
     * Answers false once the check box is null or disposed.
     */
    public boolean isSparse() {
        if(ItemUtils.isNullOrDisposed(sparseButton)) {
            return false;
        }
        
        return sparseButton.getSelection();
    }
    
    @Override
    public String getTabName() {
        return tabName;
    }

    /**
     * Works on copy() of the parent's model, whose key children become the table's input. Each
     * option widget is set only if it still exists.
     */
    @Override
    public void loadValue() {
        if (isControlGone(fieldViewer) || parentIndexTab == null || parentIndexTab.getModel() == null) {
            return;
        }

        IndexDefinition ixDefinition = parentIndexTab.getModel().copy();

        fieldViewer.setInput(ixDefinition.getKeys().getChildren());

        if (!ItemUtils.isNullOrDisposed(uniqueButton)) {
            uniqueButton.setSelection(ixDefinition.isUnique());
        }

        if (!ItemUtils.isNullOrDisposed(sparseButton)) {
            sparseButton.setSelection(ixDefinition.isSparse());
        }

        if (!ItemUtils.isNullOrDisposed(hiddenButton)) {
            hiddenButton.setSelection(ixDefinition.isHidden());
        }

        if (!ItemUtils.isNullOrDisposed(backgroundButton)) {
            backgroundButton.setSelection(ixDefinition.isBackground());
        }

        // This only ever checks the expire box. When the stored value is null, the box and text
        // keep what they held before.
        if (!ItemUtils.isNullOrDisposed(expireButton)) {
            Long expValue = ixDefinition.getExpireAfterSeconds();
            if (expValue != null) {
                expireButton.setSelection(true);
                expireSecondsText.setEnabled(true);
                expireSecondsText.setText(Long.toString(expValue.longValue()));
            }
        }

        // Runs once at the end, even when some widgets were skipped as disposed.
        notifyChanged();
    }

    
    /**
     * Sets every editing control to canEdit, with two extra conditions. Hidden also needs a
     * connection from the parent tab whose supports check for 4.4 passes, and stays disabled with
     * no connection. The seconds field also needs the expire box to be checked.
     */
    @Override
    public void applyEnabled(boolean canEdit) {
        fieldsTable.setEnabled(canEdit);
        uniqueButton.setEnabled(canEdit);
        sparseButton.setEnabled(canEdit);

        // hidden indexes need MongoDB 4.4 or later
        boolean hiddenEnabled = false;
        Connection theConnection = parentIndexTab.getConnection();
        if (theConnection != null) {
            hiddenEnabled = theConnection.supports(ServerVersion.of(4, 4));
        }

        hiddenButton.setEnabled(canEdit && hiddenEnabled);
        expireButton.setEnabled(canEdit);
        expireSecondsText.setEnabled(canEdit && expireButton.getSelection());
        secondsLabel.setEnabled(canEdit);
        backgroundButton.setEnabled(canEdit);
        addFieldButton.setEnabled(canEdit);
        removeFieldButton.setEnabled(canEdit);
        moveUpButton.setEnabled(canEdit);
        moveDownButton.setEnabled(canEdit);
    }

    /**
     * A null definition is ignored. Keys are rebuilt from the rows each call. The expire value is
     * always written, so an unchecked box or unparsable text stores null for expireAfterSeconds.
     */
    @Override
    public void saveTo(IndexDefinition ixDefinition) {
        
        if(ixDefinition == null)
            return;

        ixDefinition.setKeys(buildDocument());
        if (!ItemUtils.isNullOrDisposed(uniqueButton)) {
            ixDefinition.setUnique(uniqueButton.getSelection());
        }

        if (!ItemUtils.isNullOrDisposed(sparseButton)) {
            ixDefinition.setSparse(sparseButton.getSelection());
        }

        if (!ItemUtils.isNullOrDisposed(hiddenButton)) {
            ixDefinition.setHidden(hiddenButton.getSelection());
        }
        
        ixDefinition.setExpireAfterSeconds(getExpireSeconds());
        if (!ItemUtils.isNullOrDisposed(backgroundButton)) {
            ixDefinition.setBackground(backgroundButton.getSelection());
        }
    }

    /**
     * Checks the expire value first and then the keys document. The first failure returns false
     * and, when withErrors is set, shows one error dialog. With expire checked, "3600" and "0"
     * pass while "", "abc" and "-5" fail; unchecked, the text is not read. If either expire widget
     * is null or disposed, this returns true at once.
     */
    @Override
    public boolean validate(boolean withErrors) {
        if (ItemUtils.isNullOrDisposed(expireButton) || ItemUtils.isNullOrDisposed(expireSecondsText)) {
            return true;
        }

        if (expireButton.getSelection()) {
            Long seconds = getExpireSeconds();
            if (seconds == null || seconds < 0L) {
                if (withErrors) {
                    MessageDialogs.showError(getShell(), "Invalid Expire After", IndexDocumentValidator.expireError());
                }
                return false;
            }
        }
        
        // An empty Optional means the keys document passed, and a present one carries the message
        // for the dialog.
        Optional<String> err = IndexDocumentValidator.validate(buildDocument());
        if(err.isPresent()) {
            if (withErrors) {
                MessageDialogs.showError(getShell(), "Error in Fields", err.get());
            }
            return false;                
        }
        else {
            return true;
        }
        
    }

    /**
     * Builds a fresh keys document in table order, so row order becomes key order. A row is
     * skipped when its data is not a DocumentField, its value is neither a String nor a Number, or
     * fromValue gives no type. The key name comes from the column 0 text, and the value is taken
     * from the resolved type. A null or disposed table yields an empty document.
     */
    private RootDocument buildDocument() {
        RootDocument document = new RootDocument();
        if (ItemUtils.isNullOrDisposed(fieldsTable)) {
            return document;
        }

        for (TableItem item : fieldsTable.getItems()) {
            Object itemData = item.getData();
            if (!(itemData instanceof DocumentField)) {
                continue;
            }

            DocumentField dField = (DocumentField) itemData;
            if (!(dField.getValue() instanceof String) && !(dField.getValue() instanceof Number)) {
                continue;
            }
            IndexFieldType ft = IndexFieldType.fromValue(dField.getValue());
            if (ft == null) {
                continue;
            }
            DocumentField child = new DocumentField(document, item.getText(0), ft.toFieldType(), ft.getValue());
            document.addChild(child);
        }

        return document;
    }

    /**
     * Gives the parsed seconds only while the expire box is checked. Text that is not a plain
     * whole number, such as "10s", "1.5" or " 10", or is beyond the long range, gives null.
     * Negative numbers parse and are left for validate to reject.
     */
    private Long getExpireSeconds() {
        if (ItemUtils.isNullOrDisposed(expireButton) || ItemUtils.isNullOrDisposed(expireSecondsText)) {
            return null;
        }

        if (expireButton.getSelection()) {
            try {
                return Long.parseLong(expireSecondsText.getText());
            } catch (NumberFormatException nfe) {
                return null;
            }
        }

        return null;
    }

    public static String getSubordinateStateKey() {
        return "indexfieldssubtab";
    }

    /**
     * Snapshot for later restore: rows as maps, options as booleans and the raw seconds text,
     * under the same keys that applyOptions and setExtraDataFields read.
     */
    public IndexFieldsSubTabFactory createState() {
        IndexFieldsSubTabFactory answer = new IndexFieldsSubTabFactory();
        writeEntries(answer);
        writeOptions(answer);
        return answer;
    }

    /**
     * expireSeconds is stored as typed, so text such as "abc" survives a save and restore
     * unchanged.
     */
    private void writeOptions(IndexFieldsSubTabFactory settings) {
        settings.put("unique", uniqueButton.getSelection());
        settings.put("background", backgroundButton.getSelection());
        settings.put("expire", expireButton.getSelection());
        settings.put("sparse", sparseButton.getSelection());
        settings.put("hidden", hiddenButton.getSelection());
        settings.put("expireSeconds", expireSecondsText.getText());
    }

    /**
     * Rows without DocumentField data are left out. The rest keep table order and are converted
     * with toMap, the form setExtraDataFields turns back with fromMap for version 2 settings.
     */
    private void writeEntries(IndexFieldsSubTabFactory settings) {
        TableItem[] rows = fieldsTable.getItems();
        List<DocumentField> tableEntries = new LinkedList<>();
        for (TableItem row : rows) {
            Object rowData = row.getData();
            if (!(rowData instanceof DocumentField)) {
                continue;
            }
            tableEntries.add((DocumentField) rowData);
        }

        settings.put("tableEntries", tableEntries.stream().map(DocumentField::toMap).toList());
    }
    
    /**
     * Same snapshot as createState, returned through the TabState type.
     */
    @Override
    public TabState getState() {
        return createState();
    }

}
