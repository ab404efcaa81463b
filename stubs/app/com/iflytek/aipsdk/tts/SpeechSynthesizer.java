/*
 * Stand-in for the iFlytek speech SDK, which is not served. Only MsgPlugin's citic* methods from
 * another version use it, and no job reaches them: every member is plain.
 */
package com.iflytek.aipsdk.tts;

import android.content.Context;

import com.iflytek.aipsdk.common.InitListener;

public class SpeechSynthesizer {

    public SpeechSynthesizer(Context context, InitListener listener) {
    }

    public void setNewParams(String params) {
    }

    public void setParamEx(String params) {
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        return 0;
    }

    public void pauseSpeaking() {
    }

    public void resumeSpeaking() {
    }

    public void stopSpeaking() {
    }
}
