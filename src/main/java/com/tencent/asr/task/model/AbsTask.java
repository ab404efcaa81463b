/*
 * Base for tasks that produce a result of type T, holding an id, a lifecycle state and an optional
 * listener. Each handle method first notifies the listener with the task itself and then moves the
 * state. A listener reading the state during its callback therefore sees the previous value.
 */
package com.tencent.asr.task.model;

import com.tencent.asr.task.TaskStateListener;
import com.tencent.asr.task.exception.TaskException;

import java.util.UUID;

// 任务状态基类
public abstract class AbsTask<T> {
    protected int taskId;

    protected TaskState faceIdTaskState;
    protected TaskStateListener taskStateListener;

    AbsTask(TaskStateListener<AbsTask> taskStateListener) {
        this.taskStateListener = taskStateListener;
        // This is the hash of a random UUID, so two tasks can share an id; setTaskId may overwrite
        // it.
        taskId = UUID.randomUUID().hashCode();
        faceIdTaskState = TaskState.WAITING;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    protected void handleOnTaskStart() {
        if (taskStateListener != null) {
            taskStateListener.onStart(this);
        }
        faceIdTaskState = TaskState.START;
    }

    /**
     * The result is not passed on; the listener receives only the task.
     */
    protected void handleOnTaskSuccess(T result) {
        if (taskStateListener != null) {
            taskStateListener.onSuccess(this);
        }
        faceIdTaskState = TaskState.SUCCEED;
    }


    protected void handleOnTaskFail(TaskException e) {
        if (taskStateListener != null) {
            taskStateListener.onFail(this);
        }
        faceIdTaskState = TaskState.FAILED;
    }

    /**
     * With recycle false, the listener still hears onCancel, but the state keeps its previous
     * value.
     */
    protected void handleOnTaskCancel(boolean recycle) {
        if (taskStateListener != null) {
            taskStateListener.onCancel(this);
        }

        if (recycle) {
            faceIdTaskState = TaskState.CANCEL;
        }
    }

    public TaskState getFaceIdTaskState() {
        return faceIdTaskState;
    }

    public abstract boolean cancel();

    public abstract T start() throws TaskException;

    public abstract boolean stop();

    public enum TaskState {
        WAITING(0, "waiting"),
        START(1, "start"),
        SUCCEED(2, "succeed"),
        CANCEL(3, "cancel"),
        FAILED(4, "failed");


        private final int code;
        private final String desc;

        TaskState(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
