/*
 * Edits a database's stored JavaScript functions, kept as documents in its system.js collection.
 * The static methods do the database work and need no tab. loadFunctions reads names and code
 * sorted by _id, saveFunction upserts one function and drops its old name on a rename, and
 * dropFunctions deletes by name. The tab runs them through Background.run with a success and an
 * error handler, which update the table, fields and status. shown is the name whose code the
 * fields hold, and select is a name to reselect after the next refresh. save and delete report
 * changes to the main window when there is one and refresh directly otherwise.
 */
package t3.eldanex.gui.functions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.stats.Background;
import t3.eldanex.gui.users.EntriesTab;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.TabDocument;

/**
 * The stored JavaScript functions of a database (its system.js collection: {_id: name, value:
 * Code}): add, edit, rename and remove them. The tree's Functions folder follows.
 */
public class StoredFunctionsEditor extends EntriesTab {
	static final String SYSTEM_JS = "system.js";
	/**
	 * Name to code as last loaded, in sorted name order because LinkedHashMap keeps insertion
	 * order; save checks it for duplicate names.
	 */
	private final Map<String, String> functions = new LinkedHashMap<>();
	private final Text name;
	private final Text code;
	/**
	 * Name whose code the fields show, or null for a new unsaved function; save passes it as the
	 * old name, so a changed name becomes a rename.
	 */
	private String shown;
	/**
	 * Name to reselect when the next refresh completes; save sets it and refresh clears it once
	 * the table is rebuilt.
	 */
	private String select;

	private StoredFunctionsEditor(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database) {
		super(parent, appWindow, connection, database, "Function");
		name = field("Name:", SWT.NONE);
		code = field("Function:", SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		code.setFont(JFaceResources.getTextFont());
		note("e.g. function (a, b) { return a + b; }");
		// The table starts loading as soon as the tab is built.
		refresh();
	}

	public static StoredFunctionsEditor create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, String database) {
		return new StoredFunctionsEditor(parent, appWindow, connection, database);
	}

	private static MongoCollection<Document> systemJs(Connection connection, String database) {
		return connection.getDatabase(database).getCollection(SYSTEM_JS);
	}

	/** name -> code of the database's stored functions, sorted by name. */
	public static Map<String, String> loadFunctions(Connection connection, String database) {
		Map<String, String> result = new LinkedHashMap<>();
		for (Document function : systemJs(connection, database).find().sort(new Document("_id", 1))) {
			Object value = function.get("value");
			// Code and CodeWithScope give their code text, and the scope is not shown; any other
			// value falls back to String.valueOf, so a missing value reads "null".
			String text = value instanceof Code ? ((Code) value).getCode() : value instanceof CodeWithScope ? ((CodeWithScope) value).getCode() : String.valueOf(value);
			// _id is the function name; a non-string _id is shown through String.valueOf.
			result.put(String.valueOf(function.get("_id")), text);
		}
		return result;
	}

	/** Writes the function under name; a different oldName (a rename) is removed. */
	public static void saveFunction(Connection connection, String database, String oldName, String name, String code) {
		// The upsert inserts the function when no document has this _id and replaces it otherwise.
		// The new name is written before the old one is deleted, so a failure between the two
		// steps leaves both names rather than losing the function.
		systemJs(connection, database).replaceOne(Filters.eq("_id", name), new Document("_id", name).append("value", new Code(code)), new ReplaceOptions().upsert(true));
		// oldName null means a new function, and an equal name means an edit in place; neither has
		// anything to delete.
		if (oldName != null && !oldName.equals(name)) {
			systemJs(connection, database).deleteOne(Filters.eq("_id", oldName));
		}
	}

	public static void dropFunctions(Connection connection, String database, List<String> names) {
		// One $in delete removes every named function in a single call.
		systemJs(connection, database).deleteMany(Filters.in("_id", names));
	}

	@Override
	public void refresh() {
		setStatus("Loading...");
		Background.run(this, "storedFunctions", () -> loadFunctions(connection, databaseName), loaded -> {
			functions.clear();
			functions.putAll(loaded);
			table.removeAll();
			for (String function : functions.keySet()) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(function);
				item.setData(function);
				// Reselects the row named by select, such as the function just saved; select is
				// then cleared so it applies to this refresh only.
				if (function.equals(select)) {
					table.setSelection(item);
				}
			}
			select = null;
			// Updates the fields from the new selection, or empties them when no row matched.
			showSelected();
			setStatus(functions.size() + " stored function(s) in " + databaseName);
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void showSelected() {
		TableItem[] selection = table.getSelection();
		// Only the first selected row is shown; shown becomes null when nothing is selected.
		shown = selection.length == 0 ? null : (String) selection[0].getData();
		name.setText(shown == null ? "" : shown);
		code.setText(shown == null ? "" : functions.get(shown));
	}

	@Override
	protected void newEntry() {
		// Clearing the selection makes shown null, so the next save treats the name as new instead
		// of renaming the previous function.
		table.deselectAll();
		showSelected();
		code.setText("function () {\n\t\n}");
		name.setFocus();
	}

	@Override
	protected void save() {
		String functionName = name.getText().trim();
		if (functionName.isEmpty()) {
			setStatus("Please enter a function name.");
			return;
		}
		// Refuses to overwrite a different existing function, while keeping the same name (a plain
		// edit) passes. Example: editing f and saving it as g when g already exists stops here.
		if (!functionName.equals(shown) && functions.containsKey(functionName)) {
			setStatus("A function named '" + functionName + "' already exists.");
			return;
		}
		// Field values are read here on the UI thread; the task only sees these copies.
		String oldName = shown;
		String text = code.getText();
		select = functionName;
		setStatus("Saving...");
		Background.run(this, "saveFunction", () -> {
			saveFunction(connection, databaseName, oldName, functionName, text);
			return functionName;
		}, saved -> {
			// An unchanged name, or no main window, refreshes here. A new or renamed function is
			// instead reported to the main window with the saved name, and in that case this
			// method does no refresh itself.
			if (appWindow == null || saved.equals(oldName)) {
				refresh();
			} else if (oldName == null) {
				appWindow.addField(connection, databaseName, saved);
			} else {
				appWindow.putField(connection, databaseName, oldName, saved);
			}
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void delete() {
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getSelection()) {
			names.add((String) item.getData());
		}
		// Nothing selected, or a declined confirmation, ends here, so dropFunctions never gets an
		// empty list.
		if (names.isEmpty() || !MessageDialogs.confirm(getShell(), "Remove Functions", "Remove the function(s) " + String.join(", ", names) + " from " + databaseName + "?")) {
			return;
		}
		Background.run(this, "dropFunctions", () -> {
			dropFunctions(connection, databaseName, names);
			return names;
		}, dropped -> {
			// As in save, the tab refreshes itself only without a main window; otherwise the
			// window is told which names were dropped.
			if (appWindow == null) {
				refresh();
			} else {
				appWindow.removeFields(connection, databaseName, dropped);
			}
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	public Map<String, String> getFunctions() {
		return functions;
	}

	/**
	 * All three change notices ignore their arguments and reload the whole list.
	 */
	public void functionAdded(String functionName) {
		refresh();
	}

	public void functionRenamed(String oldName, String newName) {
		refresh();
	}

	public void functionsRemoved(List<String> names) {
		refresh();
	}
}
