/*
 * Wraps a StyledText in a composite with a fill layout and recolours the whole text after every
 * setText or setFormat call. highlight scans the text with one regex chosen by the format, turns
 * each match into a StyleRange, and then replaces all ranges at once. Each viewer creates its own
 * monospace font and disposes it together with the text widget.
 */
package t3.utils.format.viewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.format.DataFormat;

/**
 * A read-only (unless made editable) text in a monospace font, with the keys and strings of JSON
 * or the keywords of SQL coloured.
 */
public class TextViewer extends Composite {

	private static final Set<String> SQL_WORDS = Set.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "ORDER",
			"BY", "GROUP", "HAVING", "LIMIT", "OFFSET", "AS", "IN", "IS", "NULL", "LIKE", "JOIN", "ON", "ASC",
			"DESC", "DISTINCT", "COUNT", "BETWEEN", "LEFT", "RIGHT", "INNER", "OUTER", "UNION", "ALL");
	/**
	 * Matches double-quoted strings with an optional trailing colon that marks a key,
	 * single-quoted strings, and integers or decimals. For example, "name": is a key, "x" is a
	 * string and 12.5 is a number.
	 */
	private static final Pattern JSON_TOKEN = Pattern.compile("\"(\\\\.|[^\"\\\\])*\"(\\s*:)?|'(\\\\.|[^'\\\\])*'|\\b-?\\d+(\\.\\d+)?\\b");
	/**
	 * Matches SQL string literals, where '' is an escaped quote, and bare words; only words in
	 * SQL_WORDS are coloured.
	 */
	private static final Pattern SQL_TOKEN = Pattern.compile("'(''|[^'])*'|\\b[A-Za-z_]+\\b");

	private final StyledText text;
	private DataFormat format;

	public TextViewer(Composite parent, int style, DataFormat format, int margin) {
		super(parent, style);
		setLayout(new FillLayout());
		this.format = format;
		text = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		text.setMargins(margin, margin, margin, margin);
		// Takes the height of the system font, so the monospace text matches the size of the rest
		// of the interface.
		text.setFont(new Font(getDisplay(), "Monospace",
				getDisplay().getSystemFont().getFontData()[0].getHeight(), SWT.NORMAL));
		// The viewer created this font itself, so it frees the font when the text widget is
		// disposed.
		text.addDisposeListener(e -> text.getFont().dispose());
	}

	public DataFormat getFormat() {
		return format;
	}

	public void setFormat(DataFormat format) {
		this.format = format;
		highlight();
	}

	public void setText(String value) {
		text.setText(value == null ? "" : value);
		highlight();
	}

	public String getText() {
		return text.getText();
	}

	public void setEditable(boolean editable) {
		// Only the editable flag changes; typed edits are not recoloured until the next setText or
		// setFormat call.
		text.setEditable(editable);
	}

	private void highlight() {
		String value = text.getText();
		Color key = getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
		Color string = getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
		Color number = getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
		List<StyleRange> ranges = new ArrayList<>();
		Matcher m = (format == DataFormat.SQL ? SQL_TOKEN : JSON_TOKEN).matcher(value);
		while (m.find()) {
			String token = m.group();
			Color color;
			int style = SWT.NORMAL;
			if (format == DataFormat.SQL) {
				if (token.startsWith("'"))
					color = string;
				else if (SQL_WORDS.contains(token.toUpperCase())) {
					color = key;
					style = SWT.BOLD;
				} else
					continue;
			} else if (token.startsWith("\"") || token.startsWith("'"))
				color = token.endsWith(":") ? key : string;
			else
				color = number;
			StyleRange r = new StyleRange(m.start(), token.length(), color, null);
			r.fontStyle = style;
			ranges.add(r);
		}
		// Replaces all earlier ranges, so colours left from the previous text or format disappear.
		text.setStyleRanges(ranges.toArray(new StyleRange[0]));
	}
}
