package com.welbelix.lib;

/**
 * Hears from EGODownloadTask when a download ends; a finished download's data is already at its
 * EGOCache path, and nothing in the app waits on one.
 */
public class EGOLoader {

    private static EGOLoader instance;

    public static synchronized EGOLoader sharedLoader() {
        if (instance == null)
            instance = new EGOLoader();
        return instance;
    }

    public void onDownloadComplete(String url, EGODownloadTask task, boolean success) {
    }
}
