package com.quaretix;

import com.quaretix.mobile.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Tests that run with the app's MainActivity started against the content server stand-in. */
public abstract class StartedAppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        controller = AppTestSupport.startApp(null);
        activity = controller.get();
    }

    @After
    public void closeApp() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
