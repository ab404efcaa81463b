package com.tencent.asr.listener;

import com.tencent.asr.model.AudioRecognizeRequest;

/**
 * Called when speech does not begin in time, or does not resume in time later.
 */
public interface AudioRecognizeTimeoutListener {

    /**
     * 如果在设定时间内，前XX秒没有说话行为，则会回调
     *
     * @param request 识别请求对象
     */
    void onFirstVoiceFlowTimeout(AudioRecognizeRequest request);

    /**
     * 如果在设定时间内，后XX秒没有说话行为，则会回调
     *
     * @param request 识别请求对象
     */
    void onNextVoiceFlowTimeout(AudioRecognizeRequest request);
}
