// Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud), which no registry serves:
// a Dialog with a spinner or progress bar and a label, holding only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE
    }

    private final Dialog mDialog;
    private final TextView mLabel;
    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private float mDimAmount = 0;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(0xCC000000);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        box.addView(mSpinner);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setIndeterminate(false);
        mBar.setVisibility(View.GONE);
        box.addView(mBar, new LinearLayout.LayoutParams(pad * 8, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setVisibility(View.GONE);
        box.addView(mLabel);
        mDialog.setContentView(box);
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context).setStyle(style);
    }

    /**
     * PIE_DETERMINATE shows a plain horizontal ProgressBar in this stub, where KProgressHUD draws
     * a filling pie; the stub offers only these two styles.
     */
    public KProgressHUD setStyle(Style style) {
        boolean determinate = style == Style.PIE_DETERMINATE;
        mSpinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
        mBar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(label == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mDialog.setCancelable(listener != null);
        mDialog.setOnCancelListener(listener);
        return this;
    }

    /**
     * The scale is ignored in this stub, so the spinner always turns at its default speed;
     * KProgressHUD uses the scale to slow the spinner's animation.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mBar.setMax(maxProgress);
        return this;
    }

    public void setProgress(int progress) {
        mBar.setProgress(progress);
    }

    public KProgressHUD show() {
        if (!mDialog.isShowing()) {
            mDialog.getWindow().setDimAmount(mDimAmount);
            mDialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (mDialog.isShowing())
            mDialog.dismiss();
    }
}
