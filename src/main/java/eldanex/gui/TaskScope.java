/*
 * Answers three queries. hasRunningTask goes with getRunningTask, and both Task getters return
 * their answer wrapped in an Optional.
 */
package eldanex.gui;

import java.util.Optional;

import t3.utils.tasks.Task;

/**
 * Where a copy's progress tasks hang in the task bar: under a running task, else under a parent
 * task, else at the top level.
 */
interface TaskScope {

	boolean hasRunningTask();

	Optional<Task> getRunningTask();

	Optional<Task> getParentTask();
}
