/*
 * Lets the user shrink an existing GIF and save the result as a new item. startCompress stores the
 * source Uri in a static field, and onCreate reads it to check the bytes, show the size and
 * dimensions, and wire three groups of three option buttons. readGifImage then decodes every frame
 * into images and the average delay into orig_interval. A compress tap turns the first frame's
 * size and the size mode into output dimensions. saveImage then redraws each kept frame on a white
 * canvas, adds the optional watermark and feeds it to BurstLinker or gifski. When encoding ends,
 * it imports the temporary GIF and PNG and opens the preview.
 */
package com.welbelix.gifmaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.animated.gif.GifImage;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.gifski.GifSkiEncoder;
import com.welbelix.gifski.GifSkiSettings;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.libgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class GifCompressActivity extends AppCompatActivity {

    /**
     * The launching Intent carries no extras, so onCreate depends on startCompress having set this
     * Uri first.
     */
    private static Uri g_gifUri = null;

    KProgressHUD mProgress;

    Handler handler;
    AnimatedImageView imageView;

    /**
     * In each group the list position is the mode number, 0 to 2; each button's Integer tag is
     * that index plus a group offset (100 size, 200 quality, 300 frame).
     */
    ArrayList<View> qualityBtns = new ArrayList<View>();
    ArrayList<View> sizeBtns = new ArrayList<View>();
    ArrayList<View> frameBtns = new ArrayList<View>();

    /**
     * Decoded frames in source order, filled in the Glide callback in readGifImage; the first
     * frame sets output size and label dimensions.
     */
    ArrayList<Bitmap> images = new ArrayList<Bitmap>();

    int selectedSizeMode = 0;
    int selectedQualityMode = 0;
    int selectedFrameMode = 0;
    /**
     * Average source delay per frame in milliseconds, integer-divided, so delays of 100, 100 and
     * 50 give 83.
     */
    int orig_interval = 0;

    /**
     * Output paths for the current run; both share one millisecond timestamp, so the GIF and its
     * PNG thumbnail pair up by name.
     */
    String strTmpPath;
    String strTmpThumb;

    public static void startCompress(Context context, Uri uri){
        Intent intent = new Intent(context, GifCompressActivity.class);
        g_gifUri = uri;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_compress);


        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);

        handler = new Handler();
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GifCompressActivity.this.finish();
            }
        });

        byte[] data = FileHelper.getBytesFromUri(this, g_gifUri);
        // With no bytes it returns after only the back button is wired, so no option or compress
        // button responds.
        if (data == null || data.length == 0) {
            return ;
        }

        if (GifDecoder.isGifImage(data) == false) {
            Toast.makeText(this, "not gif image", Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }

        // Used only for the dimensions label.
        GifImage gi = GifImage.createFromByteArray(data);

        // For example, 2,621,440 bytes at 480 by 270 gives "2.50M 480x270".
        String str = gi.getWidth() + "x" + gi.getHeight();
        ((TextView)findViewById(R.id.tv_detail)).setText(String.format("%.2fM", 1.0f * data.length / 1024 / 1024) + (str.length() > 0 ? (" " + str) : ""));

        Fresco.newDraweeControllerBuilder()
                .setUri(g_gifUri)
                .setAutoPlayAnimations(true)
                .build();

        imageView = (AnimatedImageView)findViewById(R.id.imageview);

        qualityBtns.add(findViewById(R.id.btn_quality1));
        qualityBtns.add(findViewById(R.id.btn_quality2));
        qualityBtns.add(findViewById(R.id.btn_quality3));

        for (int i=0;i<qualityBtns.size();i++) {
            // The click handler subtracts the same 200 to recover the index passed to
            // updateSelectedQuality.
            qualityBtns.get(i).setTag(new Integer(i + 200));
            qualityBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = Integer.parseInt(v.getTag().toString()) - 200;
                    GifCompressActivity.this.updateSelectedQuality(tag);
                }
            });
        }


        sizeBtns.add(findViewById(R.id.btn_size1));
        sizeBtns.add(findViewById(R.id.btn_size2));
        sizeBtns.add(findViewById(R.id.btn_size3));

        for (int i=0;i<sizeBtns.size();i++) {
            sizeBtns.get(i).setTag(new Integer(i + 100));
            sizeBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = Integer.parseInt(v.getTag().toString()) - 100;
                    GifCompressActivity.this.updateSelectedSize(tag);
                }
            });
        }


        frameBtns.add(findViewById(R.id.btn_frame1));
        frameBtns.add(findViewById(R.id.btn_frame2));
        frameBtns.add(findViewById(R.id.btn_frame3));

        for (int i=0;i<frameBtns.size();i++) {
            frameBtns.get(i).setTag(new Integer(i + 300));
            frameBtns.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = Integer.parseInt(v.getTag().toString()) - 300;
                    GifCompressActivity.this.updateSelectedFrame(tag);
                }
            });
        }


        // Selects the first option in each group so the button highlights match the zero defaults
        // before frames load.
        updateSelectedSize(0);
        updateSelectedQuality(0);
        updateSelectedFrame(0);

        readGifImage(g_gifUri);

        findViewById(R.id.btn_compress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before readGifImage has produced any frame are ignored.
                if (GifCompressActivity.this.images.size() <= 0) {
                    return ;
                }

                int width = GifCompressActivity.this.images.get(0).getWidth();
                int height = GifCompressActivity.this.images.get(0).getHeight();
                // Size is truncated toward zero: a 400 by 200 first frame becomes 280 by 140 in
                // mode 1 and 120 by 60 in mode 2.
                if (selectedSizeMode == 1){
                    width = (int)(width * 0.7);
                    height = (int)(height* 0.7);
                } else if (selectedSizeMode == 2){
                    width = (int)(width * 0.3);
                    height = (int)(height * 0.3);
                }
                GifCompressActivity.this.saveImage(width, height);

            }
        });
    }



    /**
     * Reads the bytes again, shows a spinner and has Glide load the Uri as a GifDrawable. The
     * frames are then pulled from its decoder, and the UI is updated on the main thread once
     * images and orig_interval are both set.
     */
    private void readGifImage(final Uri gifUri){

        byte[] data = FileHelper.getBytesFromUri(this, gifUri);
        if (GifDecoder.isGifImage(data)) {
        } else {
            Toast.makeText(this, "not gif image", Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }


        mProgress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
                .show();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                 try {
                     Glide.with(GifCompressActivity.this)
                             .asGif()
                             .load(gifUri)
                             .into(new SimpleTarget<GifDrawable>() {
                                 @Override
                                 public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                                     try {
                                         // Glide keeps the decoder private; reach it through its frame loader
                                         Drawable.ConstantState state = resource.getConstantState();
                                         Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                                         frameLoaderField.setAccessible(true);
                                         Object frameLoader = frameLoaderField.get(state);
                                         Field decoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                         decoderField.setAccessible(true);
                                         StandardGifDecoder standardGifDecoder = (StandardGifDecoder)decoderField.get(frameLoader);


                                         int time = 0;
                                         // Glide has already decoded frame 0: start before it.
                                         standardGifDecoder.resetFrameIndex();
                                         // Delays of frames whose bitmap comes back null still
                                         // count toward the total, though the frame is not stored.
                                         for (int i=0;i<standardGifDecoder.getFrameCount();i++) {
                                             time += standardGifDecoder.getDelay(i);
                                             standardGifDecoder.advance();
                                             Bitmap image = standardGifDecoder.getNextFrame();

                                             if (image != null) {
                                                 images.add(image);
                                             }
                                         }

                                         // Ten frames of 100 ms give 1000 / 10 = 100.
                                         orig_interval = time / standardGifDecoder.getFrameCount();

                                         // The spinner, animation and labels are touched only
                                         // through this posted Runnable, after both images and
                                         // orig_interval are filled.
                                         UIApplication.getApp().postInMainThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 mProgress.dismiss();

                                                 imageView.setFrameInterval(orig_interval);
                                                 imageView.setImages(images);
                                                 imageView.startAnimation();

                                                 // Needs images and orig_interval, which is why it
                                                 // runs here and not in onCreate.
                                                 updateBtnTexts();
                                             }
                                         });
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                             });
                } catch (Exception e) {
                    Log.e("error", e.getLocalizedMessage());
                }

                // The outcome is reported through the Glide callback, not this value;
                // onPostExecute does nothing with it.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

            }
        }.execute();


    }

    /**
     * Fills the second label (tag "2") of each size and frame button. Size labels round
     * first-frame dimensions times 1.0, 0.7 and 0.3, so a 500 by 300 frame shows "350x210px" and
     * "150x90px". Rate labels divide the rounded source rate by 1, 2 and 3, with at least 1.
     */
    private void updateBtnTexts(){
        if (images.size() == 0) {
            return;
        }
        Bitmap bmp = images.get(0);
        double[] sz = new double[]{1.0, 0.7, 0.3};
        for (int i=0;i<sizeBtns.size(); i++){
            View v = sizeBtns.get(i);
            View label = v.findViewWithTag("2");
            if (label != null && label instanceof TextView) {
                TextView labelView = (TextView)label;
                labelView.setText(String.valueOf((int)Math.round(bmp.getWidth() * sz[i])) + "x" +  String.valueOf((int)Math.round(bmp.getHeight() * sz[i])) + "px");
            }
        }



        double[] interval = new double[]{1.0, 2.0, 3.0};
        // With orig_interval 100 this is 10, so the three labels read 10, 5 and 3 frames/second
        // (10 / 3 = 3.33 cast down).
        double secondFrames =  Math.round(1000.0 / orig_interval);


        for (int i=0; i<frameBtns.size(); i++) {
            View v = frameBtns.get(i);
            View label = v.findViewWithTag("2");
            if (label != null && label instanceof TextView) {
                TextView labelView = (TextView)label;
                labelView.setText(String.valueOf( (int)Math.max(1, secondFrames / interval[i])) + " frames/second");
            }
        }
    }

    /**
     * Stores the mode and repaints every button in the group, marking only the one at that index
     * as selected; the same pattern holds for quality and frame below.
     */
    private void updateSelectedSize(int mode){
        selectedSizeMode = mode;
        for (int i=0;i<sizeBtns.size();i++){
            updateBtnState(sizeBtns.get(i), i == mode);
        }
    }

    private void updateSelectedQuality(int mode){
        selectedQualityMode = mode;
        for (int i=0;i<qualityBtns.size(); i++){
            updateBtnState(qualityBtns.get(i), i == mode);
        }
    }

    private void updateSelectedFrame(int mode){
        selectedFrameMode = mode;
        for (int i=0;i<frameBtns.size(); i++){
            updateBtnState(frameBtns.get(i), i == mode);
        }
    }

    /**
     * Takes output dimensions from the compress tap, writes the GIF and thumbnail into the .tmp
     * folder in the background, then hands both paths to DataManager and the preview screen.
     */
    private void saveImage(final int width, final int height){
        // One run at a time: a second tap while the first still encodes does nothing.
        if (isMaking) {
            return;
        }
        mProgress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Compressing...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
                .show();

        // The temporary folder is created if absent and then emptied, so it holds only this run's
        // pair of files.
        if (!(new File(UIApplication.mAppPath + ".tmp/")).exists()){
            (new File(UIApplication.mAppPath + ".tmp/")).mkdir();
        }

        FileHelper.deleteFilesIndirectory(new File(UIApplication.mAppPath + ".tmp/"));

        long time = new Date().getTime();
        strTmpPath = UIApplication.mAppPath + ".tmp/" + String.valueOf(time) + ".gif";
        strTmpThumb = UIApplication.mAppPath + ".tmp/" + String.valueOf(time) + ".png";

        // Set on the UI thread before the task starts, and cleared at the end of doInBackground on
        // either outcome.
        isMaking = true;
        new AsyncTask<Void, Void, Boolean>(){
            // Only one encoder is created per run, chosen from selectedQualityMode and
            // useNewEncoder by initEncoder, and then used by addBitmap and releaseEncoder.
            GifEncoder gifEncoder;
            BurstLinker burstLinker;
            GifSkiEncoder gifSkiEncoder;

            // One-based index of the last frame examined, skipped ones included, shown in the
            // spinner label.
            int currentIndex = 1;

            boolean useNewEncoder = true;

            // For gifski, timestampMs is the running timestamp and index the frame number.
            int timestampMs = 0;
            int index = 0;
            // initEncoder, addBitmap and releaseEncoder all branch on selectedQualityMode, so the
            // run keeps the options chosen when it started, whatever is tapped meanwhile.
            final int selectedQualityMode = GifCompressActivity.this.selectedQualityMode;
            final int selectedFrameMode = GifCompressActivity.this.selectedFrameMode;
            // Mode 2 opens a BurstLinker encoder on the path, since useNewEncoder is true. Modes 0
            // and 1 configure gifski with the size and quality byte and start it writing to the
            // path. Init exceptions from BurstLinker or GifEncoder are only printed.
            private void initEncoder(int width, int height, String path, int quality){

                if (selectedQualityMode == 2) {
                    if (useNewEncoder) {
                        burstLinker = new BurstLinker();
                        try {
                            burstLinker.init(width, height, path);
                        } catch (GifEncodeException e) {
                            e.printStackTrace();
                        }
                    } else {
                        gifEncoder = new GifEncoder();
                        gifEncoder.setThreadCount(BurstLinker.CPU_COUNT);
                        try {
                            gifEncoder.init(width, height, path, GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    GifSkiSettings settings = new GifSkiSettings();
                    settings.width = width;
                    settings.height = height;

                    settings.once =  false;
                    settings.fast = false;
                    settings.quality = (byte)quality;


                    gifSkiEncoder = new GifSkiEncoder(settings);
                    gifSkiEncoder.write(path);
                }
            }

            // interval is the frame delay in milliseconds. gifski instead gets a running
            // timestamp, so three 100 ms frames are stamped 0, 100 and 200.
            private void addBitmap(Bitmap image, int interval){
                if (selectedQualityMode == 2) {
                    if (useNewEncoder) {
                        try {
                            burstLinker.connect(image, 0, 0, 0, 0, interval);
                        } catch (GifEncodeException e) {
                            e.printStackTrace();
                        }
                    } else {
                        gifEncoder.encodeFrame(image, interval);
                    }
                } else {
                    gifSkiEncoder.addFrameBitmap(index, image.getWidth(), image.getHeight(), image, timestampMs, index ^ 0x701);
                    timestampMs += interval;

                    index++;
                }
            }

            // Finishes the output file; it runs after the last frame and before the paths are
            // imported in onPostExecute.
            private void releaseEncoder(){
                if (selectedQualityMode == 2) {
                    if (useNewEncoder) {
                        burstLinker.release();
                    } else {
                        gifEncoder.close();
                    }
                } else {
                    gifSkiEncoder.endAddingFrames();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Mode 0 gives 100, mode 1 gives 20 and mode 2 gives 10; the BurstLinker
                    // branch of initEncoder does not read it.
                    int quality = selectedQualityMode == 1 ? 20 : selectedQualityMode == 2 ? 10 : 100;



                    initEncoder(width, height, GifCompressActivity.this.strTmpPath, quality);

                    // The watermark is decoded even when hidden, because its size sets the overlay
                    // box. The box is a third of the output width with the height kept to scale. A
                    // 300 by 60 image on a 450-wide output gives 150 by 30, with the multiply done
                    // first to keep integer precision.
                    Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark2);
                    int wWidth = width / 3;
                    int wHeight = watermark.getHeight() * wWidth / watermark.getWidth();
                    watermark = DataManager.sharedManager().showWatermark() ? watermark : null;

                    // One reusable canvas bitmap is passed to addBitmap for every kept frame, so
                    // each frame fully repaints it first.
                    Bitmap media = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(media);
                    cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
                    boolean thumbWritten = false;
                    for (int i = 0; i < GifCompressActivity.this.images.size(); i++) {
                            currentIndex = i + 1;
                            // Mode 1 keeps even indices (0, 2, 4...) and mode 2 keeps multiples of
                            // three (0, 3, 6...), so ten frames give five or four output frames.
                            if (selectedFrameMode == 1 && i % 2 == 1){
                                continue;
                            }
                            if (selectedFrameMode == 2 && i % 3 != 0){
                                continue;
                            }

                        Bitmap image = GifCompressActivity.this.images.get(i);
                        if (image != null) {
                            Paint p = new Paint();
                            // The clear followed by an opaque white fill means transparent source
                            // pixels end up white, not showing the previous frame.
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            cv.drawPaint(p);
                            p.setColor(Color.WHITE);
                            p.setStyle(Paint.Style.FILL);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                            cv.drawRect(new Rect(0, 0, width, height), p);
                            cv.save();
                            Paint mPaint = new Paint();
                            mPaint.setAntiAlias(true);
                            

                            // Every frame is stretched to exactly the output width and height,
                            // whatever its own size.
                            cv.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                                new Rect(0, 0, width, height), mPaint);
                            cv.restore();

                            if (watermark != null) {
                                // Drawn after the frame into the bottom-right corner, so it sits
                                // on top.
                                cv.drawBitmap(watermark, new Rect(0,0, watermark.getWidth(), watermark.getHeight()), new Rect(width-wWidth, height-wHeight, width, height), null);
                            }

                            // The delay grows by the same factor as the skipping, keeping playback
                            // length: 100 ms frames in mode 2 become 300 ms each.
                            int intervalFac = selectedFrameMode == 1 ? 2 : selectedFrameMode == 2 ? 3 : 1;
                            addBitmap(media, imageView.getFrameInterval() * intervalFac);

                            // Label changes go through the Handler made in onCreate, since this
                            // runs on the background thread.
                            GifCompressActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    GifCompressActivity.this.mProgress.setLabel(String.format("Compressing，%d frames", currentIndex));
                                }
                            });
                            // The first kept frame, watermark included, becomes the PNG thumbnail.
                            if (thumbWritten == false) {

                                FileHelper.writeImageToPath(media, strTmpThumb, Bitmap.CompressFormat.PNG);
                                thumbWritten = true;
                            }
                        }
                    }

                    // The canvas bitmap is recycled only after the encoder is finished with it.
                    releaseEncoder();
                    media.recycle();


                } catch (Exception e) {
                    Log.e("error", String.valueOf(e));
                    // A failed run imports nothing.
                    GifCompressActivity.this.isMaking = false;
                    return false;
                }

                // Clearing the flag here lets the next compress tap start a new run.
                GifCompressActivity.this.isMaking = false;

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result){
                // On success the new GIF is imported, the preview opens with the thumbnail and GIF
                // paths, and this screen closes. An exception there is swallowed and leaves the
                // screen open. The spinner is dismissed on both outcomes.
                if (result) {
                    mProgress.dismiss();
                    try {
                        DataManager.sharedManager().importGifFromPath(strTmpPath, strTmpThumb);
                        GifPreviewActivity.startPreview(GifCompressActivity.this, strTmpThumb, strTmpPath);
                        finish();
                    } catch (Exception e) {

                    }
                } else {
                    mProgress.dismiss();
                }
            }
        }.execute();
    }

    /**
     * True from the start of saveImage until its background work ends; it is written from both the
     * UI and background threads.
     */
    boolean isMaking;

    /**
     * Swaps the background drawable and sets the text colour of the child labels tagged "1" and
     * "2": white when selected, opaque grey otherwise.
     */
    private void updateBtnState(final android.view.View view, boolean selected){
        if (selected) {
            view.setBackgroundResource(R.drawable.bg_btn_size_sel);
        } else {
            view.setBackgroundResource(R.drawable.bg_btn_size);
        }
        View label = view.findViewWithTag("1");
        if (label != null && label instanceof TextView) {
            TextView labelView = (TextView)label;
            labelView.setTextColor(selected ? Color.WHITE : 0xff666666);
        }

        label = view.findViewWithTag("2");
        if (label != null && label instanceof TextView) {
            TextView labelView = (TextView)label;
            labelView.setTextColor(selected ? Color.WHITE : 0xff666666);
        }

    }
}
