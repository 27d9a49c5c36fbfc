/*
 * Lets the user re-edit a GIF, or a single still image, before saving it as a new GIF. onCreate
 * reads the file named by the static path that startEdit sets, builds full-size frame bitmaps and
 * plays them in an AnimatedImageView. The speed slider, play-mode button, crop screen and text
 * overlay (an OperateView over the preview) all change the shared state that saveImage reads:
 * frame order and interval in the view, cropMode, cropRect with the size it was measured against,
 * and the overlay bitmap. saveImage then composes every frame on a background task, encodes the
 * GIF and a thumbnail, imports them and opens the preview.
 */
package com.welbelix.gifmaker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jarlen.photoedit.operate.OperateUtils;
import cn.jarlen.photoedit.operate.OperateView;
import cn.jarlen.photoedit.operate.TextObject;

import com.facebook.animated.gif.GifFrame;
import com.facebook.animated.gif.GifImage;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.colorpicker.ColorPickerDialog;
import com.welbelix.colorpicker.ColorPickerSwatch;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.CameraOrientationHelper;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.Slider;
import com.welbelix.libgif.GifDecoder;
import com.theartofdev.edmodo.cropper.CropImage;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GifReeditActivity extends AppCompatActivity {
    private AnimatedImageView mImageView;
    /**
     * Composited frames in file order; play modes build reordered lists from it and never change
     * it.
     */
    private ArrayList<Bitmap> images;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Static, so it carries the path from startEdit into the new activity; a later startEdit call
     * replaces it.
     */
    private static String g_gifPath;
    KProgressHUD mProgress;
    Handler handler = new Handler();
    private Slider slider;
    /**
     * 0 keeps GIF frames at their own size; 1 fits a single still image into a white square. Only
     * these two values are assigned here.
     */
    private int cropMode = 0;
    /**
     * 0 forward, 1 reversed, 2 reversed then forward; cycled by nextPlayMode.
     */
    private int playMode = 0;
    /**
     * Crop chosen by the user, in pixels of the image handed to the cropper; null until a crop
     * succeeds.
     */
    private Rect cropRect = null;
    ImageView playModeImageView;
    private TextView tv_playmode;
    private LinearLayout btn_playmode;
    private LinearLayout btn_addtext;
    /**
     * Base frame interval in ms that the speed slider scales.
     */
    private int orig_interval;
    boolean isMaking = false;
    String strTmpPath = UIApplication.mAppPath + ".tmp.gif";
    String strTmpThumb = UIApplication.mAppPath + ".tmp.png";
    LinearLayout contentContainer;
    private OperateView operateView;
    private OperateUtils operateUtils;
    /**
     * Size of the image written for the cropper, the coordinate space of cropRect.
     */
    private int cropWidthBefore;
    private int cropHeightBefore;
    /**
     * Pixel size of the preview area set by initTextCanvas; refreshMask scales crop coordinates
     * into it.
     */
    private int containerWidthPx = 0;
    private int containerHeightPx = 0;
    private static final int CROP_IMAGE = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;

    Bitmap textImage;
    private TextObject currentObject;

    /**
     * The path must be set before the activity starts, because onCreate reads it from the static
     * rather than from the intent.
     */
    public static void startEdit(Context context, String path)
    {
        Intent intent = new Intent(context, GifReeditActivity.class);
        g_gifPath = path;
        context.startActivity(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayUtil.setStatusBarTransparent(this);
        setContentView(R.layout.activity_gif_editor);

        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelActivity();
            }
        });

        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);

        mImageView = findViewById(R.id.imageview);
        contentContainer = findViewById(R.id.content_container);

        playModeImageView = findViewById(R.id.image_playmode);
        btn_playmode = findViewById(R.id.btn_playmode);
        btn_addtext = findViewById(R.id.btn_addtext);
        tv_playmode = findViewById(R.id.tv_playmode);

        btn_playmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPlayMode();
            }
        });
        btn_addtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTextDialog();
            }
        });

        // The path lives only in a static, which is gone when the process was killed meanwhile.
        if (g_gifPath == null) {
            finish();
            return;
        }
        // The whole file is read into memory so it can be both sniffed as a GIF and handed to the
        // decoder.
        byte[] giffileBytes = FileHelper.getBytesFromFile(new File(g_gifPath));

        if (GifDecoder.isGifImage(giffileBytes)) {
            images = new ArrayList<>();
            GifImage gifImage = GifImage.createFromByteArray(giffileBytes);
            int count = gifImage.getFrameCount();
            // GIF frames may cover only part of the picture, so each one is drawn at its x/y
            // offset onto a bitmap built from the previous composite (a blank one for the first
            // frame), which turns every entry into a full picture.
            for (int i = 0; i < count; i++) {
                GifFrame frame = gifImage.getFrame(i);

                Bitmap oldImage = null;
                if (i > 0) {
                    oldImage = Bitmap.createBitmap(images.get(i - 1), 0, 0, gifImage.getWidth(), gifImage.getHeight());
                } else {
                    oldImage = Bitmap.createBitmap(gifImage.getWidth(), gifImage.getHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas();
                canvas.setBitmap(oldImage);

                Bitmap frameImage = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                frame.renderFrame(frame.getWidth(), frame.getHeight(), frameImage);
                canvas.drawBitmap(frameImage, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(frame.getXOffset(), frame.getYOffset(), frame.getXOffset() + frame.getWidth(), frame.getYOffset() + frame.getHeight()), null);
                images.add(oldImage);
            }

            // The average interval is used for all frames, e.g. 2000 ms over 20 frames gives 100
            // ms.
            orig_interval = gifImage.getDuration() / count;
            mImageView.setFrameInterval(orig_interval);
            mImageView.setImages(images);
            mImageView.startAnimation();
            initTextCanvas(0);
            cropMode = 0;
        } else {
            // A non-GIF file becomes a one-frame animation at a fixed 400 ms interval, previewed
            // in a square area (initTextCanvas type 1).
            images = new ArrayList<Bitmap>();
            images.add(CameraOrientationHelper.resizeImage(g_gifPath, 250000));

            orig_interval = 400;
            mImageView.setFrameInterval(orig_interval);
            mImageView.setImages(images);
            mImageView.startAnimation();
            initTextCanvas(1);
            cropMode = 1;
        }


        // Writes the first frame to a temporary PNG and opens the cropper on it; cropWidthBefore
        // and cropHeightBefore record that PNG's size so the returned crop rect can be mapped
        // later.
        findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.size() <= 0) {
                    return;
                }

                String sourcePath = UIApplication.mAppPath + ".thumb.tmp.png";
                FileHelper.deleteFile(new File(sourcePath));
                if (cropMode == 0) {
                    Bitmap srcBitmap = images.get(0);
                    FileHelper.writeImageToPath(srcBitmap, sourcePath);
                    cropWidthBefore = srcBitmap.getWidth();
                    cropHeightBefore = srcBitmap.getHeight();
                } else {
                    // The square side is capped at 400 when there are more than 80 frames, the
                    // same rule saveImage uses, so crop coordinates match the output.
                    int dim = DataManager.sharedManager().maxDimension();
                    if (dim > 400 && images.size() > 80) {
                        dim = 400;
                    }
                    Bitmap mixCropBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mixCropBitmap);

                    Paint paint = new Paint();
                    paint.setColor(0xffffffff);

                    Bitmap srcBitmap = images.get(0);
                    int tx = 0, ty = 0;
                    if (cropMode == 1) {
                        // Letterboxes the image into the square, e.g. dim 400 and an 800x600 image
                        // give destHeight 300, ty 50 and a target rect of (0,50,400,350).
                        if (srcBitmap.getWidth() >= srcBitmap.getHeight()) {
                            int destHeight = dim * srcBitmap.getHeight() / srcBitmap.getWidth();
                            ty = (dim - destHeight) / 2;
                        } else {
                            int destWidth = dim * srcBitmap.getWidth() / srcBitmap.getHeight();
                            tx = (dim - destWidth) / 2;
                        }
                    }

                    Rect targetRect = new Rect(tx, ty, dim - tx, dim - ty);

                    // The square is filled white first so the letterbox bars match the white
                    // background used when saving.
                    canvas.drawRect(new Rect(0, 0, dim, dim), paint);
                    canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), targetRect, null);

                    FileHelper.writeImageToPath(mixCropBitmap, sourcePath);
                    cropWidthBefore = mixCropBitmap.getWidth();
                    cropHeightBefore = mixCropBitmap.getHeight();
                }

                Uri source = Uri.fromFile(new File(sourcePath));
                CropImage.activity(source)
                        .setAllowFlipping(false)
                        .setAllowRotation(false)
                        .start(GifReeditActivity.this);
            }

        });


        slider = findViewById(R.id.seekbar);
        slider.setValue(50);
        slider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                double n = 3;
                int base = 2;
                // Maps the slider exponentially: 50 keeps orig_interval, 100 divides it by 2^3 and
                // 0 multiplies it by 8. With orig_interval 100, a value of 100 gives 12 ms, which
                // is raised to the 20 ms floor.
                int interval = (int) ((double) orig_interval / Math.pow(base, (double) (newValue - 50) / 50.0 * n));
                if (interval < 20) {
                    interval = 20;
                    // Warns with a toast when the floor is hit.
                    Toast.makeText(GifReeditActivity.this, "已经到达最快速度", Toast.LENGTH_LONG).show();
                }
                mImageView.setFrameInterval(interval);
            }
        });

    }

    private void cancelActivity() {
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only a successful crop is stored; cancelling the cropper leaves the previous cropRect
        // and masks as they were.
        if (requestCode == CROP_IMAGE) {
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                cropRect = cropResult.getCropRect();
                refreshMask();
            }
        }
    }

    /**
     * Sizes four mask views over the preview to hide the part outside cropRect. One factor,
     * containerHeightPx / cropHeightBefore, serves both axes because the preview keeps the aspect
     * of the cropped image. For example, a 1000 px tall container, cropHeightBefore 400 and
     * cropRect.top 40 give a 100 px top mask.
     */
    private void refreshMask() {
        View top = findViewById(R.id.mask_top);
        View bottom = findViewById(R.id.mask_bottom);
        View left = findViewById(R.id.mask_left);
        View right = findViewById(R.id.mask_right);


        RelativeLayout.LayoutParams pt = (RelativeLayout.LayoutParams) top.getLayoutParams();
        pt.height = (int) (1.0 * containerHeightPx / cropHeightBefore * cropRect.top);
        top.setLayoutParams(pt);

        RelativeLayout.LayoutParams pb = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        pb.height = (int) (1.0 * containerHeightPx / cropHeightBefore * (cropHeightBefore - cropRect.bottom));
        bottom.setLayoutParams(pb);

        RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) left.getLayoutParams();
        pl.width = (int) (1.0 * containerHeightPx / cropHeightBefore * cropRect.left);
        left.setLayoutParams(pl);

        RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) right.getLayoutParams();
        pr.width = (int) (1.0 * containerHeightPx / cropHeightBefore * (cropWidthBefore - cropRect.right));
        right.setLayoutParams(pr);

        ViewGroup vMixcontainer = findViewById(R.id.center_container);
        RelativeLayout.LayoutParams mixcontainerParams = (RelativeLayout.LayoutParams) vMixcontainer.getLayoutParams();
        // Shifts the centre container by half the difference of opposite masks so the kept area is
        // centred, e.g. left 100 and right 40 give margins of -30 and 30.
        mixcontainerParams.leftMargin = -(pl.width - pr.width) / 2;
        mixcontainerParams.rightMargin = -mixcontainerParams.leftMargin;
        mixcontainerParams.topMargin = -(pt.height - pb.height) / 2;
        mixcontainerParams.bottomMargin = -mixcontainerParams.topMargin;
        vMixcontainer.setLayoutParams(mixcontainerParams);

        View maskContainer = findViewById(R.id.mask_container);
        maskContainer.requestLayout();
    }


    private void saveImage() {
        if (images.size() == 0) {
            return;
        }

        // The overlay is captured on the UI thread before the task starts, because it draws the
        // on-screen view.
        textImage = getTextImage();

        mProgress = KProgressHUD.create(GifReeditActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("制作中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();


        if (new File(UIApplication.mAppPath + ".tmp/").exists() == false)
            new File(UIApplication.mAppPath + ".tmp/").mkdir();
        // Previous outputs are removed, and a timestamp names the new GIF and thumbnail.
        FileHelper.deleteFilesIndirectory(new File(UIApplication.mAppPath + ".tmp/"));

        long time = new Date().getTime();

        strTmpPath = UIApplication.mAppPath + ".tmp/" + time + ".gif";
        strTmpThumb = UIApplication.mAppPath + ".tmp/" + time + ".png";
        isMaking = true;


        new AsyncTask<Void, Void, Boolean>() {
            int currentIndex = 1;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Frames are read back from the view, which nextPlayMode gives a reordered
                    // list, so the play mode shown in the preview is what gets encoded.
                    List<Bitmap> images = mImageView.getImages();

                    // Mode 1 output is a square of maxDimension (capped at 400 above 80 frames);
                    // mode 0 output takes the first frame's size.
                    int width = DataManager.sharedManager().maxDimension();
                    if (width > 400 && images.size() > 80) {
                        width = 400;
                    }
                    int height = width;

                    if (cropMode == 0) {
                        Bitmap bitmap = images.get(0);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }

                    int outputWidth = width;
                    int outputHeight = height;
                    if (cropRect != null) {
                        // Scales the crop from cropper pixels to output pixels, e.g. mode 1 with
                        // width 400, cropHeightBefore 400 and a 200x100 crop gives a 200x100 GIF.
                        double ratio = 1.0 * height / cropHeightBefore;
                        outputWidth = (int) (cropRect.width() * ratio);
                        outputHeight = (int) (cropRect.height() * ratio);
                    }

                    GifEncoder gifEncoder = new GifEncoder();
                    gifEncoder.init(outputWidth, outputHeight, strTmpPath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

                    // One reused bitmap receives each composed frame; the white fill on every pass
                    // clears the previous frame.
                    Bitmap backgroundBmp = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(backgroundBmp);
                    Paint paint = new Paint();
                    paint.setColor(0xffffffff);

                    boolean bSaved = false;

                    for (int i = 0; i < images.size(); i++) {
                        currentIndex = i + 1;
                        Bitmap bitmap = images.get(i);
                        if (bitmap == null) continue;
                        canvas.drawRect(new Rect(0, 0, outputWidth, outputHeight), paint);
                        // save/restore keeps each frame's scale and translate from piling onto the
                        // next frame or the overlay.
                        canvas.save();

                        if (cropMode == 0) {
                            float scale = (float) width / (float) bitmap.getWidth();
                            canvas.scale(scale, scale);
                            if (cropRect != null) {
                                // In mode 0, cropWidthBefore equals the first frame width, so the
                                // ratio is -1 and the shift is minus the crop origin in bitmap
                                // units after scaling.
                                float translateRatio = -(float) width / (float) cropWidthBefore;
                                canvas.translate(cropRect.left * translateRatio, cropRect.top * translateRatio);
                            }
                            canvas.drawBitmap(bitmap, 0, 0, null);
                        } else {
                            float scale;
                            Point sp = new Point();
                            int tx = 0, ty = 0;
                            // Fits the image into the square as the crop preview did, e.g. width
                            // 400 and an 800x600 image give scale 0.5 and ty 50.
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                scale = (float) width / (float) bitmap.getWidth();
                                int destHeight = width * bitmap.getHeight() / bitmap.getWidth();
                                ty = (width - destHeight) / 2;
                            } else {
                                scale = (float) height / (float) bitmap.getHeight();
                                int destWidth = width * bitmap.getWidth() / bitmap.getHeight();
                                tx = (width - destWidth) / 2;
                            }

                            // sp is where the output's top-left falls in the letterboxed square.
                            // Without a crop it is (-tx,-ty), so the 800x600 example is drawn 50
                            // px down. A crop at (20,60) on a 400 px square gives sp (20,10).
                            float translateRatio = (float) width / (float) cropWidthBefore;
                            if (cropRect != null) {
                                sp.x = (int) (cropRect.left * translateRatio - tx);
                                sp.y = (int) (cropRect.top * translateRatio - ty);
                            } else {
                                sp.x = -tx;
                                sp.y = -ty;
                            }

                            // sp is in output pixels, so the shift is divided by the scale
                            // applied before it.
                            canvas.scale(scale, scale);
                            canvas.translate(-sp.x / scale, -sp.y / scale);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                        }
                        canvas.restore();

                        // The text overlay is scaled to the output width and shifted by the same
                        // crop offset as the frame, in output pixels (hence divided by scale after
                        // canvas.scale), so the text stays aligned with the picture.
                        canvas.save();
                        float scale = (float) width / (float) textImage.getWidth();
                        canvas.scale(scale, scale);
                        if (cropRect != null) {
                            float translateRatio = -(float) width / (float) cropWidthBefore / scale;
                            canvas.translate(cropRect.left * translateRatio, cropRect.top * translateRatio);
                        }
                        canvas.drawBitmap(textImage, 0, 0, null);
                        canvas.restore();
                        // Each frame uses the view's current interval, so the slider speed is
                        // saved too.
                        gifEncoder.encodeFrame(backgroundBmp, mImageView.getFrameInterval());
                        // The label reads currentIndex when the runnable runs on the UI thread,
                        // not when it was posted.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setLabel(String.format("制作中，合成第%d张", currentIndex));
                            }
                        });

                        if (bSaved == false) {
                            if (cropMode == 0) {
                                // thumbnail from the second frame, or the only frame
                                if ((images.size() != 1 || i != 0) && i != 1) {
                                    continue;
                                }
                                FileHelper.writeImageToPath(backgroundBmp, strTmpThumb, Bitmap.CompressFormat.PNG);
                            } else {
                                if (i != 0) continue;
                                FileHelper.writeImageToPath(backgroundBmp, strTmpThumb, Bitmap.CompressFormat.PNG);
                            }
                            bSaved = true;
                        }
                    }

                    // close completes the GIF file at strTmpPath; the thumbnail was written during
                    // the loop.
                    gifEncoder.close();

                    backgroundBmp.recycle();

                    isMaking = false;
                } catch (Exception ex) {
                    Log.e("error", String.valueOf(ex));
                    isMaking = false;
                    // A failed run imports nothing.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success the new GIF is imported, the preview is opened and this screen
                // closes. An exception from the import or preview is swallowed, which leaves this
                // screen open.
                if (result) {
                    mProgress.dismiss();
                    try {
                        DataManager.sharedManager().importGifFromPath(strTmpPath, strTmpThumb);
                        GifPreviewActivity.startPreview(GifReeditActivity.this, strTmpThumb, strTmpPath);
                        finish();
                    } catch (Exception ex) {

                    }
                } else {
                    mProgress.dismiss();
                }
            }
        }.execute();
    }

    /**
     * Cycles 1, 2, 0 and hands the view a new list each time. Mode 2 turns [a,b,c] into
     * [c,b,a,b,c]; the forward pass starts at index 1 so a is not shown twice.
     */
    private void nextPlayMode() {
        playMode = playMode + 1;
        playMode = playMode % 3;
//        1 2 0 1 2 0
        if (playMode == 0) {
            ArrayList l = new ArrayList(images);
            mImageView.setImages(l);
            tv_playmode.setText("正放");
            playModeImageView.setImageResource(R.drawable.btn_zhengfang);
        } else if (playMode == 1) {
            ArrayList l = new ArrayList();
            for (int i = images.size() - 1; i >= 0; i--) {
                l.add(images.get(i));
            }
            mImageView.setImages(l);
            tv_playmode.setText("倒放");
            playModeImageView.setImageResource(R.drawable.btn_daofang);
        } else if (playMode == 2) {
            ArrayList<Bitmap> l = new ArrayList<Bitmap>();
            for (int i = images.size() - 1; i >= 0; i--) {
                l.add(images.get(i));
            }
            for (int i = 1; i < images.size(); i++) {
                l.add(images.get(i));
            }
            mImageView.setImages(l);
            tv_playmode.setText("先倒后正");
            playModeImageView.setImageResource(R.drawable.btn_xianzhenghoudao);
        }
    }

    /**
     * Fits the preview area into the screen minus a 194 dp band, then gives the image view, the
     * mask container and a fresh text OperateView the same size and margins. Type 0 uses the first
     * frame's aspect; type 1 treats the image as square.
     */
    public void initTextCanvas(int type) {
        // A view from an earlier call is removed so only one overlay exists.
        if (operateView != null) {
            contentContainer.removeView(operateView);
            operateView = null;
        }

        float height = DisplayUtil.dip2px(this, 194);
        float screenHeight = DisplayUtil.screenSize(this).heightPixels - height;

        float screenWidth = DisplayUtil.screenSize(this).widthPixels;

        float imageHeight = 1.0f;
        float imageWidth = 1.0f;

        if (type == 0 && images.size() > 0) {
            imageWidth = images.get(0).getWidth();
            imageHeight = images.get(0).getHeight();
        }

        LinearLayout.LayoutParams pMain = null;

        // If the area is taller than the image, the width is filled and the image is centred
        // vertically. For example, a 1080x1500 area and a 400x300 image give marginTop
        // (1500-810)/2 = 345 and a height of 810.
        if ((double) screenHeight / (double) screenWidth > (double) imageHeight / (double) imageWidth) {
            int marginTop = (int) (screenHeight - (imageHeight * screenWidth) / imageWidth) / 2;
            int marginBottom = 0;
            int width = (int) screenWidth;
            int mHeight = (int) screenHeight - marginTop * 2;
            pMain = new LinearLayout.LayoutParams(width, mHeight);
            pMain.topMargin = marginTop;
            pMain.bottomMargin = marginBottom;
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, mHeight);
            p.topMargin = marginTop;
            p.bottomMargin = marginBottom;
            mImageView.setLayoutParams(p);
            p = new RelativeLayout.LayoutParams(width, mHeight);
            p.topMargin = marginTop;
            p.bottomMargin = marginBottom;
            findViewById(R.id.mask_container).setLayoutParams(p);
        } else {
            int marginLeft = (int) (screenWidth - (imageWidth * screenHeight) / imageHeight) / 2;
            int marginRight = 0;
            int width = (int) screenWidth - marginLeft * 2;
            int mHeight = (int) screenHeight;
            pMain = new LinearLayout.LayoutParams(width, mHeight);
            pMain.leftMargin = marginLeft;
            pMain.rightMargin = marginRight;
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, mHeight);
            p.leftMargin = marginLeft;
            p.rightMargin = marginRight;
            mImageView.setLayoutParams(p);
            p = new RelativeLayout.LayoutParams(width, mHeight);
            p.leftMargin = marginLeft;
            p.rightMargin = marginRight;
            findViewById(R.id.mask_container).setLayoutParams(p);
        }


        final int mWidth = pMain.width;
        final int mHeight = pMain.height;

        // These sizes are the preview scale that refreshMask relies on, and the overlay width that
        // saveImage scales from.
        containerWidthPx = mWidth;
        containerHeightPx = mHeight;

        Canvas canvas = new Canvas();
        // The OperateView starts with a transparent bitmap of the preview size, so only added text
        // shows in the overlay.
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        canvas.setBitmap(bitmap);


        operateView = new OperateView(this, bitmap);
        operateView.setLayoutParams(pMain);
        contentContainer.addView(operateView);
        operateView.setMultiAdd(true);
        operateView.setOnListener(new OperateView.MyListener() {
            @Override
            public void onClickEdit(final TextObject area) {

                currentObject = area;
                selectColor();
            }

            @Override
            public void onClick(TextObject area) {
            }
        });

        operateUtils = new OperateUtils(this);
    }


    /**
     * The OperateView must already be laid out, because Bitmap.createBitmap rejects a zero width
     * or height.
     */
    private Bitmap getTextImage() {
        operateView.save();
        return getBitmapByView(operateView);
    }

    public Bitmap getBitmapByView(View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (images != null) {
            images.clear();
            images = null;
        }
    }

    private void showAddTextDialog() {
        final Dialog dlg = new Dialog(this, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_addtext, null);
        // The large minimum width lets the dialog content stretch to the window width.
        layout.setMinimumWidth(10000);

        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        final int cMakeBottomMargin = -1000;
        lp.y = cMakeBottomMargin;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.9f;
        dlg.getWindow().setAttributes(lp);
        dlg.onWindowAttributesChanged(lp);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Outside taps do not close the dialog; only its two buttons do, and OK adds text only
        // when some was typed.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(layout);
        dlg.show();

        dlg.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) dlg.findViewById(R.id.edit_text);
                if (editText.getText().length() > 0) {
                    addText(editText.getText().toString());
                }
                dlg.dismiss();
            }
        });
    }

    /**
     * New text is placed at the overlay centre, and addItem adds it to any text already there,
     * since multi-add is enabled.
     */
    private void addText(String text) {

        Point point = new Point(operateView.getWidth() / 2, operateView.getHeight() / 2);

        TextObject mTextArea = operateUtils.getTextObject(text, point);
        operateView.addItem(mTextArea);
    }


    /**
     * 弹出颜色菜单
     */
    public void selectColor() {
        // Offers 18 fixed colours with white preselected.
        ColorPickerDialog mDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                new int[]{
                        0xffffffff, 0xff000000, 0xff888888, 0xffbdc3c7, 0xff404148, 0xfffe7c60, 0xfffbcf61, 0xffe3a712, 0xffd49e99, 0xffff6f6f, 0xffd1404a, 0xffe84b3a, 0xffa8d164, 0xff27ae60, 0xff0ead9a, 0xff3498db, 0xff2c3e50, 0xffc0392b},
                0xffffffff, 6, 2, true);
        mDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {

                // currentObject is set by onClickEdit just before this dialog is opened; the
                // item's bitmap is regenerated so the new colour shows, and saveImage includes it
                // in the overlay.
                currentObject.setColor(color);
                currentObject.regenerateBitmap();
                operateView.invalidate();
            }
        });
        mDialog.show(getFragmentManager(), "color_dialog_test");
    }
}
