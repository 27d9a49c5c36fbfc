// Host stand-in for the Android-only natives (libgifimage.so) of Fresco's GifFrame.
package com.welbelix.host;

import android.graphics.Bitmap;

import com.facebook.animated.gif.GifFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the Android-only natives of Fresco's GifFrame: one full-canvas frame decoded by
 * ShadowGifImage, rendered into a Bitmap with setPixels.
 */
@Implements(value = GifFrame.class, isInAndroidSdk = false)
public class ShadowGifFrame {
    private int width;
    private int height;
    private int durationMs;
    private int disposalMode;
    private int[] pixels;

    void set(int width, int height, int durationMs, int disposalMode, int[] pixels) {
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.disposalMode = disposalMode;
        this.pixels = pixels;
    }

    /** Scales the frame to w x h (nearest pixel) into the top-left corner of the bitmap. */
    @Implementation
    protected void nativeRenderFrame(int w, int h, Bitmap bitmap) {
        w = Math.min(w, bitmap.getWidth());
        h = Math.min(h, bitmap.getHeight());
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = pixels[(y * height / h) * width + x * width / w];
            }
        }
        bitmap.setPixels(out, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected int nativeGetDurationMs() {
        return durationMs;
    }

    @Implementation
    protected int nativeGetWidth() {
        return width;
    }

    @Implementation
    protected int nativeGetHeight() {
        return height;
    }

    @Implementation
    protected int nativeGetXOffset() {
        return 0;
    }

    @Implementation
    protected int nativeGetYOffset() {
        return 0;
    }

    @Implementation
    protected int nativeGetDisposalMode() {
        return disposalMode;
    }

    @Implementation
    protected int nativeGetTransparentPixelColor() {
        return 0;
    }

    @Implementation
    protected boolean nativeHasTransparency() {
        return true;
    }

    @Implementation
    protected void nativeDispose() {
    }

    @Implementation
    protected void nativeFinalize() {
    }
}
