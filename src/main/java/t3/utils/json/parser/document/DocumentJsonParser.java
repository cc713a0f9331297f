package t3.utils.json.parser.document;

import t3.utils.json.parser.text.JsonTextParser;

/** Reads a JSON document into a field tree (JsonTextParser under the name some callers use). */
public class DocumentJsonParser extends JsonTextParser {
}
