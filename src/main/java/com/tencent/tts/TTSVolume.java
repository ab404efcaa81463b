/*
 * Names the integer volume levels 0 through 10 for the request's volume field. Each name equals
 * its value, and the worker sends zero.
 */
package com.tencent.tts;

/**
 * 音量，默认为0
 */
class TTSVolume {
    public static final int zero = 0;
    public static final int one = 1;
    public static final int two = 2;
    public static final int three = 3;
    public static final int four = 4;
    public static final int five = 5;
    public static final int six = 6;
    public static final int seven = 7;
    public static final int eight = 8;
    public static final int nine = 9;
    public static final int ten = 10;
}
