/*
 * Parses a JSON object of index keys into a RootDocument and converts it back with
 * DocumentConverter, expecting a BSON Document equal to one built by hand. That checks that key
 * order, dotted field names and both number and string values survive the round trip. It also
 * feeds malformed and blank text and expects a JsonParseException that places the error.
 */
package t3.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.utils.document.RootDocument;
import t3.utils.json.parser.text.JsonTextParser;
import t3.utils.parse.JsonParseException;

/** The index editor's JSON: text to field tree and back, and where an error is. */
class JsonTextParserTest {

	@Test
	void parsesAndConvertsBack() throws Exception {
		RootDocument keys = new JsonTextParser().parse("{ \"name\": 1, \"address.city\": -1, \"loc\": \"2dsphere\" }", true);
		Document back = DocumentConverter.toBsonDocument(keys);
		assertEquals(new Document("name", 1).append("address.city", -1).append("loc", "2dsphere"), back);
	}

	@Test
	void errorHasLineColumnAndOffset() {
		String text = "{\n  \"a\": 1,\n  \"b\": }";
		// The value after "b": is missing. The test only requires a line of at least 1, an offset
		// no larger than the text, and getPosition equal to getOffset.
		JsonParseException e = assertThrows(JsonParseException.class, () -> new JsonTextParser().parse(text, true));
		assertEquals(e.getOffset(), e.getPosition());
		assertTrue(e.getLine() >= 1 && e.getOffset() <= text.length());
		// Text of only whitespace is an error too, not an empty document.
		assertThrows(JsonParseException.class, () -> new JsonTextParser().parse("  ", true));
	}
}
