/*
 * Listens to one SpeechRecognizer session and answers the page's Cordova calls. Each partial text
 * goes to the start call's CallbackContext with keepCallback set. stop(...) can name a second
 * context, which then gets the final text or error code; without it the start context gets them.
 * After cancel(), nothing more is sent. Only the first candidate of each result bundle is used,
 * and it is empty when the recognizer gives none.
 */
package com.quaretix.common.plugins;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Turns speech recognition results into replies: partial text to the start call as it comes,
 * the final text (or an error) to the stop call when there is one, else to the start call.
 */
public class AsrCallback implements RecognitionListener {

    private final CallbackContext startContext;
    private CallbackContext stopContext;
    private boolean cancelled = false;

    public AsrCallback(CallbackContext callbackContext) {
        this.startContext = callbackContext;
    }

    public void stop(CallbackContext callbackContext) {
        this.stopContext = callbackContext;
    }

    public void cancel() {
        cancelled = true;
    }

    private CallbackContext finalContext() {
        return stopContext != null ? stopContext : startContext;
    }

    private static String firstText(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (cancelled) {
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, firstText(partialResults));
        // Without keepCallback, Cordova would drop the start callback after the first partial
        // text, and a final result sent to it would never reach the page.
        result.setKeepCallback(true);
        startContext.sendPluginResult(result);
    }

    @Override
    public void onResults(Bundle results) {
        if (!cancelled) {
            // If stop was never called, the start call gets the final text after its partial ones.
            finalContext().success(firstText(results));
        }
    }

    @Override
    public void onError(int error) {
        if (!cancelled) {
            // The recognizer's numeric error code is sent unchanged.
            finalContext().error(error);
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
