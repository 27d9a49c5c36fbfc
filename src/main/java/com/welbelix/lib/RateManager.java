/*
 * Keeps a use counter and a one-shot flag in the app's SharedPreferences. Each updateRate call
 * raises the counter. From the fifth call on, if the prompt has never been shown and the remote
 * configuration is not in review mode, it sets the flag and shows a dialog. The dialog's positive
 * button opens the store page for this package.
 */
package com.welbelix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welbelix.gifmaker.UIApplication;

/**
 * Counts uses; after USES_BEFORE_ASK uses it asks once for a rating in the app store (not in
 * review mode, where rating is hidden).
 */
public class RateManager {
    private static final int USES_BEFORE_ASK = 5;

    private static RateManager instance;

    public static synchronized RateManager sharedManager() {
        if (instance == null)
            instance = new RateManager();
        return instance;
    }

    public void updateRate(final Activity activity) {
        SharedPreferences sp = UIApplication.getSharedPreferences();
        int uses = sp.getInt("rate_uses", 0) + 1;
        // The count is saved before any check, so it keeps rising after the prompt. With
        // USES_BEFORE_ASK at 5, calls 1 to 4 return early and call 5 can ask.
        sp.edit().putInt("rate_uses", uses).apply();
        if (uses < USES_BEFORE_ASK || sp.getBoolean("rate_asked", false)
                || RemoteManager.sharedManager().inReview())
            return;
        // The flag is set before the dialog appears, so dismissing it or choosing the negative
        // button never brings it back.
        sp.edit().putBoolean("rate_asked", true).apply();

        new AlertDialog.Builder(activity)
                .setTitle("给我们评分")
                .setMessage("喜欢这个应用吗？请到应用市场给我们评个分吧！")
                .setPositiveButton("去评分", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without an app that handles market links, startActivity throws; the
                        // empty catch turns the tap into a no-op.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Throwable e) {
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
