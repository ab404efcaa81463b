/*
 * Stand-in for the iFlytek speech SDK, which is not served. Only MsgPlugin's citic* methods from
 * another version use it, and no job reaches them.
 */
package com.iflytek.aipsdk.common;

public interface InitListener {
    void onInit(int code);
}
