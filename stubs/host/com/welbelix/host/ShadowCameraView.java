// Host stand-in for the camera device behind CameraView (com.otaliastudios.cameraview).
package com.welbelix.host;

import android.os.SystemClock;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.size.Size;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Host stand-in for the camera device behind CameraView: the host has no camera, so open/close
 * only track the state and never reach the camera engine. takeVideo starts a real mp4 at the file
 * (javacv's FFmpegFrameRecorder); stopVideo writes the frames a camera would have seen while
 * recording (a moving bar, 30 per second) and hands the file to the listeners through
 * CameraView's own dispatch.
 */
@Implements(value = CameraView.class, isInAndroidSdk = false)
public class ShadowCameraView extends ShadowViewGroup {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FPS = 30;

    @RealObject
    private CameraView realView;
    private boolean opened;
    private File file;
    private FFmpegFrameRecorder recorder;
    private long startedAt;

    @Implementation
    protected void open() {
        opened = true;
    }

    @Implementation
    protected void close() {
        opened = false;
    }

    @Implementation
    protected void destroy() {
        // Only clears the flag; CameraView's own destroy also removes its listeners and frame
        // processors, which stay registered here.
        opened = false;
    }

    @Implementation
    protected boolean isOpened() {
        return opened;
    }

    @Implementation
    protected boolean isTakingVideo() {
        return recorder != null;
    }

    @Implementation
    protected void takeVideo(File file) throws Exception {
        FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, 0);
        r.setFormat("mp4");
        r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        r.setFrameRate(FPS);
        r.start();
        this.file = file;
        recorder = r;
        startedAt = SystemClock.uptimeMillis();
        dispatch("dispatchOnVideoRecordingStart");
    }

    @Implementation
    protected void stopVideo() throws Exception {
        if (recorder == null) {
            return;
        }
        // Frame count follows elapsed time: 2000 ms gives 2000 * 30 / 1000 = 60 frames, and under
        // 34 ms gives 0, raised to 1.
        int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - startedAt) * FPS / 1000);
        Frame frame = new Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int i = 0; i < frames; i++) {
            int bar = i * 8 % WIDTH;
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int at = y * frame.imageStride + x * 3;
                    boolean inBar = x >= bar && x < bar + 32;
                    pixels.put(at, (byte) (inBar ? 255 : 40));
                    pixels.put(at + 1, (byte) (inBar ? 255 : i * 4));
                    pixels.put(at + 2, (byte) (inBar ? 255 : 120));
                }
            }
            recorder.record(frame);
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        dispatch("dispatchOnVideoRecordingEnd");

        VideoResult.Stub stub = ReflectionHelpers.callConstructor(VideoResult.Stub.class);
        stub.file = file;
        stub.size = new Size(WIDTH, HEIGHT);
        stub.videoFrameRate = FPS;
        // Always REASON_USER; CameraView reports max-duration or max-size ends, limits this stub
        // never applies.
        stub.endReason = VideoResult.REASON_USER;
        dispatch("dispatchOnVideoTaken", ClassParameter.from(VideoResult.Stub.class, stub));
    }

    private void dispatch(String method, ClassParameter<?>... args) {
        Object callbacks = ReflectionHelpers.getField(realView, "mCameraCallbacks");
        ReflectionHelpers.callInstanceMethod(callbacks, method, args);
    }
}
