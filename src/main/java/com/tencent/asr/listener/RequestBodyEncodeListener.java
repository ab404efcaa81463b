/*
 * Single-method hook that takes audio bytes and returns the bytes to send instead.
 */
package com.tencent.asr.listener;

public interface RequestBodyEncodeListener {
    byte[] audioRecognizeRequestBodyEncode(byte[] audioData);
}
