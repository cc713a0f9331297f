/*
 * Base for a tab that works on a task between a source connection and a target connection.
 * Restoring resolves each saved id through TabConnections independently. Each result replaces the
 * current connection, even with null, before the caller's callback runs. Callbacks are skipped
 * when the tab has been disposed in the meantime. storeConfig writes both ids as text. A subclass
 * that is a PersistableView offers its configuration as the state saved at exit when it is a
 * LayoutState.
 */
package t3.utils.swt.tabs;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import t3.utils.connman.Connection;
import t3.utils.gui.PersistableView;
import t3.utils.state.LayoutState;

/**
 * A tab that edits and runs a task from a source connection to a target connection. A task tab
 * that is a {@link PersistableView} saves its configuration at exit.
 */
public abstract class TaskTab extends Composite implements TabContent<Object> {

	private Connection sourceConnection;
	private Connection targetConnection;

	protected TaskTab(Composite parent, int style, Connection sourceConnection, Connection targetConnection) {
		super(parent, style);
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
	}

	public Connection getSourceConnection() {
		return sourceConnection;
	}

	public void setSourceConnection(Connection connection) {
		sourceConnection = connection;
	}

	public Connection getTargetConnection() {
		return targetConnection;
	}

	public void setTargetConnection(Connection connection) {
		targetConnection = connection;
	}

	/** Finds or opens the source connection of the id, sets it, then calls back (null: none). */
	protected void resolveSourceConnection(UUID id, Consumer<Connection> then) {
		TabConnections.resolve(id, connection -> {
			// A tab closed before the lookup finished ignores the result, and its callback does
			// not run.
			if (!isDisposed()) {
				// A null result clears the source connection as well.
				setSourceConnection(connection);
				then.accept(connection);
			}
		});
	}

	protected void resolveTargetConnection(UUID id, Consumer<Connection> then) {
		TabConnections.resolve(id, connection -> {
			if (!isDisposed()) {
				setTargetConnection(connection);
				then.accept(connection);
			}
		});
	}

	protected void resolveConnections(UUID sourceId, Consumer<Connection> onSource, UUID targetId, Consumer<Connection> onTarget) {
		// The two lookups run independently, and the order of their callbacks depends on the
		// resolver.
		resolveSourceConnection(sourceId, onSource);
		resolveTargetConnection(targetId, onTarget);
	}

	/** Stores the ids of the source and target connections in the configuration. */
	protected void storeConfig(Map<String, Object> config) {
		if (sourceConnection != null && sourceConnection.getId() != null) {
			// A connection without an id is not stored, and its key stays absent from the map.
			config.put("sourceConnectionId", sourceConnection.getId().toString());
		}
		if (targetConnection != null && targetConnection.getId() != null) {
			config.put("targetConnectionId", targetConnection.getId().toString());
		}
	}

	/** Tells the tab's listeners (SWT.Modify) that its state changed (dirty, runnable ...). */
	protected void updateState() {
		if (!isDisposed()) {
			// Fires SWT.Modify with an empty event; listeners have to query the tab for what
			// changed.
			notifyListeners(SWT.Modify, new Event());
		}
	}

	@Override
	public LayoutState captureTabState() {
		if (this instanceof PersistableView) {
			Object configuration = ((PersistableView) this).getConfiguration();
			// A configuration that is not a LayoutState gives null, so nothing is saved for this
			// tab.
			return configuration instanceof LayoutState ? (LayoutState) configuration : null;
		}
		return null;
	}
}
