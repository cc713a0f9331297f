/*
 * Persisted state of an SQL tab, kept as keyed values such as "infoBar.database" and
 * "infoBar.collection" and gated by the SQL_QUERY feature.
 */
package t3.eldanex.gui.sqltab;

import java.util.Map;

import eldanex.gui.DatabaseInfoBar;
import t3.utils.Feature;
import t3.utils.persistence.PersistedState;

/**
 * What an SQL tab saves at exit: its settings, connection, database and collection, and the
 * selected result tab. Restoring builds the tab through SqlTabPanel(PanelState, RestoreContext).
 */
public class PanelState extends PersistedState {

	public PanelState() {
		// Both constructors set SqlTabPanel as owner, so a state read back from saved values
		// belongs to the same class as a newly made one.
		setOwner(SqlTabPanel.class);
	}

	public PanelState(Map<String, ?> values) {
		super(values);
		setOwner(SqlTabPanel.class);
	}

	/** The info bar's database and collection. */
	public void putInfoBar(DatabaseInfoBar bar) {
		put("infoBar.database", bar.getDatabaseName());
		put("infoBar.collection", bar.getCollectionName());
	}

	/** Builds the tab through its constructor (the tab is a plain widget, not a ShellEventListener). */
	@Override
	public Object rebuild(Map<String, ?> args) {
		return construct(args);
	}

	/** An SQL tab comes back only while SQL queries are licensed. */
	@Override
	public Feature getAppFeature() {
		return Feature.SQL_QUERY;
	}
}
