/*
 * Provides a video trimming slider: a strip of frame thumbnails under left, right and middle
 * thumbs, which track lower, middle and upper values within [minValue, maxValue]. positionForValue
 * maps a value to a pixel x, and every setter calls updateLayerFrames to reposition thumbs, masks
 * and the track from the three values. loadVideo builds the thumbnails on an AsyncTask; the path
 * version tries MediaMetadataRetriever first and falls back to an FFmpeg grabber, while the Uri
 * version uses the grabber only. Both hand the bitmaps to updateThumbs on the UI thread, then set
 * lower to 0 and upper to 100. Only the two-argument constructor inflates the layout and binds the
 * child views.
 */
package com.welbelix.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FFMpegInitialier;
import com.welbelix.libgif.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class VideoRangeSlider extends LinearLayout {

    /**
     * Default range 0..100; updateMinMax replaces both ends.
     */
    private double minValue = 0;
    private double maxValue = 100;


    private double lowerValue = 0;
    private double middleValue = 0;
    private double upperValue = 100;

    /**
     * Sizes in dp: THUMB_WIDTH for each side thumb, MIDDLE_WIDTH for the gap around a value,
     * THUMB_MARGIN subtracted from screen width for sliderWidth.
     */
    private static final int THUMB_MARGIN = 0;
    private static final int THUMB_WIDTH = 25;
    private static final int MIDDLE_WIDTH = 4;
    private LinearLayout thumbsContainer;

    private View leftMaskView;
    private View rightMaskView;
    private View leftThumbView;
    private View rightThumbView;
    private View middleThumbView;
    private View trackView;

    /**
     * rangeSliderBeganTrack fires on a down over a thumb, a ValueChanged call on each move of that
     * thumb, and rangeSliderEndedTrack on up or cancel.
     */
    public interface VideoRangeSliderObserver {
        void rangeSliderBeganTrack();

        void rangeSliderLowerValueChanged();

        void rangeSliderEndedTrack();

        void rangeSliderUpperValueChanged();

        void rangeSliderMiddleValueChanged();
    }
    public VideoRangeSliderObserver observer;

    /**
     * Set by stopGenerateThumb and checked between frames by the path-based generators, which then
     * stop with the frames gathered so far.
     */
    private boolean stopGenerateFlag = false;

    /**
     * Screen width in pixels minus the margin; updateThumbs sizes the thumbnail count from it.
     */
    private int sliderWidth;
    /**
     * Set true when the path-based load finishes, even if no thumbnails were produced.
     */
    public boolean thumbGenerated = false;
    /**
     * Unscaled copies of frame 0 and of frame thumbCount/2, filled only by the path-based loaders.
     */
    public Bitmap firstBitmap = null;
    public Bitmap middleBitmap = null;             // 视频中间点位的缩略图

    private ArrayList<ImageView> imageViews = new ArrayList<>();

    public VideoRangeSlider(Context context) {
        super(context);
    }

    public VideoRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = DisplayUtil.screenSize(context);
        int width = dm.widthPixels;
        sliderWidth = width - DisplayUtil.dip2px(context, THUMB_MARGIN);


        View rootView = LayoutInflater.from(context).inflate(R.layout.range_slider_video, this, false);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        thumbsContainer = findViewById(R.id.thumb_container);
        leftThumbView = findViewById(R.id.left_thumb);
        rightThumbView = findViewById(R.id.right_thumb);
        middleThumbView = findViewById(R.id.middle_thumb);
        leftMaskView = findViewById(R.id.mask_left);
        rightMaskView = findViewById(R.id.mask_right);
        trackView = findViewById(R.id.track_view);

    }

    public VideoRangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Moves lower and upper to the new ends; middleValue is left as it was.
     */
    public void updateMinMax(double min, double max) {
        minValue = min;
        maxValue = max;

        lowerValue = min;
        upperValue = max;

        updateLayerFrames();
    }

    public void setLowerValue(double value) {
        lowerValue = value;
        updateLayerFrames();
    }

    public double lowerValue() {
        return lowerValue;
    }

    public double middleValue() {
        return middleValue;
    }

    public double upperValue() {
        return upperValue;
    }

    public void setMiddleValue(double value) {
        middleValue = value;
        updateLayerFrames();
    }

    public void setUpperValue(double value) {
        upperValue = value;
        updateLayerFrames();
    }

    /**
     * Returns without change until maxValue is positive and the view is laid out wider than 10px,
     * so values set earlier only show on a later setter call.
     */
    private void updateLayerFrames() {
        if (maxValue <= 0) {
            return;
        }

        int width = getWidth();
        if (width <= 10) {
            return;
        }

        int gap = DisplayUtil.dip2px(getContext(), MIDDLE_WIDTH);
        int thumbWidth = DisplayUtil.dip2px(getContext(), THUMB_WIDTH);

        int lPos = (int) positionForValue(lowerValue);
        int rPos = (int) positionForValue(upperValue);
        int mPos = (int) positionForValue(middleValue);

        // left thumb
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)leftThumbView.getLayoutParams();
        // Puts the left thumb's right edge half a gap left of lPos.
        lp.leftMargin = lPos - gap/2 - leftThumbView.getWidth();
        leftThumbView.setLayoutParams(lp);

        // right thumb
        lp = (RelativeLayout.LayoutParams)rightThumbView.getLayoutParams();
        // Puts the right thumb's left edge half a gap right of rPos, expressed as a right margin.
        lp.rightMargin = width - (rPos + gap/2 + rightThumbView.getWidth());
        rightThumbView.setLayoutParams(lp);

        // middle thumb
        lp = (RelativeLayout.LayoutParams)middleThumbView.getLayoutParams();
        // Starts the middle marker half a gap before mPos.
        lp.leftMargin = mPos - gap/2;
        middleThumbView.setLayoutParams(lp);


        // left mask
        lp = (RelativeLayout.LayoutParams)leftMaskView.getLayoutParams();
        // Width runs from the thumb width to the left thumb's edge; at lower == min, lPos is
        // thumbWidth + gap/2, so the mask is 0 wide, and Math.max stops it going negative.
        lp.width = Math.max(0, lPos - gap/2 - thumbWidth);
        leftMaskView.setLayoutParams(lp);

        // right mask
        lp = (RelativeLayout.LayoutParams)rightMaskView.getLayoutParams();
        // Mirrors the left mask: at upper == max, rPos is width - thumbWidth - gap/2, so the width
        // comes out 0.
        lp.width = Math.max(0, getWidth() - thumbWidth - rPos - gap/2);
        rightMaskView.setLayoutParams(lp);

        // track view
        lp = (RelativeLayout.LayoutParams)trackView.getLayoutParams();
        // The track spans from half a gap before lPos to half a gap after rPos, covering both
        // inner thumb edges.
        lp.leftMargin = lPos - gap/2;
        lp.width = (rPos + gap/2) - lp.leftMargin;
        trackView.setLayoutParams(lp);
    }

    private double minValue() {
        return minValue;
    }

    private double maxValue()  {
        return maxValue;
    }


    public void stopGenerateThumb() {
        stopGenerateFlag = true;
    }

    /**
     * Reads the video through the content resolver into an FFmpeg grabber. On a grabber or IO
     * exception the frames gathered so far are kept, and onPostExecute still shows them.
     */
    public void loadVideo(Uri videoUri) {
        final VideoRangeSlider self = this;

        new AsyncTask<Void, Void, String>() {
            final ArrayList<Bitmap> thumbs = new ArrayList<>();
            long videoLen = 0;
            @Override
            protected String doInBackground(Void... Params) {

                // Both initialisers run before any grabber is created.
                FFMpegInitialier.initFrameGrabber();
                FFMpegInitialier.initFFmpegFrameGrabber();

                try {
                    InputStream stream = getContext().getContentResolver().openInputStream(videoUri);
                    FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(stream);

                    grabber.start();
                    videoLen = grabber.getLengthInTime();

                    // 旋转角度
                    // Rotation of 90 or 270 swaps width and height, so sizes match the displayed
                    // orientation.
                    int degree = (360 - (int) Math.round(grabber.getDisplayRotation() + 720) % 360) % 360;

                    // Starts as the total frame count and is replaced below by the number of
                    // thumbnails that fit.
                    int thumbCount = grabber.getLengthInFrames();
                    grabber.getSampleRate();

                    int thumbWidth = grabber.getImageWidth();
                    int thumbHeight = grabber.getImageHeight();

                    // degree flips the sign of the display rotation and folds it into 0..359: -90
                    // gives (360 - 630 % 360) % 360 = 90, and 0 gives 0.
                    if (degree==90 || degree==270) {
                        int t = thumbHeight;
                        thumbHeight = thumbWidth;
                        thumbWidth = t;
                    }


                    // thumb高度采用固定值
                    int h = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight);
                    // Scales width to the fixed strip height keeping aspect: 1920x1080 with h =
                    // 150 gives w = 266.
                    int w = thumbWidth*h/thumbHeight;
                    thumbHeight = h;
                    thumbWidth = w;

                    int canvasWidth = DisplayUtil.screenSize(self.getContext()).widthPixels - DisplayUtil.dip2px(self.getContext(), 50);
                    // One thumbnail per two thirds of the strip height: canvas 1000px and h 150
                    // give 1000 / 100 = 10.
                    thumbCount = canvasWidth/(thumbHeight*2/3);

                    for (int i = 0; i <thumbCount; i ++) {
                        AndroidFrameConverter bitmapConverter = new AndroidFrameConverter();

                        // Spreads samples evenly over the frames: 300 frames and 10 thumbs seek to
                        // 0, 30, ..., 270.
                        long frameNumber = grabber.getLengthInFrames() * i / thumbCount;
                        grabber.setFrameNumber((int)frameNumber);
                        Frame frame = grabber.grabImage();
                        Bitmap frameBitmap = bitmapConverter.convert(frame);
                        // Frames the converter cannot turn into a bitmap are skipped, so the list
                        // can be shorter than thumbCount.
                        if (frameBitmap != null) {
                            if (degree!=0) {
                                frameBitmap = BitmapUtil.rotateBitmap(frameBitmap, degree);
                            }

                            // 缩略图面积默认设为200x200
                            final int desiredArea = 200 * 200;
                            // Resizes to an area of about 40000px at the same aspect ratio.
                            // For 16:9, h = sqrt(40000/1.78) = 150 and w = 266.
                            double ratio = thumbWidth/(double)thumbHeight;
                            double desiredHeight = Math.sqrt(desiredArea / ratio);
                            w = (int)(desiredHeight / thumbHeight * thumbWidth);
                            h = (int) desiredHeight;

                            frameBitmap = Bitmap.createScaledBitmap(frameBitmap, w, h, true);
                            thumbs.add(frameBitmap);
                        }

                        System.gc();
                    }
                    grabber.release();
                    stream.close();

                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onPostExecute(String result) {

                // Runs on the UI thread; updateThumbs ignores an empty list, so a failed load
                // leaves the previous strip in place.
                updateThumbs(thumbs);

                // Resets to 0 and 100 whatever range updateMinMax set.
                self.setLowerValue(0);
                self.setUpperValue(100);
            }
        }.execute();
    }

    /**
     * Samples frames with MediaMetadataRetriever. Any Throwable, such as a missing duration making
     * parseInt fail, returns null, which loadVideo(String) treats as a cue to fall back. The
     * duration is multiplied by 1000 because it is read in ms and getFrameAtTime takes
     * microseconds.
     */
    private ArrayList<Bitmap> generateThumbs(String srcPath) {

        ArrayList<Bitmap> thumbs = new ArrayList<>();

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))*1000L;
            int thumbWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int thumbHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int degree = rotateStr!=null ? Integer.parseInt(rotateStr) : 0;

            // Caps the longer side at 1200 keeping aspect: 1920x1080 becomes 1200x675.
            int maxDim = 1200;
            if (thumbWidth > thumbHeight) {
                if (thumbWidth > maxDim) {
                    thumbHeight = maxDim*thumbHeight/thumbWidth;
                    thumbWidth = maxDim;
                }
            } else {
                if (thumbHeight > maxDim) {
                    thumbWidth = maxDim*thumbWidth/thumbHeight;
                    thumbHeight = maxDim;
                }
            }

            // Retriever取出来的视频原始长宽，被映射为屏幕长宽，而getFrameAtTime()得到的Video Frame未旋转
            if (degree==90 || degree==270) {
                int t = thumbWidth;
                thumbWidth = thumbHeight;
                thumbHeight = t;
            }

            // thumb高度采用固定值
            int h = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight);
            // w is used only for its aspect ratio when the bitmaps are scaled below.
            int w = thumbWidth*h/thumbHeight;

            int canvasWidth = DisplayUtil.screenSize(this.getContext()).widthPixels - DisplayUtil.dip2px(this.getContext(), 50);
            int thumbCount = canvasWidth/(h*2/3);

            // Interval in microseconds: a 10s video (10,000,000us) with 10 thumbs samples every
            // 1,000,000us.
            long timeInterval = duration/thumbCount;

            for (int index = 0; index < thumbCount; index++) {
                Bitmap bitmap = null;

                // Below P the frame comes back at full size; from P on, getScaledFrameAtTime fits
                // it within the capped thumbWidth x thumbHeight, keeping aspect.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
                    bitmap = retriever.getFrameAtTime(index*timeInterval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                } else {
                    bitmap = retriever.getScaledFrameAtTime(index*timeInterval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, thumbWidth, thumbHeight);

                }

                if (bitmap != null) {

                    // Copies are taken before downscaling; if the frame at thumbCount/2 is null,
                    // middleBitmap keeps its earlier value.
                    if (index == 0) {
                        firstBitmap = Bitmap.createBitmap(bitmap);
                    }

                    if (index == thumbCount/2) {
                        middleBitmap = Bitmap.createBitmap(bitmap);
                    }

                    // 缩略图面积默认设为200x200
                    final int desiredArea = 200 * 200;
                    // Same area-based sizing as the grabber path, about 200x200 worth of pixels at
                    // the strip's aspect ratio.
                    double ratio = w/(double)h;
                    double desiredHeight = Math.sqrt(desiredArea / ratio);
                    int scaledWidth = (int)(desiredHeight / h * w);
                    int scaledHeight = (int) desiredHeight;

                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

                    thumbs.add(bitmap);
                }

                // Checked after each frame, so a stop returns the partial list rather than null.
                if (stopGenerateFlag) {
                    break;
                }
            }
            retriever.release();

            System.gc();

        } catch (Throwable e) {
            return null;
        }

        return thumbs;
    }

    /**
     * Uses the retriever result when it gives at least two bitmaps; otherwise, unless a stop was
     * requested, it decodes the same path with the FFmpeg grabber.
     */
    public void loadVideo(String srcPath) {

        final VideoRangeSlider self = this;

        new AsyncTask<Void, Void, String>() {
            final ArrayList<Bitmap> thumbs = new ArrayList<>();
            long videoLen = 0;
            @Override
            protected String doInBackground(Void... Params) {
                ArrayList<Bitmap> bitmaps = generateThumbs(srcPath);
                if (bitmaps!=null && bitmaps.size()>=2) {
                    thumbs.addAll(bitmaps);
                    return null;
                }

                if (stopGenerateFlag) {
                    return null;
                }

                FFMpegInitialier.initFrameGrabber();
                FFMpegInitialier.initFFmpegFrameGrabber();


                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(srcPath);
                try {

                    grabber.start();
                    videoLen = grabber.getLengthInTime();

                    // 旋转角度
                    int degree = (360 - (int) Math.round(grabber.getDisplayRotation() + 720) % 360) % 360;

                    int thumbCount = grabber.getLengthInFrames();
                    grabber.getSampleRate();

                    int thumbWidth = grabber.getImageWidth();
                    int thumbHeight = grabber.getImageHeight();

                    if (degree==90 || degree==270) {
                        int t = thumbHeight;
                        thumbHeight = thumbWidth;
                        thumbWidth = t;
                    }

                    // thumb高度采用固定值
                    int h = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight);
                    int w = thumbWidth*h/thumbHeight;
                    thumbHeight = h;
                    thumbWidth = w;

                    int canvasWidth = DisplayUtil.screenSize(self.getContext()).widthPixels - DisplayUtil.dip2px(self.getContext(), 50);
                    thumbCount = canvasWidth/(thumbHeight*2/3);

                    int index = 0;
                    for (; index <thumbCount; index ++) {
                        // Releases the grabber and returns early; onPostExecute still runs and
                        // shows the frames gathered so far.
                        if (stopGenerateFlag) {
                            grabber.release();
                            return null;
                        }

                        AndroidFrameConverter bitmapConverter = new AndroidFrameConverter();

                        long frameNumber = grabber.getLengthInFrames() * index / thumbCount;
                        grabber.setFrameNumber((int)frameNumber);
                        Frame frame = grabber.grabImage();
                        Bitmap frameBitmap = bitmapConverter.convert(frame);
                        if (frameBitmap != null) {
                            if (degree!=0) {
                                frameBitmap = BitmapUtil.rotateBitmap(frameBitmap, degree);
                            }

                            if (index==0) {
                                firstBitmap = Bitmap.createBitmap(frameBitmap);
                            }

                            if (index==thumbCount/2) {
                                middleBitmap = Bitmap.createBitmap(frameBitmap);
                            }

                            // 缩略图面积默认设为200x200
                            final int desiredArea = 200*200;
                            double ratio = thumbWidth/(double)thumbHeight;
                            double desiredHeight = Math.sqrt(desiredArea / ratio);
                            w = (int)(desiredHeight / thumbHeight * thumbWidth);
                            h = (int) desiredHeight;

                            frameBitmap = Bitmap.createScaledBitmap(frameBitmap, w, h, true);
                            thumbs.add(frameBitmap);
                        }

                        System.gc();
                    }
                    grabber.release();

                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }catch (Throwable t) {
                    return null;
                }

                return null;
            }


            @Override
            protected void onPostExecute(String result) {

                thumbGenerated = true;
                updateThumbs(thumbs);

                self.setLowerValue(0);
                self.setUpperValue(100);
            }
        }.execute();
    }

    /**
     * Replaces the strip's image views with evenly strided bitmaps. Capacity is (sliderWidth -
     * 50dp) * 2 / (h - 8dp). For example, 20 bitmaps with capacity 8 need stride 3 (20/2 = 10 > 8,
     * 20/3 = 6), which shows indices 0, 3, ..., 15.
     */
    private void updateThumbs(List<Bitmap> bitmaps) {
        if (bitmaps==null || bitmaps.size() == 0) {
            return;
        }


        for (int i = 0; i < imageViews.size(); i++) {
            thumbsContainer.removeView(imageViews.get(i));
        }
        imageViews.clear();


        final int densityPixel = 1;

        int h = getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight);
        int thumbCount = (sliderWidth - DisplayUtil.dip2px(getContext(), 50)) * 2 / (h - DisplayUtil.dip2px(getContext(), 8));
        int stride = 1;
        while (bitmaps.size()/stride > thumbCount) {
            stride++;
        }

        thumbCount = bitmaps.size() / stride;
        // Half of 1dp on each side; over the white background this draws a thin border around each
        // thumbnail.
        int padding = DisplayUtil.dip2px(getContext(), densityPixel)/2;

        int index = 0;
        for (int i = 0; i < bitmaps.size(); i += stride) {
            if (index >= thumbCount) {
                break;
            }

            ImageView imageView = new ImageView(this.getContext());
            imageView.setImageBitmap(bitmaps.get(i));
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Zero width with weight 1 splits the container width equally among the thumbnails.
            LinearLayout.LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            thumbsContainer.addView(imageView, lp);
            imageViews.add(imageView);

            index++;
        }
    }


    /**
     * Maps value linearly onto the width left after two thumbs and one gap, then offsets by a
     * thumb plus half a gap. Example: 1000px wide at 3x density (thumb 75px, gap 12px) gives 838
     * usable px, so 50 of 0..100 maps to 419 + 75 + 6 = 500.
     */
    public double positionForValue(double value) {
        double res = (getWidth()-DisplayUtil.dip2px(getContext(), VideoRangeSlider.THUMB_WIDTH*2 + VideoRangeSlider.MIDDLE_WIDTH))
                *(value - minValue)/(maxValue - minValue) + DisplayUtil.dip2px(getContext(), VideoRangeSlider.THUMB_WIDTH)
                + DisplayUtil.dip2px(getContext(), VideoRangeSlider.MIDDLE_WIDTH)/2;

        return res;
    }

    /**
     * X of the previous event, updated after every event, so each move uses the delta since the
     * last event.
     */
    float previousX = 0;
    /**
     * -1 none, 0 left, 1 right, 2 middle.
     */
    public int selectedThumb = -1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events with more than one pointer change nothing except previousX.
        if (event.getPointerCount() == 1) {

            int action = event.getAction();
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

                float mouseX = event.getX();

                // The middle thumb's hit area is widened by 15dp on each side; the left and right
                // thumbs are tested first, so they win where areas overlap.
                int  innerMargin = DisplayUtil.dip2px(getContext(), 5);
                if (mouseX >= leftThumbView.getLeft() && mouseX <= leftThumbView.getRight()) {
                    selectedThumb = 0;

                } else if (mouseX >= rightThumbView.getLeft() && mouseX <= rightThumbView.getRight()) {
                    selectedThumb = 1;

                } else if ((mouseX >= middleThumbView.getLeft()-innerMargin*3) && mouseX <= middleThumbView.getRight()+innerMargin*3) {
                    selectedThumb = 2;

                } else {
                    selectedThumb = -1;
                }

                if (selectedThumb >= 0 && observer != null) {
                    observer.rangeSliderBeganTrack();
                }

            } else if ((action & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE) {

                float mouseX = event.getX();
                // Converts the finger's pixel delta into a value delta over the span
                // positionForValue uses, so the thumb follows the finger.
                double controlPosition = (mouseX-previousX)*(maxValue-minValue)/(getWidth()-DisplayUtil.dip2px(getContext(), THUMB_WIDTH*2 + MIDDLE_WIDTH));
                // With 838 usable px and a range of 100, an 83.8px drag moves the value by 10.
                if (selectedThumb==0) {
                    double value = lowerValue + controlPosition;
                    // Lower stays within [minValue, upperValue], and pushes the middle along when
                    // it passes it.
                    value = Math.min(upperValue, value);
                    value = Math.min(maxValue, value);
                    value = Math.max(minValue, value);

                    setLowerValue(value);

                    if (middleValue<value) {
                        setMiddleValue(value);
                    }

                    if (observer != null) {
                        observer.rangeSliderLowerValueChanged();
                    }

                } else if (selectedThumb == 1) {
                    double value = upperValue + controlPosition;
                    // Upper stays within [lowerValue, maxValue], and pulls the middle back when it
                    // passes it.
                    value = Math.max(lowerValue, value);
                    value = Math.max(minValue, value);
                    value = Math.min(maxValue, value);
                    setUpperValue(value);

                    if (middleValue>value) {
                        setMiddleValue(value);
                    }

                    if (observer != null) {
                        observer.rangeSliderUpperValueChanged();
                    }

                } else if (selectedThumb == 2) {
                    double value = middleValue + controlPosition;
                    // Middle is held between lower and upper, which are already within range.
                    value = Math.min(upperValue, value);
                    value = Math.max(lowerValue, value);
                    setMiddleValue(value);

                    if (observer != null) {
                        observer.rangeSliderMiddleValueChanged();
                    }
                }

            } else if ((action & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP) {
                // Tracking ends only if a thumb was picked on down; taps elsewhere send no
                // callback.
                if (selectedThumb>=0) {
                    if (observer != null) {
                        observer.rangeSliderEndedTrack();
                    }
                    selectedThumb = -1;
                }

            } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                if (selectedThumb>=0) {
                    if (observer!=null) {
                        observer.rangeSliderEndedTrack();
                    }
                    selectedThumb = -1;
                }
            }
        }

        previousX = event.getX();

        // Returning true claims the gesture, so this view keeps receiving the move and up events
        // after a down.
        super.onTouchEvent(event);
        return true;
    }


}
