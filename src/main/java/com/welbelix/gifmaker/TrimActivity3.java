/*
 * Lets the user pick a time range from one video and turns that range into frames for the GIF
 * editor. The video comes from a "path" or "uri" extra and plays in an IjkVideoView, while a range
 * slider reports lower, upper and middle positions as percentages of the duration. A 100 ms timer
 * posts updateProgress to the main thread, which moves the middle marker and loops playback inside
 * the range. The slider observer sets isDragging, pauses and seeks. setTimeFrames and saveAction
 * turn the percentages into the static startTime and endTime in milliseconds. OK checks the
 * length, extracts frames and scaled thumbnails on a background task, then opens
 * GifEditorActivity.
 */
package com.welbelix.gifmaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FFMpegInitialier;
import com.welbelix.lib.VideoUtils;
import com.welbelix.libgif.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class TrimActivity3 extends AppCompatActivity {

    /**
     * Stays null if onCreate returns early for lack of a source, which is why updateProgress
     * checks it before use.
     */
    IjkVideoView playerView;

    /**
     * Positions are percentages, so every conversion to milliseconds here is duration * value /
     * 100.
     */
    VideoRangeSlider rangeSlider;

    /**
     * True between rangeSliderBeganTrack and rangeSliderEndedTrack, and makes updateProgress leave
     * the middle marker and looping alone while the user drags.
     */
    boolean isDragging = false;
    /**
     * Recorded at drag start so rangeSliderEndedTrack restarts playback only if the video was
     * playing before.
     */
    boolean isPlayingBeforeDragging = false;
    /**
     * Created with the activity on the main thread, so timer ticks and grabber progress posted
     * through it run where views may be touched.
     */
    Handler handler = new Handler();
    private String videoPath;
    Timer timer = null;
    TimerTask timerTask = null;
    private Uri videoUri = null;
    /**
     * Start and end of the selected range in milliseconds, rewritten whenever the range label is
     * refreshed and again on save. The background extraction tasks read them from here.
     */
    public static long startTime = 0;
    public static long endTime;
    /**
     * Progress HUD for an extraction run, set back to null when it is dismissed, which is why the
     * progress callback checks for null.
     */
    KProgressHUD mProgress;
    TextView mTextTime;
    ImageButton playBtn;
    AndroidMediaController mMediaController;
    /**
     * Filled only by generateThumbsWithGrabber. The task in generateThumbs declares its own lists
     * with the same names, which hide these two.
     */
    ArrayList<Bitmap> images = new ArrayList<>();
    ArrayList<Bitmap> thumbs = new ArrayList<>();

    private void pausePlay() {
        playerView.pause();
    }

    private void resumePlay() {

        playerView.start();

    }

    private void seekTo(int ms) {
        playerView.seekTo(ms);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        // Wrapped so that a player in a bad state, or a null player after an early return from
        // onCreate, cannot keep onPause from reaching super.onPause and stopping the timer.
        try {
            pausePlay();
        } catch (Throwable e) {
        }

        super.onPause();
        stopTimer();
    }

    /**
     * Runs every 100 ms on the main thread. With a duration of 10000 ms and a position of 5000 ms,
     * the middle marker is set to 50.
     */
    private void updateProgress() {
        IjkVideoView video = playerView;
        if (video == null) {
            return;
        }

        if (!isDragging) {
            long duration = video.getDuration();
            long cur = video.getCurrentPosition();
            if (duration > 0) {

                rangeSlider.setMiddleValue(100.0 * (double) cur / (double) duration);

                // loop back to the lower bound once playback passes the upper bound
                if ((cur - 30.0) / (double) duration >= rangeSlider.upperValue() / 100.0) {
                    // With a duration of 10000 ms and an upper value of 50, this runs once the
                    // position reaches 5030 ms. It seeks to lower% of the duration, so a lower
                    // value of 20 restarts at 2000 ms.
                    video.pause();
                    video.seekTo((int)(video.getDuration() * rangeSlider.lowerValue() / 100.0));
                    video.start();
                }

            }
        }
        // Checked on every tick, drag or not, so the play button shows exactly while playback is
        // stopped.
        if (playerView.isPlaying()) {
            playBtn.setVisibility(View.INVISIBLE);
        } else {
            playBtn.setVisibility(View.VISIBLE);
        }

    }

    private void startTimer() {
        // Cancels any earlier timer first, so repeated onResume calls never leave two timers
        // ticking.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the update is handed to the
                // main-thread handler before it touches the player and views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();

                    }
                });

            }
        };
        // Runs with no initial delay and then every 100 ms until stopTimer cancels it in onPause.
        timer.schedule(timerTask, 0, 100);

    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim3);
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);
        getWindow().setNavigationBarColor(0xff1b1720);

        Intent intent = getIntent();
        if (intent != null) {
            // If both extras are present, "path" wins and videoUri stays null.
            if (intent.hasExtra("path")) {
                videoPath = intent.getStringExtra("path");
            }
            else if (intent.hasExtra("uri")) {
                videoUri = Uri.parse(intent.getStringExtra("uri"));
            }
        }

        // Without a source the method stops here, so no views are looked up and no click or slider
        // listeners are attached.
        if (videoPath == null && videoUri == null) {
            return;
        }

        rangeSlider = (VideoRangeSlider) findViewById(R.id.range_slider);
        // Gives the slider the same source the player gets, with the URI used whenever it was
        // supplied.
        if (videoUri != null) {
            rangeSlider.loadVideo(videoUri);
        }
        else {
            rangeSlider.loadVideo(videoPath);
        }
        mTextTime = (TextView) findViewById(R.id.textTimeSelection);

        // Loads the player's native libraries before the IjkVideoView below is given a source.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        playerView = (IjkVideoView) findViewById(R.id.video_view);

        if (videoUri != null) {
            playerView.setVideoURI(videoUri);
        } else {
            playerView.setVideoPath(videoPath);
        }

        playerView.start();
        // Every player info event recomputes startTime, endTime and the label, so the label
        // follows the duration as the player reports it.
        playerView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                setTimeFrames();
                return false;
            }
        });

        findViewById(R.id.btn_tap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tap area toggles play and pause, while btn_play below can only resume and is
                // hidden by updateProgress while playing.
                if (playerView.isPlaying()) {
                    pausePlay();
                } else {
                    resumePlay();
                }
            }
        });

        playBtn = (ImageButton)findViewById(R.id.btn_play);
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resumePlay();

            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAction();
            }
        });


        // Each value callback pauses, seeks to the moved handle's time and refreshes the label.
        // Only the lower-handle callback checks isPlaying before pausing.
        rangeSlider.observer = new VideoRangeSlider.VideoRangeSliderObserver() {
            @Override
            public void rangeSliderLowerValueChanged() {
                if (playerView.isPlaying()) {
                    playerView.pause();
                }

                // Example: with a duration of 8000 ms and a lower value of 25, the seek goes to
                // 2000 ms.
                int pos = (int) (playerView.getDuration() * rangeSlider.lowerValue() / 100.0);
                Log.e("pos", "pos: " + pos);
                playerView.seekTo(pos);
                setTimeFrames();
            }

            @Override
            public void rangeSliderUpperValueChanged() {
                playerView.pause();
                playerView.seekTo((int)(playerView.getDuration() * rangeSlider.upperValue() / 100.0));
                setTimeFrames();
            }

            @Override
            public void rangeSliderMiddleValueChanged() {
                playerView.pause();
                playerView.seekTo((int)(playerView.getDuration() * rangeSlider.middleValue() / 100.0));
                setTimeFrames();
            }

            @Override
            public void rangeSliderBeganTrack() {
                // Captured before pausing, since the pause would otherwise make the saved state
                // always false.
                isPlayingBeforeDragging = playerView.isPlaying();
                isDragging = true;

                if (playerView.isPlaying()) {
                    pausePlay();
                }

            }

            @Override
            public void rangeSliderEndedTrack() {
                // Thumb 0 is the lower handle, 1 the upper and 2 the middle marker. Any other
                // value ends the drag without a seek.
                if (rangeSlider.selectedThumb == 0) {
                    seekTo((int)(playerView.getDuration() * rangeSlider.lowerValue() / 100.0));
                }
                else if (rangeSlider.selectedThumb == 1) {
                    seekTo((int)(playerView.getDuration() * rangeSlider.upperValue () / 100.0));
                }
                else if (rangeSlider.selectedThumb == 2) {
                    seekTo((int)(playerView.getDuration() * rangeSlider.middleValue () / 100.0));
                }
                // Cleared only after the final seek, so the next timer tick reads the position the
                // drag left behind.
                isDragging = false;

                if (isPlayingBeforeDragging) {
                    playerView.start();
                }
                setTimeFrames();

            }
        };


    }

    @Override
    protected void onDestroy() {
        // Guarded like onPause, since playerView is null when onCreate returned early and
        // stopPlayback may throw on a player in a bad state.
        try {
            if (playerView != null) {
                playerView.stopPlayback();
            }
        } catch (Throwable e) {
        }
        if (rangeSlider != null) {
            // The null check covers the early-return case in onCreate, where the slider was never
            // looked up.
            rangeSlider.stopGenerateThumb();
        }

        super.onDestroy();

    }

    private void onCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
    private void setTimeFrames() {
        // Example: with a duration of 60000 ms, lower 10 and upper 25, this gives 6000 and 15000
        // ms, and the label ends with "(9.0s)".
        startTime = (long)(playerView.getDuration() * rangeSlider.lowerValue() / 100.0);
        endTime = (long)(playerView.getDuration() * rangeSlider.upperValue() / 100.0);
        String text = String.format("%s - %s (%.1fs)", TrimVideoUtils.stringForTime((int)startTime), TrimVideoUtils.stringForTime((int)endTime),
                (float)(endTime - startTime) / 1000.0f);

        mTextTime.setText(text);
    }

    public void saveAction() {
        // Recomputed here instead of trusting the last label update, so the check uses the
        // slider's current values.
        startTime = (long)(playerView.getDuration() * rangeSlider.lowerValue() / 100.0);
        endTime = (long)(playerView.getDuration() * rangeSlider.upperValue() / 100.0);

        // A range longer than 121000 ms is refused with a toast, and no extraction starts.
        if (endTime - startTime > 121000) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TrimActivity3.this, getResources().getString(R.string.Video_is_too_long), Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }

        generateThumbs();

    }
    public void generateThumbs() {
        // The HUD stays up during extraction and is dismissed in onPostExecute, or 700 ms after
        // the failure label appears.
        mProgress = KProgressHUD.create(TrimActivity3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getResources().getString(R.string.Extracting) + "...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        new AsyncTask<Void, Void, Boolean>() {
            ArrayList<Bitmap> images = new ArrayList<>();
            ArrayList<Bitmap> thumbs = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The frame step passed on is 1000 / fps milliseconds, so 10 fps samples every 100
                // ms.
                int fps = DataManager.sharedManager().framePerSecond();
                // The longest side passed on depends on clip length: 400 above 30 s, 1200 below 3
                // s, 1000 otherwise.
                int maxSide = (endTime - startTime > 30000) ? 400 : 1000;
                if (endTime - startTime < 3000) {
                    maxSide = 1200;
                }
                // A file path is wrapped as a file Uri so that both sources reach the same call.
                // Progress arrives as a fraction on the worker thread and is posted to the main
                // thread, so 0.42 shows as "42%".
                images = VideoUtils.generateThumbs(TrimActivity3.this, videoUri != null? videoUri: Uri.fromFile(new File(videoPath)), startTime, endTime, maxSide, 1000 / fps, new VideoUtils.GenerateThumbObserver() {
                    @Override
                    public void onProgress(float progress) {
                        UIApplication.getApp().postInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                int pr = (int)(progress * 100);
                                if (mProgress != null) {
                                    mProgress.setLabel(pr + "%");
                                }
                            }
                        });

                    }
                });

                // A null or empty result reports failure, and onPostExecute shows the failure
                // label.
                if (images == null || images.size() <= 0) {
                    return false;
                }

                int thumbSize = DataManager.thumbSize();
                for (int i = 0; i < images.size(); ++i) {
                    Bitmap bitmap = images.get(i);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    double ratio = ((double)w) / ((double)h);
                    // The thumbnail keeps the frame's aspect ratio with an area near thumbSize
                    // pixels: height = sqrt(thumbSize / ratio) and width = height * ratio. For
                    // example, a 200x100 frame with a thumbSize of 10000 gives ratio 2, a height
                    // of 70 and a width of 141.
                    double tw = Math.sqrt(thumbSize / ratio);
                    int width = (int)(tw / h * w);
                    int height = (int)tw;
                    Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    thumbs.add(thumb);
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean success) {
                // On success both lists go to the editor and images is cleared once the call
                // returns. On failure the label is replaced and a delayed runnable dismisses the
                // HUD.
                if (success) {
                    GifEditorActivity.startEditVideo(TrimActivity3.this, images, thumbs);
                    images.clear();
                    mProgress.dismiss();
                    mProgress = null;
                    finish();
                }
                else {

                    mProgress.setLabel("Failed, please use video with mp4 format");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                    }, 700);
                }

            }

        }.execute();
    }
    /**
     * Extracts frames by decoding the video directly with an FFmpeg frame grabber instead of
     * VideoUtils, and fills the activity's images and thumbs fields.
     */
    public void generateThumbsWithGrabber() {
        mProgress = KProgressHUD.create(TrimActivity3.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("提取中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        new AsyncTask<Void, Void, Boolean>() {
            boolean thumbCreated = false;
            // Target output size of a frame, first the source size, then corrected for rotation
            // and fitted to maxSide.
            int w;
            int h;
            int ww;
            int wh;
            int currentIndex = 1;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {

                    int fps = DataManager.sharedManager().framePerSecond();
                    int maxSize = 1000;
                    int frameIntervalMs = 1000 / fps;

                    FFMpegInitialier.initFrameGrabber();
                    FFMpegInitialier.initFFmpegFrameGrabber();
                    InputStream inputStream = null;
                    FFmpegFrameGrabber frameGrabber;
                    double frameRate;
                    if (videoUri != null) {
                        // A content URI is read through an input stream, which is closed after the
                        // grabber is released.
                        inputStream = getContentResolver().openInputStream(videoUri);
                        frameGrabber = new FFmpegFrameGrabber(inputStream);
                    }
                    else {
                        frameGrabber = new FFmpegFrameGrabber(videoPath);
                    }

                    // The grabber must be started before its metadata, frame rate, length and
                    // image size are read.
                    frameGrabber.start();
                    int rotation = 0;
                    // Rotation comes from the stream's "rotate" metadata in degrees. 90 and 270
                    // swap width and height so the box fit below uses the displayed orientation.
                    String rotate = frameGrabber.getVideoMetadata("rotate");
                    if (rotate != null) {
                        rotation = Integer.parseInt(rotate);
                    }

                    frameRate = frameGrabber.getFrameRate();
                    int targetFrameRate = DataManager.sharedManager().framePerSecond();

                    int frameStart = 0;
                    int frameEnd = frameGrabber.getLengthInFrames();
                    w = frameGrabber.getImageWidth();
                    h = frameGrabber.getImageHeight();

                    if (rotation == 90 || rotation == 270) {
                        int t = w;
                        w = h;
                        h = t;
                    }

                    int maxSide = 1000;
                    if (endTime - startTime > 30000) {
                        maxSide = 400;
                    }
                    if (endTime - startTime < 3000) {
                        maxSide = 1200;
                    }

                    // The frame is fitted inside a maxSide x maxSide box. For example, 1920x1080
                    // with maxSide 1000 becomes 1000x562.
                    if (w > maxSide) {
                        h = maxSide * h / w;
                        w = maxSide;
                    }
                    // The second check handles tall frames. For example, 1080x1920 with maxSide
                    // 1000 skips the first check and becomes 562x1000 here.
                    if (h > maxSide) {
                        w = maxSide * w / h;
                        h = maxSide;
                    }
                    thumbCreated = false;
                    frameRate = frameGrabber.getFrameRate();
                    int createThumbPerNFrames = Math.max((int)(frameRate / targetFrameRate), 1);
                    // Converts milliseconds to frame indices, so startTime 2000 at 30 fps gives
                    // frame 60. A negative startTime selects the whole video instead.
                    if (startTime >= 0) {
                        frameStart = (int)(startTime / 1000.0 * frameGrabber.getFrameRate());
                        frameEnd = (int)(endTime / 1000.0 * frameGrabber.getFrameRate());
                    }
                    else {
                        startTime = 0;
                        endTime = frameGrabber.getLengthInTime();
                    }
                    HashMap<String, String> map = new HashMap<>();
                    // Records the clip length in whole seconds for analytics, so 9500 ms is sent
                    // as "9".
                    map.put("len", "" + (int)((endTime - startTime) / 1000));
                    MobclickAgent.onEvent(TrimActivity3.this, "video_len", map);
                    frameGrabber.setFrameNumber(frameStart);


                    // The number of source frames per kept frame, at least 1. A 30 fps source with
                    // a target of 10 gives 3.0, so i takes the values 60, 63, 66 and so on.
                    double spf = Math.max(1, frameGrabber.getFrameRate() / (double)targetFrameRate);
                    int firstIdx = frameStart;
                    for (double i = frameStart; i < frameEnd; i += spf) {
                        // skip the frames between the sampled positions
                        for (int j = firstIdx; j < (int)(i - 1); j++) {
                            frameGrabber.grabImage();
                        }
                        Frame f = frameGrabber.grabImage();
                        firstIdx = (int)i;
                        if (f != null) {
                            Bitmap bmp = null;
                            bmp = new AndroidFrameConverter().convert(f);
                            if (bmp != null) {
                                if (rotation != 0) {
                                    bmp = BitmapUtil.rotateBitmap(bmp, rotation);
                                }

                                maxSize = DataManager.maxSize();
                                int thumbSize = DataManager.thumbSize();

                                // Extraction stops once more than 900 frames are held.
                                if (images.size() > 900) {
                                    break;
                                }
                                int width = bmp.getWidth();
                                int height = bmp.getHeight();
                                // Frames with more pixels than the fitted w x h are scaled to
                                // about that area at the same aspect ratio. The original is
                                // recycled only when the scaler returned a new bitmap.
                                if (width * height > w * h) {
                                    double ratio = ((double)width) / ((double)height);
                                    double tw = Math.sqrt((w * h) / ratio);
                                    Bitmap t = Bitmap.createScaledBitmap(bmp, (int)(tw / height * width), (int)tw, true);
                                    if (t != bmp) {
                                        bmp.recycle();
                                    }
                                    bmp = t;

                                    System.gc();

                                    // The thumbnail uses the same area formula as generateThumbs,
                                    // but with thumbSize as the target area.
                                    tw = Math.sqrt(thumbSize / ratio);

                                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, (int)(tw / height * width), (int)tw, true);
                                    thumbs.add(thumb);
                                    images.add(bmp);
                                }
                                else {
                                    images.add(bmp);
                                    double ratio = ((double)width) / ((double)height);
                                    double tw = Math.sqrt(thumbSize / ratio);

                                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, (int)(tw / height * width), (int)tw, true);
                                    thumbs.add(thumb);
                                }

                                double p = i - frameStart;
                                // Progress covers only 0 to 80 percent of the range. With frames
                                // 60 to 360 and i at 210, the label shows 40%.
                                double percent = Math.min(80.0 * p / (frameEnd - frameStart), 100);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgress.setLabel(String.format("%s%d%%", getString(R.string.Extracting), (int)percent));

                                    }
                                });
                            }
                        }
                    }

                    // The grabber is stopped and released before the input stream it reads from is
                    // closed.
                    frameGrabber.stop();
                    frameGrabber.release();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                catch (Exception e) {}
                return true;
            }
            @Override
            protected void onPostExecute(Boolean success) {
                // The editor receives the activity's own lists, and images is cleared after that
                // call returns.
                if (success) {
                    mProgress.dismiss();
                    finish();
                    GifEditorActivity.startEditVideo(TrimActivity3.this, images, thumbs);
                    images.clear();
                }
                else {
                    mProgress.dismiss();
                }
            }

        }.execute();
    }

}
