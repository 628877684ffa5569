// Stand-in for com.kaopiz.kprogresshud.KProgressHUD (the KProgressHUD progress dialog), which no
// registry here serves. A platform Dialog built in code (no resources): a spinner for
// SPIN_INDETERMINATE or a bar showing progress out of the max for ANNULAR_DETERMINATE, and the label
// under it. Only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the HUD as a platform Dialog holding a spinner, a progress bar and a label, and shows the
 * spinner or the bar by style; the determinate style is a horizontal bar here, whereas
 * KProgressHUD draws a ring.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, ANNULAR_DETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final ProgressBar bar;
    private final TextView label;
    private boolean autoDismiss = true;

    private KProgressHUD(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setMinimumWidth((int) (100 * dp));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * dp);
        layout.setBackground(background);

        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminate(true);
        layout.addView(spinner);

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setVisibility(View.GONE);
        layout.addView(bar, new LinearLayout.LayoutParams((int) (120 * dp),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, pad / 2, 0, 0);
        label.setVisibility(View.GONE);
        layout.addView(label);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Whether the HUD closes by itself when the progress reaches the max. */
    public KProgressHUD setAutoDismiss(boolean isAutoDismiss) {
        autoDismiss = isAutoDismiss;
        return this;
    }

    public KProgressHUD setStyle(Style style) {
        boolean determinate = style == Style.ANNULAR_DETERMINATE;
        spinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
        bar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        bar.setMax(maxProgress);
        return this;
    }

    /** Shows the text under the progress, also while the HUD is showing; null hides it. */
    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(text != null ? View.VISIBLE : View.GONE);
        return this;
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
        if (autoDismiss && progress >= bar.getMax()) {
            dismiss();
        }
    }

    public KProgressHUD show() {
        if (!isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
