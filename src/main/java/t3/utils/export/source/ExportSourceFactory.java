/*
 * Turns saved maps and selected connection-tree nodes into ExportSource objects, choosing between
 * ExportView and ExportCollection.
 */
package t3.utils.export.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.export.sources.ExportCollection;
import t3.utils.export.sources.ExportView;

/** Builds job sources from saved maps and from tree nodes. */
public final class ExportSourceFactory {

	private ExportSourceFactory() {
	}

	/** The source a map written by ExportSource.toMap describes. */
	public static ExportSource create(ExportSourceType type, Map map) {
		Object id = map.get("connectionId");
		// The id may be stored as a UUID or as its text; when it is absent, the connection is
		// null.
		UUID connectionId = id == null ? null : id instanceof UUID ? (UUID) id : UUID.fromString(id.toString());
		String database = (String) map.get("database");
		String collection = (String) map.get("collection");
		// Every type other than VIEW becomes a collection source.
		return type == ExportSourceType.VIEW ? new ExportView(connectionId, database, collection)
				: new ExportCollection(connectionId, database, collection);
	}

	/** The collections and views among the selected tree nodes, as sources (other nodes are left out). */
	public static List<ExportSource> fromTreeNodes(List<?> nodes) {
		List<ExportSource> sources = new ArrayList<>();
		if (nodes == null) {
			return sources;
		}
		for (Object node : nodes) {
			// Nodes that are already sources are kept as they are. Schema sources become views,
			// and collection nodes become collections unless they are function nodes. Function
			// nodes and all other nodes are dropped.
			if (node instanceof ExportSource) {
				sources.add((ExportSource) node);
			} else if (node instanceof SchemaSource) {
				SchemaSource view = (SchemaSource) node;
				sources.add(new ExportView(view.getConnection(), view.getDatabaseName(), view.getName()));
			} else if (node instanceof CollectionNode && !(node instanceof FunctionNode)) {
				CollectionNode collection = (CollectionNode) node;
				sources.add(new ExportCollection(collection.getConnection(), collection.getDatabaseName(), collection.getName()));
			}
		}
		return sources;
	}
}
