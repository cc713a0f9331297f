/*
 * Shows one document made of the server's buildInfo and hostInfo answers, both read from the admin
 * database. The Refresh button and refresh() hand serverInfo() to Background.run, together with
 * one callback that fills the field tree and one that writes the error into the status label.
 * serverInfo() is static and public, so it can be called without the view.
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

/** The server's build and host information (buildInfo, hostInfo). */
public class ServerInfoView extends InfoView {
	private final Label status;
	private final FieldTree fields;

	private ServerInfoView(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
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

	public static ServerInfoView create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection) {
		return new ServerInfoView(parent, appWindow, connection);
	}

	/** {buildInfo: {...}, hostInfo: {...}} (hostInfo left out when the server refuses it). */
	public static Document serverInfo(Connection connection) {
		// A buildInfo failure is not caught, so it reaches the caller (in refresh, the error
		// callback) and no partial document is returned.
		Document result = new Document("buildInfo", connection.getDatabase("admin").runCommand(new Document("buildInfo", 1)));
		// hostInfo may be refused while buildInfo works; the key then holds a text such as "not
		// available: <message>" instead of a document, so the tree still shows buildInfo.
		try {
			result.append("hostInfo", connection.getDatabase("admin").runCommand(new Document("hostInfo", 1)));
		} catch (RuntimeException e) {
			result.append("hostInfo", "not available: " + e.getMessage());
		}
		return result;
	}

	@Override
	public void refresh() {
		// Without a connection nothing is queried; the status label says so.
		if (getConnection() == null) {
			status.setText("No connection selected");
			return;
		}
		status.setText("Loading...");
		Background.run(this, "serverInfo", () -> serverInfo(getConnection()), result -> {
			fields.setDocument(result);
			// Opens the first top-level item of the tree so its fields show without a click;
			// setDocument must have run first.
			fields.getTree().getItem(0).setExpanded(true);
			status.setText("Server info of " + getConnection().getDisplayName());
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	public FieldTree getFields() {
		return fields;
	}
}
