package t3.utils.tasks;

/** Where a progress task's progress comes from. */
public enum ProgressMode {
	/** Set by its owner with setProgress. */
	MANUAL,
	/** Finished children out of all children; the task finishes with its last child. */
	PROGRESS_AS_NUM_OF_FINISHED_CHILDREN
}
