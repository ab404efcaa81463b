/*
 * Exercises the "MsgPlugin" Cordova bridge on the started main activity. Page messages are routed
 * by name to their handlers: the login panel, the watermark, saving pictures, speech recognition
 * and speech synthesis. Replies are collected through RecordingCallback. Work that finishes off
 * the calling thread is awaited with idleUntil or idleFor before asserting. The camera-result path
 * shows that a photo reply goes to the callback that was stored by the last savePicture call.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.callMsgPlugin;
import static com.quaretix.AppTestSupport.idleFor;
import static com.quaretix.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;

import com.quaretix.AppTestSupport.RecordingCallback;
import com.quaretix.common.WaterMarkHelp;
import com.quaretix.httpd.HttpServer;
import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgPluginTest extends StartedAppTest {


    @Test
    public void pagesPassMessagesThroughEveryActionAndAnUnknownActionIsRefused() throws Exception {
        // A call without a value replies with the last value sent through any of these four
        // actions, so they share one stored message.
        assertEquals("hello", callMsgPlugin("pageMsg", "note", "hello").lastMessage());
        assertEquals("hello", callMsgPlugin("loginAuth", "note").lastMessage());
        assertEquals("again", callMsgPlugin("fLogin", "note", "again").lastMessage());
        assertEquals("again", callMsgPlugin("loginView", "note").lastMessage());

        RecordingCallback unknown = new RecordingCallback();
        CordovaPlugin plugin = MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin");
        // An unknown action makes execute return false and also sends an ERROR result whose
        // message starts with a space.
        assertFalse(plugin.execute("other", new JSONArray(), unknown));
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.last().getStatus());
        assertEquals(" err msg action", unknown.lastMessage());
    }

    @Test
    public void loginViewAndWaterMarkMessagesReachTheirParts() throws Exception {
        callMsgPlugin("pageMsg", "loginView", "show");
        View panel = (View) activity.findViewById(R.id.username).getParent().getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        callMsgPlugin("pageMsg", "loginView", "error");
        assertEquals("登录名或密码错误，请重试", ShadowToast.getTextOfLatestToast());

        callMsgPlugin("pageMsg", "waterMark", "张三 0001");
        // Idling for 200 ms lets the work the message queues run before the background is checked.
        idleFor(200);
        // Non-empty text installs a WaterMarkHelp background; empty text removes it, as the next
        // step shows.
        assertTrue(activity.findViewById(R.id.waterMark_view).getBackground() instanceof WaterMarkHelp);
        callMsgPlugin("pageMsg", "waterMark", "");
        idleFor(200);
        assertEquals(null, activity.findViewById(R.id.waterMark_view).getBackground());
    }

    @Test
    public void savePictureStoresTheImageAndAPhotoResultRepliesItsBytes() throws Exception {
        // Files under files/swp_html are served at the root of the local HTTP server, so this file
        // is reachable as /picture.jpg.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "swp_html/picture.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(picture.toPath(), jpeg);
        RecordingCallback saved = callMsgPlugin("pageMsg", "savePicture", "http://" + HttpServer.HOST + ":" + HttpServer.PORT + "/picture.jpg");
        idleUntil(() -> saved.last() != null, 10000);
        assertEquals("图片保存成功", saved.lastMessage());
        // The picture lands in exactly one subdirectory under external storage/peak, with the
        // bytes unchanged.
        File[] days = new File(Environment.getExternalStorageDirectory(), "peak").listFiles();
        assertEquals(1, days.length);
        File stored = days[0].listFiles()[0];
        assertTrue(Arrays.equals(jpeg, Files.readAllBytes(stored.toPath())));
        // It is also registered in MediaStore under the same file name.
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(images.moveToFirst());
            assertEquals(stored.getName(), images.getString(0));
        }

        CordovaPlugin plugin = MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin");
        Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
        // Request code 200 is the plugin's camera result. Its reply goes to the callback stored by
        // the last savePicture call: "image-android.jpg###" plus the Base64 bytes, or only "###"
        // when the capture is cancelled.
        plugin.cordova.startActivityForResult(plugin, camera, 200);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("photo", jpeg));
        assertEquals("image-android.jpg###" + Base64.encodeToString(jpeg, Base64.DEFAULT), saved.lastMessage());
        plugin.cordova.startActivityForResult(plugin, camera, 200);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
        assertEquals("###", saved.lastMessage());
    }

    @Test
    public void savePictureRefusesAMissingUrlAndReportsAFailedDownload() throws Exception {
        RecordingCallback missing = callMsgPlugin("pageMsg", "savePicture");
        // Without a URL argument the call fails at once with a parameter error.
        assertEquals("参数不足", missing.lastMessage());

        // Nothing listens on port 1, so the download fails and an ERROR result follows.
        RecordingCallback failed = callMsgPlugin("pageMsg", "savePicture", "http://127.0.0.1:1/picture.jpg");
        idleUntil(() -> failed.last() != null, 10000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());
        assertEquals("图片下载失败", failed.lastMessage());
    }

    @Test
    public void speechRecognitionRepliesPartialThenFinalText() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordingCallback started = callMsgPlugin("pageMsg", "citicASRPlayInterface", "zx_asr_start");
        idleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null, 10000);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(texts("你好"));
        assertEquals("你好", started.lastMessage());
        // The callback is kept open, so further partial results can go to it.
        assertTrue(started.last().getKeepCallback());

        // "zx_asr_end" sends the final text to its own callback; the start callback received only
        // the one partial result.
        RecordingCallback stopped = callMsgPlugin("pageMsg", "citicASRPlayInterface", "zx_asr_end");
        idleFor(500);
        recognizer.triggerOnResults(texts("你好世界"));
        assertEquals("你好世界", stopped.lastMessage());
        assertEquals(1, started.results.size());
    }

    @Test
    public void speechRecognitionAsksForTheMicrophoneWhenItIsMissing() throws Exception {
        // Without RECORD_AUDIO the plugin asks for it, and the recognizer is never given an
        // intent.
        callMsgPlugin("pageMsg", "citicASRPlayInterface", "zx_asr_start");
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        idleUntil(() -> Arrays.equals(microphone, shadowOf(activity).getLastRequestedPermission().requestedPermissions), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void speechSynthesisSpeaksTheTextAndRepliesWhenDone() throws Exception {
        // The argument is JSON with "voicetype" and "text"; speaking waits for the engine's init
        // callback.
        RecordingCallback spoken = callMsgPlugin("pageMsg", "citicTTSPlayInterface", "{\"voicetype\": 0, \"text\": \"欢迎使用\"}");
        idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 10000);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("欢迎使用", tts.getLastSpokenText());
        idleUntil(() -> spoken.last() != null, 5000);
        // Once speaking finishes, an OK result is sent.
        assertEquals(PluginResult.Status.OK.ordinal(), spoken.last().getStatus());
    }

    /**
     * Wraps one string in the RESULTS_RECOGNITION list, the shape recognizer results take.
     */
    private static Bundle texts(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
