/*
 * Holds two action name constants, one for streamed output and one without.
 */
package com.tencent.tts;

class TTSAction {
    public static final String NO_STREAM = "TextToVoice";
    public static final String STREAM = "TextToStreamAudio";
}
