/*
 * The contract for passing the user a short message made of a title and a text.
 */
package t3.utils.notifications;

/** Tells the user something without stopping them. */
public interface Notifier {

	void notify(String title, String message);
}
