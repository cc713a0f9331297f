package t3.utils.gui;

/** What a filter bar tells the content it filters. */
public interface FilterSettings {
	/** True while a filter text is in force. */
	boolean isFilterActive();

	/** The filter text; empty when none. */
	String getFilterText();
}
