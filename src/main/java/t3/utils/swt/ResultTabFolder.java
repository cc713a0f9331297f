/*
 * Gives SubTabFolder a type of its own, passing its arguments through and adding no behaviour.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.SubTabFolder;

/** The result, query and explain tabs of the SQL tab. */
public class ResultTabFolder extends SubTabFolder {

	public ResultTabFolder(Composite parent, boolean border) {
		super(parent, border);
	}
}
