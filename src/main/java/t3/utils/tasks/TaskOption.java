package t3.utils.tasks;

/** How a progress task shows its progress. */
public enum TaskOption {
	/** The title ends with "done/total". */
	PROGRESS_IN_TITLE,
	/** The label ends with the percentage done. */
	ADD_PROGRESS_AT_END,
	/** No measurable progress: only running or finished. */
	INDETERMINATE_PROGRESS
}
