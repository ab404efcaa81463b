/*
 * Drives the face-login feature through the "MsgPlugin" bridge. Each step runs one round: a page
 * message, a camera permission request if one is needed, the FaceidActivity screen started for a
 * result, and that screen's own camera capture. The shared helper takePhoto plays one such round.
 * Registering a face with a token and then logging in with the same picture calls faceLoginFun
 * with that token. An unknown face, a cancelled photo, an unknown sub-action and a refused camera
 * each end without a face screen or a success call.
 */
package com.quaretix;

import static com.quaretix.AppTestSupport.callMsgPlugin;
import static com.quaretix.AppTestSupport.lastLoadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.faceid.FaceidActivity;
import com.quaretix.mobile.faceid.FaceidConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceIdTest extends StartedAppTest {


    @Test
    public void aRegisteredFaceLogsIn() throws Exception {
        // The token contains an apostrophe; the login reply at the end shows it passed unchanged
        // inside a double-quoted JS string.
        callMsgPlugin("pageMsg", "citicFaceInterface", "register", "O'Brien-1");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Register asks for the camera with request code 4; login uses 3, as the refused-camera
        // test shows.
        assertEquals(4, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Register starts the face screen with code 5001 and login with 5000.
        takePhoto(5001, Activity.RESULT_OK, face(Color.RED));
        assertEquals("javascript:faceStatusFun('1')", lastLoadedUrl(MainActivity.appViewstatic));

        callMsgPlugin("pageMsg", "faceInterface", "login");
        // No permission round here: the camera was already granted earlier in this test.
        takePhoto(5000, Activity.RESULT_OK, face(Color.RED));
        assertEquals("javascript:faceLoginFun(\"O'Brien-1\")", lastLoadedUrl(MainActivity.appViewstatic));
    }

    @Test
    public void anUnknownFaceCallsNothingAndACancelledPhotoFailsTheRegistration() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String before = lastLoadedUrl(MainActivity.appViewstatic);
        callMsgPlugin("pageMsg", "citicFaceInterface", "login");
        // A green picture was never registered, so the page gets no new URL at all.
        takePhoto(5000, Activity.RESULT_OK, face(Color.GREEN));
        assertEquals(before, lastLoadedUrl(MainActivity.appViewstatic));

        callMsgPlugin("pageMsg", "citicFaceInterface", "register", "token-2");
        // A cancelled capture returns no data and reports failure with faceStatusFun('0').
        takePhoto(5001, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:faceStatusFun('0')", lastLoadedUrl(MainActivity.appViewstatic));

        callMsgPlugin("pageMsg", "citicFaceInterface", "other");
        // An unknown sub-action starts no face screen.
        assertNoFaceScreen();
    }

    @Test
    public void aRefusedCameraIsToasted() throws Exception {
        callMsgPlugin("pageMsg", "citicFaceInterface", "login");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("相机未授权，请先授权", ShadowToast.getTextOfLatestToast());
        assertNoFaceScreen();
    }

    /** Runs the face screen that the app started, the host's camera answering it. */
    private void takePhoto(int requestCode, int cameraResult, Bitmap photo) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FaceidActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // FaceidConfig.FACE_FOR_TYPE must already be 1 for login (5000) and 0 for register before
        // the screen runs.
        assertEquals(requestCode == 5000 ? 1 : 0, FaceidConfig.FACE_FOR_TYPE);
        FaceidActivity face = Robolectric.buildActivity(FaceidActivity.class, started.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(face).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A taken photo comes back as the "data" extra; a cancelled one comes back with a null
        // intent.
        shadowOf(face).receiveResult(camera.intent, cameraResult, photo == null ? null : new Intent().putExtra("data", photo));
        // The face screen must close itself once the camera answers, so its result reaches the
        // main activity.
        assertTrue(face.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains every activity started for a result and requires each one to have no explicit
     * component, so no FaceidActivity was launched.
     */
    private void assertNoFaceScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertEquals(null, started.intent.getComponent());
        }
    }

    /**
     * An 8x8 solid bitmap; its colour alone tells faces apart (red is registered, green is not).
     */
    private static Bitmap face(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
