/*
 * Immutable holder for a tab's text, tool tip and optional image, applied by
 * ClosableTab.setTabInfo.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.graphics.Image;

/** The text, tool tip and image a tab shows. */
public final class TabInfo {

	private final String text;
	private final String toolTip;
	private final Image image;

	public TabInfo(String text, String toolTip) {
		this(text, toolTip, null);
	}

	public TabInfo(String text, String toolTip, Image image) {
		this.text = text;
		this.toolTip = toolTip;
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public String getToolTip() {
		return toolTip;
	}

	public Image getImage() {
		return image;
	}
}
