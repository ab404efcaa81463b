/*
 * Holds app-wide static settings and the context set by MainActivity. getClientKeyManager uses
 * both to build key managers for two-way HTTPS. When REQ_TYPE is 3, it loads the PKCS12 file
 * CLIENTP_12 from assets with P12_PWD, then keeps the result in CLIENTKEYMANAGERS2 for later
 * calls.
 */
package com.quaretix.hn.mobile;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class SwpConfig {
    /**
     * Must be set before getClientKeyManager first loads the certificate, since the assets come
     * from this context.
     */
    private static Context my_context=null;
	public static int REQ_TYPE=1;//1 HTTP ,2 HTTPS单向，3HTTPS双向
	public static int WATER_PRINT=0;//开启水印，1开启，0不开启
	public static String CLIENTP_12="www/client_test.p12";//双向需要客户端的证书
	public static String P12_PWD="<P12_PASSWORD>";//证书密码
	private static KeyManager[] CLIENTKEYMANAGERS2=null;//客户端证书
	public static Context getAppContext(){
		return my_context;
	}
	public static void setAppContext(Context context_t){
		my_context=context_t;
	}

	
	public static KeyManager[] getClientKeyManager() throws Exception{
		// For any other REQ_TYPE, the cached value is returned unchanged, which is null unless an
		// earlier load succeeded.
		if(REQ_TYPE==3){		
			if(CLIENTKEYMANAGERS2!=null){
				return CLIENTKEYMANAGERS2;
			}		
			try{		
				char[] keyPassphrase=P12_PWD.toCharArray();
				// 提供p12证书的密码
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				InputStream pfx=getAppContext().getAssets().open(CLIENTP_12);
				keyStore.load(pfx, keyPassphrase);
				//使用PKCS12的keyStore创建KeyManager
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
				kmf.init(keyStore, keyPassphrase);
				CLIENTKEYMANAGERS2 = kmf.getKeyManagers();	
			}catch(Exception e1){					
				// On any failure, such as a missing asset, a wrong password or a null context, the
				// method returns null. Because null is cached, the next call tries again.
				CLIENTKEYMANAGERS2=null;
			}	
		}
		return CLIENTKEYMANAGERS2;
	}
}
