/*
 * Per-language keyword regexes, compiled once per constant. SQL matches case-insensitively through
 * (?i), while JAVA_JSON is case-sensitive. PLAIN has no pattern, so CodeEditor skips its keyword
 * pass.
 */
package t3.utils.editor;

import java.util.regex.Pattern;

/** The language a {@link t3.utils.editor.code.CodeEditor} colours: which words are keywords. */
public enum EditorKind {
	/**
	 * Word boundaries leave keywords inside longer names uncoloured, like "order" in "orders".
	 */
	SQL("(?i)\\b(select|from|where|and|or|not|in|is|null|like|between|group|by|order|asc|desc|having|limit|offset|"
			+ "as|distinct|join|inner|left|right|outer|on|count|sum|avg|min|max|case|when|then|else|end|true|false)\\b"),
	JAVA_JSON("\\b(true|false|null|new|ObjectId|ISODate|NumberLong|NumberInt|NumberDecimal|Timestamp|BinData|UUID|"
			+ "Date|MinKey|MaxKey|RegExp|undefined)\\b"),
	PLAIN(null);

	private final Pattern keywords;

	EditorKind(String keywordRegex) {
		this.keywords = keywordRegex == null ? null : Pattern.compile(keywordRegex);
	}

	/** The keyword pattern; null when the language has none. */
	public Pattern getKeywords() {
		return keywords;
	}
}
