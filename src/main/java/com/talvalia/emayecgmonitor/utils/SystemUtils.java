package com.talvalia.emayecgmonitor.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Device and system details, read from Build and the default Locale.
 */
public class SystemUtils {

    /**
     * Device model, e.g. "Pixel 6".
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * This is a fixed text, the same on every device.
     */
    public static String getSystemName() {
        return "Android";
    }

    /**
     * Release name of the system, e.g. "14".
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Language code of the default locale, e.g. "en".
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Country code of the default locale, e.g. "US"; empty when the locale has none.
     */
    public static String getSystemRegion() {
        return Locale.getDefault().getCountry();
    }

    public static String getBrand() {
        // This is the brand set by the device maker, which can differ from Build.MANUFACTURER.
        return Build.BRAND;
    }
}
