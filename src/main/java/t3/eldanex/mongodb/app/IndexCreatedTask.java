/*
 * Reflects an index creation in the connection tree on the UI thread and hands the result to the
 * caller's callbacks. It relies on `indexDropped` and the new index name filled in by
 * `CreateIndexTask`.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.UiTask;

class IndexCreatedTask extends UiTask {
	final AppController owner;
	final Connection connection;
	final String databaseName;
	final String collectionName;
	final boolean[] indexDropped;
	final String indexName;
	final String newIndexName;
	final IndexOptions options;
	final Function onSuccess;
	final Consumer onFailure;

	IndexCreatedTask(final AppController owner, final Connection connection, final String databaseName, final String collectionName, final boolean[] indexDropped, final String indexName, final String newIndexName, final IndexOptions options, final Function onSuccess, final Consumer onFailure) {
		this.owner = owner;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.indexDropped = indexDropped;
		this.indexName = indexName;
		this.newIndexName = newIndexName;
		this.options = options;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		CollectionNode collectionNode = this.owner.findCollectionNode(this.connection, this.databaseName, this.collectionName);

		// The dropped index's node is updated whether creation succeeded or not, since the drop
		// already happened on the server.
		if (this.indexDropped[0] && collectionNode != null) {
			List indexes = new ArrayList();
			IndexNode dropped = collectionNode.findIndex(this.indexName);

			if (dropped != null) {
				indexes.add(dropped);
				this.owner.appWindow.updateItems(indexes);
			}
		}

		if (!hasError()) {
			// A node is added only to a loaded collection that lacks it, so a repeated run does
			// not add a duplicate.
			if (collectionNode != null && collectionNode.isLoaded() && !collectionNode.containsIndex(this.newIndexName)) {
				// The new node takes its hidden flag from the options used to build the index and
				// is built with `collectionNode` as its parent.
				new IndexNode(new IndexInfo(this.newIndexName, this.options.isHidden()), collectionNode);
				this.owner.appWindow.getTabState().getTreeViewer().refresh(collectionNode, true);
				this.owner.appWindow.getTabState().getTreeViewer().update(collectionNode, null);
			}

			// Success always reaches `onSuccess` with the new name, even when the collection node
			// was not found.
			this.onSuccess.apply(this.newIndexName);
		} else {
			this.onFailure.accept(getError());
		}
	}
}
