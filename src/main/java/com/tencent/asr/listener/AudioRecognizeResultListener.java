package com.tencent.asr.listener;

import com.tencent.asr.exception.ClientException;
import com.tencent.asr.exception.ServerException;
import com.tencent.asr.model.AudioRecognizeRequest;
import com.tencent.asr.model.AudioRecognizeResult;

/**
 * Receives per-slice, per-segment and final results for one request. onFailure has two exception
 * slots, and the non-null one tells a client error from a server error.
 */
public interface AudioRecognizeResultListener {

    /**
     * @param request 识别请求对象
     * @param result  识别流相关信息
     * @param index   流位置编号
     */
    void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int index);

    /**
     * @param request 识别请求对象
     * @param result  识别流相关信息
     * @param index   流位置编号
     */
    void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int index);

    /**
     * @param request 识别请求对象
     * @param result  识别结果文本
     */
    void onSuccess(AudioRecognizeRequest request, String result);

    /**
     * @param request         识别请求对象
     * @param clientException 当非 null 时，表示客户端请求错误。
     * @param serverException 当非 null 时，表示服务端错误。
     */
    void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException);
}
