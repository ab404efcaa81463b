package com.tencent.tts;

/**
 * These names are the JSON keys of the request body.
 */
public final class TTSHttpParameterKey {

    /********************
     * 公用参数(必传)
     ********************/

    public static final String ACTION = "Action"; // (必传) 接口名称

    /********************
     * 公共请求参数(客户端用)
     ********************/
    public static final String TEXT = "Text"; // (必传) 文本
    public static final String SESSION_ID = "SessionId"; // (必传) 会话ID
    public static final String VOLUME = "Volume";// (必传) 音量, 默认0
    public static final String SPEED = "Speed";// (必传) 语速 -2 0.6X -1 0.8X 0 1.0X(默认) 1 1.2X 2 1.5X
    public static final String VOICE_TYPE = "VoiceType";// (必传) 音色, 见TTSVoiceType
    public static final String PRIMARY_LANGUAGE = "PrimaryLanguage";// (必传) (1-中文，2-英文)
    public static final String SAMPLE_RATE = "SampleRate";// (必传) 采样率 16000，8000
    /**
     * The controller never sends this key.
     */
    public static final String CODEC = "Codec";// 音频格式，客户端不设置此参数


}
