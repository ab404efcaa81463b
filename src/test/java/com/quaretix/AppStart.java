/*
 * Runs the app under Robolectric from a main method and prints what a user would see, step by
 * step. main sets a Robolectric property, picks one test method by its first argument ("hn" picks
 * the one that starts com.quaretix.hn.mobile.MainActivity), runs it through JUnitCore, prints each
 * failure's trace and exits. app starts the content server from AppTestSupport, drives
 * MainActivity through its lifecycle, waits for a page or a dialog, and prints the window twice.
 * show and print turn the window into indented lines of views, texts, progress, URLs, toast and
 * dialog.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.idleFor;
import static com.quaretix.AppTestSupport.idleUntil;
import static com.quaretix.AppTestSupport.webViewOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaretix.mobile.MainActivity;

import contentserver.ContentServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app under Robolectric, its host here, and prints what a user
 * would see. No argument starts com.quaretix.mobile.MainActivity against the content server
 * stand-in; "hn" starts the other version's com.quaretix.hn.mobile.MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // This must be set before JUnit starts Robolectric; false makes Robolectric instrument the
        // Android classes itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Any first argument other than "hn", or none at all, runs the app test.
        String start = args.length > 0 && "hn".equals(args[0]) ? "otherVersion" : "app";
        Result result = new JUnitCore().run(Request.method(AppStart.class, start));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 means every test passed and 1 means one failed; exiting also ends any
        // threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() {
        ContentServer server = AppTestSupport.contentServer();
        say("Content server stand-in on 127.0.0.1:" + server.getListeningPort()
                + ", the proxy for " + ContentServer.BASE_URL + "; content version " + AppTestSupport.CONTENT_VERSION);
        // Only create() runs here, so the web view exists before start and resume drive the
        // activity on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // The host's web view finishes each page it is given.
        shadowOf(webViewOf(activity)).performSuccessfulPageLoadClientCallbacks();
        // The lifecycle continues only after page callbacks are switched on, so the first load can
        // complete under Robolectric.
        controller.start().postCreate(null).resume().visible();
        say("Asked for permissions: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        TextView progress = activity.findViewById(com.quaretix.mobile.R.id.version_update_progress_title);
        // Either a loaded URL or any dialog ends the wait; with neither after 30 seconds, fail
        // ends the run.
        idleUntil(() -> webViewOf(activity).getUrl() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        say("Update progress shown: " + progress.getText());
        show(activity, "Content package loaded");

        // Two seconds of real time with the looper running let the app's timers fire.
        idleFor(2000);
        show(activity, "After the welcome view hides");
        // The lifecycle is ended in order, pause through destroy, so the activity's teardown code
        // runs before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void otherVersion() {
        ActivityController<com.quaretix.hn.mobile.MainActivity> controller =
                Robolectric.buildActivity(com.quaretix.hn.mobile.MainActivity.class).setup();
        idleFor(500);
        show(controller.get(), "The other version's start");
        controller.pause().stop().destroy();
    }

    private static void say(String line) {
        System.out.println("== " + line);
    }

    /** Prints the visible views with their texts, the page loaded, any toast and dialog. */
    private static void show(Activity activity, String title) {
        say(title + ": " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "   ");
        WebView webView = webViewOf(activity);
        // webViewOf returns null when the window has no web view, and null is then printed.
        System.out.println("   page loaded: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        // Robolectric keeps the latest toast and dialog for the whole run, so these can be ones
        // shown earlier.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // isShowing leaves out a dialog that has already been dismissed.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("   dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        int id = view.getId();
        // Example: 0x7f0a0012 >>> 24 is 0x7f, not 0, so its entry name is printed; an id of 5 set
        // in code prints as 5.
        if (id != View.NO_ID) {
            // Ids below 0x01000000 are set in code and have no resource name.
            line.append(" #").append((id >>> 24) != 0 ? view.getResources().getResourceEntryName(id) : String.valueOf(id));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ProgressBar) {
            // The progress is printed with a percent sign, which is a true percentage only when
            // the bar's maximum is 100.
            line.append(" ").append(((ProgressBar) view).getProgress()).append('%');
        }
        if (view instanceof WebView) {
            line.append(" ").append(((WebView) view).getUrl());
        }
        System.out.println(line);
        // A WebView is also a ViewGroup, but the walk does not go into its children.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "   ");
            }
        }
    }
}
