package t3.utils.gui;

/** Which part of a tab has the keyboard focus, for cycling with the keyboard. */
public enum FocusArea {
	/** The tab as a whole: focus cycling is left to the tab folder. */
	TOP_LEVEL_TAB,
	/** The tab's own inner tabs or steps. */
	STAGES,
	/** The tab's results area. */
	RESULTS_TAB
}
