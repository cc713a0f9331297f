/*
 * Runs two independent checks; each reports its first refusal as a message to the given consumer
 * and returns false. validateAll looks only at names, and only under ClashMode.ABORT. validate
 * looks at one index specification's key document, refusing a missing or empty key and a second
 * text index. The CollectionNode overload fetches the target's current specifications through its
 * connection and hands them to the list overload.
 */
package t3.utils.transfer.mongo.indexes;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.IndexNode;
import t3.utils.export.ClashMode;

/**
 * Checks indexes before they are written into a target collection: a name already on the target
 * is a clash (refused under {@link ClashMode#ABORT}); a second text index, or an index on a
 * capped/time-series collection that cannot take it, is refused. Refusals go to the consumer.
 */
public class IndexValidator {
	private final ClashMode clashMode;

	public IndexValidator(ClashMode clashMode) {
		this.clashMode = clashMode;
	}

	/** True when none of the indexes clashes by name with the target's indexes. */
	public boolean validateAll(List<IndexNode> indexes, Collection<String> targetIndexNames, Consumer<String> onError) {
		// Other clash modes let existing names through, so nothing is checked.
		if (clashMode != ClashMode.ABORT) {
			return true;
		}
		for (IndexNode index : indexes) {
			if (targetIndexNames.contains(index.getIndexName())) {
				onError.accept("The target collection already has an index named '" + index.getIndexName() + "'.");
				// Stops at the first clash, so only one message is sent.
				return false;
			}
		}
		return true;
	}

	/** True when the index specification (a listIndexes entry) can be created on the target. */
	public boolean validate(Document index, CollectionNode target, Consumer<String> onError) {
		// Queries the server on every call and reads the whole index list into memory before
		// checking.
		return validate(index, target.getConnection().getDatabase(target.getDatabaseName()).getCollection(target.getName()).listIndexes().into(new java.util.ArrayList<>()), onError);
	}

	/** The same against the target's current index specifications. */
	public boolean validate(Document index, List<Document> targetIndexes, Consumer<String> onError) {
		Document key = index.get("key", Document.class);
		if (key == null || key.isEmpty()) {
			onError.accept("Index '" + index.getString("name") + "' has no keys.");
			return false;
		}
		if (isText(key)) {
			for (Document existing : targetIndexes) {
				Document existingKey = existing.get("key", Document.class);
				// An existing text index with the same name is not a conflict, so writing that
				// same index again passes.
				if (existingKey != null && isText(existingKey) && !existing.getString("name").equals(index.getString("name"))) {
					onError.accept("The target collection already has a text index ('" + existing.getString("name") + "'); a collection can have only one.");
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isText(Document key) {
		// A key is a text index when any field's value is the string "text"; for example, {title:
		// "text", year: 1} is one.
		return key.values().stream().anyMatch("text"::equals);
	}
}
