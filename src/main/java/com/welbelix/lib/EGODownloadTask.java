/*
 * A Runnable that downloads one URL into the EGOCache directory and reports back to EGOLoader. run
 * downloads into a temp folder under a name equal to the URL's MD5 key. On success it moves the
 * file into the cache with putFile, and it ends with a call to onDownloadComplete carrying the
 * URL, the task and the outcome. The static downFiletoDecive does the raw HTTP copy and can be
 * used on its own.
 */
package com.welbelix.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EGODownloadTask implements Runnable {
    public String strUrl;
    /**
     * Checked only when run starts, so setting it later does not stop a transfer already in
     * progress.
     */
    public boolean cancelled = false;

    public EGODownloadTask(String urlString) {
        strUrl = urlString;
    }

    public void cancelDownload() {
        cancelled = true;
    }

    public void run() {
        if (cancelled) {
            // A task cancelled before it starts still reports completion, with false.
            EGOLoader.sharedLoader().onDownloadComplete(strUrl, this, false);
            return;
        }
        Log.i("start download", strUrl);
        String tmp_dir = Environment.getExternalStorageDirectory() + "/117show/search/tmp";
        File tmpDir = new File(tmp_dir);
        if (tmpDir.exists() && tmpDir.isFile()) {
            tmpDir.delete();
        }
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        boolean ret = false;
        // The same key later locates the file through EGOCache.getDataPath.
        String urlKey = EGOCache.MD5(strUrl);
        String tmpFileName = tmp_dir + "/" + urlKey;
        ret = downFiletoDecive(strUrl, tmpFileName);
        Log.i("end download", strUrl);
        // The cache move happens only after downFiletoDecive has read the stream to its end.
        if (ret) {
            ret = EGOCache.sharedCache().putFile(urlKey, tmpFileName);
        }

        EGOLoader.sharedLoader().onDownloadComplete(strUrl, this, ret);
    }

    public static boolean downFiletoDecive(String strUrl, String tmpFileName) {
        // Null or empty arguments return false without any network access.
        if (strUrl==null||strUrl.length()<=0||tmpFileName==null||tmpFileName.length()<=0){
            return false;
        }
        FileOutputStream fileOutputStream=null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            File file = new File(tmpFileName);
            // A temp file left over from an earlier attempt is removed first.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            file = new File(tmpFileName);
            fileOutputStream = new FileOutputStream(file);

            InputStream is = urlConnection.getInputStream();
            byte b[] = new byte[1024];
            int l;
            while ((l = is.read(b)) != -1) {
                fileOutputStream.write(b, 0, l);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The inner catch absorbs errors from closing, including when the stream was never
            // opened. The partial temp file stays on disk.
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            }catch (Exception e2){

            }
            return false;
        }
    }

}
