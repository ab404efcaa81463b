/*
 * Task base that is also a Runnable, leaving run() and the lifecycle methods to subclasses.
 */
package com.tencent.asr.task.model;

import com.tencent.asr.task.TaskStateListener;

public abstract class AbsRunnableTask extends AbsTask implements Runnable {


    public AbsRunnableTask(TaskStateListener<AbsTask> taskStateListener) {
        super(taskStateListener);
    }
}
