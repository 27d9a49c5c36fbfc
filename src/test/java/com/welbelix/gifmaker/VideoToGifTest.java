/*
 * Builds mp4 clips with JavaCV's FFmpegFrameRecorder and sends them down the app's video path:
 * MediaStore entry, MainActivity.pickVideo, then GifEditorActivity directly or TrimActivity3
 * first. Frames handed to the editor are read by reflection from GifEditorActivity's static
 * g_images and checked for count, colour and orientation. The trim-screen tests cover thumbnails,
 * the time label, playback, dragging the left range thumb, the OK button, refusing a 125-second
 * range and opening with no video. Waiting uses GifCompressTest.waitFor, and media insertion and
 * picking use GifEditorFlowTest helpers.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelix.lib.VideoUtils;
import com.welbelix.libgif.GifCodecTest;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

/** Home → pick a video → frames in the editor, through the trim screen for longer clips. */
@RunWith(RobolectricTestRunner.class)
public class VideoToGifTest {

    /** An mp4, red for its first second, then green; displayRotation -90 makes a phone-style portrait clip. */
    static File makeVideo(String name, int seconds, int fps, int w, int h, double displayRotation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The last constructor argument is the audio channel count, so 0 records video only.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, w, h, 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(fps);
        recorder.setDisplayRotation(displayRotation);
        recorder.start();
        // One 3-channel 8-bit frame buffer is reused for every frame; its bytes run B, G, R, so
        // channel 2 is red and channel 1 is green.
        Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int i = 0; i < seconds * fps; i++) {
            for (int k = 0; k < pixels.capacity(); k++) {
                // Frame i is red while i < fps and green after. With fps 10, frames 0–9 set the
                // bytes at k % 3 == 2 and later frames set those at k % 3 == 1.
                pixels.put(k, (byte) (k % 3 == (i < fps ? 2 : 1) ? 255 : 0)); // B, G, R
            }
            recorder.record(frame);
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** The frames handed to the editor. */
    static List<Bitmap> frames() {
        // Returns the static list itself, so each call reads whatever the editor was last handed.
        return ReflectionHelpers.getStaticField(GifEditorActivity.class, "g_images");
    }

    /** Puts the video in MediaStore, then picks it on Home's video button path. */
    private MainActivity pickVideo(File video) throws Exception {
        // The raw file bytes go into MediaStore under the file's name, and the READ_MEDIA
        // permissions are granted before the activity is built.
        GifEditorFlowTest.addMedia(video.getName(), "video/mp4", Files.readAllBytes(video.toPath()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.pickVideo();
        GifEditorFlowTest.pick(main, 0);
        return main;
    }

    /**
     * Waits for any started activity, pops it from the shadow's queue and checks that it targets
     * cls; the returned intent can build the next screen.
     */
    private static Intent nextStarted(android.app.Activity activity, Class<?> cls) throws InterruptedException {
        GifCompressTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void shortClipGoesStraightToTheEditorAtTheFpsSetting() throws Exception {
        // The fps setting is 5, half the clip's 10, so 3 s give 15 frames, one every 200 ms.
        DataManager.sharedManager().setFramePerSecond(5);
        MainActivity main = pickVideo(makeVideo("short.mp4", 3, 10, 160, 120, 0));

        nextStarted(main, GifEditorActivity.class);
        // 3 s at 5 frames per second, red then green (video coding shifts colours a little)
        assertEquals(15, frames().size());
        Bitmap frame = frames().get(0);
        GifCodecTest.assertColor(0xFFFF0000, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), 59);
        GifCodecTest.assertColor(0xFF00FF00, frames().get(14).getPixel(frame.getWidth() / 2, frame.getHeight() / 2), 59);
    }

    @Test
    public void longClipIsTrimmedThenItsRangeGoesToTheEditor() throws Exception {
        DataManager.sharedManager().setFramePerSecond(5);
        // A 10-second clip takes the trim-screen route; rotation -90 makes it a portrait clip.
        MainActivity main = pickVideo(makeVideo("long.mp4", 10, 10, 160, 120, -90));

        // Robolectric does not launch started activities, so the trim screen is built from the
        // intent Home started.
        TrimActivity3 trim = Robolectric.buildActivity(TrimActivity3.class, nextStarted(main, TrimActivity3.class))
                .setup().get();
        ViewGroup strip = trim.findViewById(R.id.thumb_container);
        GifCompressTest.waitFor(() -> strip.getChildCount() > 0);
        // the thumbnails of a portrait clip are upright
        Bitmap thumb = ((BitmapDrawable) ((ImageView) strip.getChildAt(0)).getDrawable()).getBitmap();
        // The recorded frames are 160x120 landscape, so a taller-than-wide thumbnail shows the
        // display rotation was applied.
        assertTrue(thumb.getHeight() > thumb.getWidth());
        TextView label = trim.findViewById(R.id.textTimeSelection);
        assertEquals("00:00 - 00:10 (10.0s)", label.getText().toString());

        // it plays
        assertTrue(trim.playerView.isPlaying());
        int before = trim.playerView.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        int played = trim.playerView.getCurrentPosition() - before;
        // After 1.5 s of fake looper time the position must have moved at least 1500 and under
        // 1700 ms.
        assertTrue("played " + played, played >= 1500 && played < 1700);

        // dragging the left thumb a quarter of the way moves the range start and seeks there
        VideoRangeSlider slider = trim.findViewById(R.id.range_slider);
        View left = slider.findViewById(R.id.left_thumb);
        float x = left.getLeft() + left.getWidth() / 2f;
        // quarter is the pixel distance from value 0 to value 25 on the slider. On a 10 s clip
        // that is about 2500 ms, which is why start is checked between 2000 and 3000.
        float quarter = (float) (slider.positionForValue(25) - slider.positionForValue(0));
        touch(slider, MotionEvent.ACTION_DOWN, x);
        touch(slider, MotionEvent.ACTION_MOVE, x + quarter);
        touch(slider, MotionEvent.ACTION_UP, x + quarter);
        long start = TrimActivity3.startTime;
        assertTrue(start > 2000 && start < 3000);
        // The player must sit within 1 ms of the new start. The label's first 13 characters are
        // its "mm:ss - mm:ss" part.
        assertEquals(start, trim.playerView.getCurrentPosition(), 1);
        assertEquals(TrimVideoUtils.stringForTime((int) start) + " - 00:10", label.getText().toString().substring(0, 13));

        trim.findViewById(R.id.btn_ok).performClick();
        nextStarted(trim, GifEditorActivity.class);
        // Frames cover only start to 10000 ms at 200 ms each, within one frame: start 2500 gives
        // 37.5, so 37 or 38 pass. The frames must stay portrait, and the trim screen must finish.
        assertEquals((10000 - start) / 200.0, frames().size(), 1);
        assertTrue(frames().get(0).getHeight() > frames().get(0).getWidth());
        assertTrue(trim.isFinishing());
    }

    /**
     * Sends one event at y 10 whose down time and event time are both now.
     */
    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void rangeOver121sIsRefused() throws Exception {
        // 125 s at 1 fps and 64x48 keeps the file small while still giving a range the OK button
        // refuses.
        File video = makeVideo("over.mp4", 125, 1, 64, 48, 0);
        // The trim screen is opened directly with a "path" extra rather than through Home.
        TrimActivity3 trim = Robolectric.buildActivity(TrimActivity3.class,
                new Intent(RuntimeEnvironment.getApplication(), TrimActivity3.class).putExtra("path", video.getPath()))
                .setup().get();
        ViewGroup strip = trim.findViewById(R.id.thumb_container);
        // OK is pressed only once thumbnails exist, after the video has been read.
        GifCompressTest.waitFor(() -> strip.getChildCount() > 0);

        trim.findViewById(R.id.btn_ok).performClick();
        // idle() lets the toast show before its text is read; no activity may have been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(trim.getString(R.string.Video_is_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trim).getNextStartedActivity());
    }

    /** A length that cannot be read is -1, which sends the file to the trim screen. */
    @Test
    public void videoLengthIsMinusOneForNonVideo() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.mp4");
        // The file has an .mp4 name but text content.
        Files.write(text.toPath(), "not a video".getBytes());
        assertEquals(-1, VideoUtils.getVideoLenMs(RuntimeEnvironment.getApplication(), Uri.fromFile(text)));
    }

    /** Without a "path" or "uri" extra the trim screen used to crash on open and on destroy. */
    @Test
    public void trimScreenWithoutAVideoDoesNotCrash() {
        // setup() then destroy() runs the whole lifecycle with no extras; the test passes if
        // nothing throws.
        Robolectric.buildActivity(TrimActivity3.class).setup().destroy();
    }
}
