/*
 * Cordova plugin that switches the page shown by the hosting activity. Its one action, pageNav,
 * reads page, background, data and a hover-control flag from args and passes them to the
 * activity's IPages.setCurrentPage; any other action gets an error reply.
 */
package com.quaretix.common;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 多页面管理
 */
public class PagePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String actionStr, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("pageNav".equals(actionStr)) { // 页面导航
            navigate(args, callbackContext);
            return true;
        }
        callbackContext.error(" err page action");
        return false;
    }

    private void navigate(JSONArray args, CallbackContext callbackContext) {
        navigateSync(args, callbackContext);
    }

    private void navigateSync(JSONArray args, CallbackContext callbackContext) {
        try {
            // The host activity must implement IPages, otherwise the cast throws and the catch
            // replies with an error. Missing optional args default to a null background, empty
            // data and showHover true.
            IPages pages = (IPages) cordova.getActivity();
            String page = args.getString(0); //页面
            String bg = args.length() > 1 ? args.getString(1) : null; //背景
            String data = args.length() > 2 ? args.getString(2) : ""; //数据
            Boolean showHover = args.length() > 3 ? args.getBoolean(3) : true; // 是否显示控制按钮
            pages.setCurrentPage(page, bg, data, showHover);
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("页面导航错误");
        }
    }

}
