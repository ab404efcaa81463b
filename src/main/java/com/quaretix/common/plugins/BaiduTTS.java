/*
 * Speaks one text at a time with Android's TextToSpeech. Each start runs on the UI thread, shuts
 * down any earlier engine (which cuts off speech in progress) and creates a new one. Only when
 * that engine's asynchronous initialisation succeeds does speak choose a voice and queue the text.
 * The caller's CallbackContext gets success when the utterance is done, or an error if
 * initialisation or playback fails.
 */
package com.quaretix.common.plugins;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;

/**
 * Speaks text with the device's text-to-speech engine and replies when it is done.
 */
public class BaiduTTS {

    private TextToSpeech tts;

    public void start(final Activity activity, final CallbackContext callbackContext, final int voicetype, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tts != null) {
                    tts.shutdown();
                }
                tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.SUCCESS) {
                            callbackContext.error("TTS init failed: " + status);
                            return;
                        }
                        // Speaking waits for onInit, because the engine cannot be used before it
                        // reports SUCCESS.
                        speak(callbackContext, voicetype, text);
                    }
                });
            }
        });
    }

    private void speak(final CallbackContext callbackContext, int voicetype, String text) {
        Set<Voice> voiceSet = tts.getVoices();
        // voicetype indexes the engine's voices sorted by name, so a number picks the same voice
        // while the set stays the same. Example: with 5 voices, 0 to 4 each pick one, while 5 or
        // -1 keep the default voice.
        if (voiceSet != null && voicetype >= 0 && voicetype < voiceSet.size()) {
            List<Voice> voices = new ArrayList<>(voiceSet);
            voices.sort(Comparator.comparing(Voice::getName));
            tts.setVoice(voices.get(voicetype));
        }
        // The listener is set before speak, so onDone cannot fire before it is in place.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                callbackContext.success();
            }

            @Override
            public void onError(String utteranceId) {
                callbackContext.error("TTS error");
            }
        });
        // QUEUE_FLUSH drops anything still queued; the utterance id given here is the one the
        // listener receives.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "swp_tts");
    }
}
