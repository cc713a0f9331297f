/*
 * The two operations that UnitLimitChecker tells apart when checking a job's units.
 */
package t3.task.ui;

/** What is about to happen to a job's units. */
public enum UnitOperation {
	JOB_EXECUTION, JOB_SCHEDULING
}
