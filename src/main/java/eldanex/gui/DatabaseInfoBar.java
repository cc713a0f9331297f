/*
 * Shows a connection's context as a row of icon-and-label sections (user, server, database,
 * collection, view or bucket, then an index or a bookmark or file) and puts a summary of the same
 * facts in a tooltip on every section. openBar first asks ShellEventListener.restore for a
 * persisted bar matching a property map, and only builds and registers a new bar when that returns
 * null. Construction runs the base class's initialize, which calls the create*Row hooks here, and
 * then refreshText. Each public setter stores a name in the base class, rewrites the matching
 * label, then refreshes the tooltip text and the database icon. createState/writeState and
 * readState copy the displayed values to and from a DatabaseInfoBarState as string entries.
 */
package eldanex.gui;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.TextUtils;
import t3.utils.gui.StyledToolTip;
import t3.utils.persistence.PersistedState;
import t3.utils.PropertyMap;
import t3.utils.state.ShellEventListener;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.TabConnections;
import t3.utils.widgets.StyledLabel;
import t3.utils.widgets.StyledStringUtils;
import t3.utils.widgets.WidgetFactory;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

public final class DatabaseInfoBar extends InfoBarBase implements ShellEventListener
{
    /**
     * Passed by setConnection2 to applyConnection and on to setHostAndPort, where it is the second
     * argument to TextUtils.abbreviate for the host text; defaults to Integer.MAX_VALUE.
     */
    private int connectionLimit = Integer.MAX_VALUE;
    /**
     * Used by setDatabase as the length given to StyledStringUtils.truncate for the database
     * label; defaults to Integer.MAX_VALUE.
     */
    private int collectionLimit = Integer.MAX_VALUE;
    /**
     * Filled once, on the first applyText call; later refreshes only change the text of these
     * tooltips, so controls created after that call get no tooltip.
     */
    private final List<StyledToolTip> bindings = new ArrayList<>();
    private static final String TYPE_NAME = "DatabaseInfoBar";

    public static DatabaseInfoBar openBar(final Composite parent, final Connection connection, final String databaseName,
            final String collectionName, final TargetKind type, final Optional<String> indexName)
    {
        // The map supplies the widget context (parent, style, type) that a restored state lacks,
        // and DatabaseInfoBar(DatabaseInfoBarState, PropertyMap) reads those keys back; the
        // connection entry is null and an absent index becomes null.
        final PropertyMap source = new PropertyMap("parent", parent, "style", SWT.NONE,
                "connection", null, "database", databaseName, "collection", collectionName, "type", type.name(),
                "indexName", indexName.orElse(null));
        DatabaseInfoBar bar = (DatabaseInfoBar)ShellEventListener.restore(DatabaseInfoBar.class, source);

        if (bar == null)
        {
            // A freshly built bar is registered for saving; a restored bar is returned as restore
            // gave it, without a second register call.
            bar = new DatabaseInfoBar(parent, SWT.NONE, connection, databaseName, collectionName, type, indexName);
            bar.register();
        }
        return bar;
    }

    private DatabaseInfoBar(final Composite parent, final int style,  final Connection connection,
            final String databaseName, final String collectionName, final TargetKind collectionType,
            final Optional<String> indexName)
    {
        // The base constructor stores the names and the connection before any child widget exists.
        super(parent, style, connection, databaseName, collectionName, indexName);

        setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .grab(true, false).create());
        // The grid gets InfoBarBase.indent (18) columns, so the icon, label, separator and spacer
        // controls that initialize adds sit side by side in one row.
        setLayout(GridLayoutFactory.fillDefaults().numColumns(indent).equalWidth(false)
                .spacing(2, 0).margins(0, 0).extendedMargins(5, 5, 4, 0)
                .create());

        // initialize must run before refreshText: applyText binds tooltips only on its first call,
        // and at that point the section controls have to exist already.
        initialize(collectionType);
        refreshText();
    }

    /**
     * Rebuilds a bar from saved state with no connection; empty saved strings become null, e.g. an
     * "index" of "" gives Optional.empty(), so the bookmark section is created instead of the
     * index section.
     */
    DatabaseInfoBar(final DatabaseInfoBarState state, final PropertyMap source)
    {
        this((Composite)source.getValue("parent"),
                ((Integer)source.getValue("style")).intValue(),
                null,
                Strings.emptyToNull((String)state.getValue("database")),
                Strings.emptyToNull((String)state.getValue("collectionOrView")),
                TargetKind.valueOf((String)source.getValue("type")),
                Strings.emptyToNull((String)state.getValue("index")) == null
                    ? Optional.empty()
                    : Optional.of((String)state.getValue("index")));
        // readState runs after the full constructor, so the labels it rewrites are already in
        // place; refreshText then rebuilds the tooltip from the restored values.
        readState(state);
        refreshText();
    }

    /**
     * Registers the bar for saving (ShellEventListener). Declared here because SWT's Widget has a
     * package-private register() that bar.register() would otherwise reach.
     */
    @Override
    public void register()
    {
        ShellEventListener.super.register();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserName()
    {
        // Overridden only to make the base method public; the result is the connection's user if
        // there is one, else the stored name, else an empty string.
        return super.getUserName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Composite createServerRow()
    {
        final Composite result = new Composite(this, SWT.NONE);
        // This label must stay the row's first child, because getHostLabel reaches it as
        // getChildren()[0].
        final StyledLabel hostText = new StyledLabel(result, SWT.NONE);
        hostText.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(1, 1).grab(false, false)
                .create());
        // Empty when there is no connection, as in a bar restored from state.
        hostText.setText(getServerDescription());
        result.setLayout(GridLayoutFactory.fillDefaults().create());

        ItemUtils.createCopyMenu(hostText);
        return result;
    }

    private String getServerDescription()
    {
        if (getConnection() == null)
        {
            return "";
        }

        return getConnection().getConfig().getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Composite createDatabaseRow()
    {
        final Composite result = new Composite(this, SWT.NONE);
        final StyledLabel databaseName = new StyledLabel(result, SWT.NONE);
        databaseName.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(1, 1).grab(false, false)
                .create());

        // With no database name the label is left blank rather than formatted.
        if (! Strings.isNullOrEmpty(getDatabaseName()))
        {
            databaseName.setStyledText(Connection.formatDatabaseName(getConnection(), getDatabaseName()));
        }

        result.setLayout(GridLayoutFactory.fillDefaults().create());
        ItemUtils.createCopyMenu(databaseName);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Composite createTargetRow(final TargetKind type)
    {
        final Composite result = new Composite(this, SWT.NONE);

        // The editable type gets a Text field instead of a label, so getCollectionField works only
        // for this kind and getCollectionLabel only for the others; both read child 0.
        if (TargetKind.COLLECTION_MODIFIABLE.equals(type))
        {
            Text dbCollection;
            dbCollection = (Text)WidgetFactory.TEXT.create(result);
            dbCollection.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).indent(4, 2).create());
            if (! Strings.isNullOrEmpty(getCollectionName()))
            {
                dbCollection.setText(getCollectionName());
            }

            // Every edit stores the typed text as the collection name; updateRowVisibility, which
            // setCollectionName then calls, does nothing for this kind, so clearing the field does
            // not hide the row.
            dbCollection.addModifyListener((e) -> {
                setCollectionName(dbCollection.getText());
            });
            result.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
            result.setLayout(GridLayoutFactory.swtDefaults().create());
        }
        else
        {
            final StyledLabel collectionName = new StyledLabel(result, SWT.NONE);
            collectionName.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                    .span(1, 1)
                    .grab(false, false)
                    .create());
            if (! Strings.isNullOrEmpty(getCollectionName()))
            {
                collectionName.setStyledText(Connection.formatCollectionName(getConnection(), getDatabaseName(), getCollectionName(), type));
            }

            result.setLayout(GridLayoutFactory.fillDefaults().create());
            result.setLayoutData(GridDataFactory.fillDefaults().create());
            ItemUtils.createCopyMenu(collectionName);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Composite createIndexRow()
    {
        // With no index name there is no index row; initialize does not call this in that case,
        // and disposeRow accepts the null.
        if (getIndexName() == null)
        {
            return null;
        }

        final Composite result = new Composite(this, SWT.NONE);
        // A plain Label, unlike the styled labels of the other rows.
        final Label indexName = new Label(result, SWT.NONE);
        indexName.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(1, 1).grab(false, false)
                .create());
        indexName.setText(getIndexName());

        result.setLayout(GridLayoutFactory.fillDefaults().create());
        ItemUtils.createCopyMenu(indexName);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateRowVisibility()
    {
        // The editable collection field stays visible even when empty, so the user can still type
        // into it; other kinds use the base rule that hides the collection section when the name
        // is empty.
        if (TargetKind.COLLECTION_MODIFIABLE.equals(getType()))
        {
            return;
        }
        super.updateRowVisibility();
    }

    public void setConnectionLimit(final int limit)
    {
        this.connectionLimit = limit;
    }

    public void setCollectionLimit(final int limit)
    {
        this.collectionLimit = limit;
    }

    public void setConnection2(final Connection connection)
    {
        applyConnection(connection, connectionLimit);
    }

    /**
     * The connection is stored first because getServerDescription and refreshUserName both read
     * it; refreshUserName then shows the new connection's user when it has one.
     */
    public void applyConnection(final Connection connection, final int connectionLimit)
    {
        setConnection(connection);
        setHostAndPort(getServerDescription(), connectionLimit);
        refreshUserName();
        updateDatabaseIcon();
    }

    public void setUser(final String user)
    {
        setUserName(user);
        updateDatabaseIcon();
    }

    public void setHostAndPort(final String host, final int port)
    {
        // Only the label changes; the host string is not stored in a field, so writeState saves
        // the label text as it is.
        setHostText(TextUtils.abbreviate(host, port));
        updateDatabaseIcon();
    }

    public void setConnectionLabel(final String name)
    {
        // An empty name makes getConnectionName fall back to the connection's display name in the
        // tooltip.
        setConnectionName(name);
        refreshText();
        updateDatabaseIcon();
    }

    public void setDatabase(final String databaseName)
    {
        setDatabaseWithLimit(databaseName, collectionLimit);
    }

    public void setDatabaseWithLimit(final String databaseName, final int collectionLimit)
    {
        setDatabaseName(databaseName);
        // The label gets the formatted name cut by StyledStringUtils.truncate to collectionLimit;
        // updateDatabaseLabel then hides the database icon and host separator if the result is
        // empty.
        updateDatabaseLabel(StyledStringUtils.truncate(Connection.formatDatabaseName(getConnection(), databaseName), collectionLimit));
        refreshText();
        updateDatabaseIcon();
    }

    public void setCollection(final String collectionName)
    {
        // Storing the name first re-runs the collection row visibility check before the label or
        // field is rewritten.
        setCollectionName(collectionName);

        if (TargetKind.COLLECTION_MODIFIABLE.equals(getType()))
        {
            // Setting the field text fires the modify listener from createTargetRow, which stores
            // the same name again.
            setCollectionText(collectionName);
        }
        else
        {
            updateCollectionLabel(Connection.formatCollectionName(getConnection(), getDatabaseName(),
                    collectionName, getType()));
        }
        // Relayout is needed because showing or hiding the collection section changes which grid
        // cells are excluded.
        layout(true, true);
        refreshText();
        updateDatabaseIcon();
    }

    public void setIndex(final String indexName)
    {
        setIndexName(indexName);
        updateDatabaseIcon();
    }

    private void setHostText(final String hostText)
    {
        getHostLabel().setText(hostText);
    }

    private void updateDatabaseLabel(final StyledString dbMessage)
    {
        // The boolean passed to setVisibility means hidden: an empty message hides the database
        // icon and host separator, and a non-empty one shows them.
        getDatabaseLabel().setStyledText(dbMessage);

        if (dbMessage.isEmpty())
        {
            setVisibility(getDatabaseIcon(), true);
            setVisibility(hostSeparator, true);
        }
        else
        {
            setVisibility(getDatabaseIcon(), false);
            setVisibility(hostSeparator, false);
        }
    }

    private void updateCollectionLabel(final StyledString collectionMessage)
    {
        // Same rule as the database label: an empty collection message hides the collection icon
        // and separator.
        getCollectionLabel().setStyledText(collectionMessage);

        if (collectionMessage.isEmpty())
        {
            setVisibility(getCollectionIcon(), true);
            setVisibility(collectionSeparator, true);
        }
        else
        {
            setVisibility(getCollectionIcon(), false);
            setVisibility(collectionSeparator, false);
        }
    }

    /**
     * Same visibility rule as updateCollectionLabel, but for the editable field. A null name is
     * treated as empty.
     */
    private void setCollectionText(final String collectionName)
    {
        getCollectionField().setText(Strings.nullToEmpty(collectionName));

        if (Strings.isNullOrEmpty(collectionName))
        {
            setVisibility(getCollectionIcon(), true);
            setVisibility(collectionSeparator, true);
        }
        else
        {
            setVisibility(getCollectionIcon(), false);
            setVisibility(collectionSeparator, false);
        }
    }

    public boolean focusCollection()
    {
        // Valid only for the editable collection kind, since getCollectionField casts the row's
        // first child to Text; returns whether SWT moved focus.
        return getCollectionField().setFocus();
    }

    private StyledLabel getHostLabel()
    {
        // Relies on createServerRow adding the label as the row's first child.
        return (StyledLabel)getHostRow().getChildren()[0];
    }

    private StyledLabel getDatabaseLabel()
    {
        return (StyledLabel)getDatabaseRow().getChildren()[0];
    }

    private StyledLabel getCollectionLabel()
    {
        return (StyledLabel)getCollectionRow().getChildren()[0];
    }

    private Text getCollectionField()
    {
        return (Text)getCollectionRow().getChildren()[0];
    }

    public void addCollectionModifyListener(final ModifyListener modifyListener)
    {
        getCollectionField().addModifyListener(modifyListener);
    }

    public void addCollectionFocusListener(final FocusListener focusListener)
    {
        getCollectionField().addFocusListener(focusListener);
    }

    private void addBinding(final Control control, final StyledString text)
    {
        // Each tooltip is kept so that later refreshText calls can update its text in place.
        final StyledToolTip binding = new StyledToolTip(control, text);
        bindings.add(binding);
    }

    @Override
    public void refreshText()
    {
        // Builds one line per non-empty value, adding a newline only when something precedes it;
        // e.g. user "admin" and database "sales" give "User: admin\nDatabase: sales", with the
        // database part formatted by Connection.formatDatabaseName.
        StyledString result = new StyledString();
        if (!Strings.isNullOrEmpty(getUserName()))
        {
            result.append("User: " + getUserName());
        }
        if (!Strings.isNullOrEmpty(getConnectionName()))
        {
            result.append(result.isEmpty() ? "" : "\n");
            result.append("Connection: " + getConnectionName());
        }
        if (!Strings.isNullOrEmpty(getDatabaseName()))
        {
            result.append(result.isEmpty() ? "" : "\n");
            result.append("Database: ").append(Connection.formatDatabaseName(getConnection(), getDatabaseName()));
        }
        if (!Strings.isNullOrEmpty(getCollectionName()))
        {
            result.append(result.isEmpty() ? "" : "\n");
            switch(getType())
            {
                case VIEW: result.append("View: "); break;
                case BUCKET: result.append("Bucket: "); break;
                default: result.append("Collection: "); break;
            }
            result.append(Connection.formatCollectionName(getConnection(), getDatabaseName(), getCollectionName(), getType()));
        }
        if (! Strings.isNullOrEmpty(getFileName()))
        {
            result.append(result.isEmpty() ? "" : "\n");
            // A name set by setFile is labelled "File"; otherwise it came from setBookmark with a
            // non-null bookmark, whose kind supplies the label.
            result.append(isFile() ? "File" : getBookmark().getKind().getDisplayName());
            result.append(": ").append(getFileName());
        }
        applyText(result);
    }

    private void applyText(StyledString result)
    {
        // On the first call, tooltips are bound to each direct child, to each child of a child
        // composite (the row labels) and to the bar itself; after that only their text changes.
        if (bindings.isEmpty())
        {
            for (final Control control : (getChildren()))
            {
                if (control instanceof  Composite)
                {
                    for (final Control innerControl : ((Composite)control).getChildren())
                    {
                        addBinding(innerControl, result);
                    }
                }
                addBinding(control, result);
            }
            addBinding(this, result);
        }
        else
        {
            for (StyledToolTip binding : bindings)
            {
                binding.setText(result);
            }
        }
    }

    public static String getSubordinateStateKey()
    {
        return "databaseInfoBar";
    }

    /**
     * Null is written as an empty string, so the saved value is always a string.
     */
    private String booleanToText(Boolean value)
    {
        if (value == null)
        {
            return "";
        }

        return value.toString();
    }

    private Boolean textToBoolean(String value)
    {
        // Null reads back as null; exactly "true" gives TRUE and any other text, including an
        // empty string, gives FALSE.
        if (value == null)
        {
            return null;
        }

        return value.equals(Boolean.TRUE.toString()) ? Boolean.TRUE : Boolean.FALSE;
    }

    public final DatabaseInfoBarState createState()
    {
        DatabaseInfoBarState state = new DatabaseInfoBarState();
        writeState(state);
        return state;
    }

    /**
     * Null names are saved as empty strings, which the restore constructor turns back into null;
     * the host entry is the label text, not a connection field.
     */
    private void writeState(DatabaseInfoBarState state)
    {
        state.putValue("user", getUserName());
        state.putValue("hostDescription", getHostLabel().getText());
        state.putValue("database", Strings.nullToEmpty(getDatabaseName()));
        state.putValue("collectionOrView", Strings.nullToEmpty(getCollectionName()));
        state.putValue("index", Strings.nullToEmpty(getIndexName()));
        // The connection is saved only as its id string, or an empty string when there is none.
        state.putValue("connectionId", getConnection() != null ? getConnection().getId().toString() : "");
        state.putValue("isTimeSeries", booleanToText(isTimeSeries()));
    }

    /**
     * Restores labels only: the connection field stays null, and the saved connection id is looked
     * up through ConnectionManager just to pick the database label's style.
     */
    private void readState(DatabaseInfoBarState state)
    {
        setUserName((String)state.getValue("user"));
        setHostText((String)state.getValue("hostDescription"));
        // The saved database name is shown as is, without the truncation setDatabase applies.
        updateDatabaseLabel(
            t3.utils.TextUtils.toStyledString(
                (String)state.getValue("database"),
                t3.utils.connman.ConnectionStyles.getDatabaseStyler(
                    ConnectionManager.getInstance().findById(TabConnections.idOf(state.getValue("connectionId"))),
                    (String)state.getValue("database"))));
        // Goes through setCollection so the label or editable field and the collection visibility
        // are rebuilt the same way as at run time.
        setCollection((String)state.getValue("collectionOrView"));
        setTimeSeries(textToBoolean((String)state.getValue("isTimeSeries")));
        layout(true, true);
    }

    @Override
    public void onConnectionChanged(final Connection newConnectionId)
    {
        // The connection is applied first because setDatabase and setCollection format their
        // labels against getConnection().
        setConnection2(newConnectionId);
        // Re-setting the current names makes the labels and the tooltip be formatted again for the
        // new connection.
        setDatabase(getDatabaseName());
        setCollection(getCollectionName());
        layout(true, true);
        redraw();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistedState getState()
    {
        // Builds a new state object on each call from what the bar shows now.
        return createState();
    }
}
