/*
 * Builds the data compare tab as an SWT composite. The form edits one collection pair, meaning two
 * Sides plus the match, compare-mode and number options, and the Add, Update and Remove buttons
 * keep the pairs list and the pairList widget in step. buildSet turns the listed pairs, or the
 * form's own pair when none are listed, into a ComparisonSet; the TaskController uses it to save,
 * check for issues and detect changes, and runCompare uses it to compare. A compare runs on a
 * background thread, reuses or opens connections by id, and posts the stats to the ResultsPanel on
 * the UI thread.
 */
package t3.compare.sync;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfig;
import app.compare.ComparisonStats;
import app.compare.FieldList;
import eldanex.gui.DocumentTabManager;
import t3.compare.model.CollectionPairs;
import t3.compare.model.ComparisonCounts;
import t3.compare.model.ComparisonRunner;
import t3.compare.ui.ResultsPanel;
import t3.task.DataCompareTask;
import t3.task.ui.ItemType;
import t3.task.ui.RunButtonBuilder;
import t3.task.ui.TaskController;
import t3.task.ui.TaskControllerBuilder;
import t3.utils.NamedThread;
import t3.utils.TaskControllerHolder;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.dcs.ComparisonSet;
import t3.utils.swt.tabs.ActionContext;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;

/**
 * The data compare tab: collection pairs (source and target connection, database, collection,
 * filter), how documents match (_id or fields), which fields are compared, the number options;
 * Run compares every pair and shows the counts and the documents that differ. Saved as a
 * {@link DataCompareTask} through the task toolbar.
 */
public class RemoveUserListener extends Composite implements TabContent<Object>, TaskControllerHolder {

	private final ClosableTab tab;
	private final ComparisonRunner runner;
	/**
	 * These are the connection choices. Both Sides' connection combos list them in this order, so
	 * a combo index is an index into this list.
	 */
	private final java.util.List<ConnectionInfo> connections = new ArrayList<>();
	/**
	 * These are kept index-aligned with pairList, so every add, set and remove changes both
	 * together.
	 */
	private final java.util.List<ComparisonConfig> pairs = new ArrayList<>();
	private final TaskController controller;
	/**
	 * This is the job's map form at load or save time. While it is null, the job counts as
	 * modified as soon as any pair is listed.
	 */
	private Map savedState;

	private final Side source;
	private final Side target;
	private final Button matchOnId;
	private final Text matchFields;
	private final Combo compareMode;
	private final Text compareFields;
	private final Button numbersEqual;
	private final Button floatTolerance;
	private final Text tolerance;
	private final Button nullAsMissing;
	private final List pairList;
	private final Label status;
	private final ResultsPanel results;

	/** One side of a pair: connection, database, collection, filter. */
	private final class Side {
		final Combo connection;
		final Combo database;
		final Combo collection;
		final Text filter;

		Side(Composite parent, String title) {
			Group group = new Group(parent, SWT.NONE);
			group.setText(title);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
			connection = combo(group, "Connection:", SWT.READ_ONLY);
			database = combo(group, "Database:", SWT.DROP_DOWN);
			collection = combo(group, "Collection:", SWT.DROP_DOWN);
			new Label(group, SWT.NONE).setText("Filter:");
			filter = new Text(group, SWT.BORDER);
			filter.setText("{}");
			GridDataFactory.fillDefaults().grab(true, false).applyTo(filter);
			// Picking a connection refills the database list. Leaving or picking a database
			// refills the collection list, so typed names also load their collections.
			connection.addListener(SWT.Selection, e -> fillDatabases());
			database.addListener(SWT.Selection, e -> fillCollections());
			database.addListener(SWT.FocusOut, e -> fillCollections());
		}

		ConnectionInfo selected() {
			int index = connection.getSelectionIndex();
			// This works because the combo items were added in the same order as connections.
			return index < 0 ? null : connections.get(index);
		}

		/**
		 * A null or unknown id selects nothing and leaves the previous selection as it was.
		 */
		void select(UUID id) {
			for (int i = 0; i < connections.size(); i++) {
				if (connections.get(i).getId().equals(id)) {
					connection.select(i);
					fillDatabases();
				}
			}
		}

		private void fillDatabases() {
			// Names are listed only for a connection that is already open, and nothing is opened
			// here.
			Connection open = openConnection(selected());
			if (open != null) {
				// The typed text is saved and restored around setItems so that replacing the items
				// does not lose it. A listing failure is logged and leaves the old items in place.
				String text = database.getText();
				try {
					database.setItems(open.getDatabaseNames().toArray(new String[0]));
				} catch (RuntimeException e) {
					Logger.warn(e, "Could not list the databases");
				}
				database.setText(text);
			}
		}

		private void fillCollections() {
			Connection open = openConnection(selected());
			if (open != null && !database.getText().isBlank()) {
				String text = collection.getText();
				try {
					collection.setItems(open.getCollectionNames(database.getText().trim()).toArray(new String[0]));
				} catch (RuntimeException e) {
					Logger.warn(e, "Could not list the collections");
				}
				collection.setText(text);
			}
		}

		CollectionConfig toConfig() {
			ConnectionInfo info = selected();
			return new CollectionConfig(info == null ? null : info.getId(), database.getText().trim(), collection.getText().trim(),
					filter.getText().isBlank() ? CollectionConfig.dM : filter.getText().trim(), CollectionConfig.dN);
		}

		void load(CollectionConfig config) {
			select(config.getConnectionId());
			database.setText(config.getDatabaseName());
			collection.setText(config.getCollectionName());
			// A null filter shows as "{}", the same as a new Side.
			filter.setText(config.getFilterQuery() == null ? "{}" : config.getFilterQuery());
		}

		/**
		 * Returns the first problem as a message naming the side, or null when the side is
		 * complete.
		 */
		String problem(String name) {
			if (selected() == null) {
				return "Choose the " + name + " connection.";
			}
			if (database.getText().isBlank() || collection.getText().isBlank()) {
				return "Enter the " + name + " database and collection.";
			}
			return null;
		}
	}

	private RemoveUserListener(Composite parent, ClosableTab tab, String name, ComparisonRunner runner, boolean fromTask) {
		super(parent, SWT.NONE);
		this.tab = tab;
		this.runner = runner;
		GridLayoutFactory.swtDefaults().applyTo(this);

		// The task name is passed only when the tab was opened from a saved task, so a new tab
		// starts without a name.
		controller = new TaskControllerBuilder()
				.withTaskName(fromTask ? name : null)
				.withConfiguration(ItemType.DCS)
				.withShell(getShell())
				.withIssues(this::listIssues)
				.withTaskFactory((taskName, overwrite) -> new DataCompareTask(taskName, buildSet()))
				.withOnSaved((DataCompareTask saved) -> {
					// After a save the current state becomes the baseline, so isModified turns
					// false until the form or list changes again.
					savedState = buildSet().toMap();
					if (!tab.isDisposed()) {
						tab.setText(saved.getName());
					}
					DocumentTabManager.getInstance().register(this, saved);
				})
				.withRunAction(this::runCompare)
				.withModified(this::isModified)
				.withHostContext(new ActionContext(tab))
				.withApplier(force -> {
					// The applier closes the tab and always reports success.
					tab.dispose();
					return true;
				})
				.build();
		new RunButtonBuilder().withLabel("Compare").withDefaultStyle().create(this, SWT.NONE, controller);

		Composite sides = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).applyTo(sides);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(sides);
		source = new Side(sides, "Source (left)");
		target = new Side(sides, "Target (right)");

		Composite options = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(options);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(options);
		new Label(options, SWT.NONE).setText("Match documents by:");
		matchOnId = new Button(options, SWT.CHECK);
		matchOnId.setText("_id");
		// Matching by _id is the default, so the match-fields box starts disabled and is enabled
		// only while the checkbox is cleared.
		matchOnId.setSelection(true);
		new Label(options, SWT.NONE).setText("or fields (a, b.c):");
		matchFields = new Text(options, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(matchFields);
		matchFields.setEnabled(false);
		matchOnId.addListener(SWT.Selection, e -> matchFields.setEnabled(!matchOnId.getSelection()));

		new Label(options, SWT.NONE).setText("Compare:");
		compareMode = new Combo(options, SWT.READ_ONLY);
		// The items follow CompareMode.values(), so a combo index equals a mode ordinal;
		// formConfig and loadForm rely on this.
		for (CompareMode mode : CompareMode.values()) {
			compareMode.add(mode.getLabel());
		}
		compareMode.select(0);
		new Label(options, SWT.NONE).setText("Fields (x, y (any)):");
		compareFields = new Text(options, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(compareFields);
		compareFields.setEnabled(false);
		// The first mode takes no field list; every later mode uses the fields box.
		compareMode.addListener(SWT.Selection, e -> compareFields.setEnabled(compareMode.getSelectionIndex() > 0));

		numbersEqual = new Button(options, SWT.CHECK);
		numbersEqual.setText("Numbers equal across types");
		floatTolerance = new Button(options, SWT.CHECK);
		floatTolerance.setText("Floats equal within");
		tolerance = new Text(options, SWT.BORDER);
		tolerance.setText(String.valueOf(ComparisonConfig.dY));
		nullAsMissing = new Button(options, SWT.CHECK);
		nullAsMissing.setText("Null equals missing");
		nullAsMissing.setSelection(true);

		Composite pairArea = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(pairArea);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(pairArea);
		pairList = new List(pairArea, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 70).applyTo(pairList);
		Composite pairButtons = new Composite(pairArea, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(pairButtons);
		button(pairButtons, "Add pair", this::addPair);
		button(pairButtons, "Update pair", this::updatePair);
		button(pairButtons, "Remove pair", this::removePair);
		// Selecting a listed pair loads it into the form, so Update pair then writes the edited
		// form back at that index.
		pairList.addListener(SWT.Selection, e -> {
			int index = pairList.getSelectionIndex();
			if (index >= 0) {
				loadForm(pairs.get(index));
			}
		});

		status = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(status);
		results = new ResultsPanel(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 220).applyTo(results);
	}

	public static RemoveUserListener create(Composite parent, ClosableTab tab, String name, ComparisonRunner runner, boolean fromTask) {
		return new RemoveUserListener(parent, tab, name, runner, fromTask);
	}

	private static Button button(Composite parent, String text, Runnable action) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		GridDataFactory.fillDefaults().applyTo(b);
		b.addListener(SWT.Selection, e -> action.run());
		return b;
	}

	private static Combo combo(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, style);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(combo);
		return combo;
	}

	/**
	 * Offers the saved connections, the given sources and targets first chosen (Connection or
	 * ConnectionInfo items), and loads the job's pairs (null: a new, empty job).
	 */
	public void loadConnections(java.util.List sources, java.util.List targets, ComparisonSet set) {
		connections.clear();
		connections.addAll(ConnectionManager.getInstance().getAll());
		UUID sourceId = addAll(sources);
		// When no targets are given, the target side falls back to the first source, and when
		// there are neither, no connection is selected.
		UUID targetId = addAll(targets);
		for (Side side : new Side[] { source, target }) {
			// Both combos are rebuilt from connections, so saved connections come first and any
			// extra ones given follow them.
			side.connection.removeAll();
			for (ConnectionInfo info : connections) {
				side.connection.add(info.getName());
			}
		}
		if (sourceId != null) {
			source.select(sourceId);
		}
		target.select(targetId != null ? targetId : sourceId);
		// The job's previous pairs are always dropped, even when set is null.
		pairs.clear();
		pairList.removeAll();
		if (set != null) {
			for (ComparisonConfig config : set.getCollectionPairs().getPairs()) {
				pairs.add(config);
				pairList.add(describe(config));
			}
			if (!pairs.isEmpty()) {
				pairList.select(0);
				loadForm(pairs.get(0));
			}
			// The baseline is set only for a loaded job. It is taken after the form shows the
			// first pair, so an unchanged job does not count as modified.
			savedState = buildSet().toMap();
		}
	}

	/** Adds the items' connections to the choices; returns the first one's id. */
	private UUID addAll(java.util.List items) {
		UUID first = null;
		// Items that are neither a Connection nor a ConnectionInfo are ignored. An id already
		// present is not added again, but it can still be returned as the first.
		for (Object item : items == null ? new ArrayList<>() : items) {
			ConnectionInfo info = item instanceof Connection ? ((Connection) item).getConnectionInfo()
					: item instanceof ConnectionInfo ? (ConnectionInfo) item : null;
			if (info == null) {
				continue;
			}
			if (connections.stream().noneMatch(c -> c.getId().equals(info.getId()))) {
				connections.add(info);
			}
			if (first == null) {
				first = info.getId();
			}
		}
		return first;
	}

	private static String describe(ComparisonConfig config) {
		CollectionConfig s = config.getSourceConfig();
		CollectionConfig t = config.getTargetConfig();
		// The text reads "db.coll @ connection → db.coll @ connection".
		return s.getDatabaseName() + "." + s.getCollectionName() + " @ " + s.getConnectionName() + "  \u2192  "
				+ t.getDatabaseName() + "." + t.getCollectionName() + " @ " + t.getConnectionName();
	}

	/** The pair the form describes. */
	private ComparisonConfig formConfig() {
		// No selection (index -1) counts as the first mode.
		CompareMode mode = CompareMode.values()[Math.max(0, compareMode.getSelectionIndex())];
		FieldList fields = FieldList.parse(compareFields.getText());
		double tol;
		try {
			tol = Double.parseDouble(tolerance.getText().trim());
		} catch (NumberFormatException e) {
			// Tolerance text that cannot be parsed falls back to ComparisonConfig.dY instead of
			// failing.
			tol = ComparisonConfig.dY;
		}
		// The one fields box fills either the comparison list or the ignored list, depending on
		// the mode, and the other list is empty.
		return new ComparisonConfig(source.toConfig(), target.toConfig(), matchOnId.getSelection(),
				FieldList.parse(matchFields.getText()), mode,
				mode == CompareMode.SPECIFIC_FIELDS ? fields : new FieldList(),
				mode == CompareMode.ALL_EXCEPT_IGNORED ? fields : new FieldList(),
				ComparisonConfig.dX, numbersEqual.getSelection(), floatTolerance.getSelection(), tol,
				nullAsMissing.getSelection());
	}

	private void loadForm(ComparisonConfig config) {
		source.load(config.getSourceConfig());
		target.load(config.getTargetConfig());
		matchOnId.setSelection(config.isMatchOnId());
		matchFields.setEnabled(!config.isMatchOnId());
		matchFields.setText(config.getMatchFields().toText());
		compareMode.select(config.getCompareMode().ordinal());
		// The fields box is enabled for every mode except ALL_FIELDS, which matches the listener
		// on the combo.
		compareFields.setEnabled(config.getCompareMode() != CompareMode.ALL_FIELDS);
		compareFields.setText(config.getCompareMode() == CompareMode.SPECIFIC_FIELDS ? config.getComparisonFields().toText()
				: config.getIgnoredFields().toText());
		numbersEqual.setSelection(config.isNumbersEqual());
		floatTolerance.setSelection(config.isCompareFloatsWithTolerance());
		tolerance.setText(String.valueOf(config.getFloatComparisonTolerance()));
		nullAsMissing.setSelection(config.isTreatNullAsMissing());
	}

	/**
	 * Problems are checked in form order: source, then target, then the match fields when _id is
	 * not used.
	 */
	private String formProblem() {
		String problem = source.problem("source");
		if (problem == null) {
			problem = target.problem("target");
		}
		// Match fields are required only when _id matching is off.
		if (problem == null && !matchOnId.getSelection() && FieldList.parse(matchFields.getText()).isEmpty()) {
			problem = "Enter the fields documents are matched by.";
		}
		return problem;
	}

	private void addPair() {
		String problem = formProblem();
		if (problem != null) {
			status.setText(problem);
			return;
		}
		ComparisonConfig config = formConfig();
		pairs.add(config);
		pairList.add(describe(config));
		// The new entry is selected, so Update pair edits it next.
		pairList.select(pairs.size() - 1);
		status.setText("");
	}

	private void updatePair() {
		int index = pairList.getSelectionIndex();
		String problem = formProblem();
		// The selection is checked first, so a missing selection is reported even when the form
		// has problems.
		if (index < 0 || problem != null) {
			status.setText(index < 0 ? "Select the pair to update." : problem);
			return;
		}
		ComparisonConfig config = formConfig();
		pairs.set(index, config);
		pairList.setItem(index, describe(config));
		status.setText("");
	}

	private void removePair() {
		int index = pairList.getSelectionIndex();
		if (index >= 0) {
			// Removing at the same index from both lists keeps them aligned.
			pairs.remove(index);
			pairList.remove(index);
		}
	}

	/** The job: the listed pairs, or the form's pair when none is listed. */
	public ComparisonSet buildSet() {
		java.util.List<ComparisonConfig> configs = new ArrayList<>(pairs);
		// An invalid form adds nothing, so the set can be empty when no pair is listed.
		if (configs.isEmpty() && formProblem() == null) {
			configs.add(formConfig());
		}
		return new ComparisonSet(new CollectionPairs(configs));
	}

	private java.util.List<String> listIssues() {
		java.util.List<String> issues = new ArrayList<>();
		// Issues mirror buildSet: the form is checked only when it would be the job's only pair.
		if (pairs.isEmpty()) {
			String problem = formProblem();
			if (problem != null) {
				issues.add(problem);
			}
		}
		return issues;
	}

	private boolean isModified() {
		// Changes are compared in map form, so any change to a pair or to the form-only pair
		// counts.
		return savedState == null ? !pairs.isEmpty() : !savedState.equals(buildSet().toMap());
	}

	/** Compares every pair off the UI thread, then shows the results. */
	private void runCompare() {
		// The set is built here on the UI thread, because reading widgets is not allowed from the
		// worker thread.
		ComparisonSet set = buildSet();
		status.setText("Comparing...");
		new NamedThread(() -> {
			java.util.List<ComparisonStats> stats = new ArrayList<>();
			java.util.List<Connection> opened = new ArrayList<>();
			try {
				for (ComparisonConfig config : set.getCollectionPairs().getPairs()) {
					stats.add(compare(config, opened));
				}
			} finally {
				// Only the connections this run opened are closed; connections that were already
				// open are left alone.
				opened.forEach(Connection::close);
			}
			getDisplay().asyncExec(() -> {
				if (isDisposed()) {
					return;
				}
				results.setResults(stats);
				// A single pair without errors shows its counts, and any other result shows only
				// the number of pairs.
				status.setText(stats.size() == 1 && stats.get(0).getErrors().isEmpty() ? ComparisonCounts.of(stats.get(0)).toString()
						: "Compared " + stats.size() + (stats.size() == 1 ? " pair." : " pairs."));
			});
		}, "compare").start();
	}

	private ComparisonStats compare(ComparisonConfig config, java.util.List<Connection> opened) {
		try {
			Connection left = connect(config.getSourceConfig().getConnectionId(), opened);
			Connection right = connect(config.getTargetConfig().getConnectionId(), opened);
			// Closing the tab is the cancel signal for the runner.
			return runner.compare(left, right, config, this::isDisposed);
		} catch (Exception e) {
			Logger.warn(e, "Comparison failed");
			ComparisonStats stats = new ComparisonStats(config);
			stats.getErrors().add(e.getMessage() == null ? e.toString() : e.getMessage());
			return stats;
		}
	}

	/** The open connection with the id, else a new one (added to opened, closed after the run). */
	private static Connection connect(UUID id, java.util.List<Connection> opened) throws Exception {
		for (Connection connection : ConnectionManager.getInstance().getConnections()) {
			// An already open manager connection is reused first, then one this run has opened, so
			// several pairs on the same connection share a single new connection.
			if (connection.getId().equals(id) && connection.isConnected()) {
				return connection;
			}
		}
		for (Connection connection : opened) {
			if (connection.getId().equals(id)) {
				return connection;
			}
		}
		// A null id, or an id missing from the saved connections, fails with an
		// IllegalStateException, which compare turns into an error message.
		ConnectionInfo info = id == null ? null : ConnectionManager.getInstance().getConnectionInfo(id);
		if (info == null) {
			throw new IllegalStateException("The connection " + id + " is not among the saved connections.");
		}
		Connection connection = ConnectionManager.getInstance().getConnectionFactory().connect(info);
		opened.add(connection);
		return connection;
	}

	private static Connection openConnection(ConnectionInfo info) {
		if (info == null) {
			return null;
		}
		// Returns null both when the connection is not open and when it is not listed by the
		// manager.
		for (Connection connection : ConnectionManager.getInstance().getConnections()) {
			if (connection.getId().equals(info.getId()) && connection.isConnected()) {
				return connection;
			}
		}
		return null;
	}

	public ResultsPanel getResultsPanel() {
		return results;
	}

	@Override
	public TaskController getTaskController() {
		return controller;
	}
}
