/*
 * Adds nothing to SubTabFolder; both constructor arguments go straight to it.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.SubTabFolder;

/** The unit tabs of the data masking tab. */
public class ExtendedTabFolder extends SubTabFolder {

	public ExtendedTabFolder(Composite parent, boolean border) {
		super(parent, border);
	}
}
