/*
 * Provides the process-wide application object: it installs multidex, stores itself in a static
 * singleton, and in onCreate fixes a storage directory path, the default preferences and a
 * main-thread handler. The static accessors and post helpers hand these out. Before onCreate runs,
 * they log an error and return null or drop the runnable. Startup also creates the external cache
 * directory when shared storage is present, and sets two javacpp limits.
 */
package com.welbelix.gifmaker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.List;

public class UIApplication extends MultiDexApplication {


    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    public static final String GDT_CHAPING_ID = "YOUR_GDT_CHAPING_ID";
    public static final String GDT_BANNER_ID = "YOUR_GDT_BANNER_ID";
    public static final String GDT_WALL_ID = "YOUR_GDT_WALL_ID";
    public static final String GDT_SPLASH_ID = "YOUR_GDT_SPLASH_ID";

    public static final String BAIDU_ID = "YOUR_BAIDU_ID";

    public static final String Weixin_AppId = "YOUR_WEIXIN_APP_ID";
    public static final String Weixin_AppKey = "YOUR_WEIXIN_APP_KEY";
    public static final String QQ_AppId = "";

    private SharedPreferences sp = null;

    private static final String TAG = "baby";

    /**
     * Set once in onCreate and always ends with "/", so callers can append a file name directly.
     */
    public static String mAppPath;


    public float pixWidth, pixHeight;
    public float dpWidth, dpHeight;

    /**
     * Reads versionName of this app's own package; any Throwable from the package lookup yields ""
     * instead of propagating.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageManager packageManager = this.getPackageManager();
            String pkgName = this.getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(pkgName, 0);
            version = packInfo.versionName;
        } catch (Throwable tr) {
            return "";
        }

        return version;
    }

    public String appPath() {
        return mAppPath;
    }

    /**
     * Returns null when no instance has been created yet; logs when onCreate has not yet filled
     * sp.
     */
    public static SharedPreferences getSharedPreferences() {
        if (getApp() != null) {
            if (getApp().sp == null) {
                Log.e(TAG, "AppDelegate.sp is null !!!");
            }
            return getApp().sp;
        }
        return null;
    }

    private Handler mHandler = null;

    /**
     * Uses the handler made in onCreate; without it the runnable is logged and dropped, never run.
     */
    public void postInMainThread(Runnable r) {
        if (this.mHandler != null) {
            this.mHandler.post(r);
        } else {
            Log.e("appDelegate", "postInMainThread, when mHandler is null!");
        }
    }

    public void postInMainThreadAfterDelay(Runnable r, long delayedMills) {
        if (this.mHandler != null) {
            this.mHandler.postDelayed(r, delayedMills);
        } else {
            Log.e("appDelegate", "postInMainThread, when mHandler is null!");
        }
    }

    /**
     * Same behaviour as postInMainThreadAfterDelay, taking the delay in milliseconds as an int.
     */
    public void postInMainThread(Runnable r, int delay) {
        if (mHandler != null) {
            mHandler.postDelayed(r, delay);
        } else {
            Log.e("appDelegate", "postInMainThread, when mHandler is null!");
        }
    }

    private static UIApplication app = null;

    /**
     * Holds the instance assigned at the start of onCreate; logs and returns null before that.
     */
    public static UIApplication getApp() {
        if (app == null) {
            Log.e(TAG, "AppDelegate.app is null !!!");
        }
        return app;
    }

    /**
     * True only when this pid appears in the running-process list under a process name equal to
     * the package name, i.e. the main process rather than a secondary one.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can load during
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        // Assigned before super.onCreate so anything reached through it already sees getApp()
        // return this instance.
        app = this;
        super.onCreate();

        // Without shared storage (unmounted or removed) the app keeps its files internally.
        File filesDir = this.getExternalFilesDir(null);
        mAppPath = (filesDir != null ? filesDir : this.getFilesDir()).getAbsolutePath() + "/";

        sp = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        // A Handler built with no Looper binds to the current thread, which is the main thread
        // during onCreate, so posts run on the UI thread.
        mHandler = new Handler();

        // getExternalCacheDir returns null without shared storage; the mkdirs step is then
        // skipped.
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }


        // javacpp reads 0 for these limits as no cap on the native memory its pointers may track.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");

    }

    /**
     * Only logs a warning before the default handling; nothing cached is released here.
     */
    public void onLowMemory() {
        Log.w(TAG, "AppDelegate onLowMemory !!!");
        super.onLowMemory();

    }

}
