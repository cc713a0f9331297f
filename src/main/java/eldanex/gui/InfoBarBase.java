/*
 * Lays out a one-row SWT bar of icon, label, separator and spacer controls for user, server,
 * database, a collection-like target, and then either an index or a bookmark/file, and holds the
 * names behind them. Subclasses supply the row composites through the create*Row hooks, which
 * initialize calls from left to right, and supply the tooltip text through refreshText. Visibility
 * goes through setVisibility, which both hides a control and excludes it from the GridLayout so
 * that hidden sections take no room. Widget fields stay null until the subclass calls initialize
 * after super, and setVisibility and updateRowVisibility accept that. When the bar is disposed,
 * clear resets the names and disposes the child widgets and rows.
 */
package eldanex.gui;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import org.apache.tika.utils.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.utils.widgets.StyledLabel;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionIcons;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.swt.ItemUtils;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.FeatureGate;
import t3.utils.Feature;

public abstract class InfoBarBase extends Composite
{
    private Label userIcon;
    private Label userLabel;
    private Label serverIcon;
    private Label databaseIcon;
    private Label collectionIcon;
    private Label bookmarkIcon;
    private Composite hostRow;
    private Composite databaseRow;
    private Composite collectionRow;
    private Composite indexRow;
    private Composite bookmarkRow;
    private StyledLabel bookmarkText;
    private Label bookmarkSeparator;

    private Label userSeparator;
    /**
     * Protected so the subclass can show or hide these together with the labels it rewrites.
     */
    protected Label hostSeparator;
    protected Label collectionSeparator;
    protected Label collectionSpacer;

    private Connection connection;
    private String userName;
    private String databaseName;
    private String collectionName;
    private String indexName;
    private String fileName;
    private QueryBookmark bookmark;
    /**
     * Three states: null means unknown, and updateCollectionIcon fills it from the connection on
     * first use.
     */
    private Boolean timeSeries;
    private String connectionName;
    /**
     * Tracks whether a "*" is currently appended to the bookmark text; setFile and setBookmark
     * reset it along with the text.
     */
    private boolean modified;
    /**
     * True when the bookmark row shows a file name from setFile, false when it shows a bookmark or
     * nothing.
     */
    private boolean isFile = false;

    private Menu userMenu;

    private TargetKind kind;

    protected InfoBarBase (final Composite parent, final int style,
        final Connection connection, final String databaseName, final String collectionName,
        final Optional<String> indexName)
   {
        super(parent, style);

        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        // Runs before any widget exists, so its setVisibility calls return at once and only the
        // layout call does anything.
        updateRowVisibility();
        // Set after the visibility check and only when present; initialize reads it to choose
        // between the index and the bookmark section.
        indexName.ifPresent((name) -> this.indexName = name);
    }

    protected void initialize(final TargetKind collectionType)
    {
        // The kind is stored before any section is built so that getType is valid inside the
        // create*Row hooks and updateRowVisibility.
        this.kind = collectionType;
        createUserSection();
        createHostSection();
        createDatabaseSection();
        createTypeSection(collectionType);
        // Index and bookmark sections exclude each other; setFile, setBookmark and setModified
        // need bookmarkText, which exists only when no index name was given.
        if (indexName != null)
        {
            createIndexSection();
        }
        else
        {
            createBookmarkSection();
        }

        addDisposeListener((e) -> {
            clear();
        });
    }

    private void createUserSection()
    {
        userIcon = new Label(this, SWT.NONE);
        userIcon.setImage(IconLoader.getImage(IconName.UserColor));
        userIcon.setLayoutData(GridDataFactory.swtDefaults().create());

        userLabel = new Label(this, SWT.NONE);
        userLabel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
                .indent(0, 1).span(1, 1).grab(false, false)
                .create());
        // Gives the user label a copy menu; refreshUserName below then replaces it or disposes it
        // according to the name.
        userMenu = ItemUtils.createCopyMenu(userLabel);


        userSeparator = createSeparator();
        createSpacer();

        refreshUserName();
    }

    private void createHostSection()
    {
        serverIcon = new Label(this, SWT.NONE);
        updateServerIcon();

        hostRow = createServerRow();

        hostSeparator = createSeparator();
        createSpacer();

        // With no database the host separator is hidden so the bar does not end on a separator
        // after the server.
        if (Strings.isNullOrEmpty(this.databaseName))
        {
            setVisibility(hostSeparator, true);
        }
    }

    private void createDatabaseSection()
    {
        databaseIcon = new Label(this, SWT.NONE);
        databaseIcon.setImage(IconLoader.getImage(IconName.Database));
        databaseRow = createDatabaseRow();

        if (Strings.isNullOrEmpty(this.databaseName))
        {
            setVisibility(databaseIcon, true);
        }

        // The collection separator and spacer are built here, ahead of the collection icon, and
        // updateRowVisibility shows or hides them with the collection row.
        collectionSeparator = createSeparator();
        collectionSpacer = createSpacer();
        updateRowVisibility();
    }

    public void showSeparators()
    {
        // False means not hidden, so both separators are shown whatever the names hold.
        setVisibility(hostSeparator, false);
        setVisibility(collectionSeparator, false);
    }

    private Label createSeparator()
    {
        Label result = new Label(this, SWT.NONE);
        result.setImage(IconLoader.getImage(IconName.BreadcrumbSeparator));
        result.setLayoutData(GridDataFactory.swtDefaults().create());
        return result;
    }

    private Label createSpacer()
    {
        return new Label(this, SWT.NONE);
    }

    public Boolean isTimeSeries()
    {
        return timeSeries;
    }

    public void setTimeSeries(Boolean timeSeries)
    {
        this.timeSeries = timeSeries;
    }

    private void createTypeSection(final TargetKind collectionType)
    {
        this.collectionIcon = new Label(this, SWT.NONE);
        // Both collection kinds get the collection icon through updateCollectionIcon, VIEW gets
        // the view icon, and any other kind (BUCKET) gets the GridFS bucket icon.
        if (TargetKind.COLLECTION.equals(collectionType)
                || TargetKind.COLLECTION_MODIFIABLE.equals(collectionType))
        {
            this.updateCollectionIcon();
        }
        else if (TargetKind.VIEW.equals(collectionType))
        {
            this.collectionIcon.setImage(IconLoader.getImage(IconName.OpenConnectionsTreeView));
        }
        else
        {
            this.collectionIcon.setImage(IconLoader.getImage(IconName.OpenConnectionsTreeGridFsBucket));
        }
        collectionRow = createTargetRow(collectionType);
        updateRowVisibility();
    }

    private void createIndexSection()
    {
        // This separator and spacer are not kept in fields, so nothing hides them later.
        createSeparator();
        createSpacer();

        final Label indexIcon = new Label(this, SWT.NONE);
        indexIcon.setImage(IconLoader.getImage(IconName.Index));
        indexRow = createIndexRow();
    }

    private void createBookmarkSection()
    {
        this.bookmarkSeparator = createSeparator();
        createSpacer();

        this.bookmarkIcon = new Label(this, SWT.NONE);
        bookmarkIcon.setImage(IconLoader.getImage(IconName.LoadBookmark));

        bookmarkRow = createBookmarkRow();

        // Separator and icon start hidden and only appear once setFile or setBookmark gets a
        // non-blank value.
        setVisibility(bookmarkSeparator, true);
        setVisibility(bookmarkIcon, true);
    }

    protected abstract Composite createServerRow();
    protected abstract Composite createDatabaseRow();
    protected abstract Composite createTargetRow(final TargetKind collectionType);
    protected abstract Composite createIndexRow();
    public abstract void refreshText();

    protected Composite createBookmarkRow()
    {
        final Composite result = new Composite(this, SWT.NONE);
        bookmarkText = new StyledLabel(result, SWT.NONE);
        bookmarkText.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .create());

        result.setLayout(GridLayoutFactory.fillDefaults().create());
        ItemUtils.createCopyMenu(bookmarkText);
        return result;
    }

    public abstract void onConnectionChanged(final Connection newConnectionId);


    protected String getUserName()
    {
        // The connection's user wins over a stored name; with neither the result is an empty
        // string, never null.
        if (connection != null && connection.getUser() != null)
        {
            return connection.getUser();
        }
        return Objects.requireNonNullElse(userName, "");
    }

    protected void refreshUserName()
    {
        setUserName(getUserName());
    }

    protected void setUserName(final String userName)
    {
        // An empty name hides the user icon, label and separator and drops the copy menu, but
        // leaves the stored userName unchanged.
        if (Strings.isNullOrEmpty(userName))
        {
            userLabel.setText("");
            setVisibility(userIcon, true);
            setVisibility(userLabel, true);
            setVisibility(userSeparator, true);

            if (userMenu != null)
            {
                userMenu.dispose();
            }
            userMenu = null;
        }
        else
        {
            this.userName = userName;
            userLabel.setText(userName);
            setVisibility(userIcon, false);
            setVisibility(userLabel, false);
            setVisibility(userSeparator, false);

            userMenu = ItemUtils.createCopyMenu(userLabel);
        }
    }

    /**
     * The second argument means hidden, not visible: setVisibility(icon, true) calls
     * setVisible(false) and sets GridData.exclude to true so the grid closes the gap. Null
     * controls are ignored, and controls without GridData are only hidden.
     */
    protected void setVisibility(final Control control, final boolean hidden)
    {
        if (control == null)
        {
            return;
        }

        control.setVisible(! hidden);
        if (!(control.getLayoutData() instanceof GridData))
        {
            return;
        }
        GridData layoutData = ((GridData)control.getLayoutData());
        layoutData.exclude = hidden;
    }

    private void clear()
    {
        // Run from the dispose listener: it clears the names and connection, then disposes the
        // widgets this class created and every row, including the ones that may be null.
        kind = null;
        setConnection(null);
        setDatabaseName(null);
        setCollectionName(null);
        setIndexName(null);
        userIcon.dispose();
        userLabel.dispose();
        serverIcon.dispose();
        databaseIcon.dispose();
        collectionIcon.dispose();
        if (userMenu != null)
        {
            userMenu.dispose();
        }

        disposeRow(hostRow);
        disposeRow(databaseRow);
        disposeRow(collectionRow);
        disposeRow(indexRow);
        disposeRow(bookmarkRow);
    }

    private void disposeRow(final Composite row)
    {
        // The index row or the bookmark row is null depending on which section initialize built.
        if (row == null)
        {
            return;
        }

        for (final Control control : row.getChildren())
        {
            control.dispose();
        }
        row.dispose();
    }

    protected void updateServerIcon()
    {
        if (connection != null)
        {
            // The read-only server image is used only when the READ_ONLY_LOCK feature is on and
            // the connection's config is read-only.
            serverIcon.setImage(ConnectionIcons.getServerImage(FeatureGate.hasFeature(Feature.READ_ONLY_LOCK) && connection.getConfig().isReadOnly()));
        }
        else
        {
            serverIcon.setImage(IconLoader.getImage(IconName.Server));
        }
    }

    /**
     * The database icon shows only while there is a database name.
     */
    protected void updateDatabaseIcon()
    {
        // May be called before initialize or after disposal, when the icon is missing or gone.
        if (databaseIcon == null || databaseIcon.isDisposed())
        {
            return;
        }
        databaseIcon.setImage(IconLoader.getImage(IconName.Database));
        setVisibility(databaseIcon, Strings.isNullOrEmpty(this.databaseName));
        layout(true, true);
    }

    public void updateCollectionIcon()
    {
        // Asks the connection only while the flag is still unknown; once set, whether from here or
        // from setTimeSeries, it is not queried again.
        if (timeSeries == null && connection != null)
        {
            timeSeries = connection.isTimeSeries(databaseName, collectionName);
        }
        setCollectionIcon(timeSeries);
    }

    private void setCollectionIcon(final Boolean timeSeries)
    {
        this.collectionIcon.setImage(IconLoader.getImage(IconName.OpenConnectionsTreeCollection));
    }

    /**
     * Static and shared by every bar; the subclass uses it as the GridLayout column count.
     */
    protected static int indent = 18;

    /**
     * @return the connection
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * @return the databaseName
     */
    public String getDatabaseName()
    {
        return databaseName;
    }

    /**
     * @return the collectionName
     */
    public String getCollectionName()
    {
        return collectionName;
    }

    /**
     * @return the indexName
     */
    public String getIndexName()
    {
        return indexName;
    }

    /**
     * @return the filename
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return true if a file...
     */
    public boolean isFile()
    {
        return isFile;
    }

    /**
     * @return the bookmark
     */
    public QueryBookmark getBookmark()
    {
        return bookmark;
    }

    /**
     * @return the connectionName
     */
    protected String getConnectionName()
    {
        // An empty connection name falls back to the connection's display name, and stays null or
        // empty when there is no connection.
        if (Strings.isNullOrEmpty(this.connectionName) && connection != null)
        {
            return connection.getConfig().getDisplayName();
        }

        return this.connectionName;
    }

    /**
     * @return the hostRow
     */
    protected Composite getHostRow()
    {
        return hostRow;
    }

    /**
     * @return the databaseRow
     */
    protected Composite getDatabaseRow()
    {
        return databaseRow;
    }

    /**
     * @return the collectionRow
     */
    protected Composite getCollectionRow()
    {
        return collectionRow;
    }

    /**
     * @return the indexRow
     */
    protected Composite getIndexRow()
    {
        return indexRow;
    }

    /**
     * @return the serverIcon
     */
    protected Label getServerIcon()
    {
        return serverIcon;
    }

    /**
     * @return the databaseIcon
     */
    protected Label getDatabaseIcon()
    {
        return databaseIcon;
    }

    /**
     * @return the collectionIcon
     */
    protected Label getCollectionIcon()
    {
        return collectionIcon;
    }

    protected TargetKind getType()
    {
        // Null before initialize and after clear.
        return this.kind;
    }

    /**
     * @param connection the connection to set
     */
    protected void setConnection(final Connection connection)
    {
        this.connection = connection;
    }

    /**
     * @param databaseName the databaseName to set
     */
    public void setDatabaseName(final String databaseName)
    {
        this.databaseName = databaseName;
    }

    /**
     * @param collectionName the collectionName to set
     */
    protected void setCollectionName(final String collectionName)
    {
        this.collectionName = collectionName;
        // Every change of the collection name re-checks whether the collection section is shown.
        updateRowVisibility();
    }

    /**
     * @param indexName the indexName to set
     */
    protected void setIndexName(final String indexName)
    {
        this.indexName = indexName;
    }

    /**
     * @param connectionName the connectionName to set
     */
    protected void setConnectionName(final String connectionName)
    {
        this.connectionName = connectionName;
    }

    protected void updateRowVisibility()
    {
        // The row, icon, separator and spacer are hidden together whenever the name is null or
        // empty, e.g. "" hides all four and "orders" shows them.
        final boolean hidden = Strings.isNullOrEmpty(this.collectionName);
        setVisibility(this.collectionRow, hidden);
        setVisibility(this.collectionIcon, hidden);
        setVisibility(this.collectionSeparator, hidden);
        setVisibility(this.collectionSpacer, hidden);
        layout(true, true);
    }

    public void setFile(final String path)
    {
        this.modified = false;
        // A blank path clears the file, hides the bookmark separator and icon, and empties the
        // text, without touching the current bookmark field.
        if (StringUtils.isBlank(path))
        {
            this.isFile = false;
            setVisibility(this.bookmarkSeparator, true);
            setVisibility(this.bookmarkIcon, true);
            this.bookmarkText.setText("");
            this.fileName = null;
            layout(true, true);
            refreshText();
            return;
        }

        this.isFile = true;
        this.bookmark = null;
        setVisibility(this.bookmarkSeparator, false);
        setVisibility(this.bookmarkIcon, false);
        // Only the last path element is shown, e.g. "/tmp/q.js" becomes "q.js"; any bookmark is
        // dropped.
        this.fileName = new File(path).getName();
        this.bookmarkText.setText(fileName);
        this.bookmarkIcon.setImage(IconLoader.getImage(IconName.File));
        refreshText();
        updateRowVisibility();
    }

    public void setBookmark(final QueryBookmark bookmark)
    {
        this.modified = false;
        this.isFile = false;
        this.bookmark = bookmark;
        if (this.bookmark == null)
        {
            setVisibility(this.bookmarkSeparator, true);
            setVisibility(this.bookmarkIcon, true);
            this.bookmarkText.setText("");
            this.fileName = null;
            layout(true, true);
            refreshText();
            return;
        }

        setVisibility(this.bookmarkSeparator, false);
        setVisibility(this.bookmarkIcon, false);
        this.fileName = bookmark.getName();
        this.bookmarkText.setText(fileName);
        IconName icon = IconName.LoadBookmark;
        // The icon is picked by matching the bookmark's type id against each payload type id in
        // turn, falling back to LoadBookmark when none matches.
        if (ResourceSharePayloadD.typeId().equals(this.bookmark.getTypeId()))
        {
            icon = IconName.QueryBookmark;
        }
        else if (ResourceSharePayloadC.typeId().equals(this.bookmark.getTypeId()))
        {
            icon = IconName.SQL;
        }
        else if (ResourceSharePayloadB.typeId().equals(this.bookmark.getTypeId()))
        {
            icon = IconName.Aggregation;
        }
        else if (ResourceSharePayload.typeId().equals(this.bookmark.getTypeId()))
        {
            icon = IconName.IntelliShell;
        }

        this.bookmarkIcon.setImage(IconLoader.getImage(icon));
        refreshText();
        updateRowVisibility();
    }

    public void setModified(final boolean modified)
    {
        final String text = this.bookmarkText.getText();
        // Acts only when the flag actually changes and there is text, so the "*" is added or
        // removed at most once; e.g. "q.js" becomes "q.js*" and back to "q.js".
        if (this.modified != modified && !StringUtils.isBlank(text))
        {
            this.modified = modified;
            if (modified)
            {
                this.bookmarkText.setText(this.bookmarkText.getText() + "*");
            }
            else
            {
                // Drops the last character, which is the "*" added above, as long as modified and
                // the text have stayed in step.
                this.bookmarkText.setText(text.substring(0, text.length() - 1));
            }
            layout(true, true);
        }
    }
}
