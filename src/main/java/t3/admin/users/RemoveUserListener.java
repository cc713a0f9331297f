/*
 * A single-method callback. Callers invoke removeSelectedUsers on the tab that implements it.
 */
package t3.admin.users;

/** A tab that can remove its selected users (the Users tab), found through Tab.getAdapter. */
public interface RemoveUserListener {
	void removeSelectedUsers();
}
