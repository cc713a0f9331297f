/*
 * Builds a tab that copies documents from a collection of one saved connection into a collection
 * of another. The form holds source fields without a drop option, a JSON filter text, and target
 * fields with a drop option. Unlike the file panels, readForm builds a new CollectionImportConfig
 * instead of updating the old one. A config reference taken before the last readForm therefore no
 * longer matches the form.
 */
package t3.utils.export.imports;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.task.CollectionImportItem;
import t3.task.Task;
import t3.task.TaskConfig;
import t3.utils.connman.Connection;
import t3.utils.export.jobs.CollectionImportConfig;
import t3.utils.export.jobs.MongoTarget;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/** The collection import tab: the documents of a collection of any saved connection (with a filter) into a collection. */
public class CollectionImportPanel extends ConfigTab<CollectionImportConfig> {

	private final MongoTargetFields source;
	private final Text filter;
	private final MongoTargetFields target;

	CollectionImportPanel(Composite parent, String name, CollectionImportConfig config) {
		super(parent, name, config);
		source = new MongoTargetFields(form, "Source", true, false);
		// The empty initial filter is replaced by showConfig below.
		filter = textField("Filter (JSON):", "");
		target = new MongoTargetFields(form, "Target", true, true);
		showConfig();
	}

	/** A new import into the collection chosen in the tree (any may be null). */
	public static CollectionImportPanel create(TabDocument document, ClosableTab tab, Connection connection, String database,
			String collection) {
		// Nulls become a null connection id and empty names, with drop off; the source starts as
		// an empty MongoTarget.
		MongoTarget to = new MongoTarget(connection == null ? null : connection.getUuid(), database == null ? "" : database,
				collection == null ? "" : collection, false);
		return new CollectionImportPanel(document, "Collection Import", new CollectionImportConfig(new MongoTarget(), "", to));
	}

	/** The tab of a saved task. */
	public static CollectionImportPanel create(TabDocument document, ClosableTab tab, String name, TaskConfig config) {
		return new CollectionImportPanel(document, name,
				config instanceof CollectionImportConfig ? (CollectionImportConfig) config : new CollectionImportConfig());
	}

	@Override
	protected void showConfig() {
		source.set(config.getSource());
		filter.setText(config.getFilter());
		target.set(config.getTarget());
	}

	@Override
	protected void readForm() {
		// The filter text is passed untrimmed, unlike the source and target names, which
		// MongoTargetFields.get trims.
		config = new CollectionImportConfig(source.get(), filter.getText(), target.get());
	}

	@Override
	protected Task newTask(String name, CollectionImportConfig config) {
		return new CollectionImportItem(name, config);
	}
}
