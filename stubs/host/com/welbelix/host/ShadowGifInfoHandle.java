// Host stand-in for the Android-only natives (libpl_droidsonroids_gif.so) of android-gif-drawable's GifInfoHandle.
package com.welbelix.host;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Host stand-in for the natives of android-gif-drawable's GifInfoHandle, as used by
 * GifDrawable(byte[]): the GIF is decoded by Glide's pure-Java StandardGifDecoder into full-canvas
 * frames, and GifDrawable's own Java code (getDuration, getNumberOfFrames, seekToFrameAndGet) runs
 * on top of them. The drawable does not animate by itself here (renderFrame asks for no next frame).
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private int width;
    private int height;
    private int[] delays = new int[0];
    private int[][] frames = new int[0][];
    private int current;
    private boolean recycled;

    /** The native library is not loaded: the natives below are shadowed. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(byte[] bytes) throws IOException {
        StandardGifDecoder decoder = new StandardGifDecoder(new com.welbelix.libgif.GifDecoder.SimpleBitmapProvider());
        if (decoder.read(bytes) != GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
            throw new IOException("Failed to decode GIF");
        }
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        width = decoder.getWidth();
        height = decoder.getHeight();
        delays = new int[decoder.getFrameCount()];
        frames = ShadowGifImage.frames(decoder, delays);
    }

    @Implementation
    protected synchronized int getWidth() {
        return width;
    }

    @Implementation
    protected synchronized int getHeight() {
        return height;
    }

    @Implementation
    protected synchronized int getNumberOfFrames() {
        return frames.length;
    }

    @Implementation
    protected synchronized int getDuration() {
        int sum = 0;
        for (int d : delays) {
            sum += d;
        }
        return sum;
    }

    @Implementation
    protected synchronized int getFrameDuration(int index) {
        return delays[index];
    }

    @Implementation
    protected synchronized int getCurrentFrameIndex() {
        return current;
    }

    @Implementation
    protected synchronized boolean isOpaque() {
        return false;
    }

    @Implementation
    protected synchronized boolean isRecycled() {
        return recycled;
    }

    @Implementation
    protected synchronized void recycle() {
        recycled = true;
    }

    /** Draws the current frame; -1 = no next frame is scheduled. */
    @Implementation
    protected synchronized long renderFrame(Bitmap buffer) {
        seekToFrame(current, buffer);
        return -1;
    }

    @Implementation
    protected synchronized void seekToFrame(int index, Bitmap buffer) {
        current = index;
        buffer.setPixels(frames[index], 0, width, 0, 0, width, height);
    }
}
