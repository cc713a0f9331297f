/*
 * Unchecked exception for task errors that carries only a message.
 */
package t3.task;

public class TaskException extends RuntimeException {
    public TaskException(String msg) {
        super(msg);
    }
}
