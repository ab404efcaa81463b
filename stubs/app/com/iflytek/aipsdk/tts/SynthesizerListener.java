/*
 * Stand-in for the iFlytek speech SDK, which is not served. Only MsgPlugin's citic* methods from
 * another version use it, and no job reaches them.
 */
package com.iflytek.aipsdk.tts;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    void onBufferCompleted(String info, int code);

    void onPreError(int code);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
