/*
 * Callback through which a change to a model object is reported, passing that object.
 */
package t3.utils;

/** Told when a model object (a job, a unit ...) has changed. */
public interface ModelListener {
	void onModelChanged(Object model);
}
