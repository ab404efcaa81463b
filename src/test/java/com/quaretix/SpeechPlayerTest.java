/*
 * Checks that QCloudTTSOpusPlayer still plays an utterance queued after an earlier one has
 * finished. The test counts on the player calling its constructor's callback once per utterance
 * end, and each call releases one permit.
 */
package com.quaretix;

import static org.junit.Assert.assertTrue;

import com.tencent.tts.opus.QCloudTTSOpusPlayer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlayerTest {

    @Test
    public void anUtteranceQueuedAfterAFinishedOneIsPlayedToItsEnd() throws Exception {
        Semaphore stopped = new Semaphore(0);
        QCloudTTSOpusPlayer player = new QCloudTTSOpusPlayer(stopped::release);
        player.setPcmSampleRate(16000);
        player.enqueue(new QCloudTTSOpusPlayer.PcmData(new short[0], true));
        assertTrue(stopped.tryAcquire(5, TimeUnit.SECONDS));
        // This is enqueued only after the first end was seen, so it reaches a player that has
        // already finished once.
        player.enqueue(new QCloudTTSOpusPlayer.PcmData(new short[0], true));
        assertTrue(stopped.tryAcquire(5, TimeUnit.SECONDS));
    }
}
