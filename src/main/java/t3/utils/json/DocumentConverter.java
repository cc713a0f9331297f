package t3.utils.json;

import java.util.Map;

import org.bson.Document;

import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;
import t3.utils.mongo.BsonConverter;

/** Between the driver's documents and the program's field trees (see BsonConverter). */
public final class DocumentConverter {

	private DocumentConverter() {
	}

	/** The fields of a document field (or root document) as a driver document. */
	public static Document toBsonDocument(DocumentField document) {
		// A null field gives an empty Document; only the field's direct children become top-level
		// members.
		return BsonConverter.toDocument(document);
	}

	public static Document toDocument(DocumentField document) {
		return toBsonDocument(document);
	}

	/** A driver document as a field tree. */
	public static RootDocument toRootDocument(Map<String, ?> document) {
		return BsonConverter.toRootDocument(document);
	}
}
