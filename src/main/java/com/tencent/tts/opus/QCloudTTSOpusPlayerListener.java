/*
 * Callback that the opus player's worker thread invokes once that thread finishes.
 */
package com.tencent.tts.opus;

public interface QCloudTTSOpusPlayerListener {
    void onPlayerStop();
}
