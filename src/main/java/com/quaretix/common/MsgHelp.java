package com.quaretix.common;

import com.quaretix.mobile.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;

/**
 * Page messages. "loginView" and "waterMark" drive the native parts; any other type passes
 * messages between pages: a body is kept under its type, and the reply is what is kept there.
 */
public class MsgHelp {

    private static final Map<String, String> messages = new HashMap<>();

    public static synchronized String setMsg(String msgType, String msgBody, CordovaInterface cordova) {
        if ("loginView".equals(msgType)) {
            MainActivity.jumpToNativeLoginView(cordova.getActivity(), msgBody);
        } else if ("waterMark".equals(msgType)) {
            WaterMarkHelp.setWaterMsg(cordova.getActivity(), msgBody);
        } else if (msgBody != null) {
            messages.put(msgType, msgBody);
        }
        return messages.get(msgType);
    }
}
