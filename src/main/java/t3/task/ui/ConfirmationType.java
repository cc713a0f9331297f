/*
 * Ties each confirmation kind to the unit operation that is checked for it.
 */
package t3.task.ui;

/** Why the units of a tab are checked (see {@link ExecutionConfirmation}). */
public enum ConfirmationType {
	JOB_EXECUTION(UnitOperation.JOB_EXECUTION), JOB_SCHEDULING(UnitOperation.JOB_SCHEDULING);

	/**
	 * Read by ExecutionConfirmation and passed on to UnitLimitChecker.
	 */
	final UnitOperation operation;

	ConfirmationType(UnitOperation operation) {
		this.operation = operation;
	}
}
