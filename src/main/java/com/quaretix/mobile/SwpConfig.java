/*
 * Holds app-wide startup settings: the server base address, request mode, client-certificate asset
 * name and passphrase, screenshot and watermark switches, and a static application context.
 * getClientKeyManager reads the PKCS12 asset through that context, so setAppContext must be called
 * before it. isSuEnable is a separate check for an executable su binary.
 */
package com.quaretix.mobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/*只供程序启动全局配置*/
public class SwpConfig {

    public static final String basePath = "http://ele.example/";
    public static final int updateWay = 1;
    public static String CLIENTP_12="https/client.p12";
    public static String P12_PWD="P12_PASSWORD_PLACEHOLDER";
    /**
     * Cache for getClientKeyManager. It stays null until a load succeeds, so a failed load is
     * tried again on the next call.
     */
    private static KeyManager[] CLIENTKEYMANAGERS2=null;
    /**
     * 1:正常    3 ：证书双向认证
     */
    public static int REQ_TYPE = 1;

    public static boolean SCREEN_SHORT_AVAILABLE = true;

    /**
     * 水印模式
     */
    public static int WATER_PRINT=1;
    /**
     * Only mode 3 loads keys. In any other mode the current cache is returned, which is null
     * unless an earlier mode-3 call filled it.
     */
    public static KeyManager[] getClientKeyManager() throws Exception{
        if(REQ_TYPE==3){
        if (CLIENTKEYMANAGERS2 != null)
            return CLIENTKEYMANAGERS2;
        try {
            char[] passphrase = P12_PWD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // If the context is unset or the asset cannot be opened, the exception is caught below
            // and the method returns null.
            keyStore.load(getAppContext().getAssets().open(CLIENTP_12), passphrase);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore,passphrase);

            CLIENTKEYMANAGERS2 = kmf.getKeyManagers();
        } catch (Exception e) {
            CLIENTKEYMANAGERS2 = null;
        }
        return CLIENTKEYMANAGERS2;}
        return CLIENTKEYMANAGERS2;
    }

    private static Context my_context;
    public static Context getAppContext() {
        return my_context;
    }
    public static void setAppContext(Context context) {
        my_context = context;
    }
    public static boolean isSuEnable() {

        // Probes each directory in order and returns true at the first su that exists and is
        // executable. A file that exists without execute permission is skipped and the search goes
        // on.
        String binPath[] = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/","/su/bin/" };
        String fileName = "su";
        try {
            for (int i = 0; i < binPath.length; i++) {
                File file = new File(binPath[i] + fileName);
                if (file.exists()) {
                    if (file.canExecute()) {
                        Log.i("SwpConfig", "find su in : " + binPath[i]);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
