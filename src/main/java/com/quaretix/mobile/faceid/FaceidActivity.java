/*
 * Takes one face photo and reports the outcome on EventBus. onCreate opens the camera only on a
 * fresh start, so a recreated activity waits for the pending result instead of opening the camera
 * a second time. A cancelled capture leaves the photo null, and it is still passed to FaceService.
 * FACE_FOR_TYPE 0 registers the photo and posts a RegisterByFaceid; any other value verifies it
 * and posts a LoginByFaceId with the user info. In both cases result is 1 on success, else 0.
 */
package com.quaretix.mobile.faceid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.face.sdk.FaceService;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;

import org.greenrobot.eventbus.EventBus;

/**
 * The face screen: takes the user's face photo with the camera, registers it under
 * FaceidConfig.MOBILE_TOKEN or verifies it, posts the outcome as step 1 and finishes.
 */
public class FaceidActivity extends Activity {

    private static final int TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) {
            return;
        }
        Bitmap photo = null;
        if (resultCode == RESULT_OK && data != null) {
            // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in the "data"
            // extra.
            photo = data.getParcelableExtra("data");
        }
        if (FaceidConfig.FACE_FOR_TYPE == 0) {
            RegisterByFaceid event = new RegisterByFaceid();
            event.step = 1;
            event.result = FaceService.register(FaceidConfig.MOBILE_TOKEN, photo) ? 1 : 0;
            EventBus.getDefault().post(event);
        } else {
            LoginByFaceId event = new LoginByFaceId();
            event.step = 1;
            event.userinfo = FaceService.verify(photo);
            // A login counts as successful exactly when verify returns user info.
            event.result = event.userinfo != null ? 1 : 0;
            EventBus.getDefault().post(event);
        }
        // The activity closes whatever the outcome, after its event has been posted.
        finish();
    }
}
