/*
 * Robolectric checks of what the app does from launch on: SwpApp installing CrashHandler as the
 * default uncaught-exception handler, MainActivity's permission request, immersive mode and
 * welcome view, and launch links, extras and login tokens reaching the page as javascript: URLs. A
 * last test covers the hn variant's start page and watermark. Tests that open an activity destroy
 * it at the end, and page calls are read back from the static MainActivity.appViewstatic.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.idleFor;
import static com.quaretix.AppTestSupport.lastLoadedUrl;
import static com.quaretix.AppTestSupport.startApp;
import static com.quaretix.AppTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaretix.common.CrashHandler;
import com.quaretix.common.WaterMarkHelp;
import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.R;
import com.quaretix.mobile.config.SwpApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void theApplicationKeepsCrashesInALogAndHandsThemOn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SwpApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        List<Throwable> handedOn = new ArrayList<>();
        // The CrashHandler installed at startup is kept so the finally block can restore it, and a
        // recorder takes its place so a handed-on crash can be seen.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // Running init again after the swap makes CrashHandler take the recorder as the
            // handler it passes crashes on to, which the last assertion relies on.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        // The log lies in the app's files directory and must hold the exception's class name and
        // message.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashHandler.CRASH_LOG);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    @Test
    public void startAsksForMissingPermissionsToastsTheAnswerAndGoesFullScreen() {
        ActivityController<MainActivity> controller = startApp(null);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each grant array below needs one entry per requested permission, seven here. Since 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED, a single denial switches the toast text.
        assertEquals(10001, request.requestCode);
        assertEquals(7, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(10001, request.requestedPermissions, new int[] {0, 0, 0, 0, 0, 0, 0});
        assertEquals("获取权限成功", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(10001, request.requestedPermissions, new int[] {0, -1, 0, 0, 0, 0, 0});
        assertEquals("部分权限未获取成功，请您到手机设置中授权后使用本系统", ShadowToast.getTextOfLatestToast());

        activity.onWindowFocusChanged(true);
        // Only the two immersive bits are compared, so other visibility flags may be set or not.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        controller.pause().stop().destroy();
    }

    @Test
    public void welcomeHidesAfterThePageLoadsThenEachLaunchReachesThePageOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.example/quaretix.lms/#course/12"));
        ActivityController<MainActivity> controller = startApp(launch);
        MainActivity activity = controller.get();
        WebView webView = webViewOf(activity);
        View welcome = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(View.VISIBLE, welcome.getVisibility());

        // Progress 100 counts as a finished load. The welcome view still shows 1 s later and is
        // gone by 3.5 s, and by then the launch link has reached the page as the part after '#',
        // with '/' escaped as '\/'.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idleFor(1000);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        idleFor(2500);
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals("javascript:openAppUrl(\"course\\/12\")", lastLoadedUrl(MainActivity.appViewstatic));

        // A new intent's mx_data and thirdparty_sso_token extras are joined with '&&', and the
        // token is form-encoded, so "a b" becomes "a+b".
        controller.newIntent(new Intent().putExtra("mx_data", "user=7").putExtra("thirdparty_sso_token", "a b"));
        idleFor(2000);
        assertEquals("javascript:openAppUrl(\"user=7&&thirdparty_sso_token=a+b\")", lastLoadedUrl(MainActivity.appViewstatic));

        // A link without '#' hands over its host and path instead.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.example/home/page")));
        idleFor(2000);
        assertEquals("javascript:openAppUrl(\"m.example\\/home\\/page\")", lastLoadedUrl(MainActivity.appViewstatic));

        // A second full load must not replay a link: the last URL stays about:blank, so each
        // launch reaches the page once.
        webView.loadUrl("about:blank");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idleFor(3000);
        assertEquals("about:blank", lastLoadedUrl(MainActivity.appViewstatic));
        controller.pause().stop().destroy();
    }

    @Test
    public void aUnifiedLoginResultHandsTheTokenToThePage() {
        ActivityController<MainActivity> controller = startApp(null);
        MainActivity activity = controller.get();
        Intent login = new Intent("com.example.UNIFIED_LOGIN");
        activity.startActivityForResult(login, 1);
        // The token goes into a double-quoted JS string, so its single quote is left unescaped.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("token", "t'1"));
        assertEquals("javascript:authToken(\"t'1\")", lastLoadedUrl(MainActivity.appViewstatic));
        controller.pause().stop().destroy();
    }

    @Test
    public void theOtherVersionLoadsItsStartPageUnderItsWatermark() {
        // This static flag turns on the hn variant's watermark layer, and the finally block resets
        // it.
        com.quaretix.hn.mobile.SwpConfig.WATER_PRINT = 1;
        try {
            ActivityController<com.quaretix.hn.mobile.MainActivity> controller =
                    Robolectric.buildActivity(com.quaretix.hn.mobile.MainActivity.class).setup();
            com.quaretix.hn.mobile.MainActivity activity = controller.get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The web view is the first child and the watermark view the second, and the start
            // page is loaded from the app's assets.
            assertTrue(content.getChildAt(0) instanceof SystemWebView);
            View watermark = content.getChildAt(1);
            assertEquals("file:///android_asset/www/index.html", shadowOf(webViewOf(activity)).getLastLoadedUrl());

            // A non-empty name gives the watermark view a WaterMarkHelp background and an empty
            // one removes it. Each change is checked after the looper idles 200 ms.
            com.quaretix.hn.mobile.MainActivity.setWaterPrintMsg(activity, "李四");
            idleFor(200);
            assertTrue(watermark.getBackground() instanceof WaterMarkHelp);
            com.quaretix.hn.mobile.MainActivity.setWaterPrintMsg(activity, "");
            idleFor(200);
            assertNull(watermark.getBackground());
            controller.pause().stop().destroy();
        } finally {
            com.quaretix.hn.mobile.SwpConfig.WATER_PRINT = 0;
        }
    }
}
