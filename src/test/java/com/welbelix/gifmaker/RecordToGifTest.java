/*
 * Drives the camera screen that Home starts for recording: a touch held for two seconds of looper
 * time records a clip, the camera's result is passed back to Home, and Home opens the GIF editor
 * with frames taken from that clip.
 */
package com.welbelix.gifmaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Home → record → hold and release the button → the editor with the recorded frames. */
@RunWith(RobolectricTestRunner.class)
public class RecordToGifTest {

    @Test
    public void holdingTheButtonRecordsAClipThatOpensTheEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.recordGif();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CameraxActivity camera = Robolectric.buildActivity(CameraxActivity.class, request).setup().get();

        View button = camera.findViewById(R.id.button_start);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper by two seconds sets the clip length, and the 20-frame check
        // below depends on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Waits until the camera finishes, by which point its result code and intent are set.
        GifCompressTest.waitFor(camera::isFinishing);

        // Clearing the queue means the activity found next is the one Home starts in reaction to
        // the result.
        shadowOf(main).clearNextStartedActivities();
        // Hands Home the camera's result code and intent under the original request.
        shadowOf(main).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        GifCompressTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GifEditorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // 2 s recorded, extracted at the default 10 frames per second
        assertEquals(20, VideoToGifTest.frames().size());

        // the camera's own opener asks for the same result
        CameraxActivity.openCamera(main);
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
