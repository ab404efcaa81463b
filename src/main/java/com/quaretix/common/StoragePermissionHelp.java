/*
 * Static helper that asks for the app's runtime permissions and reports the outcome with toasts.
 * checkReadAndWritePermissions checks each permission in a fixed list and, if any is missing,
 * requests them under STORAGE_REQCODE. The two onRequestPermissionsResult methods turn a
 * permission result into toasts; only the second checks the request code and inspects individual
 * entries.
 */
package com.quaretix.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请统一管理
 */

public class StoragePermissionHelp {
    /**
     * Request code passed by initPermission and matched only by onRequestPermissionsResult1.
     */
    private static int STORAGE_REQCODE = 10001;

    /**
     * Order matters: onRequestPermissionsResult1 reads results at indexes 1 and 2 as storage read
     * and write.
     */
    private static String[] permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET,
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Shared static list, cleared and refilled on each check; it only decides whether a request is
     * made.
     */
    private static List<String> mPermissionList = new ArrayList<>();

    private static void initPermission(Activity activity) {
        Context appl = activity.getApplicationContext();
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(appl, permissions[i]) !=
                PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // When any entry is missing, the whole permission array is requested, not just the missing
        // ones, so grant results line up with the array's indexes.
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions, STORAGE_REQCODE);
        }
    }

    /**
     * 检查并申请权限
     * @param activity
     */
    public static void checkReadAndWritePermissions(Activity activity) {
        // Runtime permission requests apply from API 23 (M); earlier versions return without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        initPermission(activity);
    }

    /**
     * 权限申请回调
     * @param context
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is ignored. One denial shows the settings hint, and
        // an empty grantResults counts as success.
        boolean hasPermissionDismissed = false;//有权限没有通过
        for(int grantResult : grantResults){
            if(grantResult == PackageManager.PERMISSION_DENIED){
                hasPermissionDismissed = true;
                break;
            }
        }
        if(hasPermissionDismissed){
            Toast.makeText(context, "部分权限未获取成功，请您到手机设置中授权后使用本系统", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, "获取权限成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 权限申请回调
     * @param context
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult1(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // Handles only STORAGE_REQCODE. Read and write are entries 1 and 2 of the requested
        // permissions; a shorter grantResults throws.
        if (requestCode == STORAGE_REQCODE) {
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "获取READ_EXTERNAL_STORAGE权限成功", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取READ_EXTERNAL_STORAGE权限成功");
            } else {
                Toast.makeText(context, "获取READ_EXTERNAL_STORAGE权限失败", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取READ_EXTERNAL_STORAGE权限失败");
            }
            if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "获取WRITE_EXTERNAL_STORAGE权限成功", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取WRITE_EXTERNAL_STORAGE权限成功");
            } else {
                Toast.makeText(context, "获取WRITE_EXTERNAL_STORAGE权限失败", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取WRITE_EXTERNAL_STORAGE权限失败");
            }
        }
    }
}
