/*
 * Lists the actions that validation can guard; each carries the verb used in error titles.
 */
package t3.task.ui;

public enum TaskAction {

    SAVE("save"),
    EXECUTE("execute"),
    RUN("run"),
    RUN_SELECTION("run selection");

    String string;

    TaskAction(String desc) {
        string = desc;
    }
}
