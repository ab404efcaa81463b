package com.tencent.tts;

/**
 * 音频采样率 8000 和 16000采样，默认为 16000
 */
class TTSSampleRate {
    /**
     * 8k采样率
     */
    public static final int SAMPLE_RATE_8K = 8000;

    /**
     * 16k采样率(默认)
     */
    public static final int SAMPLE_RATE_16K = 16000;

}
