/*
 * Application entry point. It keeps a static application context for code outside components, then
 * sets up HTTPS certificates and the crash handler.
 */
package com.quaretix.mobile.config;

import android.app.Application;
import android.content.Context;

import com.quaretix.common.CrashHandler;

public class SwpApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because HttpConfig reads its assets through getAppContext; before
        // onCreate runs, that method returns null.
        context = getApplicationContext();
        try {
            if (getAssets() != null) {
                System.out.println("------------初始化之证书-------------");
                HttpConfig.default_trustHttpsCertificates();
            }
            System.out.println("------------初始化之CrashHandler-------------");
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return SwpApp.context;
    }


}
