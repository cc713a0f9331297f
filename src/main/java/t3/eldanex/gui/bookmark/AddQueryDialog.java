/*
 * Dialog that creates a query bookmark from a chosen query kind, a name and a target folder.
 * createDialogArea builds the type combo, name row, location combo and four editor pages stacked
 * in one container, and the type combo's selection decides which page is on top. create() fills
 * the location combo only after the dialog area exists. On Save, buildQuery asks the editor for
 * the selected kind for a new query and gives it the name and folder. okPressed then resolves a
 * clash with a same-named query in that folder and closes the dialog only if the save succeeds.
 */
package t3.eldanex.gui.bookmark;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.targets.BookmarkTargetProvider;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import app.sharing.LockManager;
import t3.utils.PlatformUtils;
import t3.utils.bookmark.ui.dialog.editor.AggregationQueryEditor;
import t3.utils.bookmark.ui.dialog.editor.CollectionQueryEditor;
import t3.utils.bookmark.ui.dialog.editor.QueryEditor;
import t3.utils.bookmark.ui.dialog.editor.QueryInputDialog;
import t3.utils.bookmark.ui.dialog.editor.ScriptQueryEditor;
import t3.utils.bookmark.ui.dialog.editor.SqlQueryEditor;
import t3.utils.gui.AccessCombo;
import t3.utils.gui.TextInput;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PersistentDialog;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;

public class AddQueryDialog extends PersistentDialog
        implements QueryInputDialog {

    /**
     * Filled by createNameRow; buildQuery passes it to the active editor, which works out the
     * final name from it.
     */
    private TextInput queryNameField;

    /**
     * One editor for each kind offered in the type combo, each built by its page method;
     * currentEditor picks one by the combo's selected kind.
     */
    private QueryEditor collectionEditor;
    private QueryEditor scriptEditor;
    private QueryEditor sqlEditor;
    private QueryEditor aggregationEditor;

    /**
     * Entries are added in the same order as locations, so a combo index is also an index into
     * locations, which buildQuery relies on.
     */
    private Combo locationCombo;
    /**
     * Folder list read once, when the dialog object is constructed; every element is cast to
     * FolderBookmark.
     */
    private final List locations = BookmarkTarget.DEFAULT.getFolders();

    /**
     * Besides the kinds, holds the kind whose page is shown under the "currentSelection" data key,
     * which switchPage compares against.
     */
    AccessCombo queryTypeCombo;
    Composite pageContainer;
    Composite collectionPage;
    Composite scriptPage;
    Composite sqlPage;
    Composite aggregationPage;

    /**
     * Used only to preselect a location: for a FolderBookmark its own id is matched against the
     * folders, otherwise its folder id.
     */
    private final QueryBookmark initialQuery;

    /**
     * Set in okPressed as soon as buildQuery succeeds, before the save result is known.
     */
    private QueryBookmark result;

    public AddQueryDialog(Shell parentShell, QueryBookmark query) {
        super(parentShell, "AddNewQueryDialog_", true);
        initialQuery = query;
        setDefaultSize(600, 516);
    }

    /** Adds a query to the top folder of a place (the local queries or a shared folder). */
    public AddQueryDialog(Shell parentShell, BookmarkTargetProvider target) {
        // The provider's folder becomes initialQuery, so when it is a FolderBookmark,
        // populateLocations preselects that folder itself.
        this(parentShell, target.getFolder());
    }

    @Override
    public void create() {
        super.create();
        // Must follow super.create(), which runs createDialogArea and thus creates locationCombo.
        populateLocations();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayoutFactory.gridLayout().columns(2).equalWidth(false).margins(10, 10).spacing(10, 10).build());
        composite.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

        // Plain Return (no Ctrl) is allowed to traverse, so Enter activates the default Save
        // button; Ctrl+Return is left as it was.
        composite.addTraverseListener(e -> {
            if (SWT.TRAVERSE_RETURN == e.detail && 0 == (e.stateMask & SWT.CTRL)) {
                e.doit = true;
            }
        });

        Label label = new Label(composite, SWT.NONE);
        label.setText("Query type:");

        // Every query kind except FOLDER, in enum order; COLLECTION is preselected below.
        final List list = Arrays.stream(QueryKind.values())
                .filter(qt -> !qt.equals(QueryKind.FOLDER))
                .collect(Collectors.toList());

        queryTypeCombo = new AccessCombo(composite, list, QueryKind.COLLECTION,
                (Function<QueryKind, String>) QueryKind::getDescription);

        queryTypeCombo.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        queryTypeCombo.onSelect((Consumer<QueryKind>) this::switchPage);
        // Seeds the stored kind so that a select event for the kind already shown makes switchPage
        // return without relaying out.
        queryTypeCombo.setData("currentSelection", queryTypeCombo.getSelectedValue());

        createNameRow(composite, "New query");

        createLocationRow(composite);

        Label sep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, false).create());

        // All four pages are created at once and only the StackLayout's top control changes, so an
        // editor's content stays in place while the user switches kinds.
        pageContainer = new Composite(composite, SWT.NONE);
        pageContainer.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, true).create());

        // Pages
        collectionPage = createCollectionPage(pageContainer);
        sqlPage = createSqlPage(pageContainer);
        aggregationPage = createAggregationPage(pageContainer);
        scriptPage = createScriptPage(pageContainer);

        StackLayout pageLayout = new StackLayout();
        // Must match the combo's default COLLECTION, or the visible page would differ from the
        // editor currentEditor returns.
        pageLayout.topControl = collectionPage;
        pageContainer.setLayout(pageLayout);

        return composite;
    }

    /**
     * Lists each folder's path. When getPath throws IllegalStateException, "<INVALID>" is added
     * instead, so combo indices stay aligned with locations. If no folder matches, nothing is
     * selected and buildQuery later sees index -1.
     */
    protected void populateLocations() {
        for (int i = 0; i < locations.size(); i++) {
            final FolderBookmark lib = (FolderBookmark) locations.get(i);
            try {
                locationCombo.add(lib.getPath(locations));
                if (initialQuery instanceof FolderBookmark) {
                    if (Objects.equals(initialQuery.getId(), lib.getId())) {
                        locationCombo.select(i);
                    }
                } else {
                    if (Objects.equals(initialQuery.getFolderId(), lib.getId())) {
                        locationCombo.select(i);
                    }
                }
            } catch (IllegalStateException e) {
                locationCombo.add("<INVALID>");
            }
        }
    }

    // Composite page creation
    private Composite createCollectionPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(LayoutFactory.gridLayout().columns(2).margins(10, 10).build());
        page.setLayoutData(GridDataBuilder.fillDefaults().hint(600, 400).grab(true, true).create());

        // The collection editor starts from an empty JSON object "{}".
        ResourceSharePayloadD cd = new ResourceSharePayloadD("{}");
        collectionEditor = new CollectionQueryEditor(page, cd);

        return page;
    }

    private Composite createSqlPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(LayoutFactory.gridLayout().columns(2).margins(10, 10).build());
        page.setLayoutData(GridDataBuilder.fillDefaults().hint(600, 400).grab(true, true).create());
        
        // SQL and script editors start with empty text stamped with the current time.
        ResourceSharePayloadC cd = new ResourceSharePayloadC("", Instant.now());
        sqlEditor = new SqlQueryEditor(page, cd);

        return page;
    }

    private Composite createAggregationPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(LayoutFactory.gridLayout().columns(2).margins(10, 10).build());
        page.setLayoutData(GridDataBuilder.fillDefaults().hint(600, 400).grab(true, true).create());
        
        // The aggregation editor starts from a template script with an empty pipeline for
        // collection "testColl" in database "testDb".
        ResourceSharePayloadB cd = new ResourceSharePayloadB(
            "db = db.getSiblingDB(\"testDb\");\ndb.getCollection(\"testColl\").aggregate(\n  [\n  \n  ],\n  {\n   \"allowDiskUsage\" : false\n  }\n);\n",
            Instant.now());
        aggregationEditor = new AggregationQueryEditor(page, cd);

        return page;
    }

    private Composite createScriptPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(LayoutFactory.gridLayout().columns(2).margins(10, 10).build());
        page.setLayoutData(GridDataBuilder.fillDefaults().hint(600, 400).grab(true, true).create());
        ResourceSharePayload cd = new ResourceSharePayload("", Instant.now());
        scriptEditor = new ScriptQueryEditor(page, cd);
        return page;
    }

    private void switchPage(QueryKind newType) {
        StackLayout layout = (StackLayout) pageContainer.getLayout();
        // Returns early when newType is the kind already stored; otherwise it records the new kind
        // and swaps the top page.
        if (!(newType != (QueryKind) queryTypeCombo.getData("currentSelection"))) {
            return;
        }
        queryTypeCombo.setData("currentSelection", newType);
        switch (newType) {
            case COLLECTION:
                layout.topControl = collectionPage;
                break;
            case SCRIPT:
                layout.topControl = scriptPage;
                break;
            case SQL:
                layout.topControl = sqlPage;
                break;
            case AGGREGATION:
                layout.topControl = aggregationPage;
                break;
        }
        // StackLayout only shows the new top control after the container is laid out again.
        pageContainer.layout();
    }

    /**
     * Returns null once the type combo is disposed, and for any kind without an editor.
     */
    private QueryEditor currentEditor() {
        QueryEditor value = null;
        if (!ItemUtils.isDisposed(queryTypeCombo)) {
            final QueryKind tt = (QueryKind) queryTypeCombo.getSelectedValue();
            switch (tt) {
                case COLLECTION:
                    value = collectionEditor;
                    break;
                case SCRIPT:
                    value = scriptEditor;
                    break;
                case SQL:
                    value = sqlEditor;
                    break;
                case AGGREGATION:
                    value = aggregationEditor;
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    @Override
    public QueryBookmark buildQuery() throws Exception {
        // Both currentEditor calls return the same editor as long as the combo selection does not
        // change in between.
        final String name = currentEditor().getQueryName(queryNameField);
        final QueryBookmark query = currentEditor().createQuery();
        query.setName(name);

        // Index -1 (nothing selected) clears the folder; for example, index 2 takes the id of
        // locations.get(2).
        int selection = locationCombo.getSelectionIndex();
        if (selection < 0) {
            query.setFolderId((UUID) null);
        } else if (selection <= locations.size()) {
            query.setFolderId(((FolderBookmark) locations.get(selection)).getId());
        }
        return query;
    }

    /**
     * The given text is passed to the TextInput constructor and also set again through setText.
     */
    @Override
    public void createNameRow(Composite parent, String queryName) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.LEFT, SWT.CENTER).create());
        label.setText("Query name:");
        queryNameField = new TextInput(parent, queryName);
        queryNameField.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        queryNameField.setText(queryName);
    }

    private void createLocationRow(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Location:");
        label.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        locationCombo = (Combo) WidgetFactory.COMBO.newWidget(parent);
        locationCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        locationCombo.setEnabled(true);
    }

    /**
     * Save comes first on Windows and Cancel first elsewhere; in both cases Save is the default
     * button.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        if (PlatformUtils.isWindows()) {
            createButton(parent, IDialogConstants.OK_ID, "&Save", true);
            createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
            createButton(parent, IDialogConstants.OK_ID, "&Save", true);
        }
    }

    public QueryBookmark getResult() {
        return result;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add new query");
    }

    @Override
    protected void okPressed() {
        final QueryBookmark query;
        try {
            // Any exception from buildQuery, including editor input errors, shows one generic
            // error and keeps the dialog open.
            query = buildQuery();
        } catch (final Exception e) {
            MessageDialogs.showError(getShell(), "Invalid Query Input",
                            "The query contains error(s). Please review the query content.");
            return;
        }
        // result is kept even if the save below fails and the dialog stays open.
        result = query;
        // The clash check, save and close all run through runOnDisplay on the display.
        ItemUtils.runOnDisplay(ItemUtils.getDisplay(), () -> {
            // If overwriting
            final BookmarkTarget t = query.getTarget();
            // Looked up by name and folder id; a hit with the same id is the query itself, not a
            // clash.
            final QueryBookmark existingQuery = t.findQuery(query.getName(), query.getFolderId());
            if (existingQuery != null && !query.getId().equals(existingQuery.getId())) {
                // showAgain holds the user's answer; false ends the handler with nothing saved and
                // the dialog open.
                boolean showAgain = MessageDialogs.confirm(getShell(), "Name already in use",
                                String.format(
                                                "A %s of this type named \"%s\" already exists. Do you want to overwrite it?",
                                                query.getTypeName(), query.getName()),
                                "Overwrite");
                // Check if the lock can be taken
                if (!showAgain) {
                    return;
                } else if (!LockManager.INSTANCE.tryAcquireLock(existingQuery.getLockId(),
                                true)) {
                    // The existing query's lock could not be taken, so nothing is removed and the
                    // dialog stays open.
                    MessageDialogs.showWarning(getShell(), "Locked Query",
                                    "The query you are trying to overwrite is already locked by other user. "
                                                    + "Please select a different name for the query.");
                    return;
                } else {
                    // The lock is held only while the old query is removed and is released right
                    // after.
                    t.removeQuery(existingQuery.getName(), existingQuery.getFolderId());
                    LockManager.INSTANCE.releaseLock(existingQuery.getLockId());
                }
            }
            // success alone decides below whether the dialog closes.
            final boolean success = t.saveQuery(query);
            // A query removed for overwriting is put back when the new one could not be saved.
            if (!success && existingQuery != null && !query.getId().equals(existingQuery.getId())) {
                t.saveQuery(existingQuery);
            }
            // Any query found by the lookup, including one with the same id, is passed to
            // invalidate after the save attempt.
            if (existingQuery != null) {
                t.invalidate(List.of(existingQuery));
            }
            // Only a successful save closes the dialog; on failure a warning is logged and the
            // dialog stays open.
            if (success) {
                super.okPressed();
            } else {
                Logger.warn("Failed to edit query " + query.getName());
            }
        });
    }

}
