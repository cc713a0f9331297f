/*
 * Passes parent and style straight to Composite and adds no behaviour of its own.
 */
package eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * The composite that hosts the global toolbar when the shell has no native toolbar.
 */
class ToolBarContainer extends Composite {

	ToolBarContainer(Composite parent, int style) {
		super(parent, style);
	}
}
