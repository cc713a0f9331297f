/*
 * Shows the full serverStatus answer of the admin database as a field tree. refresh() passes
 * serverStatus() to Background.run with a callback that fills the tree and stamps the time, and
 * one that shows the error. serverStatus() is static and also feeds ServerStatusChartsView.
 */
package t3.eldanex.gui.views;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.stats.Background;
import t3.eldanex.gui.stats.FieldTree;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/** The server's status (serverStatus): uptime, connections, operation counters, memory ... */
public class ServerStatusView extends InfoView {
	private final Label status;
	private final FieldTree fields;

	private ServerStatusView(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
		setLayout(new GridLayout(2, false));
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addListener(SWT.Selection, e -> refresh());
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fields = new FieldTree(this, SWT.NONE);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	public static ServerStatusView create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection) {
		return new ServerStatusView(parent, appWindow, connection);
	}

	/** {serverStatus: 1} on admin. */
	public static Document serverStatus(Connection connection) {
		// Any driver exception reaches the caller; nothing is caught here.
		return connection.getDatabase("admin").runCommand(new Document("serverStatus", 1));
	}

	@Override
	public void refresh() {
		// Without a connection nothing is queried; the status label says so.
		if (getConnection() == null) {
			status.setText("No connection selected");
			return;
		}
		status.setText("Loading...");
		Background.run(this, "serverStatus", () -> serverStatus(getConnection()), result -> {
			fields.setDocument(result);
			// withNano(0) drops the fractional seconds, so the label reads like "... at 14:03:07".
			status.setText("Server status of " + getConnection().getDisplayName() + " at " + java.time.LocalTime.now().withNano(0));
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	public FieldTree getFields() {
		return fields;
	}
}
