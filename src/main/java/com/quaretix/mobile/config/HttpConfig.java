/*
 * Sets up mutual-TLS HTTPS when the request mode is 3, using a client key from a PKCS12 asset and
 * the platform trust managers wrapped in a logging delegate. default_trustHttpsCertificates
 * installs this once as the HttpsURLConnection default, and okhttp_trustHttpsCertificates applies
 * the same pieces to an OkHttp builder. Both build an SSLContext from getClientKeyManager and
 * getTrustManager. Both also set a hostname verifier that passes each check to the verifier that
 * was the default when it was built. In any other mode both methods leave connection settings
 * untouched.
 */
package com.quaretix.mobile.config;

import com.quaretix.mobile.SwpConfig;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.cordova.LOG;

/**
 * 1:正常    3 ：证书双向认证
 */
public class HttpConfig {
    private static String TAG="HttpConfig";
    public static final String[] Trust_HOSTS = {
            "www.vendor.example","learning.bank.example"
    };
    /**
     * Copied from SwpConfig when this class loads, so later changes to SwpConfig.REQ_TYPE are not
     * seen here. The same holds for the asset name and passphrase below.
     */
    public static int REQ_TYPE = SwpConfig.REQ_TYPE;

    public static String CLIENTP_12 = SwpConfig.CLIENTP_12;
    public static String P12_PWD = SwpConfig.P12_PWD;
    private static KeyManager[] CLIENTKEYMANAGERS2=null;
    public static void default_trustHttpsCertificates() {
        // The flag is set before the mode check, so only the first call does anything, even when
        // that call found a mode other than 3.
        if (initFlag == 1)
            return;
        else
            initFlag = 1;
        if (REQ_TYPE !=3)
            return;

        try{
        System.out.println("------------初始化之证书-------------");
        TrustManager[] trustManagers = getTrustManager();
        SSLContext sc = SSLContext.getInstance("SSL");
        // If the client keys fail to load, null key managers are passed and the context is still
        // installed.
        sc.init(getClientKeyManager(), trustManagers, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        // Created while the previous default verifier is still in place, so it captures that
        // verifier and delegates to it.
        HttpsURLConnection.setDefaultHostnameVerifier(new MySafeHostnameVerifierProxy());
        } catch (Exception e) {
        LOG.e(TAG, "默认新人客户端证书",e);
        }
    }

    /**
     * Not guarded by initFlag, so each call rebuilds the SSLContext and reloads the keystore.
     */
    public static void okhttp_trustHttpsCertificates(OkHttpClient.Builder httpBuilder) {
        if (REQ_TYPE != 3)
            return;
        try {
            TrustManager[] trustManagerArray = getTrustManager();
            // Takes the first entry as the X509 manager that OkHttp needs. After getTrustManager
            // this is the logging delegate when the platform's first manager is X509; otherwise
            // the cast throws and the builder is left unchanged.
            X509TrustManager trustManager = (X509TrustManager) trustManagerArray[0];
            SSLContext sslc = SSLContext.getInstance("SSL");
            sslc.init(getClientKeyManager(), trustManagerArray, new java.security.SecureRandom());
            httpBuilder.sslSocketFactory(sslc.getSocketFactory(), trustManager);
            httpBuilder.hostnameVerifier(new MySafeHostnameVerifierProxy());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the PKCS12 asset on every call, using the same passphrase for the store and its keys.
     * It logs any failure and returns null. It needs the context from SwpApp to be set already.
     */
    private static KeyManager[] getClientKeyManager() {
        try {
            char[] passphrase = P12_PWD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(SwpApp.getAppContext().getAssets().open(CLIENTP_12), passphrase);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, passphrase);

            CLIENTKEYMANAGERS2 = kmf.getKeyManagers();
        } catch (Exception e) {
            CLIENTKEYMANAGERS2 = null;
            LOG.e(TAG, "加载客户端证书 错误" + CLIENTP_12,e);
        }
        return CLIENTKEYMANAGERS2;


    }

    private static int initFlag = 0;

    /**
     * 系统默认的 X509TrustManager，外包一层 TrustManagerDelegate
     *
     * @return TrustManager[]
     * @throws NoSuchAlgorithmException
     */
    public static TrustManager[] getTrustManager()
            throws NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
        } catch (java.security.KeyStoreException e) {
            e.printStackTrace();
        }
        TrustManager[] trustManagers = tmf.getTrustManagers();
        if (trustManagers != null) {
            for (int i = 0; i < trustManagers.length; i++) {
                TrustManager tm = trustManagers[i];
                if (tm instanceof X509TrustManager) {
                    // Replaces entries in place, skipping those already wrapped so that no manager
                    // is wrapped twice.
                    if (!(tm instanceof TrustManagerDelegate)) {
                        trustManagers[i] = new TrustManagerDelegate((X509TrustManager) tm);
                    }
                }
            }
        }
        return trustManagers;
    }

    public static class MySafeHostnameVerifierProxy implements HostnameVerifier {

        private HostnameVerifier defaultHv;

        public MySafeHostnameVerifierProxy() {
            initDefaultHostnameVerifier();
        }

        // 取当前默认的 HostnameVerifier，校验时交给它
        private void initDefaultHostnameVerifier() {
            defaultHv = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
           // Passes each check through unchanged.
           return defaultHv.verify(hostname, session);
        }
    }




    public static class MiTM implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 打印证书信息后交给原 TrustManager 验证
     */
    public static class TrustManagerDelegate implements X509TrustManager {

        private final X509TrustManager trustManager;

        TrustManagerDelegate(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        /**
         * Logs the auth type, the chain length and each subject name, then lets the wrapped
         * manager decide. Its CertificateException reaches the caller unchanged.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            System.out.println("验证客户端证书 checkClientTrusted："+authType);
            System.out.println("验证客户端证书  checkClientTrusted："+chain.length);
            for(int i=0;i<chain.length;i++){
                System.out.println("验证客户端证书  checkClientTrusted："+chain[i].getSubjectDN().getName());
            }
            trustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            System.out.println("验证客户端证书 checkClientTrusted："+authType);
            System.out.println("验证客户端证书  checkClientTrusted："+chain.length);
            for(int i=0;i<chain.length;i++){
                System.out.println("验证客户端证书  checkClientTrusted："+chain[i].getSubjectDN().getName());
            }
            trustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the wrapped manager's issuers, so the wrapper changes only the logging.
            return trustManager.getAcceptedIssuers();
        }

    }
}
