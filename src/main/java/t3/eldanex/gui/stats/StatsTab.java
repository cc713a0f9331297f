/*
 * Builds a tab with a Refresh button and a status label in a two-column grid. The first refresh()
 * adds the content area from createContent below them, spanning both columns. Each refresh() hands
 * load() to Background.run, then passes the answer to show(). The status label goes from
 * "Loading..." to the title plus the time of day, or to the failure message. The database and
 * collection names are only held here for the ConnectionTabContent getters.
 */
package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * A statistics tab: a Refresh button, a status line and the server's answer to a stats command
 * (collStats, dbStats ...), loaded off the UI thread by refresh().
 */
public abstract class StatsTab extends Composite implements ConnectionTabContent {
	protected final ConnectionTreeActions appWindow;
	private final Connection connection;
	private String databaseName;
	private String collectionName;
	private final Label status;
	/**
	 * Null until the first refresh(), so the abstract createContent is never called from this
	 * constructor, before a subclass's own fields are set.
	 */
	private Control content;

	protected StatsTab(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		setLayout(new GridLayout(2, false));
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addListener(SWT.Selection, e -> refresh());
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/** The area showing the answer, made once. */
	protected abstract Control createContent(Composite parent);

	/** The answer, read from the server (called off the UI thread). */
	protected abstract Document load() throws Exception;

	/** Shows the answer in the content. */
	protected abstract void show(Document result);

	public void refresh() {
		if (content == null) {
			content = createContent(this);
			// Spans both grid columns and takes all spare space below the button and status row.
			content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			// Needed because the area is added after the tab was first laid out; without it the
			// new child would not get a size until some later layout.
			layout(true, true);
		}
		status.setText("Loading...");
		Background.run(this, "stats", this::load, result -> {
			show(result);
			// withNano(0) drops fractions of a second, giving for example "Database stats of shop
			// (14:03:27)".
			status.setText(getTitle() + " (" + java.time.LocalTime.now().withNano(0) + ")");
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	/** What the tab shows, e.g. "Database stats of shop". */
	protected abstract String getTitle();

	/**
	 * Returns whatever the label shows at the moment, including "Loading..." while a load is
	 * running.
	 */
	public String getStatusText() {
		return status.getText();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
