/*
 * Parses a text holding one or more SQL statements so they can be translated later. parse first
 * cuts the text into spans with split, then parses every span with jsqlparser and stores, for each
 * span, either a SqlStatement or the ParseFailure it produced. Nothing is thrown at that point
 * unless the text holds no statement. get and getAll pick statements by offset; they throw a
 * stored failure, or a translation error from SqlTranslator, only when the failing statement is
 * requested. spans and parsed are parallel lists with one index per statement.
 */
package t3.utils.query.sql;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.Statement;
import t3.utils.parsing.ParseFailure;
import t3.utils.query.sql.errors.SqlSyntaxException;

/**
 * Splits an SQL text into its statements (at semicolons outside quotes and comments) and parses
 * each with jsqlparser. A statement that does not parse reports its error, with the offset in the
 * whole text, when it is asked for.
 */
public final class SqlParser {

	private final String text;
	/**
	 * Each entry is {start, end}; end excludes the semicolon. Entries are in text order.
	 */
	private final List<int[]> spans = new ArrayList<>();
	private final List<Object> parsed = new ArrayList<>();

	private SqlParser(String text) {
		// Null is read as empty text, which then holds no statement.
		this.text = text == null ? "" : text;
	}

	/** Parses the text. Throws when the text holds no statement at all. */
	public static SqlParser parse(String text) throws ParseFailure {
		SqlParser parser = new SqlParser(text);
		parser.split();
		if (parser.spans.isEmpty()) {
			// Text that is empty or holds only blanks, comments or semicolons ends here, with
			// offset 0.
			throw new SqlSyntaxException("No SQL statement found.", 0);
		}
		for (int[] span : parser.spans) {
			parser.parsed.add(parser.parseSpan(span));
		}
		return parser;
	}

	/** Number of statements in the text. */
	public int size() {
		return spans.size();
	}

	/**
	 * The statement at the given offset of the text: the one holding the offset, else the last one
	 * before it, else the first one.
	 */
	public SqlStatement get(int offset) throws ParseFailure {
		int index = 0;
		for (int i = 0; i < spans.size(); i++) {
			// Spans are in text order, so this keeps the last span that starts at or before the
			// offset. With spans starting at 0 and 9, offset 5 picks the first, offsets 9 and 20
			// pick the second, and -1 falls back to the first.
			if (spans.get(i)[0] <= offset) {
				index = i;
			}
		}
		Object result = parsed.get(index);
		if (result instanceof ParseFailure) {
			throw (ParseFailure) result;
		}
		// A statement that cannot be translated is reported here too, at its start.
		SqlTranslator.translate((SqlStatement) result);
		return (SqlStatement) result;
	}

	/** All statements; throws the first statement's error if one does not parse. */
	public List<SqlStatement> getAll() throws ParseFailure {
		List<SqlStatement> all = new ArrayList<>();
		for (int[] span : spans) {
			// Each statement is fetched by its own start, so getAll stops at the first statement
			// that fails to parse or translate.
			all.add(get(span[0]));
		}
		return all;
	}

	private Object parseSpan(int[] span) {
		// The semicolon is left out of the text given to the parser.
		String sql = text.substring(span[0], span[1]);
		// end takes in the closing semicolon when one follows the span, e.g. the span [0,8) of
		// "SELECT 1;SELECT 2" gets end 9.
		int end = span[1] < text.length() && text.charAt(span[1]) == ';' ? span[1] + 1 : span[1];
		try {
			// Square brackets are read as quotes around names, matching how split and SqlNames
			// treat them.
			Statement statement = CCJSqlParserUtil.parse(sql, p -> p.withSquareBracketQuotation(true));
			return new SqlStatement(sql, span[0], end, statement);
		} catch (JSQLParserException e) {
			return failure(sql, span[0], e);
		} catch (RuntimeException e) {
			// Any other runtime error from the parser becomes a failure placed at the statement's
			// start, carrying that error's message.
			return new SqlSyntaxException(String.valueOf(e.getMessage()), span[0], e);
		}
	}

	private static ParseFailure failure(String sql, int base, JSQLParserException e) {
		Throwable cause = e;
		// The parser's ParseException may be wrapped, so the cause chain is walked to find it.
		while (cause != null && !(cause instanceof ParseException)) {
			cause = cause.getCause();
		}
		int offset = base;
		String message = e.getMessage();
		if (cause != null) {
			ParseException pe = (ParseException) cause;
			// In JavaCC parsers, currentToken is the last token accepted and its next is the token
			// that did not fit, so next gives the better position.
			Token token = pe.currentToken != null && pe.currentToken.next != null ? pe.currentToken.next : pe.currentToken;
			if (token != null && token.beginLine > 0) {
				// The token's line and column are relative to the statement, so the statement's
				// start is added to get an offset in the whole text.
				offset = base + offsetOf(sql, token.beginLine, token.beginColumn);
				// A token with no text is reported as the end of the statement.
				String near = token.image == null || token.image.isEmpty() ? "end of statement" : "\"" + token.image + "\"";
				message = "Syntax error near " + near + " at line " + token.beginLine + ", column " + token.beginColumn;
			}
		}
		if (message != null) {
			// Only the first line of the message is kept.
			int cut = message.indexOf('\n');
			message = cut > 0 ? message.substring(0, cut) : message;
		}
		return new SqlSyntaxException(message, offset, e);
	}

	/** Offset in the text of a 1-based line and column. */
	private static int offsetOf(String sql, int line, int column) {
		int offset = 0;
		for (int l = 1; l < line && offset < sql.length(); offset++) {
			if (sql.charAt(offset) == '\n') {
				l++;
			}
		}
		return Math.min(sql.length(), offset + Math.max(0, column - 1));
	}

	/** Finds the statement spans: [first non-blank char, semicolon or end). */
	private void split() {
		int n = text.length();
		int start = -1;
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			// A -- comment runs to the newline, which is left for the next round. A comment before
			// a statement does not move the statement's start.
			if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int close = text.indexOf("*/", i + 2);
				i = close < 0 ? n : close + 2;
				continue;
			}
			// A semicolon with nothing before it, as in ";;", adds no span.
			if (c == ';') {
				if (start >= 0) {
					spans.add(new int[] { start, i });
				}
				start = -1;
				i++;
				continue;
			}
			// Comments inside a statement stay in its span. Only the start is set here, by the
			// first non-blank character outside a comment.
			if (!Character.isWhitespace(c) && start < 0) {
				start = i;
			}
			// Quoted text is skipped up to the matching closing character (] for [), so a
			// semicolon inside 'a;b' or [a;b] does not split the statement. An unclosed quote runs
			// to the end of the text. The i++ after the loop steps over the closing character.
			if (c == '\'' || c == '"' || c == '`' || c == '[') {
				char close = c == '[' ? ']' : c;
				i++;
				while (i < n && text.charAt(i) != close) {
					i++;
				}
			}
			i++;
		}
		// The last statement needs no semicolon: "SELECT 1;SELECT 2" gives the spans [0,8) and
		// [9,17).
		if (start >= 0) {
			spans.add(new int[] { start, n });
		}
	}
}
