/*
 * Exercises the app's content-package update path against a local content server. A first start
 * downloads the package, unpacks it under files/swp_html/<version>/www, records the version under
 * "html_version" and loads index.html from disk. A second start reuses that copy without
 * downloading again. The other tests cover an unreachable server, a package that cannot be
 * unpacked, a download answered with an error status, and the local HTTP server that serves the
 * unpacked files.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.idleUntil;
import static com.quaretix.AppTestSupport.lastLoadedUrl;
import static com.quaretix.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.quaretix.common.http.HttpService;
import com.quaretix.httpd.HttpServer;
import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.R;
import com.quaretix.mobile.config.LocalConfig;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    @Test
    public void firstStartDownloadsThePackageAndASecondStartReusesIt() {
        ContentServer server = AppTestSupport.contentServer();
        // The count is taken as a baseline before the app starts, so the later checks only look at
        // downloads made by this start.
        int downloads = server.getDownloads();
        ActivityController<MainActivity> first = startApp(null);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Expected entry page on disk: files dir, then swp_html, then the package version, then
        // www/index.html.
        String page = new File(files, "swp_html/" + AppTestSupport.CONTENT_VERSION + "/www/index.html").getPath();
        assertEquals("file://" + page, lastLoadedUrl(MainActivity.appViewstatic));
        // Exactly one package download for the first start.
        assertEquals(downloads + 1, server.getDownloads());
        assertEquals(AppTestSupport.CONTENT_VERSION, LocalConfig.getValue(RuntimeEnvironment.getApplication(), "html_version"));
        TextView progressTitle = first.get().findViewById(R.id.version_update_progress_title);
        assertEquals(View.VISIBLE, progressTitle.getVisibility());
        // The progress title stays visible after the download and shows the final value, 100%.
        assertEquals("100%", progressTitle.getText().toString());
        first.pause().stop().destroy();

        // A second start with the version already recorded must load the same file and leave the
        // download count at baseline + 1.
        ActivityController<MainActivity> second = startApp(null);
        assertEquals("file://" + page, lastLoadedUrl(MainActivity.appViewstatic));
        assertEquals(downloads + 1, server.getDownloads());
        second.pause().stop().destroy();
    }

    @Test
    public void unreachableServerGivesTheNetworkDialogAfterThreeTries() {
        AppTestSupport.contentServer();
        // The server is started so its address is set up, then stopped, so every attempt to reach
        // it fails.
        AppTestSupport.stopContentServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long started = System.currentTimeMillis();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        // Only the total time is bounded: at least 3500 ms from start until the dialog appears.
        assertTrue("two pauses between three tries", System.currentTimeMillis() - started >= 3500);
        assertEquals("请检查网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No page is loaded when the content could not be fetched.
        assertEquals(null, lastLoadedUrl(MainActivity.appViewstatic));
        controller.pause().stop().destroy();
    }

    @Test
    public void aPackageThatCannotBeUnpackedIsNotRecordedAsTheContentVersion() throws Exception {
        AppTestSupport.contentServer();
        // A zero-byte regular file is written where the www directory must go, so unpacking into
        // that directory cannot succeed.
        File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "swp_html/" + AppTestSupport.CONTENT_VERSION + "/www");
        blocked.getParentFile().mkdirs();
        Files.write(blocked.toPath(), new byte[0]);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        // The failed unpack must leave "html_version" unset, so a later start does not treat this
        // version as installed.
        assertEquals(null, LocalConfig.getValue(RuntimeEnvironment.getApplication(), "html_version"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aDownloadAnsweredWithAnErrorStatusFailsAndKeepsNoFile() {
        AppTestSupport.contentServer();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html_zip");
        StringBuilder outcome = new StringBuilder();
        // The asserts run right after this call without idling, so both the callback and the file
        // cleanup must finish before synDownloadFile returns.
        HttpService.getInstance().synDownloadFile(ContentServer.BASE_URL + ContentServer.RESOURCE_PATH + "missing.zip", dir.getPath(), "missing.zip", new HttpService.SwpCallBack() {
            @Override
            public void success(String result) {
                outcome.append("success");
            }

            @Override
            public void failed(String message, Exception e) {
                outcome.append("failed");
            }

            @Override
            public void loading(int progress) {
            }
        });
        assertEquals("failed", outcome.toString());
        // No partial file from the error response is left behind in html_zip.
        assertFalse(new File(dir, "missing.zip").exists());
    }

    @Test
    public void localFileServerServesUnpackedFilesAndAMissingFileIs404() throws Exception {
        ActivityController<MainActivity> controller = startApp(null);
        // The local server maps /<version>/... onto files/swp_html/<version>/...
        String base = "http://" + HttpServer.HOST + ":" + HttpServer.PORT + "/" + AppTestSupport.CONTENT_VERSION;
        HttpURLConnection page = (HttpURLConnection) new URL(base + "/www/index.html").openConnection();
        assertEquals(200, page.getResponseCode());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "swp_html/" + AppTestSupport.CONTENT_VERSION + "/www/index.html");
        try (InputStream in = page.getInputStream()) {
            // The served body must match the unpacked file byte for byte, with both read as UTF-8.
            assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(base + "/www/missing.html").openConnection();
        assertEquals(404, missing.getResponseCode());
        controller.pause().stop().destroy();
    }
}
