/*
 * Shows a list of bitmaps as swipeable full-screen pages and lets the user save or share the page
 * on screen. A caller hands over the list and the starting page through startPlay, which puts them
 * in static fields that onCreate copies once and then clears. The pager's adapter reads the
 * activity's images list and reuses page views from a pool. The share button opens an action sheet
 * whose entries map by position to callbacks. Each callback acts on the current page and writes
 * JPEG output to one timestamped path that onCreate computes.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.githang.statusbar.StatusBarCompat;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.MMAlert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImageActivity extends PermissionActivity {
    /**
     * Callback that runs when its action sheet entry is picked. onClickShare matches entries and
     * callbacks by their position in two lists.
     */
    public interface Operator {
        void work();
    }

    /**
     * Target JPEG path. getTempFile sets it once per activity in onCreate, and the save and share
     * actions all reuse it, deleting any earlier file there first.
     */
    String fileCameraPath;
    /**
     * Hand-off slots that startPlay writes and onCreate reads. The Intent carries no extras, so
     * these fields are the only route for the bitmaps and start index.
     */
    private static ArrayList<Bitmap> _param;
    private static int _index;

    /**
     * Stores the list reference and the start index, then launches the screen. A second call
     * before the screen's onCreate replaces the pending list.
     */
    public static void startPlay(Activity activity, ArrayList<Bitmap> images, int index) {
        _param = images;
        _index = index;
        Intent intent = new Intent(activity, ImageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Pages the adapter shows. onCreate fills it from _param.
     */
    ArrayList<Bitmap> images = new ArrayList<Bitmap>();

    /**
     * Pager adapter whose page key is the page view itself. destroyItem puts removed views into
     * mViewList, and instantiateItem reuses them before it inflates any new one.
     */
    public class MyAdapter extends PagerAdapter {
        ArrayList<View> mViewList = new ArrayList<View>();
        Activity activity;

        public MyAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * The page count follows images, so the list must not change size without notifying the
         * adapter.
         */
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v = (View) object;
            ((ViewPager) container).removeView(v);
            // Pooling the removed view lets the next instantiateItem rebind it instead of
            // inflating a new one.
            mViewList.add(v);
        }

        /**
         * Create the page for the given position. The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(View)}.
         *
         * @param container The containing View in which the page will be shown.
         * @param position  The page position to be instantiated.
         * @return Returns an Object representing the new page. This does not
         * need to be a View, but can be some other container of the
         * page.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View v = null;
            // Takes a pooled view from the front when one exists and inflates image_item only when
            // the pool is empty. Either way, the bitmap for this position is bound before the view
            // is added.
            if (mViewList.isEmpty()) {
                LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = factory.inflate(R.layout.image_item, null);
            } else {
                v = mViewList.remove(0);
            }
            ImageView imageview = (ImageView) v.findViewById(R.id.imageview);
            imageview.setImageBitmap(images.get(position));

            //add view
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    ViewPager viewPager;
    MyAdapter myAdapter;
    int index;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this screen's references to the copied bitmaps.
        images = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        StatusBarCompat.setTranslucent(this.getWindow(), true);
        StatusBarCompat.setLightStatusBar(this.getWindow(), true);
        View statusBar = findViewById(R.id.status_bar);
        DisplayUtil.updateNouch(statusBar, this);
        // Fixes fileCameraPath for this screen's lifetime, before any action can use it.
        getTempFile();

        // Requires startPlay to have run first. _param is cleared right after the copy, and is
        // gone when the screen is recreated, which then closes.
        if (_param == null) {
            finish();
            return;
        }
        // Copies the element references into this screen's own list, then clears the slot.
        images.addAll(_param);
        _param = null;

        index = _index;

        //init viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        myAdapter = new MyAdapter(this);
        viewPager.setAdapter(myAdapter);

        // Opens on the page passed to startPlay; for example, index 2 shows the third bitmap.
        viewPager.setCurrentItem(index);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickShare();
            }
        });
    }

    private void onClickShare() {
        // Builds two parallel lists in the same order, labels with icons and callbacks: save, then
        // shareToWeixin, then shareToSquare.
        final ArrayList<MMAlert.ItemType> itemTypes = new ArrayList<MMAlert.ItemType>();
        final ArrayList<Operator> callbackList = new ArrayList<Operator>();

        MMAlert.ItemType itemtype = MMAlert.newItemType();
        itemtype.item = "保存到相册";
        itemtype.iconId = R.drawable.actionsheet_sendicon_save;
        itemTypes.add(itemtype);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                // Reads the page when the entry is tapped, not when the sheet opens.
                saveToAlbum(images.get(viewPager.getCurrentItem()));
            }
        });

        itemtype = MMAlert.newItemType();
        itemtype.item = "微信好友";
        itemtype.iconId = R.drawable.actionsheet_sendicon_weiixn;
        itemTypes.add(itemtype);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                shareToWeixin(images.get(viewPager.getCurrentItem()));
            }
        });

        itemtype = MMAlert.newItemType();
        itemtype.item = "微信朋友圈";
        itemtype.iconId = R.drawable.actionsheet_sendicon_square2;
        itemTypes.add(itemtype);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                shareToSquare(images.get(viewPager.getCurrentItem()));
            }
        });

        MMAlert.ItemType[] items = new MMAlert.ItemType[itemTypes.size()];
        itemTypes.toArray(items);
        MMAlert.showAlert(this, "分享", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON,
                items, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // Indexes past the last callback, such as 3 with three entries, run
                        // nothing.
                        if (which < callbackList.size()) {
                            callbackList.get(which).work();
                        }
                    }
                });
    }

    /**
     * Encodes the bitmap as JPEG at quality 86 into memory and returns the bytes.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 86, baos);
        return baos.toByteArray();
    }

    /**
     * Scales x and y separately to the exact target size, so unequal ratios stretch the image. For
     * example, 600x400 to 300x200 uses 0.5 on both axes. The filter flag smooths the result.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / w, (float) height / h);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Writes the bitmap as JPEG to fileCameraPath, then computes a thumbnail that fits within
     * 300x300. Any failure, including a file that cannot be opened, is swallowed and the user sees
     * no message.
     */
    public void shareToWeixin(Bitmap image) {
        try {
            // Removes the previous output so the new JPEG replaces it.
            if (new File(fileCameraPath).exists()) {
                new File(fileCameraPath).delete();
            }
            image.compress(Bitmap.CompressFormat.JPEG, 86, new FileOutputStream(fileCameraPath));
            // Fits within 300x300 and keeps the aspect ratio.
            double scale = Math.min(300.0 / image.getWidth(), 300.0 / image.getHeight());
            Bitmap thumbBitmap = zoomBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
        } catch (Throwable e) {
        }
    }

    public void shareToSquare(Bitmap image) {
        try {
            if (new File(fileCameraPath).exists()) {
                new File(fileCameraPath).delete();
            }
            image.compress(Bitmap.CompressFormat.JPEG, 86, new FileOutputStream(fileCameraPath));
            // For a 1000x500 image, min(0.3, 0.6) gives 0.3, so the thumbnail is 300x150.
            double scale = Math.min(300.0 / image.getWidth(), 300.0 / image.getHeight());
            Bitmap thumbBitmap = zoomBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
        } catch (Throwable e) {
        }
    }

    /**
     * Saving runs only after askPermission reports back. The observer may be called at once when
     * no permission is missing, or later from the permission result.
     */
    public void saveToAlbum(final Bitmap resultImage) {
        final String[] PERMISSIONS = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        askPermission(PERMISSIONS, new PermissionObserver() {

            @Override
            public void onPermissionDone(boolean granted) {
                if (granted) {
                    try {
                        if (new File(fileCameraPath).exists()) {
                            new File(fileCameraPath).delete();
                        }
                        FileOutputStream out = new FileOutputStream(fileCameraPath);
                        resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
                        out.close();
                        // Also adds a copy to the system gallery. An exception in either step
                        // shows the failure instead.
                        MediaStore.Images.Media.insertImage(getContentResolver(), resultImage, "", "");
                        Toast.makeText(ImageActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        Toast.makeText(ImageActivity.this, "保存失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A refusal shows the dialog that can open this app's system settings.
                    showDenyDialog();
                }
            }
        });
    }

    /**
     * Builds a file name from the current time to the second (14 digits, yyyyMMddHHmmss) under the
     * app folder, creating that folder if it is absent. Stores the full path in fileCameraPath.
     */
    private File getTempFile() {
        File path = new File(UIApplication.getApp().appPath());
        if (!path.exists()) {
            path.mkdirs();
        }
        String fileName = "";
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentTime = new Date();
        fileName = mSimpleDateFormat.format(currentTime);
        fileCameraPath = UIApplication.getApp().appPath() + "/" + fileName + ".jpg";
        return new File(fileCameraPath);
    }


    /**
     * Returning true keeps the options menu enabled, although no items are added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
