/*
 * Unchecked exception with only a message, raised when task execution fails.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

public class TaskException extends RuntimeException {

    public TaskException(String message) {
        super(message);
    }
}
