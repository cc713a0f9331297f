/*
 * Runs off the UI thread. It reads the view's definition, checks the new name, creates the copy,
 * drops the original and then updates the connection's cached view list.
 */
package t3.eldanex.mongodb.app;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.MongoDatabase;

import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.connman.Connection;
import t3.utils.connman.ViewDefinition;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Renames a view. A server cannot rename a view in place, so the view is created again under the
 * new name with the same source and pipeline, then the old one is dropped. The connection's view
 * list follows.
 */
class RenameViewTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final DatabaseNode database;
	final SchemaSource view;
	final String newName;

	RenameViewTask(final AppController owner, final Connection connection, final DatabaseNode database, final SchemaSource view, final String newName) {
		this.owner = owner;
		this.connection = connection;
		this.database = database;
		this.view = view;
		this.newName = newName;
	}

	@Override
	public void doInBackground() {
		ViewDefinition def = this.view.getDefinition();
		MongoDatabase db = this.connection.getDatabase(this.database.getName());
		// A null or blank name is refused before anything changes on the server.
		if (this.newName == null || this.newName.trim().isEmpty()) {
			throw new IllegalArgumentException("The view name must not be empty.");
		}
		// listCollectionNames covers collections and views alike; only an exact match of the new
		// name is refused here.
		if (db.listCollectionNames().into(new ArrayList<>()).contains(this.newName)) {
			throw new IllegalArgumentException("A collection or view named '" + this.newName + "' already exists.");
		}
		// The stored stages are copied in order into a Bson list for createView.
		List<Bson> pipeline = new ArrayList<>();
		for (Document stage : def.pipeline) {
			pipeline.add(stage);
		}
		// The new view is created before the old one is dropped, so a failed create leaves the old
		// view in place.
		db.createView(this.newName, def.viewOn, pipeline);
		db.getCollection(this.view.getName()).drop();
		// The cached definitions change only after both server steps succeeded. The new entry
		// keeps the original source and stages under the new name.
		this.connection.removeView(this.database.getName(), this.view.getName());
		this.connection.addView(this.database.getName(), new ViewDefinition(this.newName, def.viewOn, def.pipeline));
	}
}
