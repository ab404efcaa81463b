/*
 * Callbacks through which a recognition task reports its outcome, each given its request:
 * start-audio and end-audio timeouts with a flowCompleted flag, failure, and success.
 */
package com.tencent.asr.task.listener;

import com.tencent.asr.model.AudioRecognizeRequest;

public interface AudioRecognizeTaskListener {
    // 语音开始超时
    void onStartAudioTimeout(AudioRecognizeRequest request, boolean flowCompleted);

    // 语音结束超时
    void onEndAudioTimeout(AudioRecognizeRequest request, boolean flowCompleted);

    // 识别任务异常结束
    void onFailed(AudioRecognizeRequest request);

    // 识别任务成功结束
    void onSuccess(AudioRecognizeRequest request);

}
