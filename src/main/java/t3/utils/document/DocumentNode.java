/*
 * Composite field of type DOCUMENT; its newEmpty override makes copy() return a DocumentNode
 * rather than the base class.
 */
package t3.utils.document;

/** A field whose value is a document (its children are the document's fields). */
public class DocumentNode extends AccessEditingSupport {

	public DocumentNode(String name) {
		super(name, FieldType.DOCUMENT);
	}

	public DocumentNode(DocumentField parent, String name) {
		super(parent, name, FieldType.DOCUMENT);
	}

	@Override
	protected AccessEditingSupport newEmpty() {
		return new DocumentNode(name);
	}
}
