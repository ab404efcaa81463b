/*
 * Drives the device's SpeechRecognizer for MsgPlugin. init must run before start, since start uses
 * the recognizer that init creates. start first checks the microphone permission; if it is
 * missing, it asks for it with RECORD_AUDIO_REQUEST and returns without replying. Otherwise it
 * attaches a fresh AsrCallback bound to the start call and listens with partial results on. stop
 * gives that callback the stop call's context and asks the recognizer to finish, so the final text
 * answers stop.
 */
package com.quaretix.common.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.quaretix.common.MsgPlugin;

import org.apache.cordova.CallbackContext;

/**
 * Speech recognition through the device's own recognizer. Its calls run on the main thread.
 */
public class BaiduAsr {

    /**
     * This request code comes back with the permission result, so that result can be matched to
     * this request.
     */
    public static final int RECORD_AUDIO_REQUEST = 300;

    private SpeechRecognizer recognizer;
    private AsrCallback asrCallback;

    public void init(final Activity activity) {
        // SpeechRecognizer must be created and used on the main thread, so every call here is
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                }
            }
        });
    }

    public void start(final Activity activity, final CallbackContext callbackContext, final MsgPlugin plugin) {
        if (!plugin.cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            plugin.cordova.requestPermission(plugin, RECORD_AUDIO_REQUEST, Manifest.permission.RECORD_AUDIO);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new callback for each start keeps an earlier session's stop context and cancel
                // flag out of this one.
                asrCallback = new AsrCallback(callbackContext);
                recognizer.setRecognitionListener(asrCallback);
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                recognizer.startListening(intent);
            }
        });
    }

    public void stop(Activity activity, final CallbackContext callbackContext, MsgPlugin plugin) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a started session there is nothing to stop, and the stop call gets no
                // reply.
                if (asrCallback != null) {
                    asrCallback.stop(callbackContext);
                    recognizer.stopListening();
                }
            }
        });
    }
}
