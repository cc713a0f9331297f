/*
 * A single-method callback. Callers invoke addUser on the tab that implements it.
 */
package t3.admin.users;

/** A tab that can add a user (the Users tab), found through Tab.getAdapter. */
public interface AddUserListener {
	void addUser();
}
