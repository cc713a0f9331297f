/*
 * Checks that storageEngine, when present, is a document whose every entry is itself a document,
 * e.g. { wiredTiger: { } }; an absent option passes.
 */
package t3.eldanex.gui.index.support;

import java.util.Optional;

import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;

/** Checks storageEngine: a document of engine name to that engine's settings document. */
public final class StorageEngineValidator {

	private StorageEngineValidator() {
	}

	public static Optional<String> validate(RootDocument options) {
		DocumentField engines = options.getChild("storageEngine");
		if (engines == null) {
			return Optional.empty();
		}
		if (!engines.isComposite()) {
			return Optional.of("storageEngine must be a document, e.g. { wiredTiger: { } }.");
		}
		for (Object o : engines.getChildren()) {
			DocumentField engine = (DocumentField) o;
			// Only the document shape of each engine's settings is checked, not their contents;
			// the first engine whose settings are not a document is named in the message.
			if (!engine.isComposite()) {
				return Optional.of("The settings of storage engine '" + engine.getName() + "' must be a document.");
			}
		}
		return Optional.empty();
	}
}
