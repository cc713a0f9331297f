/*
 * A single-method interface, so any lambda returning a type string implements it.
 */
package t3.utils.tasks;

/** Names the kind of work a saved task does (the type written with its runs). */
public interface TaskHandler {
	String getType();
}
