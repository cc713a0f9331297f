/*
 * Renders a field's value as JSON, using the output mode the document parser is set to use.
 */
package t3.utils.convert;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;

import t3.utils.document.DocumentField;
import t3.utils.mongo.BsonConverter;
import t3.utils.mongo.json.parser.DocumentParser;

/** A field's value as JSON text (documents and arrays with everything in them). */
public class FieldConverter {

	public String convert(DocumentField field) {
		Object value = BsonConverter.toValue(field);
		String json = new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(DocumentParser.getValueFormat().toJsonMode()).build());
		// {"v": VALUE} -> VALUE
		return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
	}
}
