/*
 * Downloads one URL to a local path on an AsyncTask and reports the outcome to a
 * DownloadTaskObserver. Bytes are written to the target name plus ".tmp". The temp file is renamed
 * over the target only after the transfer finishes uncancelled, so a partial download never
 * appears under the final name. cancel sets a flag that is checked between reads, and it also
 * cancels the AsyncTask.
 */
package com.welbelix.lib;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
    /**
     * Volatile because cancel runs on the caller's thread while the copy loop reads the flag on
     * the worker thread.
     */
    private volatile boolean cancelled = false;

    private String fileUrl;
    private String fileName;

    public DownloadTask(String url, String path) {
        fileUrl = url;
        fileName = path;
    }

    public interface DownloadTaskObserver {
        public void onTaskProgress(int downloaded, int total);
        public void onTaskFailed();
        public void onTaskSucceed();
    }
    public DownloadTaskObserver observer;
    /**
     * Created with the object, so start can be called only once per DownloadTask, since AsyncTask
     * rejects a second execute.
     */
    AsyncTask<Void, Void, Boolean> task=new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (fileName==null||fileUrl==null){
                return false;
            }
            try {

                final String tName=fileName +".tmp";
                int index=tName.lastIndexOf('/');
                // The parent directory is everything up to and including the last '/', and it is
                // created before the temp file is opened.
                String dirPath=tName.substring(0,index+1);
                File dir=new File(dirPath);
                dir.mkdirs();

                try {
                URL url = new URL(fileUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setRequestMethod("GET");
                // Asks for an unencoded body so the content length refers to the bytes actually
                // written.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                // getContentLength returns -1 when the server sends no length.
                int length = conn.getContentLength();
                File file=new File(tName);
                if(file.exists())
                    new File(tName).delete();
                file=new File(tName);
                FileOutputStream fs = new FileOutputStream(file);
                InputStream is = conn.getInputStream();


                byte[] buffer = new byte[1024 * 10];
                int len, count = 0;
                // Copies in 10 KiB chunks until the stream ends or cancel is called.
                while (!cancelled && (len = is.read(buffer)) > 0) {
                    fs.write(buffer, 0, len);
                    count += len ;
                }
                if (cancelled) {
                    fs.close();
                    return false;
                }
                //回调下载进度
                if(observer!=null){
                    // Progress is reported once, after the copy, and from the worker thread rather
                    // than the main thread.
                    observer.onTaskProgress(count,length);
                }

                file.renameTo(new File(fileName));
                fs.close();
                return true;
            } catch (Exception e) {

            }

            } catch (Throwable e) {
                return false;
            }
            return false;
        }

        // After cancel, AsyncTask calls onCancelled instead of this method, so the observer hears
        // nothing.
        protected void onPostExecute(Boolean result) {
            if (observer!=null){
                if (result.booleanValue()){
                    observer.onTaskSucceed();
                }else{
                    observer.onTaskFailed();
                }
            }
        }
    };

    public void start(){
        task.execute();
    }

    public void cancel(){
        cancelled = true;
        task.cancel(true);
    }
}
