/*
 * Covers the two SwpActivity screens, both of which host web pages in SwpFragments. The multi-page
 * screen keeps one fragment per page id and switches among them by tab clicks or by the
 * "PagePlugin" pageNav action. The single-page screen shows the page named in its start intent.
 * Both screens forward Cordova activity results and permission answers to plugins, handle page
 * load errors through an "errorUrl" preference or an error dialog, and finish on "exit".
 * MainActivity, which has no pages, answers pageNav with an error.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.lastLoadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.quaretix.AppTestSupport.RecordingCallback;
import com.quaretix.common.SwpFragment;
import com.quaretix.hn.mobile.R;
import com.quaretix.hn.mobile.SwpActivity;
import com.quaretix.mobile.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Asset prefix that every page name is resolved against.
     */
    private static final String WWW = "file:///android_asset/www/";

    @Test
    public void tabsAndPageNavSwitchAmongPagesKeptInTheirFragments() throws Exception {
        ActivityController<SwpActivity> controller = Robolectric.buildActivity(SwpActivity.class).setup();
        SwpActivity activity = controller.get();
        // Starts on the "local" page showing index.html, with the tab bar visible.
        assertEquals("local", activity.getCurrentPageId());
        SwpFragment local = fragment(activity, "local");
        assertEquals(WWW + "index.html", lastLoadedUrl(local.getWebView()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_tabs).getVisibility());

        // The first click on tab2 creates the "remote" fragment; local is only hidden, not
        // removed.
        activity.findViewById(R.id.tab2).performClick();
        idle();
        SwpFragment remote = fragment(activity, "remote");
        assertEquals(WWW + "remote.html", lastLoadedUrl(remote.getWebView()));
        assertTrue(local.isHidden());
        // The page moves on within remote; leaving it keeps that URL in its fragment.
        remote.getWebView().loadUrl(WWW + "remote.html#part");
        // Local's web view is moved away while hidden; switching back with tab1 loads index.html
        // again.
        local.getWebView().loadUrl("about:blank");
        activity.findViewById(R.id.tab1).performClick();
        idle();
        assertEquals(WWW + "remote.html#part", remote.getHtmlUri());
        assertEquals(WWW + "index.html", lastLoadedUrl(local.getWebView()));
        assertFalse(local.isHidden());

        CordovaPlugin pagePlugin = local.getWebView().getPluginManager().getPlugin("PagePlugin");
        remote.getWebView().loadUrl("about:blank");
        RecordingCallback navigated = new RecordingCallback();
        // pageNav with only an id shows an existing fragment as it is: remote is not reloaded, so
        // about:blank stays.
        assertTrue(pagePlugin.execute("pageNav", new JSONArray("[\"remote\"]"), navigated));
        idle();
        assertEquals("remote", activity.getCurrentPageId());
        assertEquals("about:blank", lastLoadedUrl(remote.getWebView()));
        // With a second argument, a new "other" fragment is created and loads that page, fragment
        // included.
        pagePlugin.execute("pageNav", new JSONArray("[\"other\", \"other.html#top\"]"), navigated);
        idle();
        assertEquals(WWW + "other.html#top", lastLoadedUrl(fragment(activity, "other").getWebView()));
        // Each pageNav reply is OK, one per call.
        assertEquals(2, navigated.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), navigated.last().getStatus());

        RecordingCallback unknown = new RecordingCallback();
        assertFalse(pagePlugin.execute("other", new JSONArray(), unknown));
        // An unknown action returns false with a message that starts with a space.
        assertEquals(" err page action", unknown.lastMessage());
        controller.pause().stop().destroy();
    }

    @Test
    public void aRecreatedScreenShowsItsPagesOnce() throws Exception {
        ActivityController<SwpActivity> controller = Robolectric.buildActivity(SwpActivity.class).setup();
        controller.get().findViewById(R.id.tab2).performClick();
        idle();
        controller.recreate();
        idle();
        // After recreate only the restored first page exists; no duplicate fragment is added on
        // top of it.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        assertEquals(WWW + "index.html", lastLoadedUrl(fragment(controller.get(), "local").getWebView()));
        controller.get().findViewById(R.id.tab2).performClick();
        idle();
        assertEquals(WWW + "remote.html", lastLoadedUrl(fragment(controller.get(), "remote").getWebView()));
        // The second page is created again only when its tab is clicked.
        assertEquals(2, controller.get().getFragmentManager().getFragments().size());
        controller.pause().stop().destroy();

        Intent intent = new Intent().putExtra("pageId", "remote").putExtra("page", "remote.html");
        ActivityController<com.quaretix.mobile.SwpActivity> single =
                Robolectric.buildActivity(com.quaretix.mobile.SwpActivity.class, intent).setup();
        single.recreate();
        idle();
        // The single-page screen also has just one fragment after recreate.
        assertEquals(1, single.get().getFragmentManager().getFragments().size());
        assertEquals(WWW + "remote.html", lastLoadedUrl(fragment(single.get(), "remote").getWebView()));
        single.pause().stop().destroy();
    }

    @Test
    public void pageNavOnAScreenWithoutPagesIsAnError() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.startApp(null);
        RecordingCallback callback = new RecordingCallback();
        MainActivity.appViewstatic.getPluginManager().getPlugin("PagePlugin").execute("pageNav", new JSONArray("[\"remote\"]"), callback);
        // MainActivity hosts no page fragments, so pageNav fails with an error message.
        assertEquals("页面导航错误", callback.lastMessage());
        controller.pause().stop().destroy();
    }

    @Test
    public void theSinglePageScreenShowsThePageItIsStartedFor() throws Exception {
        Intent intent = new Intent().putExtra("pageId", "remote").putExtra("page", "remote.html");
        ActivityController<com.quaretix.mobile.SwpActivity> controller =
                Robolectric.buildActivity(com.quaretix.mobile.SwpActivity.class, intent).setup();
        SwpFragment fragment = (SwpFragment) controller.get().getFragmentManager().findFragmentById(com.quaretix.mobile.R.id.view_frame);
        assertEquals("remote", fragment.getName());
        assertEquals(WWW + "remote.html", lastLoadedUrl(fragment.getWebView()));
        cordovaMessagesResultsAndPermissionsReachTheScreen(controller.get(), fragment);
        controller.destroy();
    }

    @Test
    public void theMultiPageScreenHandlesCordovaMessagesResultsAndPermissions() throws Exception {
        ActivityController<SwpActivity> controller = Robolectric.buildActivity(SwpActivity.class).setup();
        cordovaMessagesResultsAndPermissionsReachTheScreen(controller.get(), fragment(controller.get(), "local"));
        controller.destroy();
    }

    /** Both SwpActivity classes: load errors, "exit", results and permission answers. */
    private static void cordovaMessagesResultsAndPermissionsReachTheScreen(Activity activity, SwpFragment fragment) throws Exception {
        // Slot 0 holds the request code of the activity result and slot 1 that of the permission
        // answer, as the plugin received them.
        int[] answered = new int[2];
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                answered[0] = requestCode;
            }

            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered[1] = requestCode;
            }
        };
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        // Code 7 goes through the fragment's CordovaInterface and must come back unchanged to the
        // plugin.
        fragment.getCordovaInterface().startActivityForResult(plugin, picker, 7);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(7, answered[0]);
        fragment.getCordovaInterface().requestPermission(plugin, 8, Manifest.permission.CAMERA);
        // The code the activity actually used is read from the shadow; the plugin must still be
        // told 8.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(8, answered[1]);

        // A host-lookup error with no errorUrl set shows no dialog.
        fragment.getWebView().getPluginManager().postMessage("onReceivedError", loadError(WebViewClient.ERROR_HOST_LOOKUP));
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        fragment.getPreferences().set("errorUrl", WWW + "other.html");
        // A connect error with errorUrl set loads that page instead of showing a dialog.
        fragment.getWebView().getPluginManager().postMessage("onReceivedError", loadError(WebViewClient.ERROR_CONNECT));
        idle();
        assertEquals(WWW + "other.html", lastLoadedUrl(fragment.getWebView()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // errorUrl now equals the failing URL from loadError; the screen shows "Application Error"
        // and hides the web view.
        fragment.getPreferences().set("errorUrl", WWW + "gone.html");
        fragment.getWebView().getPluginManager().postMessage("onReceivedError", loadError(WebViewClient.ERROR_CONNECT));
        idle();
        assertEquals("Application Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, fragment.getWebView().getView().getVisibility());

        fragment.getWebView().getPluginManager().postMessage("exit", null);
        // The "exit" message finishes the hosting activity.
        assertTrue(activity.isFinishing());
    }

    private static JSONObject loadError(int code) throws Exception {
        // Every error names gone.html as the URL that failed.
        return new JSONObject().put("errorCode", code).put("description", "failed").put("url", WWW + "gone.html");
    }

    private static SwpFragment fragment(Activity activity, String pageId) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Every fragment is cast to SwpFragment; fails with an AssertionError if no fragment
            // has that name.
            if (pageId.equals(((SwpFragment) fragment).getName())) {
                return (SwpFragment) fragment;
            }
        }
        throw new AssertionError("no fragment " + pageId);
    }

    private static void idle() {
        // Runs the main-looper work that clicks and plugin calls posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
