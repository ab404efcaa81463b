/*
 * Hosts a Cordova web app. onCreate registers the activity as SwpConfig's app context, may send
 * the task to the back, asks for storage permissions on Android M and later, and loads launchUrl.
 * When SwpConfig.WATER_PRINT is 1, makeWebView builds the web view itself under an inflated
 * watermark layer, and createViews skips the superclass layout step. setWaterPrintMsg redraws that
 * layer, kept in the static waterPrintView, through a brief ValueAnimator whose updates are posted
 * to the UI thread.
 */
package com.quaretix.hn.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaretix.common.StoragePermissionHelp;
import com.quaretix.common.WaterMarkHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public  class MainActivity extends CordovaActivity
{
	/**
	 * Static so setWaterPrintMsg can reach it from any Activity. It stays null unless
	 * addWaterPrint ran, so setWaterPrintMsg does nothing when watermarking is off.
	 */
	static View waterPrintView=null;

	@Override
	protected void init(){
		// The context is set before the superclass setup runs, as well as in onCreate.
		SwpConfig.setAppContext(this);
		super.init();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SwpConfig.setAppContext(this);
		// The launching URI's path segments are only printed; they do not change what is loaded.
		Uri uri=getIntent().getData();
		if(uri!=null) {
			List<String> paths=uri.getPathSegments();
			System.out.println(" path: "+paths);
		}
		super.onCreate(savedInstanceState);
		
		// The cdvStartInBackground extra defaults to false when absent; when true, the task is
		// moved behind others right after creation.
		boolean startInBackground = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startInBackground = extras.getBoolean("cdvStartInBackground", startInBackground);
        }
        if (startInBackground) {
            moveTaskToBack(true);
        }
	
		// Runtime permission requests exist only from API 23 (M).
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			StoragePermissionHelp.checkReadAndWritePermissions(this);
		}		
		loadUrl(launchUrl);
		setWaterPrintMsg(this,"");
	}			
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Context applicationContext = getApplicationContext();
		StoragePermissionHelp.onRequestPermissionsResult(applicationContext,requestCode, permissions, grantResults);
	}

	@Override
	protected CordovaWebView makeWebView() {
		CordovaWebView cordovaWebView;
		if(SwpConfig.WATER_PRINT==1){
			SystemWebView systemWebView=addWaterPrint();
			cordovaWebView=new CordovaWebViewImpl(new SystemWebViewEngine(systemWebView));
		}else{
			cordovaWebView=super.makeWebView();
		}
		return cordovaWebView;
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view is cleared only when it belongs to this instance, so a newer activity's
		// watermark survives the destruction of an older one.
		if(waterPrintView!=null && waterPrintView.getContext()==this)
			waterPrintView=null;
	}
	/**
	 * 设置水印
	 * @param activity
	 * @param msg
	 */
	public static void setWaterPrintMsg(Activity activity,String msg){
		// waterPrintView is static. addWaterPrint sets it and its activity's onDestroy clears it.
		if(waterPrintView!=null)
			setWaterPrintText(activity,1.0f,10.0f,1,msg);
	}
	private SystemWebView addWaterPrint(){
		// Both views are inserted at index 0, so the web view ends at index 0 and the watermark at
		// index 1, drawn above the page.
		waterPrintView=LayoutInflater.from(this).inflate(R.layout.layout_watermark, null);
		this.getAndroidContentView().addView(waterPrintView,0);
		SystemWebView systemWebView=new SystemWebView(this);
		systemWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.getAndroidContentView().addView(systemWebView,0);
		return systemWebView;
	}
	private ViewGroup getAndroidContentView(){
		return findViewById(android.R.id.content);
	}
	@Override
	protected void createViews() {
		// With watermarking on, addWaterPrint has already put the web view into the content view.
		// Only the BackgroundColor preference and touch focus are applied here.
		if(SwpConfig.WATER_PRINT==1){
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", 0);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();
		}else
			super.createViews();
    }
	/**
	 * 水印
	 * @param activity
	 * @param startVlaue
	 * @param endValue
	 * @param milliseconds
	 */
	private static void setWaterPrintText(Activity activity,float startVlaue,float endValue,long milliseconds,String msg){
		// Runs from 1.0 to 10.0 over the given milliseconds (1 from setWaterPrintMsg). The
		// animated values are ignored; each update just reapplies the same drawable on the UI
		// thread.
		ValueAnimator va=ValueAnimator.ofFloat(startVlaue,endValue);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
					activity.runOnUiThread(new Runnable(){
						@Override
					public void run() {
						// A null or empty message removes the watermark; otherwise WaterMarkHelp
						// draws the message as its only label.
						if(!TextUtils.isEmpty(msg))
						{
							List<String> labels=new ArrayList<String>();
							labels.add(msg);
							waterPrintView.setBackgroundDrawable(new WaterMarkHelp(activity,labels,-45,12));
						}else{
							waterPrintView.setBackgroundDrawable(null);
						}
					}
				});
			}
		});
		va.setDuration(milliseconds);
		va.start();
	}
}
