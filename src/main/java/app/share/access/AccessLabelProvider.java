/*
 * Custom-paints the Access column. For a SharedUserEntry it draws the right's display name and a
 * drop-down icon taken from the owning view, both vertically centred, with the icon pinned to the
 * right edge of the clip area; getStyledText supplies the text.
 */
package app.share.access;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import app.sharing.AccessRight;
import t3.utils.OsUtils;
import t3.utils.gui.ColorCache;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.swt.ItemUtils;

class AccessLabelProvider extends DelegatingStyledCellLabelProvider {

	final AccessTreeView accessTreeView;

	AccessLabelProvider(AccessTreeView accessTreeView, IStyledLabelProvider styledStringProvider) {
		super(styledStringProvider);
		this.accessTreeView = accessTreeView;
	}

	@Override
	protected void paint(Event event, Object element) {
		if (element instanceof SharedUserEntry) {
			int textMargin;
			// Linux gets a small negative text margin and other platforms a positive one, both
			// scaled through ItemUtils.
			if (OsUtils.isLinux()) {
				textMargin = -ItemUtils.scale(1);
			} else {
				textMargin = ItemUtils.scale(3);
			}
			String text = getStyledText(element).getString();
			// Centres on the icon height, e.g. a 24-pixel row and a 16-pixel icon give (24-16)/2 =
			// 4; a row shorter than the icon clamps to 0.
			int icTopOffset = Math.max(0, (event.height - accessTreeView.expandIcon.getBounds().height) / 2);

			// render text
			event.gc.drawText(text, event.x + textMargin, event.y + icTopOffset, true);
			// render icon

			int rowWidth = event.gc.getClipping().width;
			// Right-aligns the icon: with x 100, clip width 80 and icon width 16 it starts at 164.
			int startX = event.x + rowWidth - accessTreeView.expandIcon.getBounds().width;
			event.gc.drawImage(accessTreeView.expandIcon, startX, event.y + icTopOffset);

			if ((event.detail & SWT.SELECTED) != 0
					&& (!OsUtils.isWindows() || ThemeManager.INSTANCE.isDarkTheme())) {
				event.gc.setForeground(ColorCache.getColor(193, 192, 192));
			} else {
				event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
			}

			return;

		}
		super.measure(event, element);
	}

	@Override
	protected StyledString getStyledText(Object element) {
		AccessRight type = null;
		if (element instanceof SharedUserEntry) {
			SharedUserEntry treeObject = (SharedUserEntry) element;
			type = treeObject.getRight();
		}
		// A leading space separates the name from the cell edge; other elements and a null right
		// yield an empty string.
		if (type != null) {
			return new StyledString(" " + type.getDisplayName());
		}
		return new StyledString("");
	}

}
