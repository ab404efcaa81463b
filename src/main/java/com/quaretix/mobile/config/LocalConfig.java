/*
 * Stores string settings in private SharedPreferences, in a default store or a named one. Keys and
 * store names are uppercased, so lookups ignore case: setValue(ctx, "html_version", v) writes
 * HTML_VERSION, and getValue(ctx, "Html_Version") reads it back.
 */
package com.quaretix.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalConfig {
    public static final String DEFAULT_STORE_NAME = "REDFIRE_CONFIG";

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(DEFAULT_STORE_NAME, Context.MODE_PRIVATE);
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, unlike the apply used by setValue and remove.
        editor.clear().commit();
    }

    public static void clear(Context context, String storeName) {
        // Named stores are uppercased too, so cfg and CFG are the same store. The default store
        // name is already uppercase, so it matches as well.
        SharedPreferences.Editor editor = context.getSharedPreferences(storeName.toUpperCase(), Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public static String getValue(Context context, String key) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(DEFAULT_STORE_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never set.
        return sp.getString(k, null);
    }

    public static void remove(Context context, String key) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(DEFAULT_STORE_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(k).apply();
    }

    public static void setValue(Context context, String key, String value) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(DEFAULT_STORE_NAME, Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background, so a getValue that
        // follows sees the new value.
        sp.edit().putString(k, value).apply();
    }

    public static String getValue(Context context, String storeName, String key) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(storeName.toUpperCase(), Context.MODE_PRIVATE);
        return sp.getString(k, null);
    }

    public static void remove(Context context, String storeName, String key) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(storeName.toUpperCase(), Context.MODE_PRIVATE);
        sp.edit().remove(k).apply();
    }

    public static void setValue(Context context, String storeName, String key, String value) {
        String k = key.toUpperCase();
        SharedPreferences sp = context.getSharedPreferences(storeName.toUpperCase(), Context.MODE_PRIVATE);
        sp.edit().putString(k, value).apply();
    }
}
