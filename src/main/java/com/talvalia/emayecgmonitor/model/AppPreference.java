/*
 * Reads and writes app settings through PreferenceUtils, using keys from AppConstant, with one
 * static save/get pair per setting. Each save returns the boolean that PreferenceUtils reports.
 * Each get passes a fallback for when nothing is stored: 1 for gain and speed mode, 0 for screen
 * size and current user id, ENGLISH for device language, 10 for measure length and true for
 * heartbeat. The save and get of a pair must use the same key and value type.
 */
package com.talvalia.emayecgmonitor.model;

import android.content.Context;

import com.talvalia.emayecgmonitor.constant.AppConstant;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.PreferenceUtils;

public class AppPreference {
    /**
     * Static, so the single value is shared by every AppPreference instance and every caller.
     */
    public static User mUser;
    public Context mContext;

    public AppPreference(Context context) {
        mContext = context;
    }

    private static final String TAG = "UserModel";

    public static boolean saveGainMode(Context c, int GainMode) {
        return PreferenceUtils.putInt(c, AppConstant.ScreenNum.GAINMODE, GainMode);
    }

    public static int getGainMode(Context c) {
        return PreferenceUtils.getInt(c, AppConstant.ScreenNum.GAINMODE, 1);
    }

    public static boolean saveSpeedMode(Context c, int speedmode) {
        return PreferenceUtils.putInt(c, AppConstant.ScreenNum.SPEEDMODE, speedmode);
    }

    public static int getSpeedMode(Context c) {
        return PreferenceUtils.getInt(c, AppConstant.ScreenNum.SPEEDMODE, 1);
    }

    public static boolean saveScreenWidthNum(Context c, int screenWidth) {
        return PreferenceUtils.putInt(c, AppConstant.ScreenNum.WIDTH, screenWidth);
    }

    public static int getScreenWidthNum(Context c) {
        // A result of 0 cannot be told apart from a width that was actually saved as 0.
        return PreferenceUtils.getInt(c, AppConstant.ScreenNum.WIDTH, 0);
    }

    public static boolean saveScreenHeightNum(Context c, int screenHeight) {
        return PreferenceUtils.putInt(c, AppConstant.ScreenNum.HEIGHT, screenHeight);
    }

    public static int getScreenHeightNum(Context c) {
        return PreferenceUtils.getInt(c, AppConstant.ScreenNum.HEIGHT, 0);
    }

    /**
     * 保存设备的语言
     */

    public static boolean saveDeviceLanguage(Context c, String devicelanguage) {
        return PreferenceUtils.putString(c, AppConstant.PreKeys.DEVICELANGUAGE, devicelanguage);
    }

    public static String getDeviceLanguage(Context c) {
        // Returned exactly as saved; no check is made that the string names a known language.
        return PreferenceUtils.getString(c, AppConstant.PreKeys.DEVICELANGUAGE, "ENGLISH");
    }


    /**
     * 保存测量的形式
     */

    public static boolean saveDeviceMeasureLength(Context c, int measurelength) {
        return PreferenceUtils.putInt(c, AppConstant.PreKeys.MEASURELENGTH, measurelength);
    }

    public static int getDeviceMeasureLength(Context c) {
        return PreferenceUtils.getInt(c, AppConstant.PreKeys.MEASURELENGTH, 10);
    }

    /**
     * 心跳的值
     **/


    public static boolean saveHeartBeatEnabled(Context c, boolean heartbeat) {
        return PreferenceUtils.putBoolean(c, AppConstant.PreKeys.HEARTBEATENABLED, heartbeat);
    }

    public static boolean getHeartBeatEnabled(Context c) {
        return PreferenceUtils.getBoolean(c, AppConstant.PreKeys.HEARTBEATENABLED, true);
    }


    //保存用户Id 值
    public static boolean saveCurrentUserId(Context c, int index) {
        return PreferenceUtils.putInt(c, AppConstant.PreKeys.CURRENT_USER_ID, index);
    }

    /**
     * Reads the int written by saveCurrentUserId; with nothing saved it returns 0, which would
     * match a stored user whose id is 0.
     */
    public static int currentUserId(Context c) {

        return PreferenceUtils.getInt(c, AppConstant.PreKeys.CURRENT_USER_ID, 0);
    }


}
