package com.welbelix.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageUtils {
    /**
     * Opens the Weibo profile of uid. Throws when no app handles the link; callers catch it.
     */
    public static void jumpToWeiboProfileInfo(Context context, String uid) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=" + uid));
        context.startActivity(intent);
    }
}
