/*
 * Lists the stored functions by reading every document of the database's system.js collection and
 * naming a FunctionNode after each _id. load moves this server read onto a background thread.
 */
package t3.utils.conntree.folders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;

/** The Functions folder: the stored JavaScript functions (documents of system.js). */
public class FunctionsNode extends DatabaseObjectNode {

	public FunctionsNode(DatabaseNode database) {
		super(database, "Functions", "$Functions");
	}

	/** Reads the items from the server on the calling thread. */
	@Override
	public void populate() {
		List<String> names = new ArrayList<>();
		for (Document doc : getConnection().getDatabase(getDatabaseName()).getCollection("system.js").find()) {
			// String.valueOf turns an _id of any type into text, and a missing _id becomes the
			// text "null".
			names.add(String.valueOf(doc.get("_id")));
		}
		sync(names, name -> new FunctionNode(name, this));
	}

	@Override
	public void load(Consumer consumer) {
		loadInBackground(consumer);
	}
}
