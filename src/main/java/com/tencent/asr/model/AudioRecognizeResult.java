/*
 * One recognition result for a stream slice. It adds a voice id, sequence number, text and cookie
 * to the code and message held by AAIResult. Every field is final and exposed only through
 * getters.
 */
package com.tencent.asr.model;

public class AudioRecognizeResult extends AAIResult {
    /**
     * 流序号
     */
    private final int seq;
    /**
     * 音频流对应的识别结果
     */
    private final String text;

    private final String cookie;

    private final String voiceId;


    public AudioRecognizeResult(String voiceId,int seq, String text, int code, String message, String cookie) {
        super(code, message);
        this.voiceId = voiceId;
        this.seq = seq;
        this.text = text;
        this.cookie = cookie;
    }


    public AudioRecognizeResult(String voiceId,int seq, String text, int code, String message) {
        // The shorter constructor sets cookie to an empty string rather than leaving it null.
        this(voiceId,seq, text, code,  message, "");
    }


    public String getCookie() {
        return cookie;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public String getText() {
        return text;
    }

    public int getSeq() {
        return seq;
    }

}
