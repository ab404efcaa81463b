package com.quaretix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaretix.mobile.MainActivity;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the tests and the start: the content server stand-in as this JVM's proxy, and waits
 * on the main looper.
 */
public class AppTestSupport {

    public static final String CONTENT_VERSION = "1.0.0";

    private static ContentServer contentServer;

    public static synchronized ContentServer contentServer() {
        if (contentServer == null) {
            try {
                contentServer = new ContentServer(CONTENT_VERSION, new File("stubs/content"));
                contentServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            contentServer.useAsProxy();
        }
        return contentServer;
    }

    /** Stops the stand-in; its port then refuses, and the next contentServer() starts anew. */
    public static synchronized void stopContentServer() {
        if (contentServer != null) {
            contentServer.stop();
            contentServer = null;
        }
    }

    /**
     * Starts the app's MainActivity against the content server stand-in and waits until its
     * content package is loaded, so that no update of this start reaches a later one.
     */
    public static ActivityController<MainActivity> startApp(Intent intent) {
        contentServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> lastLoadedUrl(MainActivity.appViewstatic) != null, 15000);
        return controller;
    }

    /** A page's call of MsgPlugin in the started app. */
    public static RecordingCallback callMsgPlugin(String action, String... args) throws JSONException {
        RecordingCallback callback = new RecordingCallback();
        MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin").execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** Runs the main looper until the condition holds; the app's own threads post to it. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for a while of real time, for the app's timers. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end, millis + 5000);
    }

    public static String lastLoadedUrl(CordovaWebView webView) {
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    /** The first web view in the activity's window. */
    public static WebView webViewOf(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A plugin call's callback, keeping what the plugin answers. */
    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public RecordingCallback() {
            super("test-callback", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public synchronized PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public synchronized String lastMessage() {
            return results.isEmpty() ? null : last().getStrMessage();
        }
    }
}
