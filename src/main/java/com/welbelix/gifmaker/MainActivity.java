/*
 * Main screen of the app: a three-tab bottom bar that swaps fragments, plus the entry points that
 * start each way of making a GIF. The tab fragments are tagged fragment1 to fragment3, and
 * onCreate and the switchFragment methods share those tags so fragments that already exist are
 * reused. Gallery pickers (Matisse) and the camera screen run only after a permission check and
 * return to onActivityResult, which routes each result to the GIF editor, the compressor, the
 * trimmer or frame extraction. pickGif and pickGifCompress set pickMode before the picker opens so
 * the result handler knows which one to run. generateThumbs sends clips longer than 4 seconds to
 * startTrim; shorter clips have their frames extracted in a background task that shares the
 * mProgress HUD with the main thread.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.UserDefaults;
import com.welbelix.lib.VideoUtils;
import com.welbelix.pay.VipDialog;
import com.umeng.analytics.MobclickAgent;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends PermissionActivity  {
    /**
     * Request codes passed to forResult; onActivityResult also handles the literal codes 1 to 4
     * next to these, and code 2 is the one startRecordVideoActivity uses.
     */
    private static final int REQUEST_CODE_MATISSE = 201;
    private static final int REQUEST_CODE_MATISSE_VIDEO = 202;
    private static final int REQUEST_CODE_MATISSE_GIF = 203;
    private static final int REQUEST_CODE_VIDEO = 206;

    /**
     * Picks the permission set for every album picker. On API 33 (TIRAMISU) and later it asks for
     * the per-media read permissions; on older releases it asks for the storage read/write pair.
     */
    private String[] albumPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_AUDIO};
        }
        return new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Records which action opened the GIF picker: pickGif sets 2 and pickGifCompress sets 4. The
     * REQUEST_CODE_MATISSE_GIF result branch does nothing for any other value, including the
     * initial 0.
     */
    int pickMode = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Gets DataManager's shared instance at the start of onCreate, before any fragment or task
        // below uses it.
        DataManager.sharedManager();
        // These are system properties that JavaCPP reads. They are set near the top of onCreate so
        // that later JavaCPP use in this process sees them.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");

        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);

        getWindow().setNavigationBarColor(0xffffffff);
        // Stores the recommendation description under recommand_hint only when remote config is
        // out of review and both description and URL are non-empty. The equalsIgnoreCase check
        // skips the write when the stored text already matches, ignoring case.
        if(!RemoteManager.sharedManager().inReview()) {
            if(RemoteManager.sharedManager().recommandDesc().length() > 0
                    && RemoteManager.sharedManager().recommandUrl().length() > 0) {
                String hintKey = "recommand_hint";
                String storedHint = UserDefaults.standardUserDefaults().stringForKey(hintKey, "");
                if(!storedHint.equalsIgnoreCase(RemoteManager.sharedManager().recommandDesc())) {
                    UserDefaults.standardUserDefaults().setObject(hintKey,
                            RemoteManager.sharedManager().recommandDesc());
                }
            }
        }

        RateManager.sharedManager().updateRate(MainActivity.this);

        // After the activity is recreated, the FragmentManager may still hold fragments under
        // these tags. Looking them up first stops a second copy being added, and the tags must
        // match the ones used in switchFragment1 to 3.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        String tag1 = "fragment1";
        Fragment frag1 = fm.findFragmentByTag(tag1);
        // The instanceof check also rejects null, so a missing fragment or one of the wrong type
        // leaves the field null and switchFragment1 creates it later.
        if (frag1 != null && frag1 instanceof MyFragment) {
            mFragment1 = (MyFragment)frag1;
            ft.hide(mFragment1);
        }

        String tag2 = "fragment2";
        Fragment frag2 = fm.findFragmentByTag(tag2);
        if (frag2 != null && frag2 instanceof HomeFragment) {
            mFragment2 = (HomeFragment)frag2;
        }
        // HomeFragment is always present after this block, because it is the tab that onCreate
        // shows.
        if(null == mFragment2) {
            mFragment2 = new HomeFragment();
            ft.add(R.id.content_fragment, mFragment2, tag2);
        }
        ft.show(mFragment2);

        String tag3 = "fragment3";
        Fragment frag3 = fm.findFragmentByTag(tag3);
        if (frag3 != null && frag3 instanceof SquareFragment) {
            mFragment3 = (SquareFragment)frag3;
            ft.hide(mFragment3);
        }

        // commitAllowingStateLoss lets the commit go ahead even after state has been saved. If the
        // activity is later restored from that saved state, this transaction is lost.
        ft.commitAllowingStateLoss();

        // The tab views must be bound before switchFragment2 runs below, because every switch
        // method writes to the image_tab and text_tab fields.
        tab1 = (LinearLayout) findViewById(R.id.tab1_container);
        tab2 = (LinearLayout) findViewById(R.id.tab2_container);
        tab3 = (LinearLayout) findViewById(R.id.tab3_container);
        image_tab1 = (ImageView) tab1.findViewById(R.id.tab1_image);
        image_tab2 = (ImageView)  tab2.findViewById(R.id.tab2_image);
        image_tab3 = (ImageView)  tab3.findViewById(R.id.tab3_image);
        text_tab1 = (TextView) tab1.findViewById(R.id.tab1_text);
        text_tab2 = (TextView)  tab2.findViewById(R.id.tab2_text);
        text_tab3 = (TextView)  tab3.findViewById(R.id.tab3_text);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment1();
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment2();
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment3();
            }
        });

        // Review mode, as reported by remote config, hides the third tab. It is read only here, so
        // a later config change takes effect the next time the activity is created.
        if(RemoteManager.sharedManager().inReview()) {
            tab3.setVisibility(View.GONE);
        } else {
            tab3.setVisibility(View.VISIBLE);
        }

        // Selects the home tab on every creation, which sets currentTab to 1 and highlights the
        // second tab.
        switchFragment2();

        // Runs after the commit above. A commit is scheduled rather than run at once, so fragment
        // views are built after Fresco is initialized.
        Fresco.initialize(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each public entry point logs an add_gif analytics event whose from value names the source,
     * then starts the matching flow.
     */
    public void recordGif() {
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "record");
            MobclickAgent.onEvent(this, "add_gif", map);
        }

        startRecordVideoActivity();
    }

    public void pickVideo() {
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "video");
            MobclickAgent.onEvent(this, "add_gif", map);
        }

        startPickVideoActivity();
    }

    public void pickPhotos() {

        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "photo");
            MobclickAgent.onEvent(this, "add_gif", map);
        }

        startPickPhotosActivity();
    }

    public void pickGif() {

        // pickMode must be set before importGifFromAlbum, because the picker result is handled
        // later in onActivityResult, which reads it.
        pickMode = 2;
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "gif");
            MobclickAgent.onEvent(this, "add_gif", map);
        }

        importGifFromAlbum();
    }

    public void pickGifCompress() {
        // Shares the GIF picker with pickGif; only the value 4 here makes the result go to
        // GifCompressActivity instead of the editor.
        pickMode = 4;
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "compress");
            MobclickAgent.onEvent(this, "add_gif", map);
        }

        importGifFromAlbum();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, if tab 0 is showing and MyFragment's adapter is in edit mode, this leaves edit
        // mode and returns true to consume the key. Otherwise the default handling runs, which can
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(null != mFragment1
                    && 0 == currentTab) {
                if(mFragment1.mMyAdapter.editMode)
                {
                    mFragment1.switchEditMode(false);
                    return true;
                }
            }

            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The three tab fragments. Each stays null until onCreate finds it by tag or the matching
     * switch method creates it on first use.
     */
    protected MyFragment mFragment1 = null;
    protected HomeFragment mFragment2 = null;
    protected SquareFragment mFragment3 = null;

    /**
     * currentTab uses 0, 1 and 2 for tab1, tab2 and tab3 and is set by switchFragment1 to 3.
     * onKeyDown reads it to tell whether MyFragment is in front.
     */
    int currentTab = 0;
    /**
     * ARGB colours for the label of the selected tab and the other tabs.
     */
    int selectedTabColor = 0xffd84035;
    int normalTabColor = 0xffa1a7b3;
    Handler handler = new Handler();
    LinearLayout tabbar, tab1, tab2, tab3;
    ImageView image_tab1, image_tab2, image_tab3;
    TextView text_tab1, text_tab2, text_tab3;
    /**
     * Hides the tab bar by setting its height to 0 rather than changing its visibility. Showing it
     * restores 50dp, converted to pixels by DisplayUtil. The cast requires tab_bar's layout params
     * to be RelativeLayout.LayoutParams.
     */
    public void showTabbar(boolean show)
    {
        tabbar = (LinearLayout)findViewById(R.id.tab_bar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabbar.getLayoutParams();
        if(show) {
            layoutParams.height = DisplayUtil.dip2px(MainActivity.this, 50);
        } else {
            layoutParams.height = 0;
        }

        tabbar.setLayoutParams(layoutParams);
    }

    /**
     * Highlights tab1 first, then in one transaction hides the other fragments and shows
     * MyFragment, adding it under the fragment1 tag if needed. Any exception from the transaction
     * is caught and ignored, and by then the highlight and currentTab have already changed.
     */
    private void switchFragment1() {
        {
            currentTab = 0;
            image_tab1.setImageResource(R.mipmap.tab1_s);
            image_tab2.setImageResource(R.mipmap.tab2);
            image_tab3.setImageResource(R.mipmap.tab3);

            text_tab1.setTextColor(selectedTabColor);
            text_tab2.setTextColor(normalTabColor);
            text_tab3.setTextColor(normalTabColor);
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            if(null != mFragment2)
            {
                ft.hide(mFragment2);
            }

            if(null != mFragment3)
            {
                ft.hide(mFragment3);
            }

            if(null == mFragment1) {
                mFragment1 = new MyFragment();
                ft.add(R.id.content_fragment, mFragment1, "fragment1");
            }
            ft.show(mFragment1);

            ft.commitAllowingStateLoss();

        } catch (Exception e) {

        }
    }

    /**
     * Same steps as switchFragment1 for the home tab. It hides fragments 1 and 3 and adds
     * HomeFragment under fragment2 only if onCreate did not find or create it.
     */
    private void switchFragment2() {
        {
            currentTab = 1;
            image_tab1.setImageResource(R.mipmap.tab1);
            image_tab2.setImageResource(R.mipmap.tab2_s);
            image_tab3.setImageResource(R.mipmap.tab3);

            text_tab1.setTextColor(normalTabColor);
            text_tab2.setTextColor(selectedTabColor);
            text_tab3.setTextColor(normalTabColor);
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);

            if(null != mFragment1)
            {
                ft.hide(mFragment1);
            }

            if(null != mFragment3)
            {
                ft.hide(mFragment3);
            }

            if(null == mFragment2) {
                mFragment2 = new HomeFragment();
                ft.add(R.id.content_fragment, mFragment2, "fragment2");
            }

            ft.show(mFragment2);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Same steps for the third tab, adding SquareFragment under fragment3 when first opened. The
     * tab itself is hidden in review mode, so only its click listener reaches this method.
     */
    private void switchFragment3() {
        {
            currentTab = 2;
            image_tab1.setImageResource(R.mipmap.tab1);
            image_tab2.setImageResource(R.mipmap.tab2);
            image_tab3.setImageResource(R.mipmap.tab3_s);

            text_tab1.setTextColor(normalTabColor);
            text_tab2.setTextColor(normalTabColor);
            text_tab3.setTextColor(selectedTabColor);
        }

        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);

            if(null != mFragment1)
            {
                ft.hide(mFragment1);
            }

            if(null != mFragment2)
            {
                ft.hide(mFragment2);
            }

            if(null == mFragment3) {
                mFragment3 = new SquareFragment();
                ft.add(R.id.content_fragment, mFragment3, "fragment3");
            }

            ft.show(mFragment3);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * One HUD shared by startTrim, generateThumbs and their callbacks. A later call replaces the
     * reference, and several callbacks set it to null when they dismiss it.
     */
    KProgressHUD mProgress;
    /**
     * Sends a video to TrimActivity3 as a file path. If the URI resolves to a file that exists,
     * its path is passed at once. Otherwise the content is copied into the external cache on a
     * background task and the copy's path is passed. The HUD is shown before either branch.
     */
    private void startTrim(final Uri uri) {

        mProgress = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("读取视频中....")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        String srcVideo = FileHelper.getRealFilePath(this, uri);
        if(null != srcVideo && (new File(srcVideo)).exists())
        {
            mProgress.dismiss();
            Toast.makeText(MainActivity.this, "path:" + srcVideo, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(MainActivity.this, TrimActivity3.class);
            intent.putExtra("path", srcVideo);
            startActivity(intent);
        } else
        {
            // No direct file path: copy the content into the cache first
            final String path = getExternalCacheDir() + "/." + "2.mp4";
            // The cache file name is fixed, so each copy replaces the file left by the previous
            // one.
            if((new File(path)).exists())
            {
                (new File(path)).delete();
            }

            // Only FileNotFoundException is caught, from opening the URI or creating the output
            // file. It makes the task return false, which onPostExecute turns into the failure
            // label.
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... args) {
                    try {
                        InputStream inputStream = MainActivity.this.getContentResolver().openInputStream(uri);
                        FileOutputStream fo = new FileOutputStream(path);
                        FileHelper.copyStream(inputStream, fo);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if(result)
                    {
                        mProgress.dismiss();
                        Toast.makeText(MainActivity.this, "path:" + path, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(MainActivity.this, TrimActivity3.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    } else {
                        // On failure the HUD changes to a failure label and is dismissed 1000 ms
                        // later on the main thread, which leaves time to read it.
                        mProgress.setLabel("读取视频失败...");
                        UIApplication.getApp().postInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.dismiss();
                                mProgress = null;
                            }
                        }, 1000);
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Thin wrapper; every trim request goes through startTrim.
     */
    private void trimVideo(final Uri uri) {
        startTrim(uri);
    }

    /**
     * Entry point for every video result. Short clips are decoded into frames here and opened in
     * the editor, and anything else is sent to trimming.
     */
    public void generateThumbs(final Uri uri)
    {
        // Examples of the check below: a length of 3500 ms goes on to extraction; 4001 ms, or a
        // negative length meaning it is unknown, goes to trimVideo and returns.
        final long videoLen = VideoUtils.getVideoLenMs(MainActivity.this, uri);
        // Clips longer than 4 seconds (or of unknown length) go to trimming first
        if(videoLen > 4000 || videoLen < 0) {
            trimVideo(uri);
            return;
        }

        mProgress = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("提取中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // These lists are fields of the task so that onPostExecute can pass the frames decoded
            // in doInBackground, and their scaled thumbnails, to the editor.
            ArrayList<Bitmap> images = new ArrayList<Bitmap>();
            ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
            @Override
            protected Boolean doInBackground(Void... args) {
                // The frame interval passed below is 1000 / fps in integer milliseconds. For
                // example, fps 10 gives 100 ms and fps 30 gives 33 ms.
                int fps = DataManager.sharedManager().framePerSecond();
                images = VideoUtils.generateThumbs(MainActivity.this, uri,
                        0, videoLen, 1000, 1000 / fps,
                        new VideoUtils.GenerateThumbObserver() {
                            // Progress arrives off the main thread, so the label is updated
                            // through postInMainThread. Progress 0.42 shows as 42%. The null check
                            // covers a HUD already cleared by another callback.
                            @Override
                            public void onProgress(float progress) {
                                UIApplication.getApp().postInMainThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        int percent = (int)(progress * 100);
                                        if(null != mProgress)
                                        {
                                            mProgress.setLabel(getString(R.string.Extracting) + percent + "%");
                                        }
                                    }
                                });
                            }
                        });
                // A null or empty frame list becomes false, so onPostExecute shows the failure
                // label instead of opening the editor.
                if(null == images || images.size() <= 0) {
                    return false;
                }

                // Scale each frame so its area is about thumbSize pixels, keeping the aspect ratio
                int target = DataManager.thumbSize();
                for(int i = 0; i < images.size(); i++)
                {
                    Bitmap bmp = images.get(i);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    // Multiplying by 1.0 makes this a floating-point division. For example, w 1920
                    // and h 1080 give r ≈ 1.778.
                    double r = w * 1.0 / h;
                    // Pick the thumbnail height s so that s × (s × w / h) equals target, which
                    // gives s = sqrt(target / r). Both sides are truncated to int when the bitmap
                    // is scaled.
                    double s = Math.sqrt(target / r);
                    // Continuing the example with a thumbSize of 10000: s = sqrt(10000 / 1.778) =
                    // 75, so hh = 75 and ww = 75 / 1080 × 1920 ≈ 133.3. After truncation the
                    // thumbnail is 133 × 75, an area of 9975.
                    double hh = s;
                    double ww = s / h * w;

                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, (int)ww, (int)hh, true);
                    thumbs.add(thumb);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result)
                {

                    // images is cleared straight after this call. That empties the same list
                    // object that was passed, so anything that reads it after the call returns
                    // finds no frames.
                    GifEditorActivity.startEditVideo(MainActivity.this, images, thumbs);
                    images.clear();
                    mProgress.dismiss();
                    mProgress = null;
                } else {
                    // The failure label stays for 700 ms before the HUD is dismissed and cleared
                    // on the main thread.
                    mProgress.setLabel("视频提取失败，请把视频转成标准mp4格式吧");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                    }, 700);
                }
            }
        };
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the analytics session (paired with onPause) and asks RemoteManager to refresh its
     * config each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(MainActivity.this);

        RemoteManager.sharedManager().updateConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(MainActivity.this);
    }

    /**
     * Opens the GIF picker only after the album permissions are granted; on denial showDenyDialog
     * is shown instead.
     */
    public void importGifFromAlbum()
    {
        askPermission(albumPermissions(), new PermissionObserver() {
            @Override
            public void onPermissionDone(boolean ok) {
                if(ok) {
                    importGifFromAlbumReal();
                } else {
                    showDenyDialog();
                }
            }
        });
    }

    public void importGifFromAlbumReal()
    {
        // Single-selection picker limited to GIFs and filtered by GifSizeFilter. Its result comes
        // back under REQUEST_CODE_MATISSE_GIF, where pickMode decides whether the GIF is edited or
        // compressed.
        Matisse.from(MainActivity.this)
                .choose(MimeType.ofGif(), true)
                .countable(false)
                .capture(false)
                .maxSelectable(1)
                .showCheck(false)
                .showSingleMediaType(true)
                .addFilter(new GifSizeFilter(100, 100, 100))
                .gridExpectedSize(
                        getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .theme(R.style.ZhihuOverlay)
                .imageEngine(new Glide4Engine())
                .setOnCheckedListener(new OnCheckedListener() {
                    @Override
                    public void onCheck(boolean isChecked) {
                    }
                }).setOnSelectedListener(new OnSelectedListener() {
                    @Override
                    public boolean canContinueAdd(Activity activity, int count) {
                        // For users who are not VIP, selection stops when count reaches 20. The
                        // VIP dialog opens with two click handlers that do nothing, a toast is
                        // shown, and false blocks the add; count 19 still returns true. VIP users
                        // are never limited here.
                        if(!DataManager.sharedManager().isVip())
                        {
                            if(count >= 20) {
                                VipDialog.sharedInstance().showDialog((Activity)activity,
                                        "升级为会员可以拼接更多图片", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        });

                                Toast.makeText(activity, "普通版本最多拼接20张图片", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                        return true;
                    }
                    @Override
                    public void onSelected(List<Uri> urls, List<String> paths) {
                    }
                }).forResult(REQUEST_CODE_MATISSE_GIF);
    }

    /**
     * Starts the camera screen with the literal request code 2. Case 2 in onActivityResult reads
     * the recorded path from the INTENT_NAME_VIDEO_PATH extra without checking resultCode.
     */
    public void startRecordVideoActivity()
    {
        Intent intent = new Intent(MainActivity.this, CameraxActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * After permission, opens a numbered multi-image picker that allows up to 100 images. The same
     * check as in importGifFromAlbumReal caps users who are not VIP at 20, and the chosen images
     * come back under REQUEST_CODE_MATISSE.
     */
    public void startPickPhotosActivity()
    {
        askPermission(albumPermissions(), new PermissionObserver() {
            @Override
            public void onPermissionDone(boolean ok) {
                if(ok) {
                    Matisse.from(MainActivity.this)
                            .choose(MimeType.ofImage(), true)
                            .countable(true)
                            .capture(false)
                            .maxSelectable(100)
                            .showCheck(true)
                            .showSingleMediaType(true)
                            .gridExpectedSize(
                                    getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .theme(R.style.ZhihuOverlay)
                            .imageEngine(new Glide4Engine())
                            .setOnCheckedListener(new OnCheckedListener() {
                                @Override
                                public void onCheck(boolean isChecked) {
                                }
                            }).setOnSelectedListener(new OnSelectedListener() {
                                @Override
                                public boolean canContinueAdd(Activity activity, int count) {
                                    if(!DataManager.sharedManager().isVip())
                                    {
                                        if(count >= 20) {
                                            VipDialog.sharedInstance().showDialog((Activity)activity,
                                                    "升级为会员可以拼接更多图片", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    });

                                            Toast.makeText(activity, "普通版本最多拼接20张图片", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public void onSelected(List<Uri> urls, List<String> paths) {
                                }
                            }).forResult(REQUEST_CODE_MATISSE);
                } else {
                    showDenyDialog();
                }
            }
        });
    }

    /**
     * After permission, opens a single-video picker. Its result comes back under
     * REQUEST_CODE_MATISSE_VIDEO and goes to generateThumbs, which sends long clips on to
     * trimming.
     */
    public void startPickVideoActivity()
    {
        askPermission(albumPermissions(), new PermissionObserver() {
            @Override
            public void onPermissionDone(boolean ok) {
                if(ok) {
                    Matisse.from(MainActivity.this)
                            .choose(MimeType.ofVideo(), true)
                            .countable(false)
                            .capture(false)
                            .maxSelectable(1)
                            .showCheck(false)
                            .showSingleMediaType(true)
                            .gridExpectedSize(
                                    getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .theme(R.style.ZhihuOverlay)
                            .imageEngine(new Glide4Engine())
                            .setOnCheckedListener(new OnCheckedListener() {
                                @Override
                                public void onCheck(boolean isChecked) {
                                }
                            }).setOnSelectedListener(new OnSelectedListener() {
                                @Override
                                public boolean canContinueAdd(Activity activity, int count) {
                                    if(!DataManager.sharedManager().isVip())
                                    {
                                        if(count >= 20) {
                                            VipDialog.sharedInstance().showDialog((Activity)activity,
                                                    "升级为会员可以拼接更多图片", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    });

                                            Toast.makeText(activity, "普通版本最多拼接20张图片", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public void onSelected(List<Uri> urls, List<String> paths) {
                                }
                            }).forResult(REQUEST_CODE_MATISSE_VIDEO);
                } else {
                    showDenyDialog();
                }
            }
        });
    }

    /**
     * A callback type with one method that takes no arguments and returns nothing.
     */
    public interface Operator
    {
        public void work();
    }

    /**
     * Resolves a URI to a file path by reading the DATA column of the first row through
     * managedQuery, which ties the cursor to the activity's lifecycle. getColumnIndexOrThrow
     * throws when the column is missing, and case 1 of onActivityResult catches that.
     */
    public String getPathWithURI(Uri uri)
    {
        String path;
        String[] proj = {MediaStore.Images.Media.DATA};

        @SuppressWarnings("deprecation")
        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);

        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        actualimagecursor.moveToFirst();

        path = actualimagecursor.getString(actual_image_column_index);

        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Routes each finished request by its code. Most branches stop quietly on a cancelled
        // result or empty data.
        switch (requestCode) {
            // A result carrying one data URI. The URI is resolved to a path; paths ending in .mp4
            // go to frame extraction and anything else opens the GIF editor with the URI under
            // gif_uri.
            case 1:
                if (Activity.RESULT_OK != resultCode) {
                    break;
                }

                Uri uri = data.getData();
                String photopath;
                try {
                    photopath = getPathWithURI(uri);
                } catch (Throwable e) {
                    String uriString = data.getDataString();
                    if(uriString.startsWith("file:/")) {
                        photopath = uriString.substring("file:/".length());
                    } else {
                        photopath = null;
                    }
                }

                // A path that cannot be resolved ends handling with no message.
                if(null == photopath)
                {
                    break;
                }

                if(photopath.endsWith(".mp4")) {
                    generateThumbs(uri);
                    break;
                }

                Intent intent = new Intent(MainActivity.this, GifEditorActivity.class);
                intent.putExtra("gif_uri", uri.toString());
                startActivity(intent);
                break;
            // Multi-image result. Null URIs are skipped and the rest are passed to
            // GifEditorActivity as strings under urls; if no URI is left, no screen opens.
            case REQUEST_CODE_MATISSE:
                if (resultCode == Activity.RESULT_OK) {

                    List<Uri> mSelected = Matisse.obtainResult(data);
                    if(null == mSelected) {
                        break;
                    }

                    ArrayList<String> selected = new ArrayList<String>();
                    for(int i = 0; i < mSelected.size(); i++)
                    {
                        Uri base = mSelected.get(i);
                        if(null != base) {
                            selected.add(base.toString());
                        }
                    }

                    if(selected.size() == 0) {
                        break;
                    }

                    Intent photosIntent = new Intent(MainActivity.this, GifEditorActivity.class);
                    photosIntent.putStringArrayListExtra("urls", selected);
                    startActivity(photosIntent);
                }
                break;
            // Only the first selected video is used, and generateThumbs then chooses between
            // trimming and direct extraction.
            case REQUEST_CODE_MATISSE_VIDEO:
                if (resultCode == Activity.RESULT_OK) {

                    List<Uri> mSelected = Matisse.obtainResult(data);
                    if(null == mSelected) {
                        break;
                    }

                    if(mSelected.size() < 1) {
                        break;
                    }

                    generateThumbs(mSelected.get(0));
                }
                break;
            // Single-GIF result. Unlike the image branch, this loop adds every URI without a null
            // check.
            case REQUEST_CODE_MATISSE_GIF:
                if (resultCode == Activity.RESULT_OK) {

                    List<Uri> mSelected = Matisse.obtainResult(data);
                    if (null == mSelected) {
                        break;
                    }

                    ArrayList<String> selected = new ArrayList<String>();
                    for (int i = 0; i < mSelected.size(); i++) {
                        Uri base = mSelected.get(i);
                        selected.add(base.toString());
                    }

                    if (selected.size() == 0) {
                        break;
                    }

                    // path holds the first URI as a string, not a file path, and is parsed back
                    // into a Uri for the compressor.
                    String path = selected.get(0);
                    // pickMode chooses between the editor (2) and the compressor (4); with any
                    // other value the selection is dropped.
                    if(pickMode == 2) {
                        Intent gifIntent = new Intent(MainActivity.this, GifEditorActivity.class);
                        gifIntent.putExtra("gif_uri", path);
                        startActivity(gifIntent);
                    } else if(pickMode == 4) {
                        GifCompressActivity.startCompress(this, Uri.parse(path));
                    }
                }
                break;
            // Camera result: a non-empty recorded path is wrapped as a file URI and sent through
            // generateThumbs like a picked video.
            case 2:
                if(data != null && data.hasExtra("INTENT_NAME_VIDEO_PATH")) {
                    String videoPath = data.getStringExtra("INTENT_NAME_VIDEO_PATH");
                    if(videoPath != null && videoPath.length() != 0) {
                        generateThumbs(Uri.fromFile(new File(videoPath)));
                    }
                }
                break;
            case 3:
                DataManager.sharedManager().isVip();
                break;
            case 4:
                if (Activity.RESULT_OK != resultCode) {
                    break;
                }

                generateThumbs(Uri.fromFile(new File(videoPickPath)));
                break;
            // A video result whose data URI goes straight to generateThumbs once resultCode is
            // RESULT_OK.
            case REQUEST_CODE_VIDEO:
                if (Activity.RESULT_OK != resultCode) {
                    break;
                }

                generateThumbs(data.getData());
                break;
            default:
                break;
        }
    }

    String videoPickPath;
}
