package t3.task;

import t3.utils.tasks.AbstractTaskHandler;

class DataCompareTaskHandler extends AbstractTaskHandler {

    final DataCompareTask task;

    /**
     * Creates a new handler for the given data compare task.
     *
     * @param task the task to be supported
     */
    DataCompareTaskHandler(DataCompareTask task) {
        super();
        this.task = task;
    }

    @Override
    public String getType() {
        // This must match DataCompareTask's TYPE_NAME, which holds the same "DCSTask" string.
        return "DCSTask";
    }
}
