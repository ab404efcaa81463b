/*
 * Hosts the app's Cordova web view as the launch screen. onCreate stops when
 * SwpConfig.isSuEnable() is true. Otherwise it registers with EventBus, builds the web view, login
 * and welcome layers through init and makeWebView, starts a local HttpServer and asks VersionUtil
 * to check for an update. EventBus events then load the downloaded page, show update progress and
 * run the face ID steps, which start FaceidActivity or call page JavaScript. Deep-link and sign-in
 * data from incoming intents is collected into openParams and sent to the page's openAppUrl
 * function after a delay.
 */
package com.quaretix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaretix.common.AndroidBug5497Workaround;
import com.quaretix.common.StoragePermissionHelp;
import com.quaretix.common.WaterMarkHelp;
import com.quaretix.cordova.SwpCordova;
import com.quaretix.httpd.HttpServer;
import com.quaretix.mobile.autoupdate.VersionUtil;
import com.quaretix.mobile.autoupdate.event.LoadUrlEvent;
import com.quaretix.mobile.autoupdate.event.VersionUpdateProgressEvent;
import com.quaretix.mobile.faceid.FaceidActivity;
import com.quaretix.mobile.faceid.FaceidConfig;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;
import com.quaretix.mobile.keyboard.LoginUI;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    private static String TAG = "MainActivity";

    /**
     * Started in onCreate and stopped in onDestroy. A failed start is only printed, so the
     * activity carries on without the server.
     */
    private HttpServer httpServer;


	/**
	 * Set the first time the welcome view is hidden. This way the launch intent reaches
	 * otherAppOpenIntent once, even if setWelcomeViewGone runs several times.
	 */
	private boolean createFlag=false;

    /**
     * Static copy of appView, assigned in onCreate after the web view exists. It holds the view of
     * the most recently created MainActivity.
     */
    public static CordovaWebView appViewstatic;
    /**
     * Welcome overlay built in addAllViews. It is hidden by setWelcomeViewGone, and its progress
     * bar and title show update download progress.
     */
    private View welcomeView;
    private ProgressBar versionUpdateProgress;
    private TextView versionUpdateProgressTitle;
    /**
     * Static so that jumpToNativeLoginView can reach it without an instance. It is replaced on
     * each onCreate and stays null until the first one.
     */
    private static LoginUI loginUi;

    private Button btn02;
    private Button btn03;
    private Button btn04;
    /**
     * Assigned by addAllViews, which runs inside init. It must be set before onCreate passes it to
     * LoginUI.
     */
    private  ScrollView LoginViewForSecret;

    @Override
    protected void init() {
        // Sets the app context before Cordova's init runs, so it is in place whichever path
        // triggers init.
        SwpConfig.setAppContext(this);
        super.init();
    }

    /**
     * Static foreground state shared by all instances. activityActive is onStart calls minus
     * onStop calls, and isBackground becomes true when that count falls to zero.
     */
    public static boolean isBackground = false;
    public static int activityActive = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Also set here, before super.onCreate, because this method can call init directly further
        // down.
        SwpConfig.setAppContext(this);
        super.onCreate(savedInstanceState);
        // 设置屏幕为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Shows a toast and finishes before EventBus registration or any view is built, so none of
		// the later setup runs.
		if(SwpConfig.isSuEnable())
        {
            Toast.makeText(MainActivity.this, "手机已被ROOT,不合安全规范!", Toast.LENGTH_SHORT).show();
            finish();
            return   ;
        }

        //注册event
        EventBus.getDefault().register(this);

        //是否开启截屏
        if(!SwpConfig.SCREEN_SHORT_AVAILABLE){
            //禁止截屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With cdvStartInBackground the task is moved behind other tasks, but creation still
        // continues.
        if (bundle!=null&&bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Storage permissions are runtime permissions only from API 23, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StoragePermissionHelp.checkReadAndWritePermissions(this);
        }

        // pagePath is reset to empty when missing or shorter than five characters. For example,
        // "a.htm" is kept and "a.ht" is cleared.
        String pagePath = "";
        if(bundle!=null)
        {
            pagePath = bundle.getString("pagePath");
            if (pagePath==null || pagePath.length()<5){
                pagePath = "";
            }
            System.out.println(" --------pagePath= " + pagePath );
        }

        //IMPL:init appView before others init
        if (appView == null) {
            // init calls makeWebView, which runs addAllViews. That sets welcomeView and
            // LoginViewForSecret, which the steps below need.
            super.init();
        }

        appViewstatic = appView;
        //login ui
        loginUi = new LoginUI();
        // LoginUI receives the activity, the web view and the login layout that addAllViews
        // inflated.
        loginUi.setLoginUi(MainActivity.this, appView, LoginViewForSecret);

        //start file server
        httpServer = new HttpServer();
        try {
            httpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //软键盘动态适配
        AndroidBug5497Workaround.assistActivity(this);

        //检查更新版本
        VersionUtil.checkUpdateVersion(this);

        // Each time this callback fires it schedules another hide of the welcome view. createFlag
        // keeps the intent handling in setWelcomeViewGone to a single run.
        SwpCordova.addProgerss100(new SwpCordova.Progress100() {
            @Override
            public void onProgressChanged(WebView   view , int newProgress) {
                System.out.println("加载页面  view url :" + view.getUrl());
                System.out.println("加载页面  launchUrl :"+launchUrl);
                //IMPL: 隐藏启动图
                setWelcomeViewGone();
            }
        });

        System.out.println("  createView  ------------");
    }



    /**
     * Waits 1500 ms on a new Timer thread, then switches to the UI thread because views may only
     * be changed there. On its first run it also passes the launch intent to otherAppOpenIntent.
     */
    public void setWelcomeViewGone() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 在UI线程中執行要執行的任務
                        welcomeView.setVisibility(View.GONE);
						if( !createFlag ){
							otherAppOpenIntent(getIntent());
							createFlag = true;
						}					
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 1500);
    }

    //更新页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newLoadUrl(LoadUrlEvent event) {
        System.out.println("页面加载完成  event :" +event.getUrl() + " " +event.getStatus());
        if (event.getStatus()==1) {
            this.launchUrl = "file://" + event.getUrl();
            loadUrl(this.launchUrl);
        } else {
            //提示网络错误
            showNoNetworkDialog();
        }
    }

    //redirect activity
    @Override
    protected void onNewIntent(Intent intent) {
        // The intent goes to Cordova's web view and then to otherAppOpenIntent, so links that
        // arrive while the activity is running also reach the page.
        super.onNewIntent(intent);
        if (this.appView != null) {
            this.appView.onNewIntent(intent);
        }
        System.out.println("  onNewIntent  ------------");
		otherAppOpenIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 3 and 4 match the camera requests in the face ID handlers. Code 3 starts login
        // with request code 5000, and code 4 starts registration with 5001. Only grantResults[0]
        // is read because each request asks for the single CAMERA permission; a cancelled request
        // has none and counts as refused.
        if(requestCode == 3){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Static flag set before FaceidActivity starts: 1 on the login path, 0 on the
                // registration path below.
                FaceidConfig.FACE_FOR_TYPE=1;
                Intent intent = new Intent(MainActivity.this, FaceidActivity.class);
                startActivityForResult(intent, 5000);
            } else {
                Toast.makeText(MainActivity.this, "相机未授权，请先授权", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 4){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FaceidConfig.FACE_FOR_TYPE=0;
                Intent intent = new Intent(MainActivity.this, FaceidActivity.class);
                startActivityForResult(intent, 5001);
            } else {
                Toast.makeText(MainActivity.this, "相机未授权，请先授权", Toast.LENGTH_SHORT).show();
            }
        }else{
            // Any request code other than 3 or 4 goes to the storage permission helper.
            StoragePermissionHelp.onRequestPermissionsResult(getApplicationContext(), requestCode, permissions, grantResults);
            //super需要最后执行，否则会闪
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //沉浸式全屏
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On API 19 and above, each focus gain hides the navigation bar and lays the content out
        // behind the system bars.
        if (hasFocus && Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour 0 is fully transparent, so the page shows through the status bar.
            getWindow().setStatusBarColor(0);//防止状态栏和应用标题栏重叠（5.0以上）
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//定制应用的状态栏背景色（5.0以上
            getWindow().setNavigationBarColor(0); //底栏
        }
    }


    /**
     * Construct the default web view object.
     * <p>
     * Override this to customize the webview that is used.
     */
    protected CordovaWebView makeWebView() {

        // addAllViews puts the SystemWebView at the bottom of the content view with the other
        // layers above it. Cordova then wraps it in its system engine.
        SystemWebView webView = addAllViews();
        return new CordovaWebViewImpl(new SystemWebViewEngine(webView));
    }

    //app退出时清除注册
    @Override
    public void onDestroy() {
        // The server is stopped before Cordova's teardown, and EventBus is unregistered last.
        if (httpServer != null) {
            httpServer.stop();
        }
        super.onDestroy();
        //清除注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * 直接跳转到native登录UI
     */
    public static void jumpToNativeLoginView(Activity activity , String type)
    {
        // Needs a MainActivity to have run onCreate first, because loginUi is only assigned there.
        loginUi.jumpToNativeLoginView(activity , type);
    }

    //断开链接后提示用户设置网络
    public void showNoNetworkDialog() {
        // Not cancelable, so only the button closes it. Nothing is retried after it closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请检查网络");
        builder.setMessage("内容包更新失败，请到设置查看网络是否允许访问");
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private SystemWebView addAllViews(){

		//IMPL:add water view
		WaterMarkHelp.addWaterView(this);
		
        //IMPL: add ui  系统原WEBVIEW
        SystemWebView webView = new SystemWebView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // The content FrameLayout draws children in index order. With the web view at 0 and the
        // next two views both inserted at 1, the final order from bottom to top is web view,
        // welcome view, login layout.
        this.getAndroidContentView().addView(webView, 0);

        //IMPL: add ui  密码键盘
        LoginViewForSecret = (ScrollView) LayoutInflater.from(this).inflate(R.layout.layout_login,null);
        this.getAndroidContentView().addView(LoginViewForSecret , 1);

        //IMPL: add welcome view
        welcomeView = LayoutInflater.from(this).inflate(R.layout.layout_welcome,null);
        versionUpdateProgress = welcomeView.findViewById(R.id.progressbar01);
        versionUpdateProgressTitle = welcomeView.findViewById(R.id.version_update_progress_title);
        // Inserting at 1 pushes the login layout up one index, so it stays drawn above the welcome
        // view.
        this.getAndroidContentView().addView(welcomeView , 1 );

        return webView;
    }

    private ViewGroup getAndroidContentView()
    {
        // android.R.id.content is the window's content frame, which all three layers are added to.
        return findViewById(android.R.id.content);
    }

    //create Views
    @Override
    protected void createViews() {
        // Overrides Cordova's view creation without calling setContentView, so the stack built by
        // addAllViews stays as the content. It only sets the web view's size, the optional
        // BackgroundColor and touch focus.
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", 0);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }
        appView.getView().requestFocusFromTouch();

    }

    @Override
    protected void onStart() {
        // Counterpart of the decrement in onStop. It keeps the static count of started instances.
        activityActive++;
        isBackground=false;
        Log.i("ACTIVITY", "程序从后台唤醒");
        super.onStart();
    }

    @Override
    protected void onStop() {
        activityActive--;
        // On reaching zero, if the current page URL contains "login", the login inputs are cleared
        // before the app goes to the background.
        if (activityActive == 0){
            isBackground=true;
            Log.i("ACTIVITY", "程序进入后台");
            if (appView!=null&&appView.getUrl()!=null){
                Log.e("webview现在加载的页面是:",appView.getUrl().toString());
                if (appView.getUrl().toString().contains("login")){
                    loginUi.cleanInput();
                }
            }
        }

        super.onStop();
    }

    //监听版本更新中的下载进度
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void versionUpdateProgress(VersionUpdateProgressEvent event) {
        // The bar and title are shown on the first event and then track the percent. For example,
        // progress 42 sets the bar to 42 and the title to "42%".
        if (versionUpdateProgress.getVisibility() == View.GONE) {
            versionUpdateProgress.setVisibility(View.VISIBLE);
        }
        if (versionUpdateProgressTitle.getVisibility() == View.GONE) {
            versionUpdateProgressTitle.setVisibility(View.VISIBLE);
        }
        versionUpdateProgress.setProgress(event.getProgress());
        versionUpdateProgressTitle.setText(event.getProgress() + "%");
    }

    //faceid 登录
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginByFaceId event) {
        int step=event.step;
        // Step 0 asks for CAMERA with request code 3, or starts FaceidActivity at once when it is
        // already granted. Step 1 carries the outcome.
        if(step==0){
            if (Build.VERSION.SDK_INT >= 23) {
                // Fully qualified because com.quaretix.mobile.Manifest in this package would
                // otherwise shadow android.Manifest.
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, 3);
                } else {
                    FaceidConfig.FACE_FOR_TYPE=1;
                    Intent intent = new Intent(MainActivity.this, FaceidActivity.class);
                    startActivityForResult(intent, 5000);
                }
            }
        }else if(step==1){
            int result=event.result;
            Log.i("faceid_debug","LoginByFaceId："+result);
            if(result==1){//验证成功
                // Only result 1 reaches the page. The user info is passed as a quoted JavaScript
                // string, so quotes in it cannot end the argument.
                appView.loadUrl("javascript:faceLoginFun(" + toJsStringLiteral(event.userinfo) + ")");
            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RegisterByFaceid event) {
        int step=event.step;
        if(step==0){
            // The token is stored before the permission check, so it is set on both the direct
            // path and the path continued in onRequestPermissionsResult.
            FaceidConfig.MOBILE_TOKEN=event.token;
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, 4);
                } else {
                    FaceidConfig.FACE_FOR_TYPE=0;
                    Intent intent = new Intent(MainActivity.this, FaceidActivity.class);
                    startActivityForResult(intent, 5001);
                }
            }
        }else if(step==1){
            int result=event.result;
            Log.i("faceid_debug","RegisterByFaceid："+result);
            // The integer result is placed in single quotes. For example, 1 is sent as
            // faceStatusFun('1').
            appView.loadUrl("javascript:faceStatusFun('" + result+ "')");
        }
    }

    //onResult中实现跳转过界面后
    // 执行js
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with data is handled here. Every result then goes to super, which
        // passes it on to Cordova plugins.
        if (data != null && requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String token = data.getStringExtra("token");
                appView.loadUrl("javascript:authToken(" + toJsStringLiteral(token) + ")");

            } else if (resultCode == 2) {
                String error = data.getStringExtra("error");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /****
	  第三方应用打开小鲤
	***/
    private void otherAppOpenIntent(Intent intent)
    {
		// openParams is built from three sources in turn: the intent's data URI, the mx_data extra
		// and the thirdparty_sso_token extra.
		Uri uri = intent.getData();
		System.out.println("otherAppOpenIntent>>>" + uri);
		if (uri != null) {
			//清楚 ： 表 第二次 第三方应用时 ，不再打开
			intent.setData(null); 

			System.out.println(" 第三方应用打开 ： " + uri.toString());
			openParams = uri.toString();
			// The part after "quaretix.lms/" becomes the parameters, without a leading #. For
			// example, "#page?a=1" becomes "page?a=1".
			String[] paramsS = openParams.split("quaretix.lms/");
			if( paramsS != null && paramsS.length>1 ){
				if( paramsS[1].indexOf("#")==0 ){
					openParams = paramsS[1].substring(1);
					System.out.println("===otherAppOpenIntent---1");
				} 
				else{
					openParams = paramsS[1];
					System.out.println("===otherAppOpenIntent---2");
				}
			}
			else {
				// When the marker is absent, the first 8 characters are dropped. A URI of 8
				// characters or fewer gives an empty string.
				openParams = openParams.length() > 8 ? openParams.substring(8) : "";
				System.out.println("===otherAppOpenIntent---3");
			}
		}
		//统一登录
		String data=intent.getStringExtra("mx_data");
		String thirdpartySsoToken=intent.getStringExtra("thirdparty_sso_token");
		if( data !=null && !data.isEmpty() ){
			// For example, mx_data "a=1" with openParams "b=2" gives "a=1&b=2". If openParams is
			// null, the result is "a=1&".
			openParams = data + "&" + (openParams == null ? "" : openParams);
			System.out.println("===otherAppOpenIntent---4");
		}
		if(thirdpartySsoToken !=null && !thirdpartySsoToken.isEmpty() ){
			try {
				System.out.println("===otherAppOpenIntent---5");
				if(openParams==null){
					openParams = "";
				}				
				// The token is URL-encoded as UTF-8. If encoding throws, the exception is
				// swallowed and openParams keeps its previous value.
				openParams = openParams + "&"+ "thirdparty_sso_token" + "=" + URLEncoder.encode(thirdpartySsoToken,"UTF-8");				
			}catch (Exception e){

			}
		}
		
		// Only values longer than five characters are sent. A leading & becomes ?, so
		// "&thirdparty_sso_token=x" is sent as "?thirdparty_sso_token=x".
		if ( openParams!=null && openParams.length()>5 ) {
			if( openParams.startsWith("&") ){
				System.out.println("===otherAppOpenIntent---6");
				openParams = "?" + openParams.substring(1);
			}					
			// After 1000 ms on a Timer thread the work moves to the UI thread, because the web
			// view must be used there.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// openParams is read when the task runs, not when it is scheduled. It
							// is cleared afterwards so each value is sent once; a task that finds
							// it already sent does nothing.
							System.out.println(" otherAppOpenIntent openAppUrl===>" + openParams);
							if (openParams == null) return;
							appView.loadUrl("javascript:openAppUrl(" + toJsStringLiteral(openParams) + ")");
							openParams = null;
						}
					});
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 1000);      
		}    
    }//////  end of otherAppOpenIntent

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    // 传递的参数
    String  openParams = "";


}
