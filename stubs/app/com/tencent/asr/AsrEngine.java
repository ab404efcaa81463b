/*
 * Stand-in for the Tencent speech SDK's ASR engine, which is not served. Only MsgPlugin's
 * citic* methods from another version call it, and no job reaches them: every member is plain.
 */
package com.tencent.asr;

import android.content.Context;
import android.speech.RecognitionListener;

import com.tencent.asr.listener.RequestBodyEncodeListener;

import java.util.Map;

public class AsrEngine {

    public AsrEngine(Context context, RecognitionListener listener) {
    }

    public void setRequestBodyEncodeListener(RequestBodyEncodeListener listener) {
    }

    public void setHttpHeaderParams(Map<String, String> params) {
    }

    public void setServerProtocolHttps(boolean https) {
    }

    public void setServerUrl(String domain, String path) {
    }

    public void start() {
    }

    public void stop() {
    }
}
