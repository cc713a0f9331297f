/*
 * A query tab for one collection. The constructor builds the widgets and wires their listeners.
 * runQuery copies the typed text into a CollectionQuery, validates it, and fetches the page and
 * the count on a worker thread. The result comes back to the UI thread in queryDone, which drops
 * it if a newer run or a connection change has bumped the generation counter. updateControls
 * derives every button state from connection, running, total and readOnly. Subclasses supply
 * resolveName, updateTabTitle and applyReadOnlyLock, must call postCreate once they are built, and
 * save and restore state through the save and restore pairs.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import t3.eldanex.gui.documents.DocumentEditorPane;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.ClosableView;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionSettings;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocumentsPane;
import t3.utils.editor.RemoveUserListener;
import t3.utils.query.QueryTab;
import t3.utils.settings.AppSettings;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.state.WidgetState;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabConnections;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * A tab that queries one collection (or view): the breadcrumb bar, the query fields (filter,
 * projection, sort, skip, limit), Run, paging with a page size, the documents of the page, and
 * a JSON pane to insert or edit a document. Queries run off the UI thread; writes go through
 * AppController's document tasks.
 */
public abstract class ActivePrototype extends Composite implements ConnectionTabContent, t3.utils.gui.TabContent<Object>, ClosableView,
		QueryTab, DocsView {
	/**
	 * JsonText holds no fields, so one instance serves every tab.
	 */
	private static final JsonText JSON = new JsonText();

	/**
	 * May be null; writeDocument and openDocumentById check for that.
	 */
	protected final ConnectionTreeActions appWindow;
	protected String databaseName;
	protected String collectionName;
	/** True while the query has not run yet (no results shown). */
	protected boolean queryDeferred = true;
	/** True when a closed connection is opened again before the query runs. */
	protected boolean pendingConnect = true;
	/** The read-only lock; null when the READ_ONLY_LOCK feature is off. */
	protected Button readOnlyLockButton;

	/**
	 * Null while there is no connection, which disables Run, paging and the document buttons.
	 */
	private Connection connection;
	private final ClosableTab tabItem;
	/**
	 * Holds the page number and page size between runs; readFields copies the typed text into it.
	 */
	private final CollectionQuery query = new CollectionQuery();
	private final DatabaseInfoBar infoBar;
	private final Text filterText;
	private final Text projectionText;
	private final Text sortText;
	private final Spinner skipSpinner;
	private final Spinner limitSpinner;
	private final Spinner pageSizeSpinner;
	private final Button runButton;
	private final Button previousButton;
	private final Button nextButton;
	private final Button insertButton;
	private final Button editButton;
	private final Button openByIdButton;
	private String statusText = "";
	private final Label errorLabel;
	private final SashForm sash;
	private final DocumentsPane results;
	private final DocumentEditorPane editorPane;
	private boolean readOnly;
	/**
	 * True from runQuery's start until queryDone of the same generation; it disables Run and
	 * paging.
	 */
	private boolean running;
	/**
	 * Increased by each run and by closeConnection; a result carrying an older number is dropped.
	 */
	private int generation;
	/**
	 * -1 means the count is not known, and Next stays disabled until a run reports it.
	 */
	private long total = -1;
	/**
	 * Only shown as the results' tooltip.
	 */
	private String queryName;

	protected ActivePrototype(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			ClosableTab tabItem, String databaseName, String collectionName) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.tabItem = tabItem;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		setLayout(new GridLayout(1, false));

		// The info bar must exist before hookBreadcrumbs, which attaches listeners to its rows.
		infoBar = DatabaseInfoBar.openBar(this, connection, databaseName, collectionName, getTargetKind(), Optional.empty());
		hookBreadcrumbs();

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Ten columns: Run, Previous, Next, the page-size label and spinner, a filler, Insert,
		// Edit, Open by _id, and the lock button or an empty label.
		bar.setLayout(new GridLayout(10, false));
		runButton = button(bar, "Run", "Run the query (Enter in a query field)");
		previousButton = button(bar, "< Previous", "Previous page");
		nextButton = button(bar, "Next >", "Next page");
		new Label(bar, SWT.NONE).setText("Page size:");
		pageSizeSpinner = new Spinner(bar, SWT.BORDER);
		// Spinner.setValues takes selection, minimum, maximum, digits, increment and page
		// increment, so the page size ranges from 1 to 100000 in steps of 1 (50 per page step).
		pageSizeSpinner.setValues(query.getPageSize(), 1, 100000, 0, 1, 50);
		// The filler grabs the spare width and pushes the document buttons to the right.
		new Label(bar, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		insertButton = button(bar, "Insert Document", "Insert a new document");
		editButton = button(bar, "Edit Document", "Edit the selected document (or double-click it)");
		openByIdButton = button(bar, "Open by _id...", "Open a document by its _id in a new tab");
		if (FeatureGate.hasFeature(Feature.READ_ONLY_LOCK)) {
			readOnlyLockButton = new Button(bar, SWT.TOGGLE);
			readOnlyLockButton.setText("Read-only");
			readOnlyLockButton.setToolTipText("Lock the tab against writes");
			// The lock starts pressed when the connection's configuration is read-only.
			readOnlyLockButton.setSelection(connection != null && connection.getConfig().isReadOnly());
			readOnlyLockButton.addListener(SWT.Selection, e -> applyReadOnlyLock());
		} else {
			// Keeps the tenth cell taken, so the row looks the same with the feature off.
			new Label(bar, SWT.NONE);
		}

		Composite fields = new Composite(this, SWT.NONE);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Eight columns. The filter label plus its text spanning 7 fill the first row; projection,
		// sort, skip and limit, each a label and a control, fill the second (4 × 2).
		fields.setLayout(new GridLayout(8, false));
		filterText = field(fields, "Filter:", 7);
		projectionText = field(fields, "Projection:", 1);
		sortText = field(fields, "Sort:", 1);
		new Label(fields, SWT.NONE).setText("Skip:");
		skipSpinner = new Spinner(fields, SWT.BORDER);
		// Skip ranges from 0 to Integer.MAX_VALUE.
		skipSpinner.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 100);
		new Label(fields, SWT.NONE).setText("Limit:");
		limitSpinner = new Spinner(fields, SWT.BORDER);
		limitSpinner.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 100);
		limitSpinner.setToolTipText("0 = no limit");
		// The filter field starts with the query's default filter.
		filterText.setText(query.getFilter());

		errorLabel = new Label(this, SWT.WRAP);
		errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		results = new DocumentsPane(sash, SWT.NONE);
		results.setConnection(connection);
		results.setDatabaseName(databaseName);
		editorPane = new DocumentEditorPane(sash, SWT.NONE);
		// Results above and editor below in a 3:2 ratio; maximizing the results hides the editor
		// until an editor is opened.
		sash.setWeights(new int[] {3, 2});
		sash.setMaximizedControl(results);
		// The editor does no writing of its own; it hands documents to writeDocument.
		editorPane.setWriter(this::writeDocument);
		// After a successful write, the page is queried again so it shows the change.
		editorPane.setOnWritten(document -> runQuery());
		editorPane.setOnClosed(() -> sash.setMaximizedControl(results));

		// Run always starts from the first page.
		runButton.addListener(SWT.Selection, e -> {
			query.setPage(0);
			runQuery();
		});
		previousButton.addListener(SWT.Selection, e -> showPage(-1));
		nextButton.addListener(SWT.Selection, e -> showPage(1));
		insertButton.addListener(SWT.Selection, e -> openInsertEditor());
		editButton.addListener(SWT.Selection, e -> openEditEditor(results.getTree().getSelectedDocument()));
		openByIdButton.addListener(SWT.Selection, e -> askOpenById());
		results.getTree().addOpenListener(this::openEditEditor);
		// Enter in the page-size spinner runs the current page, but readFields resets it to page 0
		// when the size changed.
		pageSizeSpinner.addListener(SWT.DefaultSelection, e -> runQuery());

		// The tab is pointed at this composite when it was created holding another control.
		if (tabItem != null && !tabItem.isDisposed() && tabItem.getControl() != this) {
			tabItem.setControl(this);
		}
		// An empty message hides the error label and takes it out of the layout.
		showError("");
		updateControls();
	}

	/**
	 * Push buttons with a tooltip; the listeners are attached in the constructor.
	 */
	private static Button button(Composite parent, String text, String toolTip) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setToolTipText(toolTip);
		return button;
	}

	/**
	 * Builds a label and a single-line text that spans the given number of columns.
	 */
	private Text field(Composite parent, String label, int span) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
		// A width hint of 120 keeps the grid from sizing the column to the text typed.
		data.widthHint = 120;
		text.setLayoutData(data);
		// Enter in any query field runs from the first page, just like Run.
		text.addListener(SWT.DefaultSelection, e -> {
			query.setPage(0);
			runQuery();
		});
		return text;
	}

	/** COLLECTION here; a view tab says VIEW. */
	protected TargetKind getTargetKind() {
		// Called in this constructor, before subclass fields are assigned, so an override must not
		// read them. updateControls uses it to disable Insert for views.
		return TargetKind.COLLECTION;
	}

	/**
	 * Called after the connection, database or collection changes.
	 */
	protected abstract void updateTabTitle();

	/**
	 * Called by postCreate and by the lock toggle.
	 */
	protected abstract void applyReadOnlyLock();

	/** The collection name queries use for the shown name. */
	protected abstract String resolveName(String name);

	// ---- creation and restore

	/** Runs once the subclass constructor is done: the tab's state is kept from now on. */
	public void postCreate() {
		// Called here rather than in this constructor, so the subclass's override already sees its
		// own fields.
		applyReadOnlyLock();
		register();
		updateControls();
	}

	/** Fills a new tab: the page size of the connection (else the setting), the empty filter. */
	protected void initContent() {
		// The connection's page size wins; without a connection the application setting is used.
		int pageSize = connection != null ? connection.getConfig().getPageSize() : AppSettings.getInstance().getPageSize();
		setPageSize(pageSize);
		// Nothing is queried here; the status tells whether a load is coming or Run is needed.
		queryDeferred = true;
		setStatus(AppSettings.getInstance().isAutoLoadEnabled() ? "Loading..." : "Press Run to query");
	}

	/** Opens the saved connection; then calls back on the UI thread with it (null if it failed). */
	protected void connect(WidgetState state, Consumer<Connection> then) {
		// The saved id is resolved asynchronously; the callback below runs on the UI thread.
		TabConnections.resolve(TabConnections.idOf(state.get("connectionId")), restored -> {
			// When the tab was closed in the meantime, then is never called.
			if (isDisposed()) {
				return;
			}
			if (restored != null) {
				setConnection(restored);
			} else {
				showError("The saved connection could not be opened");
			}
			// then is called with null as well, so the caller can finish restoring without a
			// connection.
			then.accept(restored);
		});
	}

	/**
	 * Registers the tab for saving (ShellEventListener). Declared here because SWT's Widget has a
	 * package-private register() that a call on a widget would otherwise reach.
	 */
	@Override
	public void register() {
		t3.utils.gui.TabContent.super.register();
	}

	/** Ends a restore: runs the query when connected and loading is automatic. */
	protected void finishRestore() {
		// Buttons are updated first, so they reflect the restored fields even when no query runs.
		updateControls();
		if (connection != null && AppSettings.getInstance().isAutoLoadEnabled()) {
			queryDeferred = false;
			runQuery();
		}
	}

	public void runLater(Runnable task) {
		// The worker thread in runQuery posts queryDone through this.
		ItemUtils.runLater(this, task);
	}

	// ---- the target

	@Override
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		// The results pane gets the new connection too, so its document actions use it.
		this.connection = connection;
		results.setConnection(connection);
		// The info bar may already be disposed when this is called while the tab closes.
		if (!infoBar.isDisposed()) {
			infoBar.onConnectionChanged(connection);
		}
		updateTabTitle();
		updateControls();
	}

	public ConnectionSettings getConnectionSettings() {
		return connection == null ? null : connection.getSettings();
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Same value as getDatabaseName.
	 */
	public String getDatabase() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		// Only the name changes; nothing is queried.
		this.databaseName = databaseName;
		infoBar.setDatabase(databaseName);
		updateTabTitle();
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
		infoBar.setCollection(collectionName);
		updateTabTitle();
	}

	public DatabaseInfoBar getInfoBar() {
		return infoBar;
	}

	/** Points the tab at another database and collection and queries it from the first page. */
	public void setQueryTarget(String database, String collection) {
		// Unlike the setters above, this also moves the results pane to the new database and
		// starts a query.
		this.databaseName = database;
		this.collectionName = collection;
		results.setDatabaseName(database);
		infoBar.setDatabase(database);
		infoBar.setCollection(collection);
		// The time-series marker is cleared for the new target.
		infoBar.setTimeSeries(null);
		updateTabTitle();
		query.setPage(0);
		// The old count does not apply to the new target, so Next is disabled until a run reports
		// one.
		total = -1;
		// Without a connection or a collection, the page is emptied (numbered from 1) and nothing
		// runs.
		if (connection != null && collection != null && !collection.isEmpty()) {
			runQuery();
		} else {
			results.setDocuments(List.of(), 1);
			updateControls();
		}
	}

	/** Forgets the results of the old connection; the next query uses the connection anew. */
	public void closeConnection() {
		// Bumping the generation makes queryDone of an unfinished run drop its result.
		generation++;
		// Cleared at once so Run is enabled again without waiting for the dropped run.
		running = false;
		total = -1;
		results.setDocuments(List.of(), 1);
		setStatus("Connection changed");
		updateControls();
	}

	/** The breadcrumbs switch the tab: host = another open connection, database, collection. */
	private void hookBreadcrumbs() {
		// Left clicks on the host row list the open connections; the database and collection rows
		// list their own choices.
		hook(infoBar.getHostRow(), this::showConnectionMenu);
		hook(infoBar.getDatabaseRow(), this::showDatabaseMenu);
		if (infoBar.getCollectionRow() != null) {
			hook(infoBar.getCollectionRow(), this::showCollectionMenu);
		}
	}

	/**
	 * Listeners go on the row and on each child, because a click on a child label is delivered to
	 * the child, not the row. Only children present now get one.
	 */
	private static void hook(Composite row, Consumer<Control> action) {
		row.addListener(SWT.MouseDown, e -> {
			// Button 1 only, so other mouse buttons do nothing here.
			if (e.button == 1) {
				action.accept(row);
			}
		});
		for (Control child : row.getChildren()) {
			child.addListener(SWT.MouseDown, e -> {
				if (e.button == 1) {
					action.accept(child);
				}
			});
		}
	}

	private Menu popup(Control control) {
		Menu menu = new Menu(control);
		// Disposed through asyncExec rather than inside the Hide event, so the chosen item's
		// Selection event still reaches a live menu.
		menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(menu::dispose));
		return menu;
	}

	/**
	 * Check items, so the current connection, database or collection shows checked.
	 */
	private static void item(Menu menu, String text, boolean checked, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.CHECK);
		item.setText(text);
		item.setSelection(checked);
		item.addListener(SWT.Selection, e -> action.run());
	}

	private void showConnectionMenu(Control control) {
		Menu menu = popup(control);
		for (Connection open : ConnectionManager.getInstance().getConnections()) {
			// Only connections that are currently connected are offered.
			if (open.isConnected()) {
				item(menu, open.getDisplayName(), open == connection, () -> {
					// The new connection is queried at the same database and collection, from page
					// 0.
					setConnection(open);
					setQueryTarget(databaseName, collectionName);
				});
			}
		}
		show(menu, control);
	}

	private void showDatabaseMenu(Control control) {
		// With no connection there is nothing to list.
		if (connection == null) {
			return;
		}
		Menu menu = popup(control);
		List<String> names = new ArrayList<>();
		// A listing failure shows the error, and the menu is still shown, empty.
		try {
			names.addAll(connection.getDatabaseNames());
		} catch (RuntimeException e) {
			showError("Databases could not be listed: " + e.getMessage());
		}
		for (String database : names) {
			MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
			cascade.setText(database);
			Menu sub = new Menu(cascade);
			cascade.setMenu(sub);
			// Collections are listed the first time a database's submenu opens. An empty submenu
			// is listed again on each opening.
			sub.addListener(SWT.Show, e -> {
				if (sub.getItemCount() == 0) {
					for (String collection : collectionNames(database)) {
						// Checked only for the collection this tab is showing.
						item(sub, collection, database.equals(databaseName) && collection.equals(collectionName),
								() -> setQueryTarget(database, collection));
					}
				}
			});
		}
		show(menu, control);
	}

	private void showCollectionMenu(Control control) {
		if (connection == null || databaseName == null) {
			return;
		}
		Menu menu = popup(control);
		for (String collection : collectionNames(databaseName)) {
			// Every collection of the current database, checked for the one shown.
			item(menu, collection, collection.equals(collectionName), () -> setQueryTarget(databaseName, collection));
		}
		show(menu, control);
	}

	private List<String> collectionNames(String database) {
		List<String> names = new ArrayList<>();
		try {
			// On a failure, the list holds whatever was read before it, and an error is shown.
			connection.getDatabase(database).listCollectionNames().into(names);
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			names.sort(String::compareTo);
		} catch (RuntimeException e) {
			showError("Collections could not be listed: " + e.getMessage());
		}
		return names;
	}

	private static void show(Menu menu, Control control) {
		// toDisplay(0, height) is the control's bottom-left corner in display coordinates, so the
		// menu opens just below it.
		menu.setLocation(control.toDisplay(0, control.getSize().y));
		menu.setVisible(true);
	}

	// ---- the query

	public CollectionQuery getQuery() {
		// The typed text is copied in first; the live query is returned, not a copy.
		readFields();
		return query;
	}

	/** The filter text (e.g. "{ _id: 5 }"). */
	public void setQuery(String filter) {
		// Null shows as an empty field.
		filterText.setText(filter == null ? "" : filter);
		query.setFilter(filter);
	}

	public void setQueryText(String filter) {
		setQuery(filter);
	}

	/** The name of the saved query or report shown with the results. */
	public void setQueryName(String name) {
		this.queryName = name;
		// The name only appears as the results' tooltip.
		results.setToolTipText(name);
	}

	public String getQueryName() {
		return queryName;
	}

	public void setProjection(String projection) {
		projectionText.setText(projection == null ? "" : projection);
	}

	public void setSort(String sort) {
		sortText.setText(sort == null ? "" : sort);
	}

	public void setSkip(int skip) {
		// Negative values become 0, the spinner's minimum; a limit of 0 means no limit.
		skipSpinner.setSelection(Math.max(0, skip));
	}

	public void setLimit(int limit) {
		limitSpinner.setSelection(Math.max(0, limit));
	}

	public int getPageSize() {
		return query.getPageSize();
	}

	public void setPageSize(int pageSize) {
		// The spinner shows the value the query holds after setPageSize, not the raw argument.
		query.setPageSize(pageSize);
		pageSizeSpinner.setSelection(query.getPageSize());
	}

	/** Sets the page size and the page (0 = first); runs the query when run is set. */
	public void loadPage(int pageSize, int page, boolean run) {
		// With run false, only the page size and page are set and queryDeferred is left as it was.
		setPageSize(pageSize);
		query.setPage(page);
		if (run) {
			queryDeferred = false;
			runQuery();
		}
	}

	/** Loads the page now. */
	public void loadPage(int pageSize, int page) {
		loadPage(pageSize, page, true);
	}

	/** Lays the tab out for the page size and page; runs the query when run is set. */
	public void refreshLayout(int pageSize, int page, boolean run) {
		// layout(true, true) also lays out every descendant, before the page loads.
		layout(true, true);
		loadPage(pageSize, page, run);
	}

	/** Runs the query with the page size and skip given (e.g. 1, 0 for one document by _id). */
	public void executeQuery(int pageSize, int skip) {
		// Example: 1, 0 shows exactly the first document the filter matches.
		setPageSize(pageSize);
		setSkip(skip);
		query.setPage(0);
		queryDeferred = false;
		runQuery();
	}

	/** Loads a saved collection query into the fields and runs it. */
	public void openBookmark(QueryBookmark bookmark, boolean viewed) {
		// Saved collection queries restore all five fields. Null filter becomes "{}", and null
		// projection or sort become empty.
		if (bookmark instanceof ResourceSharePayloadD) {
			ResourceSharePayloadD saved = (ResourceSharePayloadD) bookmark;
			setQuery(saved.getFilter() == null ? "{}" : JSON.format(saved.getFilter()));
			setProjection(saved.getProjection() == null ? "" : JSON.format(saved.getProjection()));
			setSort(saved.getSort() == null ? "" : JSON.format(saved.getSort()));
			setSkip(saved.getSkip());
			setLimit(saved.getLimit());
		} else {
			// Other bookmarks set only the filter from their payload; the other fields keep their
			// text.
			setQuery(bookmark.getPayload());
		}
		infoBar.setBookmark(bookmark);
		// A bookmark always opens at the first page.
		query.setPage(0);
		queryDeferred = false;
		runQuery();
	}

	private void readFields() {
		// Every field is copied on each call, so the query always matches the screen.
		query.setFilter(filterText.getText());
		query.setProjection(projectionText.getText());
		query.setSort(sortText.getText());
		query.setSkip(skipSpinner.getSelection());
		query.setLimit(limitSpinner.getSelection());
		// The page is reset when the page size changes, since the old page number would start
		// elsewhere. Page 3 at size 50 starts at document 151; at size 100 it would start at 301.
		if (pageSizeSpinner.getSelection() != query.getPageSize()) {
			query.setPageSize(pageSizeSpinner.getSelection());
			query.setPage(0);
		}
	}

	private void showPage(int delta) {
		// The page moves first; runQuery's readFields can still reset it to 0 if the page size was
		// edited without Enter.
		if (delta < 0) {
			query.previousPage();
		} else {
			query.nextPage();
		}
		runQuery();
	}

	/** Runs the query for the current page off the UI thread; a parse error is shown instead. */
	public void runQuery() {
		if (isDisposed()) {
			return;
		}
		// Text is read before validation, so the check covers what is typed now.
		readFields();
		try {
			// A parse error is shown and nothing runs; running and the old results stay as they
			// were.
			query.validate();
		} catch (CollectionQuery.QueryParseException e) {
			showError(e.getMessage());
			return;
		}
		if (connection == null) {
			showError("Not connected");
			return;
		}
		if (collectionName == null || collectionName.isEmpty()) {
			showError("No collection chosen");
			return;
		}
		queryDeferred = false;
		// The copy fixes what runs; later edits to the fields change neither the fetch nor the
		// page description in queryDone.
		final CollectionQuery run = query.copy();
		// Connection, database and collection are captured now, because the fields can change
		// before the worker thread reads them.
		final Connection target = connection;
		final String database = databaseName;
		final String collection = resolveName(collectionName);
		// The connection is only reopened when reconnecting is allowed and it is no longer
		// connected.
		final boolean reconnect = pendingConnect;
		final int current = ++generation;
		running = true;
		showError("");
		setStatus("Running...");
		updateControls();
		// The page is fetched before the count. Any throwable, even from the count, is passed on
		// as the error, and a fetched page is then dropped.
		new NamedThread(() -> {
			List<Document> page = null;
			long count = -1;
			Throwable failure = null;
			try {
				Connection live = target;
				if (reconnect && !target.isConnected()) {
					live = ConnectionManager.getInstance().reopen(target);
				}
				MongoCollection<Document> coll = live.getDatabase(database).getCollection(collection);
				page = run.fetchPage(coll);
				count = run.count(coll);
			} catch (Throwable e) {
				failure = e;
			}
			final List<Document> shown = page;
			final long found = count;
			final Throwable error = failure;
			// queryDone runs on the UI thread, with the generation this run started with.
			runLater(() -> queryDone(current, run, shown, found, error));
		}, "Query " + database + "." + collection).start();
	}

	private void queryDone(int current, CollectionQuery run, List<Document> page, long count, Throwable error) {
		// Results from an older run, or from before closeConnection, are ignored.
		if (current != generation) {
			return;
		}
		running = false;
		if (error != null) {
			// Failures are logged at info level and shown above the results; the old page stays
			// displayed.
			Logger.info("Query on {}.{} failed: {}", databaseName, collectionName, error.getMessage());
			showError("Query failed: " + error.getMessage());
			setStatus("");
		} else {
			total = count;
			// The second argument is the number of the first row. Example: page 2 at size 50
			// starts at row 101.
			results.setDocuments(page, run.getPage() * run.getPageSize() + 1);
			setStatus(run.describePage(page.size(), count));
			// A page beyond the end with matches overall gets its own message. Example: page index
			// 4 with 120 documents shows "No documents on page 5 of 120".
			if (page.isEmpty() && run.getPage() > 0 && count > 0) {
				setStatus("No documents on page " + (run.getPage() + 1) + " of " + count);
			}
		}
		updateControls();
	}

	/** The line under the results: the page shown, "Running...", or what the tab waits for. */
	private void setStatus(String text) {
		// Null becomes the empty text.
		statusText = text == null ? "" : text;
		results.setStatus(statusText);
	}

	public List<Document> getShownDocuments() {
		return results.getTree().getDocuments();
	}

	public DocumentsPane getResults() {
		return results;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getErrorText() {
		return errorLabel.getText();
	}

	public boolean isRunning() {
		return running;
	}

	protected void showError(String message) {
		// Callbacks from other threads can arrive after the tab is disposed.
		if (errorLabel.isDisposed()) {
			return;
		}
		errorLabel.setText(message == null ? "" : message);
		((GridData) errorLabel.getLayoutData()).exclude = message == null || message.isEmpty();
		errorLabel.setVisible(!((GridData) errorLabel.getLayoutData()).exclude);
		layout(true, true);
	}

	/** The filter as typed (QueryTab). */
	@Override
	public String getFilter() {
		return filterText.getText();
	}

	/** The projection as typed (QueryTab). */
	@Override
	public String getProjection() {
		return projectionText.getText();
	}

	/** Exports the documents of the page shown as a JSON array file. */
	@Override
	public void exportResults() {
		results.exportResults();
	}

	// ---- documents

	/** Asks for an _id (JSON value, e.g. ObjectId("...") or 5 or "abc") and opens that document. */
	private void askOpenById() {
		// The validator parses on every edit. Returning null accepts the text, and a message keeps
		// OK disabled.
		InputDialog dialog = new InputDialog(getShell(), "Open Document by _id", "_id value (JSON, e.g. ObjectId(\"...\"), 5, \"key\"):",
				"", text -> {
					try {
						parseId(text);
						return null;
					} catch (RuntimeException e) {
						return "Not a JSON value: " + e.getMessage();
					}
				});
		if (dialog.open() == Window.OK) {
			// Parsed again after OK, because the dialog returns only the text.
			openDocumentById(parseId(dialog.getValue()));
		}
	}

	static Object parseId(String text) {
		// The text becomes the value of a one-field document. For example, 5 parses as {"v": 5}
		// and gives the integer 5. Text that is not JSON throws a RuntimeException.
		return Document.parse("{\"v\": " + text + "}").get("v");
	}

	/** Opens the document with the id in a new tab (in this tab when there is no main window). */
	public void openDocumentById(Object id) {
		if (appWindow != null) {
			// With a main window, the document opens in a reference view of the same connection
			// and collection.
			appWindow.openReferenceView(connection, id, databaseName, collectionName);
		} else {
			// Without one, this tab queries a single document by that id, written in shell syntax.
			setQuery("{ _id: " + JSON.formatValue(id) + " }");
			executeQuery(1, 0);
		}
	}

	/** Shows the JSON pane with a new document (a fresh _id) to insert. */
	public void openInsertEditor() {
		// A locked tab ignores the request without a message.
		if (readOnly) {
			return;
		}
		editorPane.setReadOnly(false);
		// A fresh ObjectId is filled in as _id, and true marks the editor as inserting.
		editorPane.open(new Document("_id", new org.bson.types.ObjectId()), true);
		// A null maximized control shows both panes.
		sash.setMaximizedControl(null);
		editorPane.bringToFront();
	}

	/** Shows the JSON pane with the document to edit (read-only when the tab is locked). */
	public void openEditEditor(Document document) {
		// Null comes from Edit pressed with nothing selected; nothing opens.
		if (document == null) {
			return;
		}
		// The editor is read-only on a locked tab, but still opens to view the document.
		editorPane.setReadOnly(readOnly);
		editorPane.open(document, false);
		sash.setMaximizedControl(null);
	}

	public DocumentEditorPane getEditorPane() {
		return editorPane;
	}

	/** Inserts or replaces the document through AppController's document task. */
	protected void writeDocument(Document document, boolean insert, Consumer<Throwable> done) {
		// Refusals are reported through done rather than thrown, so the editor shows them like a
		// failed write.
		if (readOnly || connection == null) {
			done.accept(new IllegalStateException(readOnly ? "The tab is read-only" : "Not connected"));
			return;
		}
		if (appWindow == null) {
			done.accept(new IllegalStateException("Documents are written through the main window"));
			return;
		}
		// The document is sent in a ValidationRules object: validator holds the document, and
		// action is "insert" or "update".
		ValidationRules command = new ValidationRules();
		command.validator = document;
		command.action = insert ? "insert" : "update";
		// The collection name goes through resolveName, as it does for queries.
		appWindow.getApp().updateDocument(connection, databaseName, resolveName(collectionName), command,
				(Consumer<Throwable>) done::accept);
	}

	// ---- read-only lock, controls, closing

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly, boolean update) {
		// The editor pane is locked along with the tab.
		this.readOnly = readOnly;
		editorPane.setReadOnly(readOnly);
		// With update false, the caller must call updateControls itself.
		if (update) {
			updateControls();
		}
	}

	@Override
	public void updateControls() {
		if (isDisposed()) {
			return;
		}
		// Every button needs a connection; Run and paging also wait while a query runs.
		boolean connected = connection != null;
		runButton.setEnabled(connected && !running);
		previousButton.setEnabled(connected && !running && query.hasPreviousPage());
		// Next needs a known count: total stays at -1 until a run reports one.
		nextButton.setEnabled(connected && !running && total >= 0 && query.hasNextPage(total));
		// Insert is also off for views and on a locked tab.
		insertButton.setEnabled(connected && !readOnly && getTargetKind() != TargetKind.VIEW);
		// Edit needs documents shown, not a selection; with none selected it does nothing.
		editButton.setEnabled(connected && !results.getTree().getDocuments().isEmpty());
		openByIdButton.setEnabled(connected);
	}

	public void refreshToolbar() {
		updateControls();
		// Lays out the whole tab after the buttons change.
		layout(true, true);
	}

	/** True when this tab is the one shown in its folder. */
	public boolean isActive() {
		ClosableTab tab = getTabItem();
		// Compares this tab with the folder's selected tab.
		return tab != null && !tab.isDisposed() && tab.getParent().getSelection() == tab;
	}

	/** Whether the tab runs the task of that description itself (it runs none). */
	public boolean supports(String description) {
		// Always false here.
		return false;
	}

	@Override
	public ClosableTab getTabItem() {
		// The tab given to the constructor is used while it still holds this composite; otherwise
		// the interface's lookup is used.
		if (tabItem != null && !tabItem.isDisposed() && tabItem.getControl() == this) {
			return tabItem;
		}
		return t3.utils.gui.TabContent.super.getTabItem();
	}

	/** The JSON pane when it has unsaved changes, and how many such editors there are. */
	protected Pair<RemoveUserListener, Integer> findModifiedEditors() {
		// There is only one editor here, so the count is 0 or 1.
		if (editorPane.isModified()) {
			return new Pair<>(editorPane, 1);
		}
		return new Pair<>(null, 0);
	}

	/** True when nothing unsaved is left that the user wants to keep. */
	public boolean confirmDiscardChanges() {
		// Always true here, so canClose never blocks unless a subclass overrides it.
		return true;
	}

	public boolean canClose(boolean abandonChanges) {
		return abandonChanges || confirmDiscardChanges();
	}

	@Override
	public boolean canClose() {
		return canClose(false);
	}

	@Override
	public boolean close(boolean force) {
		// Only the check is made here; this method disposes nothing.
		return canClose(force);
	}

	// ---- layout of results and JSON pane

	protected int[] getPaneLayout() {
		// Two weights, one for the results and one for the editor.
		return sash.getWeights();
	}

	protected void applyPaneLayout(int[] weights) {
		// Weights are applied only when there are exactly two and both are positive; anything else
		// keeps the current split.
		if (weights != null && weights.length == 2 && weights[0] > 0 && weights[1] > 0) {
			sash.setWeights(weights);
		}
	}

	// ---- saved state

	private static int intOf(Object value, int otherwise) {
		// State values can be missing or of another type; anything but a number gives the
		// fallback.
		return value instanceof Number ? ((Number) value).intValue() : otherwise;
	}

	private static String textOf(Object value, String otherwise) {
		// Anything but a string gives the fallback.
		return value instanceof String ? (String) value : otherwise;
	}

	protected void saveConnectionState(WidgetState state) {
		// With no connection an empty id is saved; the info bar saves its own state.
		state.put("connectionId", connection == null ? "" : String.valueOf(connection.getId()));
		state.add(infoBar);
	}

	protected void saveQueryState(WidgetState state) {
		// Fields are read first, so the saved values match what is typed.
		readFields();
		state.put("query.projection", query.getProjection());
		state.put("query.skip", query.getSkip());
		state.put("query.limit", query.getLimit());
	}

	protected void restoreQueryState(WidgetState state) {
		// Missing keys leave the current field values in place.
		setProjection(textOf(state.get("query.projection"), projectionText.getText()));
		setSkip(intOf(state.get("query.skip"), skipSpinner.getSelection()));
		setLimit(intOf(state.get("query.limit"), limitSpinner.getSelection()));
	}

	protected void saveFilterState(WidgetState state) {
		// The filter is saved as typed, not as parsed.
		state.put("query.filter", filterText.getText());
	}

	protected void restoreFilterState(WidgetState state) {
		// A missing key leaves the current filter as it is.
		setQuery(textOf(state.get("query.filter"), filterText.getText()));
	}

	protected void saveSortState(WidgetState state) {
		// The sort is saved as typed.
		state.put("query.sort", sortText.getText());
	}

	protected void restoreSortState(WidgetState state) {
		// A missing key leaves the current sort as it is.
		setSort(textOf(state.get("query.sort"), sortText.getText()));
	}

	protected void saveSettings(WidgetState settings) {
		// Saved apart from the query state, under its own key.
		settings.put("pageSize", query.getPageSize());
	}

	protected void restoreSettings(WidgetState settings) {
		// A missing or non-numeric value keeps the current page size.
		setPageSize(intOf(settings.get("pageSize"), query.getPageSize()));
	}

	protected void saveViewState(WidgetState state) {
		// The page number counts from 0.
		state.put("page", query.getPage());
	}

	protected void restoreViewState(WidgetState state) {
		// Only the page is set here; the query runs later, for example in finishRestore.
		query.setPage(intOf(state.get("page"), 0));
	}

	protected void saveEditorState(WidgetState state) {
		// Only unsaved editor text is kept.
		if (editorPane.isModified()) {
			state.put("editor.text", editorPane.getText());
			state.put("editor.insert", editorPane.isInsert());
		}
	}

	protected void restoreEditorState(WidgetState state) {
		String text = textOf(state.get("editor.text"), null);
		if (text != null) {
			// An empty document opens the editor in the saved mode, then the saved text replaces
			// its content; a missing flag means edit.
			editorPane.open(new Document(), Boolean.TRUE.equals(state.get("editor.insert")));
			editorPane.setText(text);
			sash.setMaximizedControl(null);
		}
	}

	protected void saveLayoutState(WidgetState state) {
		// The sash has two panes, so exactly two weights are saved.
		int[] weights = getPaneLayout();
		state.put("layout.weights", List.of(weights[0], weights[1]));
	}

	protected void restoreLayoutState(WidgetState state) {
		// Anything but a two-item list is ignored.
		if (state.get("layout.weights") instanceof List) {
			List<?> weights = (List<?>) state.get("layout.weights");
			if (weights.size() == 2) {
				// Non-numeric items fall back to 3 and 2, the constructor's split.
				applyPaneLayout(new int[] {intOf(weights.get(0), 3), intOf(weights.get(1), 2)});
			}
		}
	}

	/** JSON text of documents and values in shell syntax (what the query fields read back). */
	static final class JsonText {
		String format(Document document) {
			// Shell mode writes values such as ObjectId("...") in the form the query fields
			// accept.
			return document.toJson(org.bson.json.JsonWriterSettings.builder().outputMode(org.bson.json.JsonMode.SHELL).build());
		}

		String formatValue(Object value) {
			String json = format(new Document("v", value));
			// Formats {"v": value} and keeps the text between the first ':' and the last '}'. For
			// 5 that is {"v": 5}, giving "5".
			return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
		}
	}
}
