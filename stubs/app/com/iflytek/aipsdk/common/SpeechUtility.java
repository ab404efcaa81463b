/*
 * Stand-in for the iFlytek speech SDK, which is not served. Only MsgPlugin's citic* methods from
 * another version use it, and no job reaches them: plain.
 */
package com.iflytek.aipsdk.common;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
