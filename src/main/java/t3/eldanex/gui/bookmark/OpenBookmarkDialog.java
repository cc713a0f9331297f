/*
 * Asks the user to pick a node in a connection tree, then opens the given bookmark in the kind of
 * tab its payload type calls for. Tree selection changes update selectedNode and enable the Open
 * button. Open, or an open event in the tree, reaches openSelected, which picks one of four open
 * methods by payload type and node kind, or shows an error. Each open method asks the shared
 * ConnectionTreeActions to open a tab and hand it the bookmark, sets the return code to a
 * ManagerTab ordinal, and closes. The return code starts at -1, so a caller can tell when no tab
 * was opened.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.CollectionTab;
import eldanex.gui.ConnectionTree;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.aggregation.editor.AggregationEditor;
import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.navigator.core.model.NavigatorModel;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.shell.ManagerItem;
import t3.eldanex.gui.shell.QueryAcceptor;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.utils.PlatformUtils;
import t3.utils.connman.Connection;
import t3.utils.connman.replica.ReplicaMember;
import t3.utils.gui.FontKey;
import t3.utils.gui.Fonts;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PersistentDialog;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.ReplicaNode;
import t3.utils.conntree.RoleNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.folders.DatabaseObjectNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;

public class OpenBookmarkDialog extends PersistentDialog {

    /**
     * Supplies the connection handed to the tree.
     */
    private final NavigatorModel navigatorModel = new NavigatorModel();

    private ConnectionTree connectionTree;
    /**
     * Shared instance that opens every kind of tab this dialog can produce.
     */
    private final ConnectionTreeActions appWindow = ConnectionTreeActions.getInstance();
    private QueryBookmark sourceItem;

    private Label titleLabel;
    /**
     * Set only by onSelectionChanged and read by every validity check and open method. It is null
     * until a single tree node is selected.
     */
    ConnectionTreeNode selectedNode;

    /**
     * Initial size is 650 by 463. The return code stays -1 until an open method replaces it with a
     * ManagerTab ordinal.
     */
    public OpenBookmarkDialog(final Shell shell, final QueryBookmark managerItem) {
        super(shell, "OpenBookmarkDialog_", true);
        sourceItem = managerItem;
        setInitialSize(650, 463);
        setReturnCode(-1);
    }

    @Override
    public void create() {
        // super.create builds the dialog area, and that step creates connectionTree, so
        // refreshTree must come after it or it would see a null tree.
        super.create();
        refreshTree();
    }

    /**
     * Builds an empty zero-margin composite that fills the width and is passed to ConnectionTree
     * as its last argument.
     */
    private Composite createPanel(final Composite parent) {
        final Composite panel;

        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutFactory.create()
            .setMargins(0, 0)
            .build());
        panel.setLayoutData(GridDataBuilder.create()
            .setAlignment(GridData.FILL, SWT.CENTER)
            .setGrab(true, false)
            .build());

        return panel;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite container;

        container = (Composite) super.createDialogArea(parent);
        container.setLayout(LayoutFactory.create()
            .setMargins(0, 0)
            .setSpacing(0, 0)
            .build());

        final String title;
        final String description;

        title = "Choose the source connection";
        description = String.format("Please select the target for the selected %s.", sourceItem.getKindName());
        createHeader(container, title, description);

        final Composite treeArea;

        treeArea = new Composite(container, SWT.NONE);
        treeArea.setLayout(LayoutFactory.create()
            .setSpacing(5, 5)
            .setMargins(10, 10)
            .build());
        treeArea.setLayoutData(GridDataBuilder.create()
            .setAlignment(GridData.FILL, GridData.FILL)
            .setGrab(true, true)
            .build());

        final Composite panel;
        panel = createPanel(treeArea);

        // Selection changes are routed to onSelectionChanged, which keeps selectedNode and the
        // Open button in step with the tree.
        connectionTree = new ConnectionTree(treeArea,
            false,
            12,
            this::onSelectionChanged,
            navigatorModel.getConnection(),
            panel);

        // An open event acts only on a single node that passes the same rule that enables the Open
        // button, so an invalid node here does nothing instead of showing the error dialog.
        connectionTree.getViewer().addOpenListener(event -> {
            final IStructuredSelection selection;

            selection = (IStructuredSelection) connectionTree.getViewer().getSelection();
            if (selection.size() != 1) {
                return;
            }
            if (isSelectionValid()) {
                openSelected();
            }
        });

        return treeArea;
    }

    /**
     * The title passed in is shown first, but the payload-type check at the end replaces it with a
     * hint naming the node kinds that can be chosen.
     */
    protected Control createHeader(final Composite parent, final String title, final String description) {
        final Composite headerPanel;
        final Composite textPanel;
        final CLabel descriptionLabel;

        headerPanel = new Composite(parent, SWT.NONE);
        headerPanel.setLayout(LayoutFactory.create()
            .setColumns(1)
            .setMargins(0, 0)
            .setPadding(0, 0, 0, 9)
            .setSpacing(0, 0)
            .build());
        headerPanel.setLayoutData(GridDataBuilder.createDefault()
            .setAlignment(GridData.FILL, GridData.FILL)
            .setGrab(true, false)
            .build());

        textPanel = new Composite(headerPanel, SWT.NONE);
        textPanel.setLayout(LayoutFactory.create()
            .setColumns(1)
            .setPadding(14, 14, 16, 15)
            .setSpacing(0, 3)
            .build());
        textPanel.setLayoutData(GridDataBuilder.createDefault()
            .setAlignment(GridData.FILL, GridData.FILL)
            .setGrab(true, false)
            .build());

        titleLabel = new Label(textPanel, SWT.LEFT);
        titleLabel.setFont(Fonts.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        titleLabel.setText(title);
        titleLabel.setLayoutData(GridDataBuilder.createDefault()
            .setGrab(true, false)
            .build());

        descriptionLabel = new CLabel(textPanel, SWT.NONE);
        descriptionLabel.setFont(Fonts.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
        descriptionLabel.setText(description);
        descriptionLabel.setLayoutData(GridDataBuilder.createDefault()
            .setGrab(true, false)
            .build());

        ItemUtils.configureComposite(headerPanel);

        // Any payload that is neither ResourceSharePayload nor ResourceSharePayloadC gets the
        // collection-or-view hint.
        if (sourceItem instanceof ResourceSharePayload) {
            titleLabel.setText("Please select a server, database, collection, or view");
        }
        else if (sourceItem instanceof ResourceSharePayloadC) {
            titleLabel.setText("Please select a database, collection, or view");
        }
        else {
            titleLabel.setText("Please select a collection or view");
        }

        return headerPanel;

    }

    /**
     * Only a one-item selection updates selectedNode; an empty or multiple selection keeps the
     * previous node and button state. A non-node item sets selectedNode to null. getButton(0) is
     * null until the button bar exists.
     */
    private void onSelectionChanged(final IStructuredSelection selection) {
        if (selection.size() == 1) {
            final Object object;
            object = selection.iterator().next();
            selectedNode = object instanceof ConnectionTreeNode ? (ConnectionTreeNode) object : null;
            if (null != getButton(0)) {
                getButton(0).setEnabled(isSelectionValid());
            }
        }
        updateDefaultButton();
    }

    /**
     * ResourceSharePayloadC accepts collection, schema source, database object or database nodes;
     * ResourceSharePayload accepts any node; ResourceSharePayloadD and ResourceSharePayloadB
     * accept collection or schema source nodes. Any other payload is never valid, so Open stays
     * disabled for it.
     */
    private boolean isSelectionValid() {
        if (sourceItem instanceof ResourceSharePayloadC) {
            return isDatabaseSelectable();
        }
        else if (sourceItem instanceof ResourceSharePayload) {
            return hasSelection();
        }
        else if (sourceItem instanceof ResourceSharePayloadD || sourceItem instanceof ResourceSharePayloadB) {
            return isCollectionSelected();
        }

        return false;
    }

    private boolean isDatabaseSelectable() {
        return (selectedNode != null && (selectedNode instanceof CollectionNode || selectedNode instanceof SchemaSource
            || selectedNode instanceof DatabaseObjectNode || selectedNode instanceof DatabaseNode));
    }

    private boolean hasSelection() {
        return selectedNode != null;
    }

    private boolean isCollectionSelected() {
        return (selectedNode != null && (selectedNode instanceof CollectionNode || selectedNode instanceof SchemaSource));
    }

    /**
     * Makes Open (id 0) the shell's default button, so Enter triggers it.
     */
    private void updateDefaultButton() {
        getShell().setDefaultButton(getButton(0));
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(String.format("Load %s", sourceItem.getKindName()));
    }

    /**
     * Id 0 is Open and id 1 is Cancel; only their order depends on the platform. Open starts
     * disabled while no node is selected.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        //
        // The open button comes first on Windows
        if (PlatformUtils.isWindows()) {
            createButton(parent, 0, "&Open", true);
            createButton(parent, 1, "&Cancel", false);
        }
        else {
            createButton(parent, 1, "&Cancel", false);
            createButton(parent, 0, "&Open", true);
        }

        if (null == selectedNode) {
            getButton(0).setEnabled(false);
        }
    }

    /**
     * Both ids are handled here rather than by the base class, so the dialog closes only when
     * cancel or an open method calls close.
     */
    @Override
    protected void buttonPressed(final int buttonId) {
        switch (buttonId) {
            case 0:
                openSelected();
                break;
            case 1:
                cancel();
                break;
            default:
                Logger.warn(String.format("unrecognized button id: %d", buttonId));
                break;
        }
    }

    /**
     * Each message names the node kinds that isSelectionValid accepts for that payload type. A
     * payload of any other type shows no message.
     */
    private void showOpenError() {
        if (sourceItem instanceof ResourceSharePayloadC) {
            MessageDialogs.showError(getShell(),
                String.format("Error opening %s", sourceItem.getKindName()),
                String.format("This %s cannot be opened on the selected target. Please select a database, collection, or view in the connection tree.",
                    sourceItem.getKindName()));

            return;
        }
        else if (sourceItem instanceof ResourceSharePayload) {
            MessageDialogs.showError(getShell(),
                String.format("Error opening %s", sourceItem.getKindName()),
                String.format(
                    "This %s cannot be opened on the selected target. Please select a server, database, collection, or view in the connection tree and try again.",
                    sourceItem.getKindName()));

            return;
        }
        else if (sourceItem instanceof ResourceSharePayloadD) {
            MessageDialogs.showError(getShell(),
                String.format("Error opening %s", sourceItem.getKindName()),
                String.format("This %s cannot be opened on the selected target. Please select a collection or view in the connection tree and try again.",
                    sourceItem.getKindName()));

            return;
        }
        else if (sourceItem instanceof ResourceSharePayloadB) {
            MessageDialogs.showError(getShell(),
                String.format("Error opening %s", sourceItem.getKindName()),
                String.format("This %s cannot be opened on the selected target. Please select a collection or view in the connection tree and try again.",
                    sourceItem.getKindName()));

            return;
        }
    }

    /**
     * Checks payload types in a different order from isSelectionValid: ResourceSharePayloadD,
     * ResourceSharePayload, ResourceSharePayloadB, then ResourceSharePayloadC. With no node, or a
     * node of the wrong kind, the error dialog is shown.
     */
    private void openSelected() {
        if (null != selectedNode) {
            if (sourceItem instanceof ResourceSharePayloadD && isCollectionSelected()) {
                openCollectionTab();
            }
            else if (sourceItem instanceof ResourceSharePayload && hasSelection()) {
                openIntelliShell();
            }
            else if (sourceItem instanceof ResourceSharePayloadB && isCollectionSelected()) {
                openAggregationEditor();
            }
            else if (sourceItem instanceof ResourceSharePayloadC && isDatabaseSelectable()) {
                openSqlTab();
            }
            else {
                showOpenError();
            }
        }
        else {
            showOpenError();
        }
    }

    /**
     * A disabled node, or a failure to open a tab, returns without closing, so the user can pick
     * again. The opened tab receives the bookmark through openBookmark.
     */
    private void openCollectionTab() {
        if (selectedNode == null) {
            return;
        }

        if (selectedNode instanceof CollectionNode) {
            final CollectionNode collection;
            final CollectionTab collectionTab;

            collection = (CollectionNode) selectedNode;
            if (collection.isDisabled()) {
                return;
            }
            collectionTab = appWindow.openCollectionTab(collection.getConnection(),
                collection.getDatabaseName(),
                collection.getName());
            if (collectionTab == null) {
                return;
            }

            collectionTab.openBookmark(sourceItem, true);
        }

        // A schema source (a view) opens in a collection tab too. The same disabled and no-tab
        // rules apply.
        if (selectedNode instanceof SchemaSource) {
            final SchemaSource querySource;
            final CollectionTab viewTab;

            querySource = (SchemaSource) selectedNode;
            if (querySource.isDisabled()) {
                return;
            }

            viewTab = appWindow.openCollectionTab(querySource.getConnection(),
                querySource.getDatabaseName(),
                querySource.getName());
            if (viewTab == null) {
                return;
            }

            viewTab.openBookmark(sourceItem, true);
        }

        // The ordinal tells the caller that a collection tab was the target.
        setReturnCode(ManagerTab.COLLECTION_TAB.ordinal());
        close();
    }

    /**
     * Works out a database and an initial focus from the node kind. For example, a collection node
     * "orders" in database "shop" gives database "shop" and focus "orders", while a database node
     * gives only its own name. Kinds that are not listed keep a null database and an empty focus.
     */
    private void openIntelliShell() {
        if (selectedNode == null) {
            return;
        }

        final Connection connection;
        String database = null;
        final ManagerItem mi;
        String initialFocus = "";
        ReplicaMember member = null;

        connection = selectedNode.getConnection();
        mi = ManagerItem.QUERY_MANAGER_ITEM;
        // Writes the bookmark's string form as the command pattern of the shared ManagerItem
        // constant on every call.
        mi.setCommandPattern(sourceItem.toString());

        if (selectedNode instanceof CollectionNode) {
            database = ((CollectionNode) selectedNode).getDatabaseName();
            initialFocus = selectedNode.getName();
        }
        else if (selectedNode instanceof SchemaSource) {
            database = ((SchemaSource) selectedNode).getDatabaseName();
            initialFocus = selectedNode.getName();
        }
        else if (selectedNode instanceof DatabaseNode) {
            database = selectedNode.getName();
        }
        else if (selectedNode instanceof ConnectionNode) {
            final List<ConnectionTreeNode> children;
            final ConnectionNode connNode = (ConnectionNode) selectedNode;

            // A connection prefers a child named "test"; otherwise it uses the name of its first
            // child, cast to DatabaseNode. With no children the database stays null.
            if (connNode.findChild("test") != null) {
                database = "test";
            }

            else {
                children = connNode.getChildren();
                if (!children.isEmpty()) {
                    database = ((DatabaseNode) children.get(0)).getName();
                }
            }
        }
        else if (selectedNode instanceof ReplicaNode) {
            member = ((ReplicaNode) selectedNode).getReplicaMember();
            Logger.debug("Opening IntelliShell to replica member {0}", member);
            // The connection node is taken from two levels above the replica node, and the same
            // "test"-first rule picks the database.
            final ConnectionNode connNode = (ConnectionNode) selectedNode.getParent().getParent();

            if (connNode.findChild("test") != null) {
                database = "test";
            }

            else {
                final List<ConnectionTreeNode> children;
                children = connNode.getChildren();
                if (!children.isEmpty()) {
                    database = ((DatabaseNode) children.get(0)).getName();
                }
            }
        }
        else if (selectedNode instanceof DatabaseObjectNode) {
            database = ((DatabaseObjectNode) selectedNode).getDatabaseName();
        }
        else if (selectedNode instanceof IndexNode) {
            final IndexNode indexNode;
            indexNode = (IndexNode) selectedNode;
            // The database is taken from the index info's name and stays null when there is no
            // index info.
            if (indexNode.getIndexInfo() != null) {
                database = indexNode.getIndexInfo().getName();
            }
        }
        else if (selectedNode instanceof BucketNode) {
            final BucketNode bucketNode;
            bucketNode = (BucketNode) selectedNode;
            database = bucketNode.getDatabaseName();
        }
        else if (selectedNode instanceof FunctionNode) {
            final FunctionNode functionNode;
            functionNode = (FunctionNode) selectedNode;
            database = functionNode.getDatabaseName();
            initialFocus = selectedNode.getName();
        }
        else if (selectedNode instanceof RoleNode) {
            final RoleNode roleNode;
            roleNode = (RoleNode) selectedNode;
            database = roleNode.getDatabaseName();
            initialFocus = selectedNode.getName();
        }

        // member is reassigned above, so the lambda below captures this final copy instead.
        final ReplicaMember nodeMember = member;

        // The member supplier is passed only for a replica node. The tab callback hands the
        // bookmark to the new tab's content when that content is a QueryAcceptor. The error
        // callback does nothing.
        appWindow.openIntelliShell(appWindow.getTabFolder().getSelectedDocument(),
            connection,
            database,
            mi,
            initialFocus,
            member != null ? () -> nodeMember : null,
            selectedNode::getColor,
            (final ClosableTab tab) -> {
                final TabContent content;
                content = tab.getContent();
                if (content instanceof QueryAcceptor) {
                    ((QueryAcceptor) content).openBookmark(sourceItem, true);
                }
            },
            (e) -> {
            },
            null,
            null);

        setReturnCode(ManagerTab.INTELLI_SHELL.ordinal());
        close();
    }

    /**
     * Shows an info message when no node is selected. Only collection and schema source nodes open
     * an editor; a disabled one returns without closing.
     */
    private void openAggregationEditor() {
        if (selectedNode == null) {
            MessageDialogs.showInfo(getShell(),
                "Aggregation query",
                "Please select a collection or view in the connection tree.");
            return;
        }

        if (selectedNode instanceof CollectionNode || selectedNode instanceof SchemaSource) {
            final DataSource dataSourceNode;
            final Connection connection;
            final AggregationEditor aggregationEditor;

            dataSourceNode = (DataSource) selectedNode;
            if (dataSourceNode.isDisabled()) {
                return;
            }
            connection = dataSourceNode.getConnection();
            aggregationEditor = appWindow.openAggregationEditor(appWindow.getTabFolder().getSelectedDocument(),
                connection,
                dataSourceNode.getDatabaseName(),
                dataSourceNode.getName());

            if (aggregationEditor != null) {
                aggregationEditor.openBookmark(sourceItem, true);
            }

            // The return code is set even when no editor was returned, so the bookmark is then not
            // loaded.
            setReturnCode(ManagerTab.AGGREGATION_EDITOR.ordinal());

            close();
        }
    }

    /**
     * Collection and schema source nodes pass their own name; database object and database nodes
     * pass a null collection. A disabled source returns without closing.
     */
    private void openSqlTab() {
        if (selectedNode == null) {
            return;
        }

        SqlTabPanel tab = null;
        if (selectedNode instanceof CollectionNode || selectedNode instanceof SchemaSource) {
            DataSource dataSourceNode;
            Connection connection;
            dataSourceNode = (DataSource) selectedNode;
            if (dataSourceNode.isDisabled()) {
                return;
            }
            connection = dataSourceNode.getConnection();
            tab = appWindow.openSqlEditor(appWindow.getTabFolder().getSelectedDocument(),
                connection,
                dataSourceNode.getDatabaseName(),
                dataSourceNode.getName());
        }
        else if (selectedNode instanceof DatabaseObjectNode) {
            DatabaseObjectNode databaseObjectNode;
            databaseObjectNode = (DatabaseObjectNode) selectedNode;
            tab = appWindow.openSqlEditor(appWindow.getTabFolder().getSelectedDocument(),
                databaseObjectNode.getConnection(),
                databaseObjectNode.getDatabaseName(),
                null);
        }
        else if (selectedNode instanceof DatabaseNode) {
            DatabaseNode databaseNode;
            databaseNode = (DatabaseNode) selectedNode;
            tab = appWindow.openSqlEditor(appWindow.getTabFolder().getSelectedDocument(),
                databaseNode.getConnection(),
                databaseNode.getName(),
                null);
        }

        // The bookmark is loaded and the return code set only when a tab opened. The dialog closes
        // either way, so the code stays -1 if none did.
        if (tab != null) {
            tab.loadQuery(sourceItem, true);
            setReturnCode(ManagerTab.SQL_TAB.ordinal());
        }

        close();
    }

    private void cancel() {
        close();
    }

    /**
     * Needs connectionTree, so it may run only after createDialogArea has built the tree.
     */
    public void refreshTree() {
        connectionTree.refresh();
    }
}
