/*
 * Wraps one StyledText in a FillLayout composite and forwards content, selection, focus and
 * listener calls to it. StyledText calls colourLine for each line it paints. That pass applies
 * comment, string, keyword and number patterns in that order, and an earlier match claims its
 * characters so later ones cannot restyle them. Completion opens a popup shell below the caret
 * listing the suggest source's words. At most one popup exists, and it is disposed on Escape, on
 * insertion, on a new request and with the editor.
 */
package t3.utils.editor.code;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editor.EditorKind;
import t3.utils.editor.SuggestSource;

/**
 * A code editor: a monospaced StyledText that colours keywords, strings, numbers and comments of
 * its language, with an edit context menu and completions (Ctrl+Space) from a suggest source.
 */
public class CodeEditor extends Composite {
	/**
	 * Double- or single-quoted text with backslash escapes; the closing quote is optional, so an
	 * unclosed string is coloured to the end of the line.
	 */
	private static final Pattern STRING = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"?|'(?:[^'\\\\]|\\\\.)*'?");
	/**
	 * The leading word boundary lets a minus count only after a word character, so in "x = -5"
	 * only "5" is coloured, and digits inside a name such as "a1" are not matched at all.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\b-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?\\b");
	/**
	 * From the first -- or // on a line to its end.
	 */
	private static final Pattern COMMENT = Pattern.compile("(--|//).*$");
	private static final int MAX_LINES_HINT = 30;
	private static final Color COMMENT_COLOUR = new Color(new RGB(0x80, 0x80, 0x80));
	private static final Color STRING_COLOUR = new Color(new RGB(0x2a, 0x80, 0x2a));
	private static final Color KEYWORD_COLOUR = new Color(new RGB(0x7f, 0x00, 0x55));
	private static final Color NUMBER_COLOUR = new Color(new RGB(0x1c, 0x4f, 0xc0));

	private final StyledText text;
	private final EditorKind kind;
	private final int visibleLines;
	private final Menu contextMenu;
	private SuggestSource suggestSource;
	private Shell suggestPopup;

	/**
	 * @param visibleLines how many lines the editor asks room for (at most 30)
	 */
	public CodeEditor(Composite parent, int style, EditorKind kind, int visibleLines) {
		this(parent, style, kind, visibleLines, null);
	}

	public CodeEditor(Composite parent, int style, EditorKind kind, int visibleLines, SuggestSource suggestSource) {
		// Only the BORDER bit of the caller's style reaches the composite; e.g. BORDER | READ_ONLY
		// becomes BORDER.
		super(parent, style & SWT.BORDER);
		this.kind = kind;
		// Clamped to 1..30: 0 gives 1, and 50 gives 30.
		this.visibleLines = Math.min(Math.max(visibleLines, 1), MAX_LINES_HINT);
		this.suggestSource = suggestSource;
		setLayout(new FillLayout());
		text = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setFont(monospaced(getDisplay()));
		text.setLeftMargin(4);
		text.addLineStyleListener(this::colourLine);
		// Repaints the whole widget after each change, so colourLine styles every visible line
		// afresh.
		text.addListener(SWT.Modify, e -> text.redraw());
		text.addListener(SWT.KeyDown, this::onKey);
		contextMenu = createContextMenu();
		text.setMenu(contextMenu);
		addDisposeListener(e -> closeSuggestions());
	}

	private static Font monospaced(Display display) {
		Font font = JFaceResources.getTextFont();
		return font != null ? font : display.getSystemFont();
	}

	// ---- content -------------------------------------------------------------------------------

	public String getText() {
		return text.getText();
	}

	public void setText(String value) {
		text.setText(value == null ? "" : value);
	}

	/** The editor itself: {@link #getTextWidget()} gives its text widget. */
	public CodeEditor getViewer() {
		return this;
	}

	public StyledText getTextWidget() {
		return text;
	}

	public Menu getContextMenu() {
		return contextMenu;
	}

	public EditorKind getKind() {
		return kind;
	}

	/** Selects from start to end (caret at end). */
	public void setSelection(int start, int end) {
		int length = text.getCharCount();
		// Offsets past the end are clamped to the text length; e.g. (5, 99) on 10 characters
		// selects 5..10.
		text.setSelection(Math.min(start, length), Math.min(end, length));
		text.showSelection();
	}

	public void setSelectedRange(int start, int end) {
		setSelection(start, end);
	}

	public void selectRange(int start, int end) {
		setSelection(start, end);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		// Also made read-only, so a disabled editor cannot be typed into.
		text.setEditable(enabled);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		// Applies only when no height is imposed: the editor then asks for at least visibleLines
		// lines plus borders, e.g. 10 lines of 15 pixels with a 1-pixel border give 152.
		if (hHint == SWT.DEFAULT) {
			size.y = Math.max(size.y, text.getLineHeight() * visibleLines + 2 * getBorderWidth());
		}
		return size;
	}

	// ---- listeners -----------------------------------------------------------------------------

	/** Told of every change of the text. */
	public void addDocumentListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	public void addTextModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	public void addTextFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}

	public void addEditorFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}

	public void setSuggestSource(SuggestSource suggestSource) {
		this.suggestSource = suggestSource;
	}

	// ---- colouring -----------------------------------------------------------------------------

	private void colourLine(LineStyleEvent event) {
		String line = event.lineText;
		List<StyleRange> ranges = new ArrayList<>();
		// One flag per character of the line, shared by all passes; a pass may style only
		// characters that no earlier pass claimed.
		boolean[] taken = new boolean[line.length()];
		addMatches(ranges, taken, COMMENT.matcher(line), event.lineOffset, COMMENT_COLOUR, SWT.ITALIC);
		addMatches(ranges, taken, STRING.matcher(line), event.lineOffset, STRING_COLOUR, SWT.NORMAL);
		if (kind.getKeywords() != null) {
			addMatches(ranges, taken, kind.getKeywords().matcher(line), event.lineOffset, KEYWORD_COLOUR, SWT.BOLD);
		}
		addMatches(ranges, taken, NUMBER.matcher(line), event.lineOffset, NUMBER_COLOUR, SWT.NORMAL);
		// StyledText expects a line's styles in ascending, non-overlapping order, and the passes
		// add them out of order.
		ranges.sort((a, b) -> Integer.compare(a.start, b.start));
		event.styles = ranges.toArray(new StyleRange[0]);
	}

	/** Styles the matches that do not overlap earlier ones (a keyword inside a string stays a string). */
	private static void addMatches(List<StyleRange> ranges, boolean[] taken, Matcher matcher, int offset, Color colour,
			int fontStyle) {
		while (matcher.find()) {
			boolean free = true;
			// A match that overlaps claimed characters, even partly, is dropped entirely rather
			// than trimmed.
			for (int i = matcher.start(); i < matcher.end() && free; i++) {
				free = !taken[i];
			}
			if (free && matcher.end() > matcher.start()) {
				for (int i = matcher.start(); i < matcher.end(); i++) {
					taken[i] = true;
				}
				// Matcher positions are relative to the line; adding the line offset gives
				// document offsets.
				ranges.add(new StyleRange(offset + matcher.start(), matcher.end() - matcher.start(), colour, null, fontStyle));
			}
		}
	}

	// ---- context menu --------------------------------------------------------------------------

	private Menu createContextMenu() {
		Menu menu = new Menu(text);
		addMenuItem(menu, "Cu&t", text::cut);
		addMenuItem(menu, "&Copy", text::copy);
		addMenuItem(menu, "&Paste", text::paste);
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem(menu, "Select &All", text::selectAll);
		return menu;
	}

	private static void addMenuItem(Menu menu, String label, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, e -> action.run());
	}

	// ---- completions ---------------------------------------------------------------------------

	private void onKey(Event e) {
		if (e.character == ' ' && (e.stateMask & SWT.CTRL) != 0) {
			// Cancelling the key event keeps Ctrl+Space from typing a space.
			e.doit = false;
			showSuggestions();
		} else if (e.character == '.' && suggestSource != null && suggestSource.isAutomatic()) {
			// Deferred because KeyDown runs before the dot is inserted, so the suggestions see the
			// text with the dot in it.
			getDisplay().asyncExec(() -> {
				if (!text.isDisposed()) {
					showSuggestions();
				}
			});
		} else if (e.keyCode == SWT.ESC) {
			closeSuggestions();
		}
	}

	/** A list of the completions at the caret under it; Enter or a double click inserts one. */
	private void showSuggestions() {
		// Closes any earlier popup first, so at most one is open.
		closeSuggestions();
		if (suggestSource == null) {
			return;
		}
		int caret = text.getCaretOffset();
		List<String> words = suggestSource.getSuggestions(text.getText(), caret);
		if (words == null || words.isEmpty()) {
			return;
		}
		int start = caret;
		String all = text.getText();
		// Walks back over identifier characters to find the word being typed; e.g. with "db.coll"
		// and the caret at 7, wordStart is 3 and "coll" is replaced.
		while (start > 0 && Character.isJavaIdentifierPart(all.charAt(start - 1))) {
			start--;
		}
		int wordStart = start;
		Shell popup = new Shell(getShell(), SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new FillLayout());
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(popup, SWT.SINGLE | SWT.V_SCROLL);
		words.forEach(list::add);
		list.select(0);
		Runnable insert = () -> {
			int index = list.getSelectionIndex();
			if (index >= 0) {
				String word = list.getItem(index);
				// Replaces from wordStart up to the caret as it is now, then puts the caret right
				// after the inserted word.
				text.replaceTextRange(wordStart, text.getCaretOffset() - wordStart, word);
				text.setCaretOffset(wordStart + word.length());
			}
			closeSuggestions();
			text.setFocus();
		};
		list.addListener(SWT.DefaultSelection, e -> insert.run());
		list.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				insert.run();
			} else if (e.keyCode == SWT.ESC) {
				closeSuggestions();
				text.setFocus();
			}
		});
		Point at = text.toDisplay(text.getLocationAtOffset(caret));
		// Placed one line below the caret, 240 pixels wide and tall enough for the words plus one
		// row, at most 200 pixels; e.g. 5 words in 18-pixel rows give 108.
		popup.setBounds(at.x, at.y + text.getLineHeight(), 240, Math.min(200, list.getItemHeight() * (words.size() + 1)));
		popup.open();
		// Focus moves to the list, so arrows, Enter and Escape go to it instead of the editor.
		list.setFocus();
		suggestPopup = popup;
	}

	private void closeSuggestions() {
		// Works with no popup or an already disposed one; the field is cleared either way.
		if (suggestPopup != null && !suggestPopup.isDisposed()) {
			suggestPopup.dispose();
		}
		suggestPopup = null;
	}
}
