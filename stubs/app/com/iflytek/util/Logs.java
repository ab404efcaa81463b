/*
 * Stand-in for the iFlytek speech SDK's log switches, which are not served. Only MsgPlugin's
 * citic* methods from another version call it, and no job reaches them: plain.
 */
package com.iflytek.util;

public class Logs {

    public static void setSaveFlag(boolean save, String path) {
    }

    public static void setPrintFlag(boolean print) {
    }

    public static void setPerfFlag(boolean perf) {
    }
}
