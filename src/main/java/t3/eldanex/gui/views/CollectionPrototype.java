/*
 * Ties a request for another collection tab to a TabDocument and reports whether it can still be
 * carried out.
 */
package t3.eldanex.gui.views;

import t3.utils.swt.tabs.TabDocument;

/**
 * A request to open another collection tab on the collection of the document's selected tab. It
 * is available while the document is open.
 */
public class CollectionPrototype {

	/** Whether the request can still be carried out. */
	public enum State {
		AVAILABLE, UNAVAILABLE;

		public boolean isAvailable() {
			return this == AVAILABLE;
		}
	}

	private final TabDocument document;

	public CollectionPrototype(TabDocument document) {
		this.document = document;
	}

	public TabDocument getDocument() {
		return document;
	}

	public State getState() {
		// Available only while the document exists, is not disposed and has a selected tab.
		return document != null && !document.isDisposed() && document.getSelection() != null ? State.AVAILABLE : State.UNAVAILABLE;
	}
}
