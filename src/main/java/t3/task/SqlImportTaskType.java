/*
 * Task handler bound to one SqlImportTask, reporting the same type string.
 */
package t3.task;

import t3.utils.tasks.AbstractTaskHandler;

class SqlImportTaskType extends AbstractTaskHandler {

    final SqlImportTask task;

    SqlImportTaskType(SqlImportTask task) {
        this.task = task;
    }

    @Override
    public String getType() {
        return "SqlImportTask";
    }
}
