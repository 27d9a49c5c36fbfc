/*
 * Runs the GIF editing screen. It loads frames from one of three sources: bitmaps handed over by
 * startEditVideo, a list of image uris, or a single GIF uri. It previews them in an animated view
 * and lets the user trim, pick frames, change speed and play order, crop, and place text, sticker
 * and picture elements. origImages and origThumbs hold every loaded frame, imageMapFlag marks
 * which are selected, and currentImages and currentThumbs hold the selected subset that startIndex
 * and endIndex trim. updateImages turns that range into the view's play sequence for the current
 * playMode, and viewFrameToCurrentFrame maps play positions back. Saving renders each played frame
 * into a GIF encoder on a background task, then imports the file and opens the preview.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bilibili.burstlinker.BurstLinker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.canvas.CanvasView;
import com.welbelix.canvas.ElementView;
import com.welbelix.canvas.SingleStickerInfo;
import com.welbelix.canvas.StickerElement;
import com.welbelix.canvas.StickerInfo;
import com.welbelix.canvas.TextElementView;
import com.welbelix.gifski.GifSkiEncoder;
import com.welbelix.gifski.GifSkiSettings;
import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.CameraOrientationHelper;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.ElementRangeSlider;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.ImagesRangeSlider;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.MRange;
import com.welbelix.lib.MSize;
import com.welbelix.lib.Slider;
import com.welbelix.libgif.BitmapUtil;
import com.welbelix.libgif.GifDecoder;
import com.theartofdev.edmodo.cropper.CropImage;
import com.waynejo.androidndkgif.GifEncoder;
import com.yalantis.ucrop.UCrop;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GifEditorActivity extends AppCompatActivity {
    /**
     * Passes frames to the new editor through static fields, not the intent, so onCreate finds
     * g_images non-null and takes the video path. Null entries are dropped from both lists, and a
     * null list becomes an empty one. The two lists are filtered separately. g_fromVideo is
     * private and only ever set to true, here, so after the first video edit it stays true for the
     * rest of the process.
     */
    public static void startEditVideo(Context context, ArrayList<Bitmap> images, ArrayList<Bitmap> thumbs) {
        g_fromVideo = true;

        Intent intent = new Intent(context, GifEditorActivity.class);
        g_images = new ArrayList<>();
        for (int i = 0; images != null && i < images.size(); i ++) {
            if (images.get(i) != null) {
                g_images.add(images.get(i));
            }
        }

        g_thumbs = new ArrayList<>();
        for (int i = 0; thumbs != null && i < thumbs.size(); i ++) {
            if (thumbs.get(i) != null) {
                g_thumbs.add(thumbs.get(i));
            }
        }

        context.startActivity(intent);
    }

    /**
     * Set when a save starts; doInBackground clears it on both the success and the exception path.
     */
    boolean isMaking = false;
    private ArrayList<Bitmap> origImages = new ArrayList<>();
    private ArrayList<Bitmap> origThumbs = new ArrayList<>();
    /**
     * One entry per origImages element; a value above 0 marks a frame that is selected and
     * therefore present in currentImages, in original order.
     */
    private ArrayList<Integer> imageMapFlag = new ArrayList<>();
    private AnimatedImageView mImageView;
    /**
     * Selected frames before trimming; startIndex, endIndex, element ranges and slider values all
     * index this list, not origImages.
     */
    private ArrayList<Bitmap> currentImages = new ArrayList<>();
    private ArrayList<Bitmap> currentThumbs = new ArrayList<>();

    private Slider slider;
    private ImagesRangeSlider rangeSlider;
    private ElementRangeSlider elementSlider;
    private View rootView;
    KProgressHUD mProgress;

    /**
     * Static hand-off from startEditVideo to onCreate; onDestroy clears and nulls it, so an editor
     * started later by intent reads its frames from the intent instead.
     */
    private static ArrayList<Bitmap> g_images;
    private static ArrayList<Bitmap> g_thumbs;
    private static boolean g_fromVideo = false;
    /**
     * Base frame delay in milliseconds at speed slider value 50. It is 1000 divided by the
     * configured fps for video, 400 for image lists, and the GIF's average delay for a GIF.
     */
    private int orig_interval;

    Handler handler = new Handler();
    private static final int REQUEST_CODE_ADD_MARK = 1001;

    private int cropMode = 0; // 0 任意比例，1 1:1

    private int playMode = 0; // 0 正序 1 倒序 2 正倒序
    /**
     * Handed to ChooseFrameActivity and read back from it on result; nothing else here uses it.
     */
    private int chooseMode = 0;

    private LinearLayout btn_playmode;
    private TextView tv_playmode;
    private boolean reeditMode = false;
    private LinearLayout btn_addtext;

    /**
     * Crop in the pixel space of the image given to the cropper, whose size is cropWidthBefore by
     * cropHeightBefore; null means no crop.
     */
    private Rect cropRect = null;

    CanvasView canvasView;

    ImageView playModeImageView;

    Bitmap textImage;

    /**
     * Inclusive trim range in currentImages. After a load, endIndex is set to the frame count, one
     * past the last index, so every reader clamps it to currentImages.size() - 1.
     */
    private int startIndex = 0;
    private int endIndex = 4000;

    /**
     * Both temp paths are replaced with timestamped files in the .tmp folder at the start of each
     * save.
     */
    String strTmpPath = UIApplication.mAppPath + ".tmp.gif";
    String strTmpThumb = UIApplication.mAppPath + ".tmp.png";

    /**
     * Only value 3 changes rendering: it lets saveImage(int) scale a small output up to the typed
     * size.
     */
    int saveMode = 0; //0 250 * 250    1 400 * 400 2 maxWidth() 3 尺寸 dialog

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the on-screen watermark hint for VIP users and in reedit mode. In reedit mode the
        // saved GIF also gets no watermark.
        if (DataManager.sharedManager().isVip() || reeditMode) {
            findViewById(R.id.watermark_container).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.watermark_container).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setTranslucent(this.getWindow(), true);

        setContentView(R.layout.activity_gif_editor);
        rootView = findViewById(R.id.rootView);

        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);

        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToBack();
            }
        });

        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });

        findViewById(R.id.btn_chooseFrame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before opening the chooser, frames trimmed by the range slider are marked
                // unselected in a copy of the flags. It clears the first startIndex selected
                // frames from the front and the selected frames after endIndex from the back.
                // With 10 frames all selected, startIndex 2 and endIndex 8, flags 0, 1 and 9 are
                // cleared.
                ArrayList<Integer> tmpFlag = new ArrayList<>(imageMapFlag);
                // delete counts the selected frames still to clear from the front. Unselected
                // entries are skipped without using up the count, because startIndex counts
                // selected frames only.
                int delete = startIndex;
                for (int i = 0; i < imageMapFlag.size(); i ++) {
                    if (imageMapFlag.get(i) > 0 && delete > 0) {
                        tmpFlag.set(i, 0);
                        delete -= 1;
                    }
                    if (delete <= 0) {
                        break;
                    }
                }

                // When endIndex still equals the frame count, as it does right after loading, this
                // is -1 and the loop clears nothing.
                delete = currentImages.size() - 1 - endIndex;
                for (int i = imageMapFlag.size() - 1; i >= 0; i --) {
                    if (imageMapFlag.get(i) > 0 && delete > 0) {
                        tmpFlag.set(i, 0);
                        delete -= 1;
                    }
                    if (delete <= 0) {
                        break;
                    }
                }

                // Request code 101 comes back in onActivityResult, which rebuilds currentImages
                // from the returned flags and resets the trim to the whole selection.
                ChooseFrameActivity.startChoose(GifEditorActivity.this, origThumbs, tmpFlag, chooseMode, 101);
            }
        });

        // set status text dark
        StatusBarCompat.setTranslucent(this.getWindow(), true);
        StatusBarCompat.setLightStatusBar(this.getWindow(), true);

        mImageView = findViewById(R.id.imageview);
        contentContainer = findViewById(R.id.content_container);
        canvasView = findViewById(R.id.canvas);

        playModeImageView = findViewById(R.id.image_playmode);
        // Keeps the element slider in step with the active element. It is shown with that
        // element's frame range when one is active and hidden otherwise, and the frame slider
        // switches between the two height dimensions.
        canvasView.delegate = new CanvasView.CanvasViewObserver() {
            @Override
            public void canvasViewActiveChanged(CanvasView canvasView, ElementView activeElement) {
                if (activeElement == null) {
                    elementSlider.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) rangeSlider.getLayoutParams();
                    param.height = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight);
                    rangeSlider.setLayoutParams(param);
                } else {
                    elementSlider.setVisibility(View.VISIBLE);
                    elementSlider.setLowerValue(activeElement.range.lower);
                    elementSlider.setUpperValue(activeElement.range.upper);
                    elementSlider.updateImage(activeElement.thumbImage());

                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) rangeSlider.getLayoutParams();
                    param.height = getResources().getDimensionPixelOffset(R.dimen.ElementRangeSliderHeight);
                    rangeSlider.setLayoutParams(param);
                }
            }

            @Override
            public void canvasViewTryToRemoveElement(CanvasView canvasView, ElementView elementView) {
                new AlertDialog.Builder(GifEditorActivity.this)
                        .setMessage(getResources().getString(R.string.delete_element_hint))
                        .setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removes whichever element is active when the user confirms; the
                                // active element is read again at that moment.
                                canvasView.removeElement(GifEditorActivity.this.canvasView.activeElementView());
                            }
                        }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
            }

            @Override
            public void canvasViewTryToEditElement(CanvasView canvasView, ElementView elementView) {
                // Only text elements open an editor; a sticker ignores the edit request.
                if (elementView == null) {
                    return;
                }

                if (! (elementView instanceof TextElementView)) {
                    return;
                }

                TextElementView tev = (TextElementView)elementView;

                // onActivityResult reads the edited element from TextEditActivity2.g_element when
                // a TEXT_EDIT_ACTIVITY_REQUEST_CODE result arrives.
                TextEditActivity2.startEditText(GifEditorActivity.this, tev.textElement(), rootView, rootView.getHeight());
            }
        };



        // The play position is mapped from the view's sequence back to a currentImages index, and
        // both views are updated on the main thread.
        mImageView.observer = new AnimatedImageView.AnimatedImageViewObserver() {
            @Override
            public void onFrameChanged() {
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        int realFrame = viewFrameToCurrentFrame(mImageView.getCurrentFrame());
                        rangeSlider.setMiddleValue(realFrame);
                        // The interval is passed in seconds with a floor of 0.01, so 20 ms gives
                        // 0.02 and 0 ms gives 0.01.
                        canvasView.updateFrameIndex(realFrame, Math.max(0.01, mImageView.getFrameInterval() / 1000.0));
                    }
                });
            }
        };
        rangeSlider = findViewById(R.id.range_slider);
        elementSlider = findViewById(R.id.element_slider);
        btn_playmode = findViewById(R.id.btn_playmode);
        btn_addtext = findViewById(R.id.btn_addtext);

        tv_playmode = findViewById(R.id.tv_playmode);

        btn_playmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPlayMode();
            }
        });

        btn_addtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddTextActivity();
            }
        });

        findViewById(R.id.btn_addsticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StickerPopView popView = new StickerPopView(GifEditorActivity.this);
                popView.observer = new StickerPopView.StickerPopObserver() {
                    @Override
                    public void onClickSticker(StickerInfo stickerInfo) {
                        addSticker(stickerInfo);
                    }
                };
                popView.show();
            }
        });
        findViewById(R.id.btn_addmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMark();
            }
        });

        // The cropper works on a still PNG written to a temp path. cropWidthBefore and
        // cropHeightBefore record that image's size so refreshMask and the save can scale the
        // returned rect.
        findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentImages.size() > 0 ) {
                    String sourcePath = UIApplication.mAppPath + ".thumb.tmp.png";
                    FileHelper.deleteFile(new File(sourcePath));

                    // In free mode the first frame itself is handed to the cropper at its own
                    // size.
                    if (cropMode == 0) {
                        Bitmap bitmap = currentImages.get(0);
                        FileHelper.writeImageToPath(bitmap, sourcePath);
                        cropWidthBefore = bitmap.getWidth();
                        cropHeightBefore = bitmap.getHeight();
                    } else {
                        // In square mode the first frame is fitted into a white square of
                        // maxWidth() edge. For an 800×400 frame and edge 1200, topOffset is (1200
                        // - 400*1200/800)/2 = 300, so the frame is drawn into (0,300,1200,900).
                        int edge = maxWidth();
                        Bitmap result = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);

                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        Bitmap bitmap = currentImages.get(0);
                        Rect rect = null;

                        int leftOffset = 0;
                        int topOffset = 0;
                        if (cropMode == 1) {
                            if (bitmap.getWidth() >= bitmap.getHeight()) {
                                topOffset = (edge - bitmap.getHeight() * edge / bitmap.getWidth())/2;
                            } else {
                                leftOffset = (edge - bitmap.getWidth() * edge / bitmap.getHeight())/2;
                            }
                        }

                        rect = new Rect(leftOffset, topOffset, edge - leftOffset, edge - topOffset);
                        canvas.drawRect(new Rect(0, 0, edge, edge), paint);

                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, null);

                        FileHelper.writeImageToPath(result, sourcePath);

                        cropWidthBefore = result.getWidth();
                        cropHeightBefore = result.getHeight();
                    }


                    UCrop.Options options = new UCrop.Options();
                    options.setFreeStyleCropEnabled(true);
                    options.setHideBottomControls(false);

                    String destination = UIApplication.getApp().getFilesDir() + "/crop.jpg";
                    if (new File(destination).exists()) {
                        FileHelper.deleteFile(new File(destination));
                    }

                    // The result returns under UCrop.REQUEST_CROP. onActivityResult takes the crop
                    // offsets and size from intent extras, not from the output file.
                    UCrop.of(Uri.fromFile(new File(sourcePath)), Uri.fromFile(new File(destination)))
                            .withOptions(options)
                            .start(GifEditorActivity.this);
                }
            }
        });


        // Without a static hand-off, the intent selects the source: a list of uri strings under
        // "urls", otherwise a single "gif_uri". If neither is present, nothing is loaded.
        if (g_images == null) {
            Intent intent = getIntent();
            if (intent.hasExtra("urls")) {
                ArrayList<String> urls = intent.getStringArrayListExtra("urls");
                ArrayList<Uri> tmpUris = new ArrayList<>();
                for (int i = 0; i < urls.size(); i ++) {
                    tmpUris.add(Uri.parse(urls.get(i)));
                }
               readImages(tmpUris);
            } else if (intent.hasExtra("gif_uri")) {
                String urlStr = intent.getStringExtra("gif_uri");

                readGifImage(Uri.parse(urlStr));
            }

            // Reedit mode hides the watermark both on screen and in the saved GIF.
            if (intent.hasExtra("reedit")) {
                reeditMode = true;
            }
        } else {
            // Video path: everything is set up synchronously from the static lists, with the delay
            // taken from the configured frames per second. At 10 fps orig_interval is 100 ms.
            endIndex = g_images.size();
            rangeSlider.updateMinMax(startIndex, endIndex);
            elementSlider.updateMinMax(startIndex, endIndex);

            origImages = new ArrayList<>(g_images);
            orig_interval = 1000 / DataManager.sharedManager().framePerSecond();
            mImageView.setFrameInterval(orig_interval);

            origThumbs = new ArrayList<>(g_thumbs);

            // Every frame starts selected; the chooser may clear flags later.
            imageMapFlag = new ArrayList<>();
            for (int i = 0; i < origImages.size(); i ++) {
                imageMapFlag.add(1);
            }

            currentImages = new ArrayList<>(origImages);
            currentThumbs = new ArrayList<>(origThumbs);

            mImageView.setImages(currentImages);
            mImageView.startAnimation();

            cropMode = 0;
            initTextCanvas(cropMode);
        }

        slider = findViewById(R.id.seekbar);
        slider.setValue(50);
        slider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // The speed curve is exponential around the middle. Value 50 keeps orig_interval,
                // 100 divides it by 2^3 = 8, and 0 multiplies it by 8. With 400 ms, value 100
                // gives 50 ms; with 100 ms it gives 12, which is raised to the 20 ms floor and
                // shows the Fastest toast.
                int new_interval = (int) (orig_interval / Math.pow(2.0, (value - 50.0) / 50.0 * 3.0));
                if (new_interval < 20 ){
                    Toast.makeText(GifEditorActivity.this, "Fastest", Toast.LENGTH_LONG).show();
                    new_interval = 20;
                }
                mImageView.setFrameInterval(new_interval);
            }
        });

        rangeSlider.observer = new ImagesRangeSlider.ImagesRangeSliderObserver() {
            @Override
            public void rangeSliderLowerValueChanged() {
                // Clamped to 0 through the lesser of the last index and endIndex. While dragging,
                // only the still frame is shown; the play sequence is rebuilt when the drag ends.
                startIndex = (int)rangeSlider.lowerValue();
                startIndex = Math.max(0, startIndex);
                startIndex = Math.min(currentImages.size() - 1, startIndex);
                startIndex = Math.min(endIndex, startIndex);



                mImageView.stopAnimation();
                mImageView.setImageBitmap(currentImages.get(startIndex));
            }

            @Override
            public void rangeSliderUpperValueChanged() {
                // Clamped to the last index, not the loaded count, and never below startIndex.
                endIndex = (int) rangeSlider.upperValue();
                endIndex = Math.min(currentImages.size() - 1, endIndex);
                endIndex = Math.max(startIndex, endIndex);


                mImageView.stopAnimation();
                mImageView.setImageBitmap(currentImages.get(endIndex));
            }

            @Override
            public void rangeSliderMiddleValueChanged() {
                // The playhead is clamped to startIndex through endIndex and the last frame, then
                // converted to its position in the view's sequence before seeking.
                int selectIndex = (int) rangeSlider.middleValue();

                if (selectIndex < startIndex) {
                    selectIndex = startIndex;
                }

                if (selectIndex > endIndex) {
                    selectIndex = endIndex;
                }

                selectIndex = Math.min(selectIndex, currentImages.size() - 1);

                mImageView.stopAnimation();

                int viewIndex = currentFrameToViewFrame(selectIndex);
                mImageView.seekToFrame(viewIndex);
                mImageView.stopAnimation();
            }

            @Override
            public void rangeSliderBeganTrack() {
                mImageView.stopAnimation();
            }

            @Override
            public void rangeSliderEndedTrack() {
                // Thumbs 0 and 1 rebuild the play sequence from the new range before playback
                // restarts; thumb 2 only restarts playback.
                if (rangeSlider.selectedThumb == 0 || rangeSlider.selectedThumb == 1) {
                    mImageView.stopAnimation();
                    updateImages();
                    mImageView.startAnimation();
                } else if (rangeSlider.selectedThumb == 2){
                    mImageView.stopAnimation();
                    mImageView.startAnimation();
                }
            }
        };
        // Edits the active element's visible frame range in currentImages indexes, showing the
        // frame at the dragged end as a preview.
        elementSlider.observer = new ElementRangeSlider.ElementRangeSliderObserver() {
            @Override
            public void rangeSliderMiddleValueChanged() {

            }

            @Override
            public void rangeSliderBeganTrack() {
                mImageView.stopAnimation();
            }

            @Override
            public void rangeSliderEndedTrack() {
                mImageView.startAnimation();
            }

            @Override
            public void rangeSliderUpperValueChanged() {
                // Clamped to the last frame and not below the lower value; with no active element,
                // only the preview changes.
                int upperIndex = (int) elementSlider.upperValue();
                upperIndex = Math.min(currentImages.size() - 1, upperIndex);
                upperIndex = Math.max((int)elementSlider.lowerValue(), upperIndex);

                mImageView.stopAnimation();
                mImageView.setImageBitmap(currentImages.get(upperIndex));

                if (canvasView.activeElementView() != null) {
                    canvasView.activeElementView().range.upper = upperIndex;
                }
            }

            @Override
            public void rangeSliderLowerValueChanged() {
                int lowerIndex = (int)elementSlider.lowerValue();
                lowerIndex = Math.max(0, lowerIndex);
                lowerIndex = Math.min(currentImages.size() - 1, lowerIndex);
                lowerIndex = Math.min((int)elementSlider.upperValue(), lowerIndex);

                mImageView.stopAnimation();
                mImageView.setImageBitmap(currentImages.get(lowerIndex));

                if (canvasView.activeElementView() != null) {
                    canvasView.activeElementView().range.lower = lowerIndex;
                }
            }
        };

        // Only hides the overlay. The save decides its watermark from DataManager and reeditMode,
        // not from this view.
        findViewById(R.id.btn_close_watermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.watermark_container).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Offers an action sheet whose items and callbacks are built in parallel lists, so the index
     * the sheet returns runs the callback at the same position. Album opens Matisse for one image,
     * and the pick returns under REQUEST_CODE_ADD_MARK.
     */
    private void addMark() {
        ArrayList<MainActivity.Operator> callbacks = new ArrayList<>();
        ArrayList<MMAlert.ItemType> alertItems = new ArrayList<>();

        MMAlert.ItemType item = MMAlert.newItemType();
        item.item = "Album";
        alertItems.add(item);
        callbacks.add(new MainActivity.Operator() {
            @Override
            public void work() {
                Matisse.from(GifEditorActivity.this)
                        .choose(MimeType.ofImage(), true)
                        .countable(false)
                        .capture(false)
                        .maxSelectable(1)
                        .showCheck(false)
                        .showSingleMediaType(true)
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .theme(R.style.ZhihuOverlay)
                        .imageEngine(new Glide4Engine())
                        .setOnCheckedListener(new OnCheckedListener() {
                            @Override
                            public void onCheck(boolean isChecked) {
                            }
                        })
                        .setOnSelectedListener(new OnSelectedListener() {
                            @Override
                            public void onSelected(List<Uri> uriList, List<String> pathList) {
                            }

                            @Override
                            public boolean canContinueAdd(Activity activity, int flag) {
                                return true;
                            }
                        })
                        .forResult(REQUEST_CODE_ADD_MARK);
            }
        });


        MMAlert.ItemType[] types = new MMAlert.ItemType[alertItems.size()];
        alertItems.toArray(types);
        MMAlert.showAlert(this, "Choose", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT,
                types, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // An index with no matching callback does nothing.
                        if (which < callbacks.size()) {
                            callbacks.get(which).work();
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always asks for confirmation instead of finishing at once, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryToBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the Exit button finishes the activity; Cancel closes the dialog and keeps all edits.
     */
    private void tryToBack() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit_gif_hint));
        builder.setPositiveButton(getResources().getString(R.string.Exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Decodes each uri on a background task while a cancellable spinner shows progress. On the
     * main thread it then sets the slider ranges, plays at 400 ms per frame and picks cropMode. A
     * null or empty list returns before any UI appears.
     */
    private void readImages(final ArrayList<Uri> imageUris) {
        if (imageUris == null || imageUris.size() == 0) {
            return;
        }

        mProgress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Reading...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            int currentIndex = 1;
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The lists are replaced on the worker thread. The view keeps its previous
                    // list until onPostExecute passes it the new one.
                    origImages = new ArrayList<>();
                    origThumbs = new ArrayList<>();
                    imageMapFlag = new ArrayList<>();
                    currentImages = new ArrayList<>();
                    currentThumbs = new ArrayList<>();

                    for (int i = 0; i < imageUris.size(); i ++) {
                        Uri uri = imageUris.get(i);
                        // Each uri is decoded twice: at DataManager.maxSize() for editing and at
                        // thumbSize() for the slider strip. A null decode is skipped, and so is
                        // its flag.
                        Bitmap bmp = CameraOrientationHelper.resizeImage(GifEditorActivity.this, uri, DataManager.maxSize());
                        if (bmp != null) {
                            origImages.add(bmp);
                            currentImages.add(bmp);
                            imageMapFlag.add(1);
                        }

                        // A thumb is kept whenever it decodes, separately from the full-size
                        // result.
                        Bitmap thumb = CameraOrientationHelper.resizeImage(GifEditorActivity.this, uri, DataManager.thumbSize());
                        if (thumb != null) {
                            origThumbs.add(thumb);
                            currentThumbs.add(thumb);
                        }

                        // The label is updated through handler posts. Because currentIndex is a
                        // field, a post may show a later count than the one current when it was
                        // queued.
                        currentIndex = i + 1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setLabel(String.format("%d frames", currentIndex));
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception ends the loop early but still returns true, so the frames read
                    // so far are shown.
                    Log.e("error", e.getLocalizedMessage());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                // endIndex becomes the frame count, one past the last index; readers clamp it.
                endIndex = currentImages.size();
                rangeSlider.updateMinMax(startIndex, endIndex);
                elementSlider.updateMinMax(startIndex, endIndex);
                mProgress.dismiss();
                orig_interval = 400;
                mImageView.setFrameInterval(orig_interval);
                mImageView.setImages(currentImages);
                mImageView.startAnimation();

                cropMode = 0;
                // cropMode becomes 1 as soon as two neighbouring frames differ in width or height.
                // For sizes 800×600, 800×600 and 600×800 the loop stops at index 2. A single
                // frame, or frames all of one size, keep 0.
                for (int i = 1; i < currentImages.size(); i ++) {
                    if (currentImages.get(i).getWidth() != currentImages.get(i-1).getWidth() ||
                        currentImages.get(i).getHeight() != currentImages.get(i-1).getHeight()) {
                        cropMode = 1;
                        break;
                    }
                }

                initTextCanvas(cropMode);
            }
        };
        task.execute();
    }

    private void readGifImage(final Uri gifUri) {
        // The whole uri is read into memory to test it with GifDecoder.isGifImage. Anything else
        // falls back to readImages as a one-image list.
        byte[] gifData = FileHelper.getBytesFromUri(this, gifUri);
        if (! GifDecoder.isGifImage(gifData)) {
            ArrayList<Uri> imageUris = new ArrayList<>(1);
            imageUris.add(gifUri);
            readImages(imageUris);
            return;
        }

        mProgress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Reading...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        AsyncTask<Void, Void, Boolean> task = new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    origImages = new ArrayList<>();
                    origThumbs = new ArrayList<>();
                    imageMapFlag = new ArrayList<>();
                    currentImages = new ArrayList<>();
                    currentThumbs = new ArrayList<>();

                    // Frames are gathered in onResourceReady and the UI is set up from the
                    // Runnable it posts, so onPostExecute has nothing to do.
                    Glide
                            .with(GifEditorActivity.this)
                            .asGif()
                            .load(gifUri)
                            .into(new SimpleTarget<GifDrawable>() {
                                @Override
                                public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                                    try {
                                        // reach Glide's internal decoder through reflection to read every frame
                                        Drawable.ConstantState state = resource.getConstantState();
                                        // Reads the private fields frameLoader and gifDecoder by
                                        // reflection. If either field is absent, getDeclaredField
                                        // throws and the catch only prints the trace, so the
                                        // spinner is not dismissed.
                                        Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                                        frameLoaderField.setAccessible(true);
                                        Object frameLoader = frameLoaderField.get(state);

                                        Field decoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                        decoderField.setAccessible(true);
                                        StandardGifDecoder decoder = (StandardGifDecoder) decoderField.get(frameLoader);

                                        int duration = 0;
                                        // Glide has already read frame 0; start again before it.
                                        decoder.resetFrameIndex();
                                        // Delays are summed over every frame, including frames
                                        // that fail to decode. advance() comes before
                                        // getNextFrame(), so pass i reads frame i.
                                        for(int i = 0; i < decoder.getFrameCount(); i++) {
                                            duration += decoder.getDelay(i);

                                            decoder.advance();
                                            Bitmap image = decoder.getNextFrame();
                                            if (image == null) {
                                                continue;
                                            }

                                            if (image != null) {
                                                origImages.add(image);
                                                currentImages.add(image);
                                            }

                                            // Thumbs and flags get one entry per decoded frame, as
                                            // the image lists do.
                                            Bitmap thumb = BitmapUtil.scaleImage(image, 200);
                                            origThumbs.add(thumb);
                                            currentThumbs.add(origThumbs.get(origThumbs.size() - 1));

                                            imageMapFlag.add(1);

                                        }

                                        // The average delay becomes the single play interval:
                                        // frames of 100, 100 and 40 ms give 80. A GIF with no
                                        // frames divides by zero, and the catch absorbs it.
                                        orig_interval = duration / decoder.getFrameCount();

                                        UIApplication.getApp().postInMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                endIndex = currentImages.size();
                                                rangeSlider.updateMinMax(startIndex, endIndex);
                                                elementSlider.updateMinMax(startIndex, endIndex);
                                                mProgress.dismiss();
                                                mImageView.setFrameInterval(orig_interval);
                                                mImageView.setImages(currentImages);
                                                mImageView.startAnimation();

                                                cropMode = 0;
                                                initTextCanvas(cropMode);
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
                return true;
            }

            @Override
            protected void onPostExecute(Boolean b) {
            }
        };
        task.execute();
    }

    /**
     * The output edge shrinks as the frame count grows: under 30 frames 1200, 30 to 59 give 1000,
     * 60 or more give 800. It sizes the square canvas in square mode, and the "Size (1200*1200)"
     * option saves at this value, so with 45 frames that option gives 1000.
     */
    public int maxWidth() {
        if (currentImages.size() < 30) {
            return 1200;
        } else if (currentImages.size() < 60) {
            return 1000;
        } else {
            return 800;
        }
    }

    /**
     * Inverse of viewFrameToCurrentFrame for modes 0 and 1. With startIndex 2 and
     * endIndex 6, frame 4 is position 2 in both. Mode 2 gives the position in the reversed first
     * half, and any other mode gives 0.
     */
    private int currentFrameToViewFrame(int currentFrame) {
        // Right after loading endIndex is the frame count; the play list ends at the last frame.
        int endIndex = Math.min(this.endIndex, currentImages.size() - 1);
        if (playMode == 0) {
            return currentFrame - startIndex; //正方
        } else if (playMode == 1) {
            // With startIndex 2 and endIndex 6, frame 5 gives 4 - 3 = 1, its position in the
            // reversed list 6,5,4,3,2.
            return endIndex - startIndex - (currentFrame - startIndex); //倒放
        } else if (playMode == 2) {
            return endIndex - startIndex - (currentFrame - startIndex); //正倒放
        }
        return 0;
    }

    // Maps a position in the view's play sequence to its index in currentImages.
    private int viewFrameToCurrentFrame(int frame) {
        int endIndex = Math.min(this.endIndex, currentImages.size() - 1);
        if (playMode == 0) {
            // Mode 0 is a plain offset: with startIndex 2, position 3 is frame 5.
            frame = startIndex + frame; //正播
        } else if (playMode == 1) {
            frame = endIndex - startIndex - frame + startIndex; //倒放
        } else if (playMode == 2) {
            //正倒放
            int halfCount = endIndex - startIndex;

            if (frame > halfCount) {
                frame = frame - halfCount + startIndex;
            } else {
                frame = endIndex - startIndex - frame + startIndex;
            }
        }
        return frame;
    }

    /**
     * New stickers cover the current trim range, using endIndex as stored, which may be the frame
     * count. The sticker is also recorded as recently used, by its resource name.
     */
    private void addSticker(StickerInfo info) {
        StickerElement se = new StickerElement();
        se.setStickerInfo(info);

        canvasView.addStickerElement(se, new MRange(startIndex, endIndex));
        com.welbelix.canvas.StickerManager.sharedManager().addRecent(info.strResName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                cropRect = result.getCropRect();
                refreshMask();
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The crop comes from four integer extras that default to 0 when absent, which
                // gives an empty rect at the origin.
                int height = data.getIntExtra("com.welbelix.cropimage.ImageHeight", 0);
                int width = data.getIntExtra("com.welbelix.cropimage.ImageWidth", 0);
                int x = data.getIntExtra("com.welbelix.cropimage.OffsetX", 0);
                int y = data.getIntExtra("com.welbelix.cropimage.OffsetY", 0);

                cropRect = new Rect(x, y, x + width, y + height);
                refreshMask();
            }
        } else if (requestCode == TextEditActivity.TEXT_EDIT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // When the edited text is animated and only one frame exists, the first frame is
                // appended five more times, giving six references to one Bitmap. The thumb list
                // repeats origThumbs.get(0), and the range and slider strip are refreshed.
                if (TextEditActivity2.g_element != null && TextEditActivity2.g_element.animationStyle != 0 && currentImages.size() == 1) {
                    for (int i = 0; i < 5; i ++) {
                        currentImages.add(currentImages.get(0));
                        currentThumbs.add(origThumbs.get(0));
                    }

                    endIndex = currentImages.size();
                    updateImages();
                    mImageView.startAnimation();

                    rangeSlider.updateMinMax(startIndex, endIndex);
                    elementSlider.updateMinMax(startIndex, endIndex);

                    rangeSlider.updateThumbs(currentThumbs);
                }

                // New text spans frame 0 to the frame count whatever the trim. An edit replaces
                // the active element's content only when that element is text.
                if (TextEditActivity2.g_isNew) {
                    canvasView.addTextElement(TextEditActivity2.g_element, new MRange(0, currentImages.size()));
                } else {
                    if (canvasView.activeElementView() != null && canvasView.activeElementView() instanceof TextElementView) {
                        TextElementView tev = (TextElementView)canvasView.activeElementView();
                        tev.updateElement(TextEditActivity2.g_element);
                    }
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // The chooser's flags replace the local ones, and currentImages is rebuilt in
                // original order from the selected frames. Flags are read by origImages index, so
                // the returned list must be at least that long.
                imageMapFlag = new ArrayList<Integer>(ChooseFrameActivity.g_flags);
                chooseMode = ChooseFrameActivity.g_mode;

                currentImages.clear();
                currentThumbs.clear();
                for (int i = 0; i < origImages.size(); i ++) {
                    if (imageMapFlag.get(i) > 0) {
                        currentImages.add(origImages.get(i));
                        currentThumbs.add(origThumbs.get(i));
                    }
                }

                // The trim is reset to the whole new selection.
                startIndex = 0;
                endIndex = currentImages.size();
                updateImages();
                mImageView.startAnimation();

                rangeSlider.updateMinMax(startIndex, endIndex);
                elementSlider.updateMinMax(startIndex, endIndex);

                rangeSlider.updateThumbs(currentThumbs);
            }

            // The chooser's static images are cleared whether the user confirmed or cancelled.
            ChooseFrameActivity.clearImages();
        } else if (requestCode == REQUEST_CODE_ADD_MARK) {
            if (resultCode == RESULT_OK) {
                List<Uri> results = Matisse.obtainResult(data);
                if (results == null || results.size() == 0) {
                    return;
                }

                Bitmap stickerBitmap = CameraOrientationHelper.resizeImage(this, results.get(0), 600 * 600);
                // A picked file that is no readable picture gives no mark.
                if (stickerBitmap == null) {
                    return;
                }

                // The picked image becomes a single-bitmap sticker over the current trim range.
                // Unlike addSticker, it is not added to the recent list.
                SingleStickerInfo stickerInfo = new SingleStickerInfo();
                stickerInfo.bitmap = stickerBitmap;
                StickerElement se = new StickerElement();
                se.setStickerInfo(stickerInfo);

                canvasView.addStickerElement(se, new MRange(startIndex, endIndex));
            }
        }
    }

    /**
     * Size of the image given to the cropper, set when the crop button is pressed; refreshMask and
     * the save scale cropRect against it.
     */
    private int cropWidthBefore;
    private int cropHeightBefore;

    /**
     * Shades the area outside cropRect with four mask views and shifts the centre container so the
     * crop's middle sits centred. Every distance is a cropRect edge scaled by containerHeightPx /
     * cropHeightBefore. The horizontal ones use the same height ratio, because initTextCanvas
     * gives the preview the source's aspect ratio.
     */
    private void refreshMask() {
        View topMask = findViewById(R.id.mask_top);
        View bottomMask = findViewById(R.id.mask_bottom);
        View leftMask = findViewById(R.id.mask_left);
        View rightMask = findViewById(R.id.mask_right);

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topMask.getLayoutParams();
        // For a 1000 px high source shown 500 px high, a cropRect.top of 200 gives a 500/1000*200
        // = 100 px top mask.
        topParams.height = (int) (containerHeightPx * 1.0 / cropHeightBefore * cropRect.top);
        topMask.setLayoutParams(topParams);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomMask.getLayoutParams();
        bottomParams.height = (int) (containerHeightPx * 1.0 / cropHeightBefore * (cropHeightBefore - cropRect.bottom));
        bottomMask.setLayoutParams(bottomParams);

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftMask.getLayoutParams();
        leftParams.width = (int) (containerHeightPx * 1.0 / cropHeightBefore * cropRect.left);
        leftMask.setLayoutParams(leftParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
        rightParams.width = (int) (containerHeightPx * 1.0 / cropHeightBefore * (cropWidthBefore - cropRect.right));
        rightMask.setLayoutParams(rightParams);

        ViewGroup centerContainer = findViewById(R.id.center_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) centerContainer.getLayoutParams();
        // With a left mask of 100 and a right mask of 40, leftMargin is -(100-40)/2 = -30 and
        // rightMargin is 30, shifting the content 30 px left.
        layoutParams.leftMargin = -(leftParams.width - rightParams.width) / 2;
        layoutParams.rightMargin = - layoutParams.leftMargin;

        layoutParams.topMargin = - (topParams.height - bottomParams.height) / 2;
        layoutParams.bottomMargin = - layoutParams.topMargin;

        centerContainer.setLayoutParams(layoutParams);

        findViewById(R.id.mask_container).requestLayout();
    }

    /**
     * Maps mappingRect from originSize's coordinates into desRect's by scaling each axis linearly.
     * With originSize (0,0,1000,1000), mappingRect (100,200,600,700) and desRect (0,0,500,500),
     * the result is (50,100,300,350). Integer division truncates, and an originSize of zero width
     * or height throws.
     */
    private Rect calcRect(Rect originSize, Rect mappingRect, Rect desRect) {
        int left = desRect.left + desRect.width() * (mappingRect.left - originSize.left) / originSize.width();
        int top = desRect.top + desRect.height() * (mappingRect.top - originSize.top) / originSize.height();
        int width = desRect.width() * mappingRect.width() / originSize.width();
        int height = desRect.height() * mappingRect.height() / originSize.height();

        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Kept as fields so both watchers and the OK handler can reach either field.
     */
    EditText widthEditText;
    EditText heightEditText;

    /**
     * The defaults follow the same order as saveImage(): the crop size if there is one, else the
     * first frame in free mode, else a maxWidth() square. The two fields are linked so that typing
     * in one recomputes the other at the default aspect ratio.
     */
    private void showSizeDialog() {

        int defaultWidth = maxWidth();
        int defaultHeight = maxWidth();
        if (cropMode == 0) {
            Bitmap bitmap = currentImages.get(0);
            defaultWidth = bitmap.getWidth();
            defaultHeight = bitmap.getHeight();
        }

        if (cropRect != null) {
            defaultWidth = cropRect.width();
            defaultHeight = cropRect.height();
        }

        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_size);

        widthEditText = (EditText) dialog.findViewById(R.id.edit_width);
        heightEditText = (EditText) dialog.findViewById(R.id.edit_height);

        widthEditText.setText("" + defaultWidth);
        heightEditText.setText("" + defaultHeight);

        // Fixed at the defaults, so the linked fields always keep this ratio rather than the last
        // typed pair.
        final MSize resultSize = new MSize(defaultWidth, defaultHeight);

        widthEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the focused field recomputes; otherwise the other field's setText would
                // fire its watcher and recompute back.
                if (!widthEditText.isFocused())  {
                    return;
                }

                String widthStr = widthEditText.getText().toString();
                if (widthStr == null || widthStr.length() == 0) {
                    return;
                }

                // With defaults of 800×600, typing 400 sets the height to 400*600/800 = 300.
                int height = Integer.parseInt(widthStr) * resultSize.height / resultSize.width;
                heightEditText.setText("" + height);
            }
        });

        heightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!heightEditText.isFocused())  {
                    return;
                }

                String heightStr = heightEditText.getText().toString();
                if (heightStr == null || heightStr.length() == 0) {
                    return;
                }

                int width = Integer.parseInt(heightStr) * resultSize.width / resultSize.height;
                widthEditText.setText("" + width);
            }
        });


        View okButton = dialog.findViewById(R.id.tv_ok);
        View cancelButton = dialog.findViewById(R.id.tv_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String widthString = widthEditText.getText().toString();
                // Each side must be 1 to 1000. The larger side becomes the limit, and saveMode 3,
                // set before this dialog opened, makes the render scale to it.
                int width = widthString.isEmpty() ? 0 : Integer.parseInt(widthString);
                if (width <= 0) {
                    Toast.makeText(GifEditorActivity.this, "please input width", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (width > 1000) {
                    Toast.makeText(GifEditorActivity.this, "width can not bigger than 1000", Toast.LENGTH_SHORT).show();
                    return;
                }

                String heightString = heightEditText.getText().toString();
                int height = heightString.isEmpty() ? 0 : Integer.parseInt(heightString);
                if (height <= 0) {
                    Toast.makeText(GifEditorActivity.this, "please input height", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (height > 1000) {
                    Toast.makeText(GifEditorActivity.this, "height can not bigger than 1000", Toast.LENGTH_SHORT).show();
                    return;
                }

                dialog.dismiss();
                saveImage(Math.max(width, height));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a size menu from the source's largest side. 250 is always offered, 400 only above
     * 250, the maxWidth() entry only above 400, and Customize always comes last. Choices are
     * matched by position, so Customize is tested before indexes 1 and 2; for a 200 px source the
     * menu is 250 and Customize, with Customize at index 1.
     */
    private void saveImage() {
        if (currentImages.size() == 0) {
            return;
        }

        int maxSize = maxWidth();

        if (cropRect != null) {
            maxSize = Math.max(cropRect.width(), cropRect.height());
        } else if (cropMode == 0) {

            Bitmap bitmap = currentImages.get(0);
            maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }

        final ArrayList<String> sizeItems = new ArrayList<>();
        sizeItems.add("Size (250*250)");

        if (maxSize > 250) {
            sizeItems.add("Size (400*400)");
        }

        if (maxSize > 400) {
            sizeItems.add("Size (1200*1200)");
        }

        sizeItems.add("Customize");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Size");
        builder.setItems(sizeItems.toArray(new String[sizeItems.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    saveMode = 0;
                    saveImage(250);
                } else if (which == sizeItems.size() - 1) {
                    saveMode = 3; //弹窗
                    showSizeDialog();
                } else if (which == 1) {
                    saveMode = 1;
                    saveImage(400);
                } else if (which == 2) {
                    saveMode = 2;
                    saveImage(maxWidth());
                }
            }
        });
        builder.show();
    }

    /**
     * Renders the current play sequence into a GIF on a background task. Each frame is drawn onto
     * a white canvas with the crop applied, then the canvas elements and an optional watermark are
     * drawn over it. It is added to the encoder with the view's current interval. On success the
     * GIF and a PNG thumbnail are imported, the preview opens and the editor finishes.
     */
    private void saveImage(final int maxResultWH) {
        mProgress = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Making ...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        File tmpFile = new File(UIApplication.mAppPath + ".tmp/");
        if (! tmpFile.exists()) {
            tmpFile.mkdir();
        }

        FileHelper.deleteFilesIndirectory(new File(UIApplication.mAppPath + ".tmp/"));

        long time = new Date().getTime();
        // Timestamped names keep the paths of each save's GIF and thumbnail distinct.
        strTmpPath = UIApplication.mAppPath + ".tmp/" + time + ".gif";
        strTmpThumb = UIApplication.mAppPath + ".tmp/" + time + ".png";
        isMaking = true;

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private GifEncoder encoder;
            private GifSkiEncoder gifSkiEncoder;
            private BurstLinker burstLinker;
            int currentIndex = 1;

            int interval = 0;

            boolean useNewEncoder = !g_fromVideo;

            // Sets gifski's output size and quality, with once and fast both false, and starts
            // writing to fileName; frames then follow through addBitmap.
            private void initEncoder(int width, int height, String fileName, int quality) {
                GifSkiSettings settings = new GifSkiSettings();
                settings.width = width;
                settings.height = height;
                settings.once = false;
                settings.fast = false;
                settings.quality = (byte) quality;
                gifSkiEncoder = new GifSkiEncoder(settings);
                gifSkiEncoder.write(fileName);
            }

            int index = 0;
            // Each frame is stamped with the sum of the durations before it, so 100 ms frames are
            // stamped 0, 100, 200.
            private void addBitmap(Bitmap bitmap, int duration) {
                gifSkiEncoder.addFrameBitmap(index, bitmap.getWidth(), bitmap.getHeight(), bitmap,interval, (index ^ 1793));
                interval += duration;
                index ++;
            }

            private void releaseEncoder() {
                gifSkiEncoder.endAddingFrames();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Frames come from the view, so the trim and the play order are already
                    // applied; a ping-pong sequence saves every frame of the round trip.
                    List<Bitmap> images = mImageView.getImages();

                    int maxOutputWidth = maxWidth();
                    int width = maxOutputWidth;
                    int height = maxOutputWidth;

                    // The layout canvas matches the first frame in free mode and is a maxWidth()
                    // square in square mode. Elements are drawn at this size, then scaled to the
                    // output.
                    if (cropMode == 0) {
                        Bitmap bitmap = images.get(0);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }

                    Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas backgroundCanvas = new Canvas(background);
                    Rect backgroundRect = new Rect(0, 0, background.getWidth(), background.getHeight());

                    Rect currentRect = cropRect;

                    // With no crop, the whole layout canvas is the source area.
                    if (currentRect == null) {
                        currentRect = backgroundRect;
                    }

                    Rect realRect = null;
                    width = currentRect.width();
                    height = currentRect.height();
                    realRect = currentRect;

                    // Fits within maxResultWH and keeps the aspect ratio: a 1200×800 crop with
                    // limit 400 becomes 400×266, and the height check then passes.
                    if (width > maxResultWH) {
                        height = height * maxResultWH / width;
                        width = maxResultWH;
                    }

                    if (height > maxResultWH) {
                        width = width * maxResultWH / height;
                        height = maxResultWH;
                    }

                    // A custom size can also enlarge the output: a 300×200 result with limit 600
                    // becomes 600×400, with the longer side scaled up to the limit.
                    if (saveMode == 3 && width < maxResultWH && height < maxResultWH) {
                        if (width <= height) {
                            double ratio = (maxResultWH + 0.0) / height;
                            width = (int)(width * ratio);
                            height = maxResultWH;
                        } else {
                            double ratio = (maxResultWH + 0.0) / width;
                            width = maxResultWH;
                            height = (int)(height * ratio);
                        }
                    }


                    initEncoder(width, height,
                            strTmpPath, 100);

                    Bitmap watermark = BitmapFactory.decodeResource(GifEditorActivity.this.getResources(), R.drawable.watermark2);
                    // The watermark is a third of the output width, its height taken from its
                    // aspect ratio, and is drawn in the bottom-right corner.
                    int watermarkWidth = width / 3;
                    int watermarkHeight = watermark.getHeight() * watermarkWidth / watermark.getWidth();

                    if (! DataManager.sharedManager().showWatermark() || reeditMode) {
                        watermark = null;
                    }

                    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                    boolean firstFrame = true;

                    for (int i = 0; i < images.size(); i++) {
                        currentIndex = i + 1;
                        Bitmap bitmap = images.get(i);


                        if (bitmap == null) {
                            continue;
                        }

                        // Each frame starts from cleared pixels and an opaque white fill, so
                        // transparent parts of a frame come out white instead of showing the
                        // previous frame.
                        Paint clearPaint = new Paint();
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPaint(clearPaint);

                        clearPaint.setColor(Color.WHITE);
                        clearPaint.setStyle(Paint.Style.FILL);
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        canvas.drawRect(new Rect(0, 0, width, height), clearPaint);


                        // draw frame

                        canvas.save();
                        Paint bgPaint = new Paint();
                        bgPaint.setAntiAlias(true);

                        if (cropMode == 0) {
                            if (cropRect == null) {
                                // In free mode the whole frame, or its cropRect part, is stretched
                                // onto the output; cropRect is in frame pixels here because the
                                // cropper got the first frame itself.
                                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), bgPaint);
                            } else {
                                canvas.drawBitmap(bitmap, cropRect, new Rect(0, 0, width, height), bgPaint);
                            }
                        } else {
                            // In square mode the frame is centred in a square of its longest side,
                            // picRect, which extends past the bitmap on the short axis. The crop
                            // is mapped from the maxWidth() square into it and clipped to the
                            // bitmap. The clipped part is drawn at the matching spot in the
                            // output, leaving white bands. A 400×200 frame gets picRect
                            // (0,-100,400,300).
                            Rect originRect = new Rect(0, 0, maxOutputWidth, maxOutputWidth);
                            Rect picRect = new Rect(
                                    (bitmap.getWidth() - Math.max(bitmap.getWidth(), bitmap.getHeight())) / 2,
                                    (bitmap.getHeight() - Math.max(bitmap.getWidth(), bitmap.getHeight())) / 2,
                                    (bitmap.getWidth() - Math.max(bitmap.getWidth(), bitmap.getHeight())) / 2 + Math.max(bitmap.getWidth(), bitmap.getHeight()),
                                    (bitmap.getHeight() - Math.max(bitmap.getWidth(), bitmap.getHeight())) / 2 + Math.max(bitmap.getWidth(), bitmap.getHeight()));

                            Rect needDrawRect = cropRect;
                            if (needDrawRect == null) {
                                needDrawRect = originRect;
                            }
                            Rect needPicRect = calcRect(originRect, needDrawRect, picRect);


                            Rect toRealPic = new Rect(needPicRect);
                            if (toRealPic.left < 0) {
                                toRealPic.left = 0;
                            }

                            if (toRealPic.top < 0) {
                                toRealPic.top = 0;
                            }

                            if (toRealPic.right > bitmap.getWidth()) {
                                toRealPic.right = bitmap.getWidth();
                            }

                            if (toRealPic.bottom > bitmap.getHeight()) {
                                toRealPic.bottom = bitmap.getHeight();
                            }

                            // Mapping the clipped rect back through needPicRect keeps the bands
                            // where the frame has no pixels.
                            Rect rect = calcRect(needPicRect, toRealPic, new Rect(0, 0, width, height));
                            canvas.drawBitmap(bitmap, toRealPic, rect, bgPaint);
                        }

                        canvas.restore();

                        Rect inRect = new Rect(0, 0, background.getWidth(), background.getHeight());
                        Rect outRect = cropRect;

                        // Elements are redrawn for each frame on the layout canvas at that frame's
                        // currentImages index, so their frame ranges and animation match the
                        // preview. The crop area is then scaled onto the output.
                        if (canvasView.elementViews.size() > 0) {
                            int index = viewFrameToCurrentFrame(i);
                            backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasView.drawOnCanvas(backgroundCanvas, new MSize(background.getWidth(), background.getHeight()), index, mImageView.getFrameInterval() / 1000.0);
                            canvas.drawBitmap(background, realRect, new Rect(0, 0, width, height), null);
                        }

                        if (watermark != null) {
                            canvas.drawBitmap(watermark, new Rect(0, 0, watermark.getWidth(), watermark.getHeight()), new Rect(width - watermarkWidth, height - watermarkHeight, width, height), null);
                        }

                        // Every frame's duration is the view's interval at save time, as set by
                        // the speed slider.
                        addBitmap(result, mImageView.getFrameInterval());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setLabel(String.format("Adding %d frames", currentIndex));
                            }
                        });

                        // The thumbnail is written once. In free mode it comes from the second
                        // frame, or from the first when only one exists; in square mode it comes
                        // from the first frame.
                        if (firstFrame) {
                            if (cropMode == 0) {
                                if ((images.size() == 1 && i == 0) || i == 1) {
                                    FileHelper.writeImageToPath(result, strTmpThumb, Bitmap.CompressFormat.PNG);
                                    firstFrame = false;
                                }
                            } else if (i == 0) {
                                FileHelper.writeImageToPath(result, strTmpThumb, Bitmap.CompressFormat.PNG);
                                firstFrame = false;
                            }
                        }
                    }

                    // Ending the encoder completes the GIF. The catch above returns false, so
                    // onPostExecute only dismisses the spinner.
                    releaseEncoder();

                    result.recycle();
                } catch (Exception e) {
                    Log.e("error", String.valueOf(e));
                    // A failed save imports nothing and leaves the editor open.
                    isMaking = false;
                    return false;
                }
                isMaking = false;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                // If the import or the preview start throws, the method returns quietly and the
                // editor stays open.
                if (b) {
                    mProgress.dismiss();

                    try {

                        DataManager.sharedManager().importGifFromPath(strTmpPath, strTmpThumb);
                        GifPreviewActivity.startPreview(GifEditorActivity.this, strTmpThumb, strTmpPath);

                        finish();
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    mProgress.dismiss();
                }
            }
        };
        task.execute();
    }


    /**
     * Cycles 0, 1, 2 and back to 0, then rebuilds the play sequence and the button icon.
     */
    private void nextPlayMode() {
        playMode++;
        playMode %= 3;

        updateImages();
    }

    /**
     * Builds the view's play list from currentImages between startIndex and endIndex, clamped to
     * the last frame. With startIndex 1 and endIndex 3, mode 0 gives 1,2,3, mode 1 gives 3,2,1,
     * and mode 2 gives 3,2,1,2,3, with the start frame once. Any other mode leaves the view
     * unchanged.
     */
    private void updateImages() {
        if (playMode == 0) {
            ArrayList<Bitmap> sequenceImages = new ArrayList<>();
            for (int i = startIndex; i < currentImages.size() && i <= endIndex; i++) {
                sequenceImages.add(currentImages.get(i));
            }
            mImageView.setImages(sequenceImages);
            playModeImageView.setImageResource(R.drawable.btn_zhengfang);
        } else if (playMode == 1) {
            ArrayList<Bitmap> sequenceImages = new ArrayList<>();
            for (int i = Math.min(currentImages.size() - 1, endIndex); i >= 0 && i >= startIndex; i--) {
                sequenceImages.add(currentImages.get(i));
            }
            mImageView.setImages(sequenceImages);
            playModeImageView.setImageResource(R.drawable.btn_daofang);
        } else if (playMode == 2) {
            ArrayList<Bitmap> sequenceImages = new ArrayList<>();
            for (int i = Math.min(currentImages.size() - 1, endIndex); i >= 0 && i >= startIndex; i--) {
                sequenceImages.add(currentImages.get(i));
            }

            for (int i = startIndex + 1; i < currentImages.size() && i <= endIndex; i++) {
                sequenceImages.add(currentImages.get(i));
            }
            mImageView.setImages(sequenceImages);
            playModeImageView.setImageResource(R.drawable.btn_xianzhenghoudao);
        }
    }

    LinearLayout contentContainer;
    /**
     * Refreshes the slider strip and sizes the preview, mask container, canvas overlay and
     * watermark hint. They fill the largest area with the source's aspect ratio that fits the
     * screen less the slider, notch and 200 dp of controls. Square mode uses a 1:1 ratio. The size
     * is kept in containerWidthPx and containerHeightPx for refreshMask.
     */
    public void initTextCanvas(int cropMode) {
        rangeSlider.updateThumbs(currentThumbs);

        int bottomSpace = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight) + DisplayUtil.nouchHeight(this);
        bottomSpace += DisplayUtil.dip2px(this, 200);

        float containerHeight = (float)(DisplayUtil.screenSize(this).heightPixels - bottomSpace);
        float containerWidth = (float) (DisplayUtil.screenSize(this).widthPixels);

        float oWidth = 1.0f;
        float oHeight = 1.0f;

        if (cropMode == 0 && currentImages != null && currentImages.size() > 0) {
            oWidth = currentImages.get(0).getWidth();
            oHeight = currentImages.get(0).getHeight();
        }

        int realWidth;
        int realHeight;
        // When the area is taller than the image's ratio, the full width is used and the spare
        // height is split into equal top and bottom margins; otherwise the full height is used,
        // with side margins. A 1080×1600 area and a 1:1 image give topMargin (1600-1080)/2 = 260
        // and a 1080×1080 preview.
        if (containerHeight * 1.0 / containerWidth > oHeight * 1.0 / oWidth) {
            int topMargin = (int) (containerHeight - oHeight * containerWidth / oWidth) / 2;
            realWidth = (int) containerWidth;
            realHeight = (int) containerHeight - topMargin * 2;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realWidth, realHeight);
            params.topMargin = topMargin;

            RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
            imageParam.width = realWidth;
            imageParam.height = realHeight;
            imageParam.topMargin = topMargin;
            imageParam.leftMargin = 0;
            mImageView.setLayoutParams(imageParam);

            RelativeLayout.LayoutParams maskParams = (RelativeLayout.LayoutParams) findViewById(R.id.mask_container).getLayoutParams();
            maskParams.width = realWidth;
            maskParams.height = realHeight;
            maskParams.topMargin = topMargin;
            maskParams.leftMargin = 0;
            findViewById(R.id.mask_container).setLayoutParams(maskParams);

            ImageView view = findViewById(R.id.iv_watermark);
            RelativeLayout.LayoutParams wparams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark2);
            // The hint is a third of the preview width, the same proportion as the watermark in
            // the saved GIF.
            wparams.width = realWidth / 3;
            wparams.height = bitmap.getHeight() * wparams.width / bitmap.getWidth();
            view.setLayoutParams(wparams);
        } else {
            int leftMargin = (int) (containerWidth - oWidth * containerHeight / oHeight) / 2;
            realWidth = (int) containerWidth - leftMargin * 2;
            realHeight = (int) containerHeight;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realWidth, realHeight);
            params.leftMargin = leftMargin;

            RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
            imageParam.width = realWidth;
            imageParam.height = realHeight;
            imageParam.leftMargin = leftMargin;
            imageParam.topMargin = 0;
            mImageView.setLayoutParams(imageParam);

            RelativeLayout.LayoutParams maskParams = (RelativeLayout.LayoutParams) findViewById(R.id.mask_container).getLayoutParams();
            maskParams.width = realWidth;
            maskParams.height = realHeight;
            maskParams.leftMargin = leftMargin;
            maskParams.topMargin = 0;
            findViewById(R.id.mask_container).setLayoutParams(maskParams);

            ImageView view = findViewById(R.id.iv_watermark);
            RelativeLayout.LayoutParams wparams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark2);
            wparams.width = realWidth / 3;
            wparams.height = bitmap.getHeight() * wparams.width / bitmap.getWidth();
            view.setLayoutParams(wparams);
        }

        // The canvas overlay copies the image view's final size and margins, so element positions
        // line up with the frame.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
        RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) canvasView.getLayoutParams();
        cparams.width = params.width;
        cparams.height = params.height;
        cparams.leftMargin = params.leftMargin;
        cparams.topMargin = params.topMargin;
        canvasView.setLayoutParams(cparams);

        containerWidthPx = realWidth;
        containerHeightPx = realHeight;
    }

    private int containerWidthPx = 0;
    private int containerHeightPx = 0;

    /**
     * Draws a view into a new bitmap of its current size; a view that has not been laid out has
     * zero size, and createBitmap throws on that.
     */
    public Bitmap getBitmapByView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (g_images != null) {
            g_images.clear();
            g_images = null;
        }

        if (currentImages != null) {
            currentImages.clear();
            currentImages = null;
        }

        if (origImages != null) {
            origImages.clear();
            origImages = null;
        }
    }

    private void startAddTextActivity() {
        // Opens the text editor with no element; onActivityResult adds the result as a new element
        // when TextEditActivity2.g_isNew is set.
        TextEditActivity2.startEditText(this, null, rootView, rootView.getHeight());
    }

}
