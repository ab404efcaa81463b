/*
 * Sends one HTTP POST described by a RequestMessage through OkHttp on an ExecutorService. It
 * parses the response with a ResponseParser and reports progress to an optional
 * NetworkStateListener. start() submits the task. call() builds the request, executes it
 * synchronously and, after an I/O error or a non-2xx status, retries by recursing into call()
 * until the retry limit is reached, then reports failure. cancel() may run on another thread, so
 * the volatile cancelled flag, call and taskState let a running attempt notice it and drop its
 * result.
 */
package com.tencent.asr.net;

import com.tencent.asr.model.AAIResult;
import com.tencent.asr.net.exception.NetworkException;
import com.tencent.asr.net.exception.NetworkExceptionType;
import com.tencent.asr.net.parser.ResponseParser;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkTask<T extends AAIResult> implements Callable<T> {
    enum NetworkTaskState {
        WAITING(0, "waiting"),
        SENDING(1, "sending"),
        SUCCEED(2, "succeed"),
        CANCEL(3, "cancel"),
        RETRY(4, "retry"),
        FAILED(5, "failed");
        private final int code;
        private final String desc;

        NetworkTaskState(int code, String desc) {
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

    private final ExecutorService executorService;
    private final OkHttpClient okHttpClient;
    private final RequestMessage requestMessage;
    private final ResponseParser<T> responseParser;
    /**
     * call() proceeds only from WAITING or RETRY; cancel() sets CANCEL from any state.
     */
    private volatile NetworkTaskState taskState;
    private NetworkStateListener networkStateListener;
    private Future<T> future;
    private volatile Call call;
    private T result;
    private NetworkException networkException;
    private volatile boolean cancelled = false;
    private int currentRetryTimes = 0;
    /**
     * With a limit of 2, a request is attempted at most three times: the first send plus two
     * retries.
     */
    private final int maxRetryTimes = 2;

    public NetworkTask(ExecutorService executorService, OkHttpClient okHttpClient, RequestMessage requestMessage,
                       ResponseParser<T> responseParser) {
        this.executorService = executorService;
        this.okHttpClient = okHttpClient;
        this.requestMessage = requestMessage;
        this.responseParser = responseParser;
        this.taskState = NetworkTaskState.WAITING;
    }

    public void setNetworkStateListener(NetworkStateListener networkStateListener) {
        this.networkStateListener = networkStateListener;
    }

    /**
     * Returns the result field as it stands right after submission without waiting on the future,
     * so outcomes are delivered through the listener.
     */
    public T start() throws NetworkException {
        future = executorService.submit(this);
        return result;
    }

    public boolean cancel() {
        // Only the first call acts; later calls return false without notifying the listener again.
        if (cancelled) {
            return false;
        } else {
            cancelled = true;
        }
        boolean cancelResult = false;
        if (call != null) {
            // Aborting the in-flight OkHttp call makes its blocking execute() throw IOException,
            // which call() treats as a cancelled attempt.
            call.cancel();
        }
        if (future != null) {
            // Passing true interrupts the executor thread if the task is running. The boolean
            // returned here is both what onCancel reports and what cancel() returns.
            cancelResult = future.cancel(true);
        }
        handleOnCancel(cancelResult);
        if (future != null) {
            future.isCancelled();
        }
        return cancelResult;
    }

    private void handleOnSend() {
        taskState = NetworkTaskState.SENDING;
        if (networkStateListener != null) {
            networkStateListener.onSend(requestMessage);
        }
    }

    private void handleOnResponse(T t) {
        taskState = NetworkTaskState.SUCCEED;
        if (networkStateListener != null) {
            networkStateListener.onResponse(requestMessage, t);
        }
    }

    private void handleOnRetry(NetworkException networkException) {
        // Retries on the same thread by calling call() again. The RETRY state lets call() pass its
        // entry check while skipping onSend, so onSend fires once per task. Trace: the first
        // failure sets the count to 1 and recurses, the second sets it to 2, and the third finds 2
        // < 2 false and reports onFail instead.
        if (taskState != NetworkTaskState.RETRY) {
            taskState = NetworkTaskState.RETRY;
        }
        if (currentRetryTimes < maxRetryTimes && result == null) {
            currentRetryTimes++;
            if (networkStateListener != null) {
                networkStateListener.onRetry(requestMessage, currentRetryTimes);
            }
            call();
        } else {
            handleOnFail(networkException);
            return;
        }
    }

    private void handleOnFail(NetworkException networkException) {
        taskState = NetworkTaskState.FAILED;
        if (networkStateListener != null) {
            networkStateListener.onFail(requestMessage, networkException);
        }
        this.networkException = networkException;
    }

    /**
     * Does not end the attempt by itself. call() follows it with a retry unless the task is
     * cancelled, so one bad status can produce onHttpFail, then onRetry, and later onFail.
     */
    private void handleOnHttpFail(int responseCode, String msg) {
        taskState = NetworkTaskState.FAILED;
        if (networkStateListener != null) {
            networkStateListener.onHttpFail(requestMessage, responseCode,  msg);
        }
    }

    private void handleOnCancel(boolean cancelResult) {
        taskState = NetworkTaskState.CANCEL;
        if (networkStateListener != null) {
            networkStateListener.onCancel(requestMessage, cancelResult);
        }
    }

    public NetworkTaskState getTaskState() {
        return taskState;
    }

    public RequestMessage getRequestMessage() {
        return requestMessage;
    }

    @Override
    public T call() {
        // Rejects any run that is neither the first nor a retry, so entering again after success,
        // failure or cancel returns null without sending.
        if (taskState != NetworkTaskState.WAITING && taskState != NetworkTaskState.RETRY) {
            return null;
        }
        if (taskState == NetworkTaskState.WAITING) {
            handleOnSend();
        }
        // The URL, headers and body are rebuilt from the RequestMessage on every attempt,
        // including retries.
        String url = requestMessage.buildServerUrl();
        Headers headers = Headers.of(requestMessage.getHeaders());
        RequestBody requestBody = requestMessage.getRequestBody();
        Request request = new Request.Builder().url(url).headers(headers).post(requestBody).build();

        Response response = null;
        T t = null;
        try {
            call = okHttpClient.newCall(request);
            // cancel() may have run on another thread before this attempt's call was set.
            if (cancelled) {
                call.cancel();
            }
            response = call.execute();
            if (response == null) {
                handleOnRetry(new NetworkException(NetworkExceptionType.SERVER_CONNECT_FAILED));
                return null;
            } else if (!response.isSuccessful()) {
                handleOnHttpFail(response.code(), response.message());
                if (cancelled) {
                    result = null;
                    return null;
                }
                handleOnRetry(new NetworkException(response.code(), response.message()));
                return null;
            }

            try {
                // A parse failure is reported once through onFail and is not retried.
                t = responseParser.parse(response);
            } catch (NetworkException e) {
                handleOnFail(e);
                return null;
            }
            // A cancel that lands during parsing discards the parsed value instead of reporting
            // it.
            if (cancelled) {
                result = null;
                return null;
            }
            handleOnResponse(t);
            // a nested retry may already have stored a result, so only successful paths overwrite it
            result = t;
            return t;

        } catch (IOException e) {
            // After cancel(), an IOException is the expected effect of call.cancel(), so the
            // attempt ends quietly without a retry.
            if (cancelled) {
                result = null;
                return null;
            }
            e.printStackTrace();
            handleOnRetry(new NetworkException(NetworkExceptionType.SERVER_CONNECT_FAILED));
            return null;
        } finally {
            // Closing the body and response releases the connection, including when an exception
            // or early return ends the attempt.
            if (response != null) {
                if (response.body() != null) {
                    response.body().close();
                }
                response.close();
            }
        }
    }
}
