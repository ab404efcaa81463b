/*
 * Wires a native username and password form inside a ScrollView, suppressing the system soft
 * keyboard so a KeyboardUtil keyboard opens on touch instead. When both fields are filled, the
 * login button passes them to the web page by loading a javascript: URL that calls showText. The
 * form and both fields sit in static fields, so setLoginUi must run first: jumpToNativeLoginView
 * does nothing before then, and cleanInput needs the fields set.
 */
package com.quaretix.mobile.keyboard;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaretix.mobile.R;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * 用户登录界面，使用自定义键盘输入
 */
public class LoginUI {

    private TextView login_button;
    private Context ctx;
    private Activity act;
    private static EditText edit_username;
    private static EditText edit_password;
    /**
     * Static so that the static jumpToNativeLoginView can reach the form; it stays null until
     * setLoginUi runs.
     */
    private static ScrollView LoginViewForSecret = null;

    public void setLoginUi(Activity activity, CordovaWebView appView, ScrollView LoginView) {
        ctx = activity;
        act = activity;
        // Each call replaces the static views, so only the most recently set-up form is shown,
        // hidden or cleared.
        this.LoginViewForSecret = LoginView;
        this.edit_username = LoginView.findViewById(R.id.username);
        this.edit_password = LoginView.findViewById(R.id.password);
        this.login_button = LoginView.findViewById(R.id.login_button);

        //始终隐藏系统软键盘
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Because the method is looked up by reflection, a failure only prints a stack trace, and
        // the touch listeners below are still attached.
        try {
            Method method = edit_password.getClass().getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(edit_password, false);
            method = edit_username.getClass().getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(edit_username, false);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each touch builds a new KeyboardUtil for this field and scrolls the form to its bottom.
        // Returning false lets the EditText still handle the event itself.
        edit_username.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new KeyboardUtil(act, ctx, edit_username).showKeyboard();
                LoginView.fullScroll(View.FOCUS_DOWN);
                return false;
            }
        });
        edit_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new KeyboardUtil(act, ctx, edit_password).showKeyboard();
                LoginView.fullScroll(View.FOCUS_DOWN);
                return false;
            }
        });

        // Both fields empty gives one combined message. For example, username "bob" with an empty
        // password gives only the password message.
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edit_username.getText().toString())) {
                    if (TextUtils.isEmpty(edit_password.getText().toString())) {
                        Toast.makeText(act, "用户名和密码为空，请输入", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(act, "用户名为空，请输入", Toast.LENGTH_SHORT).show();
                    }
                } else if (TextUtils.isEmpty(edit_password.getText().toString())) {
                    Toast.makeText(act, "密码为空，请输入", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("url", appView.getUrl());
                    // JSONObject.quote wraps each value in double quotes and escapes quotes and
                    // backslashes, so user bob with password x"y becomes
                    // javascript:showText("bob","x\"y").
                    appView.loadUrl("javascript:showText(" + JSONObject.quote(edit_username.getText().toString()) + "," + JSONObject.quote(edit_password.getText().toString()) + ")");
                }
            }
        });
    }

    /**
     * Views are changed on the UI thread. "show" reveals the form with empty fields, "hide" makes
     * it invisible while keeping its layout space, and "error" shows a toast. Null, any other
     * value or a form that was never set does nothing.
     */
    public static void jumpToNativeLoginView(final Activity activity, final String attention) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoginViewForSecret != null) {
                    if ("show".equals(attention)) {
                        LoginViewForSecret.setVisibility(View.VISIBLE);
                        edit_username.setText("");
                        edit_password.setText("");
                    } else if ("hide".equals(attention)) {
                        LoginViewForSecret.setVisibility(View.INVISIBLE);
                    } else if ("error".equals(attention)) {
                        Toast.makeText(activity, "登录名或密码错误，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Empties both fields; call only after setLoginUi has set them.
     */
    public void cleanInput(){
        edit_username.setText("");
        edit_password.setText("");
    }
}
