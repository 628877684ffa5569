/*
 * String keys and paths shared across the app, grouped into nested holder classes: preference
 * keys, Bundle and Intent extra names, a screenshot location, a broadcast action and some
 * top-level keys. Nothing here holds state except the screenshot directory, which is computed once
 * when its holder class first loads. Keys ending in %s are templates. They must go through
 * String.format with an identifier before use, so each identifier gets a separate stored value.
 */
package com.talvalia.emayecgmonitor.constant;

import android.os.Environment;

import java.io.File;

public class AppConstant {
    /**
     * AppPreference reads these four int keys with defaults of 0 for width and height and 1 for
     * gain and speed mode.
     */
    public static class ScreenNum {
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String GAINMODE = "gain_mode";
        public static final String SPEEDMODE = "speed_mode";
    }

    public static class Urls {
    }

    public static class BundleConstants {
        /**
         * Numbered argument keys param0 to param9, for passing values through a Bundle by
         * position.
         */
        public static final String ARG_PARAMS_0 = "param0";
        public static final String ARG_PARAMS_1 = "param1";
        public static final String ARG_PARAMS_2 = "param2";
        public static final String ARG_PARAMS_3 = "param3";
        public static final String ARG_PARAMS_4 = "param4";
        public static final String ARG_PARAMS_5 = "param5";
        public static final String ARG_PARAMS_6 = "param6";
        public static final String ARG_PARAMS_7 = "param7";
        public static final String ARG_PARAMS_8 = "param8";
        public static final String ARG_PARAMS_9 = "param9";

        /**
         * Extra names that the sending and receiving sides must both use exactly, since lookups
         * are by exact string match.
         */
        public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
        public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
        public static final String EXTRAS_AUTHORIZATION = "Authorization";
    }

    public static class screenShot {

        /**
         * Concatenated when screenShot is first loaded, so it holds the external storage root as
         * it was at that moment; File.separator supplies the path delimiter.
         */
        public static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + File.separator + "Emay";
        public static final String SCREEN_SHOT = "screenshot.png";
    }

    public static class PreKeys {
        public static final String APPKEY_SET = "YOUR_APP_KEY";
        public static final String CURRENT_USER_ID = "em_current_user_id";
        public static final String DEVICELANGUAGE = "device_language_ble";
        public static final String MEASURELENGTH = "measure_length";
        public static final String HEARTBEATENABLED = "heart_beat";
        public static final String USER_ID = "id_user";
        public static final String USER_SEX = "sex_user";
        public static final String USER_ACCOUNT = "account";
        public static final String USER_PHONENUMBER = "user_phonenumber";
        public static final String USER_BIRTHDAY = "birthday";
        public static final String USER_LOGIN_COUNT = "login_count";
        public static final String USER_NICKNAME = "nickname";
        public static final String USER_USERNAME = "username";
        /**
         * Template: String.format(USER_TOKEN, 7) gives user_token_7, so each id keeps its own
         * token entry.
         */
        public static final String USER_TOKEN = "user_token_%s";
        /**
         * Template like USER_TOKEN: String.format(DEVICE_CON_STATE, name) gives one
         * connection-state key per device.
         */
        public static final String DEVICE_CON_STATE = "device_con_state_%s";
        public static final String DEVICE_NAME = "device_name";
        public static final String BLE_LIMIT = "ble_limit";
        public static final String BLE_LIMIT_2 = "ble_limit_2";
        public static final String BLE_ORI = "ble_ori";
        public static final String BLE_FAIL_TIMES = "ble_fail_times";
        public static final String NOWPDFNUM = "now_pdf_num";

    }

    public static class ActionConstants {
        /**
         * Broadcast action string; sender and receiver must register the identical value for
         * delivery to happen.
         */
        public static final String ACTION_REC_TEMP_DATA = "com.emay.rec.temp.data";
    }


    public static final String CURRENT_AGE = "current_age";
    public static final String CURRENT_USER = "current_user";
    public static final String CURRENT_SEX = "current_sex";
    public static final String CURRENT_GENDER = "current_gender";
    public static final String NOWCURVE = "now_curve";
    public static final String USER_DATA_LIST = "all_user_data";
    /**
     * Template: String.format(SELECTEDUSERDATA, 3) yields user_data_3, one entry per user.
     */
    public static final String SELECTEDUSERDATA = "user_data_%s";
}
