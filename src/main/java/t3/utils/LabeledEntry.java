/*
 * Holds a fixed icon, label and id for one row; the entry only keeps a reference to the icon and
 * never disposes it.
 */
package t3.utils;

import org.eclipse.swt.graphics.Image;

/** A list or tree row with an icon, a label and an id. */
public class LabeledEntry {

	private final Image icon;
	private final String name;
	private final String id;

	public LabeledEntry(Image icon, String name, String id) {
		this.icon = icon;
		this.name = name;
		this.id = id;
	}

	public Image getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
