/*
 * Checked exception carrying a numeric error code and a message, built either directly or from a
 * TaskExceptionType's code and message.
 */
package com.tencent.asr.task.exception;

public class TaskException extends Exception {
    //错误信息码
    private final int code;
    //错误信息
    private final String message;


    public TaskException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public TaskException(TaskExceptionType taskExceptionType) {
        this(taskExceptionType.code, taskExceptionType.message);
    }

    public int getCode() {
        return code;
    }

    /**
     * The superclass gets no message, so this override is what makes getMessage return the stored
     * text.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("TaskException : code = %d, message = %s", code, message);
    }
}
