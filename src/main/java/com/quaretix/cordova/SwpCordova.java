/*
 * Replaces the system web view's chrome client with one that keeps Cordova's handling and, when a
 * load reaches 100 percent, notifies every listener added through addProgerss100. The listener
 * list is static and shared by all web views, so each listener hears every web view this plugin is
 * loaded in. Nothing changes when the engine is not a SystemWebViewEngine.
 */
package com.quaretix.cordova;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Loaded at start (onload in config.xml): gives the system web view a chrome client that tells
 * the Progress100 listeners when a page load reaches 100%.
 */
public class SwpCordova extends CordovaPlugin {

    public interface Progress100 {
        void onProgressChanged(WebView view, int newProgress);
    }

    private static final List<Progress100> progress100List = new ArrayList<>();

    public static void addProgerss100(Progress100 progress100) {
        progress100List.add(progress100);
    }

    @Override
    protected void pluginInitialize() {
        // A different engine has no SystemWebView to take the chrome client, so the cast below
        // would fail.
        if (!(webView.getEngine() instanceof SystemWebViewEngine)) {
            return;
        }
        SystemWebViewEngine engine = (SystemWebViewEngine) webView.getEngine();
        ((SystemWebView) webView.getView()).setWebChromeClient(new SystemWebChromeClient(engine) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Calling super first keeps Cordova's own progress handling.
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    for (Progress100 progress100 : progress100List) {
                        progress100.onProgressChanged(view, newProgress);
                    }
                }
            }
        });
    }
}
