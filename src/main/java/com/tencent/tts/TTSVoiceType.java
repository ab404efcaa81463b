/*
 * Lists voices with the integer each sends as the request's voice type, from 0 to 6. Only
 * getVoiceType exposes a value, and the worker requests AffinityFemale.
 */
package com.tencent.tts;

enum TTSVoiceType {
    /**
     * 音色
     */
    AffinityFemale(0, "亲和女声（默认）"),
    AffinityMale(1, "亲和男声"),
    MatureMale(2, "成熟男声"),
    VibrantMale(3, "活力男声"),
    WarmFemale(4, "温暖女声"),
    EmotionalFemale(5, "情感女声"),
    EmotionalMale(6, "情感男声"),
    ;
    private int voiceType;
    private String comment;

    /**
     * @return the voiceType
     */
    public int getVoiceType() {
        return voiceType;
    }

    TTSVoiceType(int voiceType, String comment) {
        this.voiceType = voiceType;
        this.comment = comment;
 


    }

}
