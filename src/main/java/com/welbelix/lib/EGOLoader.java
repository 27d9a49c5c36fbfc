package com.welbelix.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what EGODownloadTask reports: for each url whose download finished, the EGOCache path of
 * its data. Failed or cancelled downloads leave no entry.
 */
public class EGOLoader {

    private static EGOLoader instance;

    private final Map<String, String> completed = new HashMap<String, String>();

    public static synchronized EGOLoader sharedLoader() {
        if (instance == null)
            instance = new EGOLoader();
        return instance;
    }

    /** Called on the thread that ran the task; success means the data is at its EGOCache path. */
    public synchronized void onDownloadComplete(String url, EGODownloadTask task, boolean success) {
        if (success)
            completed.put(url, EGOCache.sharedCache().getDataPath(EGOCache.MD5(url)));
        else
            completed.remove(url);
    }

    /** The cached file path of url, or null when no download of it has completed. */
    public synchronized String pathForUrl(String url) {
        return completed.get(url);
    }
}
