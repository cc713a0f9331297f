/*
 * Lists the three explain verbosities and the string the command takes for each. ExplainPanel
 * fills its combo in this order and selects items by ordinal, so the order must match.
 */
package t3.utils.explain;

/**
 * Verbosity of MongoDB's explain command.
 */
public enum ExplainMode {
	QUERY_PLANNER("queryPlanner"), EXECUTION_STATS("executionStats"), ALL_PLANS_EXECUTION("allPlansExecution");

	private final String verbosity;

	ExplainMode(String verbosity) {
		this.verbosity = verbosity;
	}

	/** The verbosity as the explain command names it. */
	public String getVerbosity() {
		return verbosity;
	}

	@Override
	public String toString() {
		return verbosity;
	}
}
