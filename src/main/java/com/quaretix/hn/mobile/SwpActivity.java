/*
 * Hosts several SwpFragment pages in R.id.view_frame and switches between them with three tabs.
 * Pages are created on first request by getSwpFragment and cached in fragmentMap. _setCurrentFlag
 * hides the shown page, shows or adds the target, and records it in cFragment. Lifecycle calls,
 * intents, activity and permission results and configuration changes are passed only to
 * cFragment's web view or Cordova interface, so hidden pages do not receive them.
 * makeCordovaInterface sends Cordova messages to onMessage, which handles load errors and exit.
 */
package com.quaretix.hn.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.quaretix.common.IMessage;
import com.quaretix.common.IPages;
import com.quaretix.common.SwpFragment;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.json.JSONException;
import org.json.JSONObject;

public  class SwpActivity extends Activity implements IPages,IMessage
{

    public static String TAG = "SwpActivity";
	/**
	 * One fragment per page id for this instance of the activity. Fragments are created lazily and
	 * reused.
	 */
	private Map<String,SwpFragment> fragmentMap =new HashMap();
    /**
     * Never changed here; passed to handlePause on every pause.
     */
    private boolean keepRunning = true;	
	/**
	 * The page now shown; null until setDefaultFragment runs in onCreate.
	 */
	protected SwpFragment cFragment;	
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private Handler handler=new Handler();
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The layout is set before the fragments are added, because the tab views and
		// R.id.view_frame must already exist. The pages are made anew below, so no saved
		// fragment is restored.
		setContentView(R.layout.swp_activity_main);
        super.onCreate(null);
		setDefaultFragment();	
		testFragment();
    }	
    
	/**
	 * A page id maps to "<id>.html", e.g. "remote" gives "remote.html". The one exception is
	 * "local", which maps to "index.html".
	 */
	private SwpFragment getSwpFragment(String pageId){
		SwpFragment sf=fragmentMap.get(pageId);   
        if(sf==null){ 
			String page=pageId+".html";
			if("local".equals(pageId)){
				page="index.html";
			}
			sf=SwpFragment.newInstance(pageId,page);
			fragmentMap.put(pageId,sf);
		}
		return sf;
	}	
	private void setDefaultFragment()   
    {   
		// The "local" page is always the first one shown.
		SwpFragment sf=getSwpFragment("local");
		_setCurrentFlag(sf);
    } 
	
	public void testFragment(){
		// The tab bar is made visible, and all three tabs share one listener that picks a page by
		// view id.
		this.findViewById(R.id.frame_tabs).setVisibility(View.VISIBLE);
		View.OnClickListener ocl=new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				SwpFragment sf_t;
				switch(view.getId()){
					case R.id.tab1:
						sf_t=getSwpFragment("local");
						break;
					case R.id.tab2:
						sf_t=getSwpFragment("remote");
						break;
					case R.id.tab3:
						sf_t=getSwpFragment("other");
						break;
					// Any other view id falls back to the local page.
					default:
						sf_t=getSwpFragment("local");
				}
				_setCurrentFlag(sf_t);
			}
		};
		this.findViewById(R.id.tab1).setOnClickListener(ocl);
		this.findViewById(R.id.tab2).setOnClickListener(ocl);
		this.findViewById(R.id.tab3).setOnClickListener(ocl);
	}
	public String getCurrentPageUrl(){
		// Returns an empty string before any page is current.
		return cFragment!=null?cFragment.getHtmlUri():"";
	}
	public String getCurrentPageId(){
		return (cFragment!=null)?cFragment.getName():"";
	}
	
	public void _setCurrentFlag(SwpFragment sf_t){
		// Choosing the page already shown starts no transaction.
		if(cFragment!=sf_t){
			FragmentManager fm = getFragmentManager();	
			FragmentTransaction ft=fm.beginTransaction();
			if(cFragment!=null){
				// The outgoing web view's current URL is stored in its fragment before the page is
				// hidden.
				String href = cFragment.getWebView().getUrl();
				cFragment.setUrl(href);
				System.out.println(" c fragmentName href:"+cFragment.getWebView().getUrl());
			}
			System.out.println(" fragmentName:"+sf_t.getName());
			System.out.println(" fragmentName href:"+sf_t.getHtmlUri());
			if(cFragment!=null)
				ft.hide(cFragment);
				
			// A page is added to view_frame on its first visit and only shown on later visits, so
			// its web view and state are kept.
			if(sf_t.isAdded())
				ft.show(sf_t);		 
			else
				ft.add(R.id.view_frame, sf_t);				
			// cFragment is updated before commit so code that runs right after sees the new page.
			cFragment=sf_t;
			ft.commit();
			// Only the local page reloads its HTML every time it becomes current; other pages keep
			// what they show.
			if(cFragment.getName().equals("local")){
				cFragment.loadHtmlUri();	
			}
		}
	}
	//jump to page by id,init page 
	public boolean setCurrentPage(String pageId,String pageUrl,String params,boolean reload){
		// Creates the page if needed; a non-empty pageUrl replaces its stored URL. The switch is
		// posted to the main-thread handler so callers on other threads can use this method. It
		// always returns true.
		final SwpFragment sf_t=getSwpFragment(pageId);	
		if(pageUrl!=null&&!"".equals(pageUrl)){
			sf_t.setUrl(pageUrl);
		}
		handler.post(new Runnable(){
			@Override
			public void run()
			{
				_setCurrentFlag(sf_t);
			}
		});
		return true;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are passed to the current page's gesture detector before default handling.
        cFragment.getDetector().onTouchEvent(event);
        return super.onTouchEvent(event);
    }
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (cFragment!=null && cFragment.getWebView() != null) {
            cFragment.getWebView().onNewIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current page's Cordova state before the activity's own state.
        if (cFragment!=null && cFragment.getCordovaInterface() != null) {
            cFragment.getCordovaInterface().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        LOG.d(TAG, "Started the activity.");
        if (cFragment!=null && cFragment.getWebView() != null) {
            cFragment.getWebView().handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d(TAG, "Resumed the activity.");
        if (cFragment!=null && cFragment.getWebView() != null) {
            // Force window to have focus, so application always
            // receive user input.
            getWindow().getDecorView().requestFocus();
            cFragment.getWebView().handleResume(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.d(TAG, "Paused the activity.");
        if (cFragment!=null && cFragment.getWebView() != null) {
            // Pauses only the visible page's web view; keepRunning is always true here.
            cFragment.getWebView().handlePause(keepRunning);
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LOG.d(TAG, "Stopped the activity.");
        if (cFragment!=null && cFragment.getWebView() != null) {
            cFragment.getWebView().handleStop();
        }
    }

    @Override
    public void onDestroy() {
        LOG.d(TAG, "CordovaActivity.onDestroy()");
        super.onDestroy();
        if(cFragment!=null && cFragment.getWebView() == null) {

        }
    }
	
    public CordovaInterfaceImpl makeCordovaInterface() {
        // The anonymous subclass sends every Cordova message to this activity's onMessage.
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return SwpActivity.this.onMessage(id, data);
            }
        };
    }
	
	public Object onMessage(String id, Object data) {
        // "onReceivedError" data must be a JSONObject with errorCode, description and url; a
        // missing key is printed and ignored. Every id gets a null result.
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            finish();
        }
        return null;
    }
	
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        if(cFragment==null ||  cFragment.getWebView()==null)
			return;
        // If an errorUrl preference is set, it is loaded unless it is itself the failing URL. This
        // prevents an error page that fails from reloading itself.
        final String errorUrl = cFragment.getPreferences().getString("errorUrl", null);
        if ((errorUrl != null) && (!failingUrl.equals(errorUrl)) && (cFragment.getWebView() != null)) {
            // Load URL on UI thread
            this.runOnUiThread(new Runnable() {
                public void run() {
					cFragment.getWebView().showWebPage(errorUrl, false, true, null);
                }
            });
        } else {
            // Host lookup failures don't show the error dialog
            final boolean exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP;
            // Show the error on UI thread
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (exit) {
                        // The broken page is hidden before the dialog; pressing its button then
                        // finishes the activity.
                        cFragment.getWebView().getView().setVisibility(View.GONE);					
                        displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                    }
                }
            });
        }
    }

    /**
     * Display an error dialog and optionally exit application.
     *
     * @param title
     * @param message
     * @param button
     * @param exit
     */
    public void displayError(final String title, final String message, final String button, final boolean exit) {
		final SwpActivity activity=this;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    // Not cancelable, so only the button closes the dialog.
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exit) {
                                        finish();
                                    }
                                }
                            });
                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    finish();
                }
            }
        });
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d(TAG, "Incoming Result. Request code = " + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go only to the current page's Cordova interface.
        cFragment.getCordovaInterface().onActivityResult(requestCode, resultCode, intent);
    }

	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        try
        {
			// Permission results go only to the current page. A JSONException from the plugin is
			// logged and the result is dropped.
			cFragment.getCordovaInterface().onRequestPermissionResult(requestCode, permissions,grantResults);
        }
        catch (JSONException e)
        {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
            e.printStackTrace();
        }
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
		// Plugins are told of the change only once the current page has a view.
		if(cFragment.getView()!=null){
			PluginManager pluginManager = cFragment.getWebView().getPluginManager();
			if (pluginManager != null) {
				pluginManager.onConfigurationChanged(newConfig);
			}
		}
    }
}
