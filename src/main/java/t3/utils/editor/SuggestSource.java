package t3.utils.editor;

import java.util.List;

/** Completions offered by a code editor (Ctrl+Space, or while typing when automatic). */
public interface SuggestSource {
	/** The words that may complete the text at the offset (the caret). */
	List<String> getSuggestions(String text, int offset);

	/** True when suggestions pop up while typing, not only on Ctrl+Space. */
	boolean isAutomatic();
}
