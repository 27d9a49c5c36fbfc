/*
 * Shows the frames of an image file, whose path arrives in the "path" intent extra, as a grid of
 * bitmaps held in memory, and lets the user save or share one frame. A file that is not a GIF
 * becomes a single bitmap. A GIF is loaded through Glide, and its frames are pulled one by one
 * from Glide's internal decoder. Tapping a cell opens an action sheet containing a pager over the
 * same bitmap list, set to the tapped frame. Each action reads the pager's current page into
 * selectedIndex and writes that bitmap on a background task, so onClickListItem must run before
 * any action.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.CameraOrientationHelper;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MMAlert;
import com.welbelix.libgif.GifDecoder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FramesActivity extends Activity {
    /**
     * Grid adapter over images; it must be told with notifyDataSetChanged whenever the list
     * changes, because it reads the field on every call.
     */
    ItemAdapter adapter = null;
    /**
     * Loading HUD for GIF decoding; it is set to null once dismissed, so the success path
     * dismisses it at most once.
     */
    KProgressHUD mProgress;
    String gifPath;
    /**
     * Frame list shared by the grid adapter, the pager adapter and every action; position i in the
     * grid, position i in the pager and index i here all refer to the same frame.
     */
    ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    GridView gridView = null;
    /**
     * Set only in onClickListItem; a new pager adapter is built each time the sheet opens, so it
     * sees the list as it is at that moment.
     */
    MyAdapter dialogAdapter;
    /**
     * Stays -1 until a cell is tapped; each action then overwrites it with the pager's current
     * page before reading images.
     */
    int selectedIndex = -1;
    /**
     * Assigned only in onClickListItem, from the dialog's layout; the save and share methods call
     * getCurrentItem on it, so they depend on the sheet having been shown.
     */
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);
        adapter = new ItemAdapter(this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.gridview1);
        //添加属性到gridview
        gridView.setAdapter(adapter);

        // Without the extra nothing is loaded, and the grid shows zero items.
        if (getIntent().hasExtra("path")) {
            Bundle extras = getIntent().getExtras();
            gifPath = extras.getString("path");

            loadGif();
        }
    }

    private void loadGif() {
        // A null path or a missing file leaves images empty, and no message is shown.
        if (gifPath != null && new File(gifPath).exists()) {
            byte[] bytes = FileHelper.getBytesFromFile(new File(gifPath));
            // The type is decided from the file's bytes, not its extension; the whole file is read
            // into memory first, just for this check.
            if (!GifDecoder.isGifImage(bytes)) {
                //表示不是gif
                Bitmap bitmap = CameraOrientationHelper.getOrientationBitmap(gifPath);
                images.add(bitmap);
                adapter.notifyDataSetChanged();
            } else {
                //是gif
                //显示progress
                mProgress = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("读取图片...")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f);
                mProgress.show();

                // doInBackground only starts the Glide request; the frames are collected later, in
                // onResourceReady, and the HUD is dismissed there rather than in onPostExecute.
                new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Replaces the list object; both adapters read the images field on
                            // each call, so they pick up the new list without being rebuilt.
                            images = new ArrayList<Bitmap>();
                            Glide.with(FramesActivity.this).asGif().load(gifPath).into(new SimpleTarget<GifDrawable>() {
                                @Override
                                public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                                    try {
                                        // Glide keeps its frame decoder private, so it is reached via reflection
                                        Drawable.ConstantState constantState = resource.getConstantState();
                                        // Reflection chain: drawable constant state, then its
                                        // frameLoader field, then that object's gifDecoder field;
                                        // if any field is absent, NoSuchFieldException lands in
                                        // the catch below and is shown as a toast.
                                        Field frameLoaderField = constantState.getClass().getDeclaredField("frameLoader");
                                        frameLoaderField.setAccessible(true);
                                        Object frameLoaderObject = frameLoaderField.get(constantState);
                                        Field gifDecoderField = frameLoaderObject.getClass().getDeclaredField("gifDecoder");
                                        gifDecoderField.setAccessible(true);
                                        StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(frameLoaderObject);
                                        // Glide has already decoded frame 0, so the decoder is put
                                        // back before it; then advance() comes before
                                        // getNextFrame() for frame i to be returned.
                                        gifDecoder.resetFrameIndex();
                                        // One bitmap is appended per frame, in order; for a
                                        // 3-frame GIF, the advance calls move through frames 0, 1
                                        // and 2, and images ends with three entries, where
                                        // images[i] is frame i.
                                        for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                                            gifDecoder.getDelay(i);
                                            gifDecoder.advance();
                                            Bitmap bmp = gifDecoder.getNextFrame();
                                            images.add(bmp);
                                        }

                                        // Posted to the main thread because the HUD and the grid
                                        // are views; only after this does the grid show the
                                        // decoded frames.
                                        UIApplication.getApp().postInMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mProgress != null) {
                                                    mProgress.dismiss();
                                                    mProgress = null;
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (final Exception ex) {
                                        ex.printStackTrace();
                                        Log.e("error", ex.getLocalizedMessage());
                                        UIApplication.getApp().postInMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(FramesActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (final Throwable throwable) {
                            Toast.makeText(FramesActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT);
                            Log.e("error", throwable.getLocalizedMessage());
                        }
                        // The result is always true, and onPostExecute does nothing, so completion
                        // is signalled only through onResourceReady.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                    }
                }.execute();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so no options items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session hooks; each onResume call is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Pager adapter for the action sheet: destroyItem pushes each removed page view onto
     * mViewList, and instantiateItem reuses the head of that list before inflating a new one.
     */
    public class MyAdapter extends PagerAdapter {
        //界面列表
        ArrayList<View> mViewList = new ArrayList<View>();
        Activity activity;

        public MyAdapter(Activity a) {
            activity = a;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // The key object returned by instantiateItem is the page view itself, which is why
            // isViewFromObject can compare by identity.
            View v = (View) object;
            ((ViewPager) container).removeView(v);
            mViewList.add(v);
        }

        @Override
        public int getCount() {
            // The page count follows images live; the adapter is not notified of changes, so it
            // reflects the list as it was when the sheet opened.
            return images.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View v;
            if (mViewList.isEmpty()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(R.layout.image_item, null);
            } else {
                // A recycled view keeps its old bitmap until it is rebound just below with the
                // bitmap for the new position.
                v = mViewList.remove(0);
            }

            ImageView imageview = (ImageView) v.findViewById(R.id.imageview);
            imageview.setImageBitmap(images.get(position));

            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores its input, so the page is chosen
            // only by setCurrentItem in onClickListItem.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    /**
     * Grid adapter over images; both item and id are simply the position, and the bitmap is looked
     * up again in getView.
     */
    public class ItemAdapter extends BaseAdapter {
        Activity activity;

        public ItemAdapter(Activity a) {
            activity = a;
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than throwing.
            if (images != null) {
                return images.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as an Integer, not the bitmap.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public ImageView image;
        }

        /**
         * Reuses convertView only when its tag is a ViewHolder; otherwise it inflates gifgrid3 and
         * caches the ImageView in the tag, so later binds skip findViewById.
         */
        private View getView(View v, ViewGroup vg, Bitmap bmp) {
            ViewHolder vh = null;
            if (v == null || !(v.getTag() instanceof ViewHolder)) {
                LayoutInflater inflater = activity.getLayoutInflater();
                v = inflater.inflate(R.layout.gifgrid3, null);
                vh = new ViewHolder();
                vh.image = (ImageView) v.findViewById(R.id.image);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            vh.image.setImageBitmap(bmp);
            return v;
        }

        @Override
        public View getView(final int key, View v, ViewGroup vg) {
            Bitmap bmp = images.get(key);

            View itemView = getView(v, vg, bmp);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListItem(key);
                }
            });

            return itemView;
        }

    }

    /**
     * Single-action callback; one is created per action-sheet entry, so a tapped index maps
     * straight to its work.
     */
    public interface Operator {
        void work();
    }

    /**
     * Builds two parallel lists, where data[i] is the sheet entry and callbackList[i] its action,
     * so their order must stay aligned; for example, tapping the third entry gives whichButton 2,
     * which runs sendToWeixinSquare.
     */
    public void onClickListItem(int key) {
        selectedIndex = key;
        List<MMAlert.ItemType> data = new ArrayList<MMAlert.ItemType>();
        final List<Operator> callbackList = new ArrayList<Operator>();
        MMAlert.ItemType save = MMAlert.newItemType();
        save.item = "保存到相册";
        save.iconId = R.drawable.share_save;
        data.add(save);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                saveToAlbum();
            }
        });

        MMAlert.ItemType sendToWeixin = MMAlert.newItemType();
        sendToWeixin.item = "微信";
        sendToWeixin.iconId = R.drawable.actionsheet_sendicon_weiixn;
        data.add(sendToWeixin);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToWeixin();
            }
        });

        MMAlert.ItemType sendToWeixinSquare = MMAlert.newItemType();
        sendToWeixinSquare.item = "朋友圈";
        sendToWeixinSquare.iconId = R.drawable.actionsheet_sendicon_square;
        data.add(sendToWeixinSquare);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToWeixinSquare();
            }
        });

        MMAlert.ItemType sendToQQ = MMAlert.newItemType();
        sendToQQ.item = "QQ";
        sendToQQ.iconId = R.drawable.actionsheet_sendicon_qq;
        data.add(sendToQQ);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToQQ();
            }
        });


        MMAlert.ItemType[] array = new MMAlert.ItemType[data.size()];
        data.toArray(array);

        Dialog dlg = MMAlert.showAlert(this, "发送到", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON_RECYCLE,
                array, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // Any index at or past the four callbacks is ignored, so other buttons in
                        // the sheet do nothing here.
                        if (whichButton < callbackList.size()) {
                            Operator o = callbackList.get(whichButton);
                            o.work();
                        }
                    }
                });

        // The sheet's layout contains a pager filled here and opened at the tapped frame; the
        // actions later use whatever page the user has swiped to.
        viewPager = (ViewPager) dlg.findViewById(R.id.viewpager);
        dialogAdapter = new MyAdapter(this);
        viewPager.setAdapter(dialogAdapter);
        viewPager.setCurrentItem(key);

    }

    private void showAd() {
        DataManager.sharedManager().isVip();
    }

    private void saveToAlbum() {
        // The frame saved is the one visible in the sheet's pager, which may differ from the cell
        // that was tapped.
        selectedIndex = viewPager.getCurrentItem();

        //开始保存
        //显示progress
        final KProgressHUD progress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("保存中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progress.show();
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                // PNG encoding and the gallery write run off the main thread; the boolean result
                // picks the label shown in onPostExecute.
                return FileHelper.saveImageToGallery(FramesActivity.this, images.get(selectedIndex),
                        Bitmap.CompressFormat.PNG);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The result label stays visible for 1000 ms before the HUD is dismissed; showAd
                // runs only on success.
                if (success) {
                    final String tip = "保存成功";
                    progress.setLabel(tip);
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            showAd();
                        }
                    }, 1000);
                } else {
                    final String tip = "保存失败";
                    progress.setLabel(tip);
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 1000);

                }
            }
        }.execute();
    }

    /**
     * Writes the current pager frame as PNG to a fixed file named tmp2.png under external storage,
     * replacing any earlier one, then sends it with ACTION_SEND limited to one package.
     */
    public void sendToWeixin() {
        selectedIndex = viewPager.getCurrentItem();
        final KProgressHUD progress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progress.show();


        final String shareDir = Environment.getExternalStorageDirectory().toString() + "/gifmaker/";
        if (!new File(shareDir).exists()) {
            // mkdir creates only the last directory level; the save call below reports failure if
            // the directory is still missing.
            new File(shareDir).mkdir();
        }
        final String imagePath = shareDir + "tmp2.png";

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                Bitmap b = images.get(selectedIndex);
                return FileHelper.saveImageToPath(b, imagePath, Bitmap.CompressFormat.PNG);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    progress.dismiss();
                    try {
                        Intent wechatIntent = new Intent(Intent.ACTION_SEND);
                        wechatIntent.setPackage("com.tencent.mm");
                        wechatIntent.setType("image/*");
                        // The file is passed as a content URI from the provider registered under
                        // this authority string, so the receiving app can read it without direct
                        // file access.
                        wechatIntent.putExtra(Intent.EXTRA_STREAM, MyFileProvider.getUriForFile(
                                FramesActivity.this,
                                "com.welbelix.gifmaker.fileprovider", new File(imagePath)));
                        startActivity(wechatIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(FramesActivity.this, "您还没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final String tip = "发送失败";
                    progress.setLabel(tip);
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 1000);

                }
            }
        }.execute();
    }

    /**
     * Same save flow as sendToWeixin, but the file goes under UIApplication.mAppPath; on success,
     * only the HUD is dismissed.
     */
    public void sendToWeixinSquare() {
        selectedIndex = viewPager.getCurrentItem();
        final KProgressHUD progress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progress.show();

        // ".tmp.png" is appended with no separator, so mAppPath alone decides the directory and
        // any trailing slash.
        final String imagePath = UIApplication.mAppPath + ".tmp.png";
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                Bitmap b = images.get(selectedIndex);
                return FileHelper.saveImageToPath(b, imagePath, Bitmap.CompressFormat.PNG);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    progress.dismiss();
                } else {
                    final String tip = "发送失败";
                    progress.setLabel(tip);
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 1000);

                }
            }
        }.execute();
    }

    /**
     * Same flow as sendToWeixin with a different target package; it catches any Throwable, so a
     * provider error also shows the not-found toast.
     */
    public void sendToQQ() {
        selectedIndex = viewPager.getCurrentItem();
        final KProgressHUD progress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progress.show();

        final String shareDir = Environment.getExternalStorageDirectory().toString() + "/gifmaker/";
        if (!new File(shareDir).exists()) {
            new File(shareDir).mkdir();
        }
        // This is the same tmp2.png used by sendToWeixin, so the two share actions overwrite each
        // other's file.
        final String imagePath = shareDir + "tmp2.png";

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                Bitmap b = images.get(selectedIndex);
                return FileHelper.saveImageToPath(b, imagePath, Bitmap.CompressFormat.PNG);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    progress.dismiss();
                    try {
                        Intent qqIntent = new Intent(Intent.ACTION_SEND);
                        qqIntent.setPackage("com.tencent.mobileqq");
                        qqIntent.setType("image/*");
                        qqIntent.putExtra(Intent.EXTRA_STREAM, MyFileProvider.getUriForFile(
                                FramesActivity.this,
                                "com.welbelix.gifmaker.fileprovider", new File(imagePath)));
                        startActivity(qqIntent);
                    } catch (Throwable ex) {
                        Toast.makeText(FramesActivity.this, "没有找到QQ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final String tip = "发送失败";
                    progress.setLabel(tip);
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    }, 1000);

                }
            }
        }.execute();
    }

}
