/*
 * Callbacks that NetworkTask makes as a request is sent, answered with a parsed result, retried,
 * failed by exception or HTTP status, or cancelled. The task that triggers a callback also sets
 * its own state first.
 */
package com.tencent.asr.net;

import com.tencent.asr.model.AAIResult;
import com.tencent.asr.net.exception.NetworkException;

public interface NetworkStateListener<T extends AAIResult> {
    void onSend(RequestMessage requestMessage);
    void onResponse(RequestMessage requestMessage, T result);
    void onRetry(RequestMessage requestMessage, int retryTime);
    void onFail(RequestMessage requestMessage, NetworkException exception);
    void onHttpFail(RequestMessage requestMessage, int responseCode, String msg);
    void onCancel(RequestMessage requestMessage, boolean cancelResult);
}
