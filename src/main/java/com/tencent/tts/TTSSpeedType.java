/*
 * Lists speech speeds with the integer sent as the request's speed, from -2 to 2. The label is
 * stored but never read, and the worker sends Normal.
 */
package com.tencent.tts;

public enum TTSSpeedType {
    /**
     * 语速, 范围 -2-2, 默认 0, 分别代表 0.6, 0.8, 1.0(默认), 1.2, 1.5倍
     */
    VerySlow(-2, "-2代表0.6倍"),
    SlowDown(-1, "-1代表0.8倍"),
    Normal(0, "0代表1.0倍(默认)"),
    Accelerate(1, "1代表1.2倍"),
    VeryFast(2, "2代表1.5倍"),
    ;
    private int speed ;
    private String comment ;


    /**
     * @return the speed
     */
    public int getSpeed() {
        return speed;
    }

    TTSSpeedType(int speed, String comment) {
        this.speed = speed;
        this.comment = comment;
    }




}
