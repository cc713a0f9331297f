/*
 * Gives SubTabFolder a type of its own, passing its arguments through and adding no behaviour.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.SubTabFolder;

/** The history and saved-query tabs of the query manager dialog. */
public class ManagedTabFolder extends SubTabFolder {

	public ManagedTabFolder(Composite parent, boolean border) {
		super(parent, border);
	}
}
