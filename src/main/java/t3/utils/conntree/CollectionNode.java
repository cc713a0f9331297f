/*
 * Tree item for a collection. It owns its index nodes and reads its server-side details from the
 * connection's cached database contents rather than querying the server. Index nodes register
 * themselves through addIndex when built, and syncIndexes reconciles the list with a fresh
 * listIndexes result. indexesLoaded marks that the list has been filled at least once, and clear
 * resets it so the next expand lists the indexes again. A rename goes to the server before the
 * node's own name changes.
 */
package t3.utils.conntree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.CollectionInfo;
import t3.utils.connman.Connection;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.folders.DatabaseObjectNode;

/** A collection (or system collection) with its indexes, loaded on first expand. */
public class CollectionNode extends DataSource {
	private final boolean capped;
	private final List<IndexNode> indexes = new ArrayList<>();
	private boolean indexesLoaded;

	public CollectionNode(String name, Boolean capped, DatabaseObjectNode folder) {
		super(name, folder);
		// A null capped flag counts as not capped.
		this.capped = Boolean.TRUE.equals(capped);
	}

	public CollectionNode(String name, DatabaseObjectNode folder) {
		this(name, false, folder);
	}

	public boolean isCapped() {
		return capped;
	}

	/** What the server listed about the collection (null when not loaded or not listed). */
	public CollectionInfo getCollectionInfo() {
		Connection connection = getConnection();
		// Only the cached contents are read; nothing is fetched from the server here.
		DatabaseContents contents = connection == null ? null : connection.getCachedContents(getDatabaseName());
		return contents == null ? null : contents.getInfo(getName());
	}

	/** Shown in the tree but not (yet) listed by the server, e.g. a bucket's empty collections. */
	public boolean isPlaceholder() {
		Connection connection = getConnection();
		DatabaseContents contents = connection == null ? null : connection.getCachedContents(getDatabaseName());
		// False when the contents are not cached yet, so a node counts as a placeholder only once
		// a listing exists that lacks it.
		return contents != null && contents.getInfo(getName()) == null;
	}

	@Override
	public boolean isReadOnly() {
		// System collections are read-only whatever the connection says; other collections follow
		// the connection's read-only setting.
		return Connection.isSystemCollection(getDatabaseName(), getName()) || (getConnectionInfo() != null && getConnectionInfo().isReadOnly());
	}

	public boolean isTimeSeries() {
		CollectionInfo info = getCollectionInfo();
		return info != null && info.isTimeSeries();
	}

	@Override
	public String getKind() {
		return "collection";
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	// ---- indexes

	void addIndex(IndexNode index) {
		// Called from the IndexNode constructor. A node with the same name replaces the old one,
		// so re-creating an index node never duplicates it.
		indexes.removeIf(existing -> existing.getName().equals(index.getName()));
		indexes.add(index);
		indexesLoaded = true;
	}

	public List<IndexNode> getIndexes() {
		// Returns the live list, so changes a caller makes go straight into this node's index
		// list.
		return indexes;
	}

	public List<IndexNode> getIndexNodes() {
		return indexes;
	}

	public boolean isIndexesLoaded() {
		return indexesLoaded;
	}

	public boolean areIndexesLoaded() {
		return indexesLoaded;
	}

	public boolean isLoaded() {
		return indexesLoaded;
	}

	/** Drops the index nodes; they are listed again on the next expand. */
	public void clear() {
		indexes.clear();
		indexesLoaded = false;
	}

	public IndexNode findIndex(String indexName) {
		for (IndexNode index : indexes) {
			if (index.getName().equals(indexName)) {
				return index;
			}
		}
		return null;
	}

	public boolean containsIndex(String indexName) {
		return findIndex(indexName) != null;
	}

	public void removeIndex(IndexNode index) {
		indexes.remove(index);
	}

	/** Reads the index's definition again (e.g. after hiding it). */
	public void refreshIndex(IndexNode index) {
		Connection connection = getConnection();
		if (connection == null) {
			return;
		}
		// Asks the server for the full index list and copies the matching entry into the existing
		// node, so the node object itself stays in the tree.
		for (IndexInfo info : connection.getIndexes(getDatabaseName(), getName())) {
			if (info.getName().equals(index.getName())) {
				index.setIndexInfo(info);
			}
		}
	}

	/** After a drop: the index nodes follow the indexes the server lists now. */
	public void updateIndex(IndexNode index) {
		Connection connection = getConnection();
		if (connection != null) {
			syncIndexes(connection.getIndexes(getDatabaseName(), getName()));
		}
	}

	/** Drops the nodes of indexes not in the list, adds the new ones and updates the others. */
	public void syncIndexes(List<IndexInfo> infos) {
		// Iterates over a copy because removeIndex changes the list being walked.
		for (IndexNode node : new ArrayList<>(indexes)) {
			if (infos.stream().noneMatch(info -> info.getName().equals(node.getName()))) {
				removeIndex(node);
			}
		}
		for (IndexInfo info : infos) {
			IndexNode node = findIndex(info.getName());
			if (node == null) {
				// The new node adds itself to this collection in its constructor, so the result
				// need not be kept.
				new IndexNode(info, this);
			} else {
				node.setIndexInfo(info);
			}
		}
		// Set even for an empty list, so a collection with no indexes still counts as loaded.
		indexesLoaded = true;
	}

	@Override
	public void rename(String newName) {
		Connection connection = getConnection();
		if (connection != null) {
			// The old name is read here before super.rename replaces it; without a connection,
			// only the tree label changes.
			connection.renameCollection(getDatabaseName(), getName(), newName);
		}
		super.rename(newName);
	}

	@Override
	public StyledString getStyledLabel() {
		StyledString label = new StyledString(getName());
		if (capped) {
			label.append(" (capped)", StyledString.DECORATIONS_STYLER);
		}
		return label;
	}
}
