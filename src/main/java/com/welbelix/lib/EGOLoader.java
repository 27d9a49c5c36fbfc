package com.welbelix.lib;

import java.util.HashMap;

/**
 * Hears from EGODownloadTask when a download ends and hands the outcome on through the
 * NotificationCenter as EGO_DOWNLOAD_COMPLETE, with "url" and "success"; a finished download's
 * data is already at its EGOCache path.
 */
public class EGOLoader {

    public static String EGO_DOWNLOAD_COMPLETE = "EGO_DOWNLOAD_COMPLETE";

    private static EGOLoader instance;

    public static synchronized EGOLoader sharedLoader() {
        if (instance == null)
            instance = new EGOLoader();
        return instance;
    }

    public void onDownloadComplete(String url, EGODownloadTask task, boolean success) {
        HashMap<String,Object> dic = new HashMap<String,Object>();
        dic.put("url", url);
        dic.put("success", success);
        NotificationCenter.defaultCenter().postNotification(EGO_DOWNLOAD_COMPLETE, dic);
    }
}
