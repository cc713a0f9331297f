/*
 * A DocumentNode subclass that only changes newEmpty, so copies of an embedded document stay
 * EmbeddedDocument.
 */
package t3.utils.document;

/**
 * A document inside a document (e.g. an index's partialFilterExpression). The parent given to
 * the constructor is only remembered; add the field to it with addChild.
 */
public class EmbeddedDocument extends DocumentNode {

	public EmbeddedDocument(String name) {
		super(name);
	}

	/**
	 * Passes the parent on to the base constructor, which takes over the parent's root.
	 */
	public EmbeddedDocument(DocumentField parent, String name) {
		super(parent, name);
	}

	@Override
	protected AccessEditingSupport newEmpty() {
		return new EmbeddedDocument(name);
	}
}
