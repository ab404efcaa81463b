/*
 * Hosts one Cordova web view inside a fragment. onCreate reads config.xml for the preferences,
 * start page and plugin entries, and takes its CordovaInterfaceImpl from the activity.
 * onCreateView then builds the web view from these, tells the interface that the plugin manager
 * exists, and loads the page named by getHtmlUri(). The Fragment lifecycle runs onCreate before
 * onCreateView, which is the order these fields need. onDestroy tears the web view down and clears
 * the field.
 */
package com.quaretix.common;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Fragment holding one Cordova web view, built the way CordovaActivity builds its own from
 * config.xml. Plugin messages go to the hosting activity through its makeCordovaInterface().
 */
public abstract class BaseCordovaFragment extends Fragment {

    private CordovaWebView webView;
    private CordovaInterfaceImpl cordovaInterface;
    private CordovaPreferences preferences;
    private ArrayList<PluginEntry> pluginEntries;
    private String launchUrl;
    private GestureDetector detector;

    public abstract String getHtmlUri();

    public abstract void setHtmlUri(String path);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        preferences = parser.getPreferences();
        // The launching intent's extras are added to the preferences, so the intent can supply
        // settings on top of config.xml.
        preferences.setPreferencesBundle(activity.getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // The cast throws ClassCastException unless the hosting activity implements IMessage.
        cordovaInterface = ((IMessage) activity).makeCordovaInterface();
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(getActivity(), preferences));
        webView.init(cordovaInterface, pluginEntries, preferences);
        // This must follow init, because init is what creates the plugin manager handed over here.
        cordovaInterface.onCordovaInit(webView.getPluginManager());
        loadHtmlUri();
        return webView.getView();
    }

    /**
     * Loads getHtmlUri(); before the web view exists, it loads when the view is made. A page name
     * without a scheme is taken from the folder of config.xml's start page.
     */
    public void loadHtmlUri() {
        if (webView == null) {
            return;
        }
        String page = getHtmlUri();
        if (Uri.parse(page).getScheme() == null) {
            page = launchUrl.substring(0, launchUrl.lastIndexOf('/') + 1) + page;
        }
        // The true argument makes Cordova recreate its plugins for the new page.
        webView.loadUrlIntoView(page, true);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.handleDestroy();
            // Clearing the field makes a later loadHtmlUri() return early instead of using a
            // destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    public CordovaWebView getWebView() {
        return webView;
    }

    public CordovaInterfaceImpl getCordovaInterface() {
        return cordovaInterface;
    }

    public CordovaPreferences getPreferences() {
        return preferences;
    }

    /**
     * The detector's listener is a plain SimpleOnGestureListener that overrides nothing.
     */
    public GestureDetector getDetector() {
        return detector;
    }
}
