package com.talvalia.emayecgmonitor.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    private static Toast mToast;

    public static void showToast(Context context, String msg) {
        // One shared Toast is reused, so a new message replaces the one on screen instead of
        // queueing behind it. It holds the application context, so no screen outlives its toast.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);//取代makeText
        }
        mToast.show();
    }

    public static void showToast(Context context, int msg) {
        String message = context.getResources().getString(msg);
        showToast(context, message);
    }

    /**
     * Affects only the shared toast, not the centered ones.
     */
    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public static void showImageCenterToast(Context context, String msg) {
        // A new Toast is created on each call, so these toasts queue and cannot be cancelled
        // through cancelToast.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterToast(Context context, int srt) {
        Toast toast = Toast.makeText(context, context.getString(srt), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
