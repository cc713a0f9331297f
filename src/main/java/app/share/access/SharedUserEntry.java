/*
 * Tree row for one shared user: an icon, a display name, an id passed to LabeledEntry, and a
 * mutable AccessRight that cell editing and the menu update in place.
 */
package app.share.access;

import org.eclipse.swt.graphics.Image;

import app.sharing.AccessRight;
import t3.utils.LabeledEntry;

public class SharedUserEntry extends LabeledEntry {
	private AccessRight right;

	public SharedUserEntry(Image icon, String name, String userUUID, AccessRight right) {
		super(icon, name, userUUID);
		this.right = right;
	}

	/** The user's email (the entry's id). */
	public String getEmail() {
		return getId();
	}

	public AccessRight getRight() {
		return right;
	}

	public void setRight(AccessRight right) {
		this.right = right;
	}

}
