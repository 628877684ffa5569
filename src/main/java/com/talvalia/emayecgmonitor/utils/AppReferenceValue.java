/*
 * Process-wide holder for two Integer values, a download type and its counter, which both start at
 * 0 and are read or replaced through plain getters and setters.
 */
package com.talvalia.emayecgmonitor.utils;

public class AppReferenceValue {
    /**
     * Volatile, so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile AppReferenceValue mSingleton = null;

    private Integer downloadType;
    private Integer downloadTypeCounter;

    private AppReferenceValue() {
        downloadType = 0;
        downloadTypeCounter = 0;
    }

    public static AppReferenceValue getInstance() {

        if (mSingleton == null) {

            synchronized (AppReferenceValue.class) {
                if (mSingleton == null) {
                    mSingleton = new AppReferenceValue();
                }
            }
        }
        return mSingleton;

    }

    public Integer getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public Integer getDownloadTypeCounter() {
        return downloadTypeCounter;
    }

    public void setDownloadTypeCounter(Integer downloadTypeCounter) {
        this.downloadTypeCounter = downloadTypeCounter;
    }
}
