/*
 * Every method reopens the same private file by name, so a value written by a put is read back by
 * the matching get under the same key. Reading a key with a getter of a type other than the one it
 * was stored with throws ClassCastException.
 */
package com.talvalia.emayecgmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file, the package's default file
 * (com.talvalia.emayecgmonitor_preferences.xml). The put methods commit at once and return its
 * result.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        // The file name is built from the package name, so it follows the application id.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean putInt(Context context, String key, int value) {
        // commit blocks until the write reaches disk and returns false if it fails; on the UI
        // thread each put costs a disk write.
        return preferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static boolean putString(Context context, String key, String value) {
        return preferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return preferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static boolean removeKey(Context context, String key) {
        return preferences(context).edit().remove(key).commit();
    }
}
