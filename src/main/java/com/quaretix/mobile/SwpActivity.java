/*
 * Plain Activity that shows one page in a SwpFragment built from the launching intent's extras. It
 * forwards new intents, saved state, lifecycle steps, activity results and permission answers to
 * the fragment's Cordova web view and interface. Plugin messages reach onMessage through
 * makeCordovaInterface. An onReceivedError message either loads the configured errorUrl or shows a
 * dialog that can finish the activity, and an exit message finishes it.
 */
package com.quaretix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.quaretix.common.IMessage;
import com.quaretix.common.SwpFragment;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SwpActivity extends Activity implements IMessage {

    /**
     * Created in onCreate. Every other method reaches the web view, preferences and Cordova
     * interface through it.
     */
    protected SwpFragment cFragment;

    /**
     * Never reassigned in this class, so handlePause always receives true.
     */
    private boolean keepRunning = true;

    public static String TAG = "SwpActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout must provide R.id.view_frame before the fragment transaction below adds the
        // fragment into it.
        setContentView(R.layout.swp_activity_main);

        // The page's fragment is made anew below, so no saved fragment is restored.
        super.onCreate(null);

        // pageId and page come from the launching intent's extras.
        cFragment = SwpFragment.newInstance(getIntent().getStringExtra("pageId"), getIntent().getStringExtra("page"));

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 添加Fragment
        fragmentTransaction.add(R.id.view_frame, cFragment);
        // 提交事务
        fragmentTransaction.commit();

        cFragment.loadHtmlUri();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Touch events that reach the activity go to the fragment's gesture detector first, then
        // to default handling.
        cFragment.getDetector().onTouchEvent(touchEvent);
        return super.onTouchEvent(touchEvent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (cFragment != null) {
            if( cFragment.getWebView() != null ){
                // Forwarded only when both the fragment and its web view exist.
                cFragment.getWebView().onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (cFragment != null && cFragment.getCordovaInterface() != null) {
            // The Cordova interface writes its state into outState before the framework saves the
            // rest.
            cFragment.getCordovaInterface().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        LOG.d(TAG, "Started the activity.");
        if (this.cFragment != null && this.cFragment.getWebView() != null) {
            this.cFragment.getWebView().handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d(TAG, "Resumed the activity.");

        if (this.cFragment != null && this.cFragment.getWebView() != null) {
            // Force window to have focus, so application always
            // receive user input.
            this.getWindow().getDecorView().requestFocus();

            // Passed true, unlike the keepRunning flag used in onPause.
            this.cFragment.getWebView().handleResume(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.d(TAG, "Paused the activity.");

        if (this.cFragment != null && this.cFragment.getWebView() != null) {
            // Each lifecycle forward is skipped while the fragment or its web view is null.
            this.cFragment.getWebView().handlePause(keepRunning);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d(TAG, "Stopped the activity.");

        if (this.cFragment != null && this.cFragment.getWebView() != null) {
            this.cFragment.getWebView().handleStop();
        }
    }

    @Override
    public void onDestroy() {
        LOG.d(TAG, "CordovaActivity.onDestroy()");
        super.onDestroy();

        if (this.cFragment != null && this.cFragment.getWebView() == null) {
            return;
        }

    }

    /**
     * The returned interface routes every plugin message to this activity's onMessage.
     */
    public CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return SwpActivity.this.onMessage(id, data);
            }
        };
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param id   The message id
     * @param data The message data
     * @return Object or null
     */
    public Object onMessage(String  id, Object data) {
        // For onReceivedError, data must be a JSONObject with errorCode, description and url. A
        // missing key is printed and the message is ignored. Every id returns null.
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                this.onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    /**
     * Called when there is an error loading the webview.
     *
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        if (cFragment==null || cFragment.getWebView()==null){
            return;
        }

        // Every error code except a failed host lookup counts as fatal. A host lookup failure
        // shows no dialog and leaves the web view visible.
        final boolean exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP;

        // If errorUrl specified, then load it
        final String errorUrl = cFragment.getPreferences().getString("errorUrl", null);

        // The errorUrl is not loaded when it is itself the failing URL, which stops it from being
        // reloaded over and over.
        if ((errorUrl != null) && (!failingUrl.equals(errorUrl)) && (cFragment.getWebView() != null)) {
            // Load URL on UI thread
            this.runOnUiThread(new Runnable() {
                public void run() {
                    cFragment.getWebView().showWebPage(errorUrl, false, true, null);
                }
            });
        }
        // If not, then display error dialog
        else {
            final SwpActivity me = this;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // Only fatal errors hide the web view and show the dialog that finishes the
                    // activity.
                    if (exit) {
                        cFragment.getWebView().getView().setVisibility(View.GONE);
                        me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                    }
                }
            });
        }
    }


    /**
     * Display an error dialog and optionally exit application.
     *
     * @param title
     * @param message
     * @param button
     * @param exit
     */
    public void displayError(final String title, final String message, final String button, final boolean exit) {
        final SwpActivity me = this;
        // Runs on the UI thread. If building or showing the dialog throws, the activity finishes
        // at once. Otherwise the button dismisses it and finishes only when exit is true.
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(me);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exit) {
                                        finish();
                                    }
                                }
                            });
                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    finish();
                }
            }
        });
    }


    /**
     * Called by the system when the device configuration changes while your activity is running.
     *
     * @param newConfig		The new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns while the fragment has no view yet. Otherwise the new configuration is passed to
        // the web view's plugin manager.
        if (cFragment.getView() == null) {
            return;
        }

        PluginManager pm = cFragment.getWebView().getPluginManager();
        if (pm != null) {
            pm.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Called when an activity started for a result returns
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d(TAG, "Incoming Result. Request code = " + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are handed to the Cordova interface after the framework's own handling.
        cFragment.getCordovaInterface().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called by the system when the user grants permissions
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Permission answers go to the Cordova interface. A JSONException there is logged and
            // printed.
            cFragment.getCordovaInterface().onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
            e.printStackTrace();
        }
    }

}
