package com.tencent.asr.listener;

import com.tencent.asr.model.AudioRecognizeRequest;

/**
 * State callbacks for one request: recording start and stop, each voice flow's start, finish and
 * recognition phases keyed by voiceId, and volume levels.
 */
public interface AudioRecognizeStateListener {

    /**
     * 语音流开始的状态回调
     *
     * @param request 识别请求对象
     * @param voiceId 表示此语音段的唯一标识
     */
    void onVoiceFlowStart(AudioRecognizeRequest request, int voiceId);

    /**
     * 语音流结束的状态回调
     *
     * @param request 识别请求对象
     * @param voiceId 表示此语音段的唯一标识
     */
    void onVoiceFlowFinish(AudioRecognizeRequest request, int voiceId);

    /**
     * 语音流识别开始时的状态回调
     *
     * @param request 识别请求对象
     * @param voiceId 表示此语音段的唯一标识
     */
    void onVoiceFlowStartRecognize(AudioRecognizeRequest request, int voiceId);

    /**
     * 语音流识别结束时的状态回调
     *
     * @param request 识别请求对象
     * @param voiceId 表示此语音段的唯一标识
     */
    void onVoiceFlowFinishRecognize(AudioRecognizeRequest request, int voiceId);

    /**
     * @param request 识别请求对象
     */
    void onStartRecord(AudioRecognizeRequest request);

    /**
     * @param request 识别请求对象
     */
    void onStopRecord(AudioRecognizeRequest request);

    /**
     * 音频振幅回调
     *
     * @param request   识别请求对象
     * @param amplitude 分贝参考值
     */
    void onVoiceVolume(AudioRecognizeRequest request, int amplitude);
}
