package com.welbelix.lib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The player behind the editor, re-edit, compress and preview screens. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedImageViewTest {

    // Playback restarted while it runs, as the editor does when a slider is released, still shows
    // one frame per interval; a single frame can be shown again and again.
    @Test
    public void restartKeepsOnePaceAndFramesCanBeShownRepeatedly() throws Exception {
        AnimatedImageView view = new AnimatedImageView(RuntimeEnvironment.getApplication());
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) frames.add(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        view.setImages(frames);
        view.setFrameInterval(100);
        AtomicInteger shown = new AtomicInteger();
        view.observer = shown::incrementAndGet;
        view.startAnimation();
        Thread.sleep(150);
        view.stopAnimation();
        view.startAnimation();
        shown.set(0);
        Thread.sleep(1000);
        view.stopAnimation();
        assertTrue("frames in 1 s: " + shown.get(), shown.get() <= 13);

        Thread.sleep(200);
        view.setImages(frames);
        for (int frame = 1; frame < 3; frame++) {
            view.gotoFrame(frame);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(frames.get(frame), ((BitmapDrawable) view.getDrawable()).getBitmap());
        }
    }
}
