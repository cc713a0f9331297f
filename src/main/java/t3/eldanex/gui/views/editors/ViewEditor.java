/*
 * Extends the aggregation editor with a name row and a button that writes the edited stages to the
 * server as a view. existingName decides the mode: when null, a new view is created on the source
 * collection; otherwise the existing view's pipeline is replaced with collMod. The name field can
 * be edited in create mode only. After a successful save, the collection tree of the database is
 * refreshed so the view shows there.
 */
package t3.eldanex.gui.views.editors;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.MongoDatabase;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.aggregation.editor.AggregationEditor;
import t3.eldanex.gui.aggregation.model.AggregationPipeline;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.ClosableTab;

/**
 * Creates a view on a collection, or edits an existing view's pipeline: the aggregation editor
 * (Run previews the pipeline on the source) with the view's name and Save View.
 */
public class ViewEditor extends AggregationEditor {
	/**
	 * Null in create mode, otherwise the server-side name of the view being edited.
	 */
	private final String existingName;
	private final Text nameText;

	public ViewEditor(Composite parent, int style, Connection connection, String databaseName, String sourceName,
			String existingName, ConnectionTreeActions appWindow, ClosableTab tabItem) {
		super(parent, style, connection, databaseName, sourceName, appWindow, tabItem);
		this.existingName = existingName;
		Composite row = new Composite(this, SWT.NONE);
		row.setLayout(new org.eclipse.swt.layout.GridLayout(3, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// toolBar is created by AggregationEditor; moving the row above it puts the name first.
		row.moveAbove(toolBar);
		new Label(row, SWT.NONE).setText("View name:");
		nameText = new Text(row, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(existingName == null ? "" : existingName);
		// An existing view keeps its name; only the pipeline can change.
		nameText.setEditable(existingName == null);
		org.eclipse.swt.widgets.Button save = new org.eclipse.swt.widgets.Button(row, SWT.PUSH);
		save.setText(existingName == null ? "Create View" : "Save View");
		save.addListener(SWT.Selection, e -> saveView());
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setText(existingName == null ? "Create View on " + databaseName + "." + sourceName : "Edit View " + databaseName + "." + existingName);
		}
		// Needed because the row was added after the superclass had laid out its children.
		layout(true, true);
	}

	public boolean isExistingView() {
		return existingName != null;
	}

	/** The name of the view (as on the server when it exists, else as typed). */
	public String getViewName() {
		// The typed name is trimmed, so a name of only spaces counts as empty.
		return existingName != null ? existingName : nameText.getText().trim();
	}

	/** Creates the view (or changes the existing view's pipeline) from the stages shown. */
	public void saveView() {
		String name = getViewName();
		if (name.isEmpty()) {
			showError("Enter the view's name");
			return;
		}
		List<Document> stages;
		try {
			// Stages that do not parse stop the save before anything is sent.
			stages = getPipeline().toDocuments();
		} catch (AggregationPipeline.StageException e) {
			showError(e.getMessage());
			return;
		}
		try {
			MongoDatabase database = getConnection().getDatabase(getDatabaseName());
			if (existingName != null) {
				// collMod on a view replaces both its source and its pipeline; the source stays
				// the collection this editor was opened on.
				database.runCommand(new Document("collMod", name).append("viewOn", getCollectionName()).append("pipeline", stages));
			} else {
				database.createView(name, getCollectionName(), stages);
			}
		} catch (RuntimeException e) {
			showError((existingName != null ? "The view could not be changed: " : "The view could not be created: ") + e.getMessage());
			return;
		}
		// Clears any earlier error text before showing the success status.
		showError("");
		showStatus(existingName != null ? "View " + name + " saved" : "View " + name + " created");
		// appWindow is optional; without it the tree is not refreshed.
		if (appWindow != null) {
			appWindow.refreshCollections(getConnection(), getDatabaseName());
		}
	}
}
