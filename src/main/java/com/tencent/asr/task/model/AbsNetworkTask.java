/*
 * Runs one request as a network call and maps network events onto the task lifecycle of AbsTask.
 * start() asks the subclass for a RequestMessage and wraps it in a new NetworkTask with the shared
 * executor, HTTP client and response parser. It then attaches the listener built in the
 * constructor and returns the parsed result. That listener forwards each network event to an
 * overridable handle method. Send, response, failure and cancel become task start, success,
 * failure and cancel, while HTTP failure and retry do nothing by default.
 */
package com.tencent.asr.task.model;

import com.tencent.asr.model.AAIRequest;
import com.tencent.asr.model.AAIResult;
import com.tencent.asr.net.NetworkStateListener;
import com.tencent.asr.net.NetworkTask;
import com.tencent.asr.net.RequestMessage;
import com.tencent.asr.net.exception.NetworkException;
import com.tencent.asr.net.parser.ResponseParser;
import com.tencent.asr.task.TaskStateListener;
import com.tencent.asr.task.exception.TaskException;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

// 网络任务抽象类
public abstract class AbsNetworkTask<T1 extends AAIRequest, T2 extends AAIResult> extends AbsTask<T2> {
    /**
     * Assigned only in start(), so it is null until the first start and is replaced on each later
     * one.
     */
    protected NetworkTask<T2> networkTask;
    protected final ResponseParser<T2> responseParser;
    protected final T1 request;
    protected NetworkStateListener<T2> networkStateListener;
    ExecutorService executorService;
    OkHttpClient okHttpClient;

    AbsNetworkTask(T1 request, ResponseParser<T2> responseParser, OkHttpClient okHttpClient,
                   ExecutorService executorService, TaskStateListener<AbsTask> taskStateListener) {
        super(taskStateListener);
        this.executorService = executorService;
        this.request = request;
        this.responseParser = responseParser;
        this.okHttpClient = okHttpClient;
        // Built once per task and reused by every NetworkTask that start() creates, so overriding
        // a handle method changes the reaction for all calls of this task.
        networkStateListener = new NetworkStateListener<T2>() {
            @Override
            public void onSend(RequestMessage requestMessage) {
                AbsNetworkTask.this.handleOnNetworkSend(requestMessage);
            }

            @Override
            public void onResponse(RequestMessage requestMessage, T2 result) {
                AbsNetworkTask.this.handleOnNetworkResponse(requestMessage, result);
            }

            @Override
            public void onRetry(RequestMessage retryRequestMessage, int failedTimes) {
                AbsNetworkTask.this.handleOnNetworkRetry(retryRequestMessage, failedTimes);
            }

            @Override
            public void onHttpFail(RequestMessage failedRequestMessage, int failCode, String message) {
                AbsNetworkTask.this.handleOnHttpFail(failedRequestMessage, failCode, message);
            }

            @Override
            public void onFail(RequestMessage failedRequestMessage, NetworkException e) {
                AbsNetworkTask.this.handleOnNetworkFail(failedRequestMessage, e);
            }

            @Override
            public void onCancel(RequestMessage canceledRequestMessage, boolean recycle) {
                AbsNetworkTask.this.handleOnNetworkCancel(canceledRequestMessage, recycle);
            }
        };


    }

    protected void handleOnHttpFail(RequestMessage failedRequestMessage, int failCode, String message) {

    }

    protected void handleOnNetworkRetry(RequestMessage retryRequestMessage, int failTimes) {

    }

    protected void handleOnNetworkSend(RequestMessage requestMessage) {
        handleOnTaskStart();
    }

    protected void handleOnNetworkResponse(RequestMessage requestMessage, T2 result) {
        handleOnTaskSuccess(result);
    }

    protected void handleOnNetworkFail(RequestMessage failedRequestMessage, NetworkException e) {
        // Converts the network error into a TaskException with the same code and message, just as
        // start() does for a thrown NetworkException.
        handleOnTaskFail(new TaskException(e.getCode(), e.getMessage()));
    }

    protected void handleOnNetworkCancel(RequestMessage canceledRequestMessage, boolean recycle) {
        handleOnTaskCancel(recycle);
    }

    /**
     * Called at the beginning of every start(); a TaskException thrown here propagates before any
     * NetworkTask is created.
     */
    protected abstract RequestMessage getRequestMessage() throws TaskException;

    @Override
    public T2 start() throws TaskException {
        RequestMessage requestMessage = getRequestMessage();
        networkTask = new NetworkTask<>(executorService, okHttpClient, requestMessage, responseParser);
        networkTask.setNetworkStateListener(networkStateListener);
        try {
            return networkTask.start();
        } catch (NetworkException e) {
            throw new TaskException(e.getCode(), e.getMessage());
        }
    }

    /**
     * Delegates to the current NetworkTask, so it must follow start(); stop() is left to
     * subclasses.
     */
    @Override
    public boolean cancel() {
        return networkTask.cancel();
    }
}
