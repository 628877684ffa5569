/*
 * Lazily built singleton that sends Runnables either to the main thread's queue or to one
 * long-lived background HandlerThread, through four static post methods. The first call builds the
 * instance and starts the background thread, and nothing here ever stops it.
 */
package com.talvalia.emayecgmonitor.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程消息
 */
public class AppHandler {
    private static AppHandler mInstance;
    private Handler mUiHander;
    private HandlerThread mSubThread;
    private Handler mBackgroundHandler;

    private AppHandler() {
        mUiHander = new Handler(Looper.getMainLooper());
        mSubThread = new HandlerThread("app_ecg0915");
        mSubThread.start();
    }

    private static AppHandler getInstance() {
        if (mInstance == null) {
            synchronized (AppHandler.class) {
                if (mInstance == null) {
                    mInstance = new AppHandler();
                }
            }
        }
        return mInstance;
    }

    public static void postUi(Runnable runnable) {
        getInstance().mUiHander.post(runnable);
    }

    public static void postUiDelayed(Runnable runnable, long delay) {
        getInstance().mUiHander.postDelayed(runnable, delay);
    }

    public static void postBackground(Runnable runnable) {
        // Each call wraps the same HandlerThread looper in a new Handler, so all background tasks
        // still run one at a time on that single thread; getLooper waits until the thread's looper
        // exists.
        getInstance().mBackgroundHandler = new Handler(getInstance().mSubThread.getLooper());
        getInstance().mBackgroundHandler.post(runnable);
    }

    public static void postBackgroundDelayed(Runnable runnable, long delay) {
        getInstance().mBackgroundHandler = new Handler(getInstance().mSubThread.getLooper());
        getInstance().mBackgroundHandler.postDelayed(runnable, delay);
    }

}
