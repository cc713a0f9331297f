package t3.utils;

import org.eclipse.swt.custom.CTabFolder;

/**
 * A tab whose result folder the main menu's tab actions (next/previous result tab, close) work on.
 */
public interface MenuHost {

	/** The result folder while it holds the focus, else null. */
	CTabFolder getResultsFolder();
}
