// Host stand-in for the Android-only natives (libgifimage.so) of Fresco's GifImage.
package com.welbelix.host;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.facebook.animated.gif.GifFrame;
import com.facebook.animated.gif.GifImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Host stand-in for the Android-only natives (libgifimage.so) of Fresco's GifImage: the GIF is
 * decoded by Glide's pure-Java StandardGifDecoder into full-canvas frames, so GifImage's own Java
 * code (and Fresco's animated pipeline on top of it) runs on the JVM. Each frame covers the whole
 * canvas and is disposed to background, so no compositing of earlier frames is needed.
 */
@Implements(value = GifImage.class, isInAndroidSdk = false)
public class ShadowGifImage {
    private static final int DISPOSE_TO_BACKGROUND = 2;

    private int width;
    private int height;
    private int loopCount;
    private int sizeInBytes;
    private int[] durations;
    private int[][] frames;

    /** Nothing to load: the natives below are shadowed. */
    @Implementation
    protected static void ensure() {
    }

    @Implementation
    protected static GifImage nativeCreateFromDirectByteBuffer(ByteBuffer buffer, int maxDimensionPx, boolean forceStaticImage) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return decode(data, forceStaticImage);
    }

    static GifImage decode(byte[] data, boolean forceStaticImage) {
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IllegalArgumentException("Failed to decode GIF");
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new com.welbelix.libgif.GifDecoder.SimpleBitmapProvider(), header, ByteBuffer.wrap(data));
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);

        GifImage image = new GifImage();
        ShadowGifImage s = Shadow.extract(image);
        s.width = decoder.getWidth();
        s.height = decoder.getHeight();
        s.loopCount = decoder.getNetscapeLoopCount();
        s.sizeInBytes = data.length;
        s.durations = new int[forceStaticImage ? 1 : decoder.getFrameCount()];
        s.frames = frames(decoder, s.durations);
        return image;
    }

    /** Decodes the first delays.length frames as full-canvas pixels; fills in their delays. */
    static int[][] frames(StandardGifDecoder decoder, int[] delays) {
        int width = decoder.getWidth();
        int height = decoder.getHeight();
        int[][] frames = new int[delays.length][];
        for (int i = 0; i < delays.length; i++) {
            // a fresh decoder stands before frame 0
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            delays[i] = decoder.getDelay(i);
            frames[i] = new int[width * height];
            if (frame != null) {
                frame.getPixels(frames[i], 0, width, 0, 0, width, height);
            }
        }
        return frames;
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
    protected int nativeGetDuration() {
        int sum = 0;
        for (int d : durations) {
            sum += d;
        }
        return sum;
    }

    @Implementation
    protected int nativeGetFrameCount() {
        return frames.length;
    }

    @Implementation
    protected int[] nativeGetFrameDurations() {
        return durations.clone();
    }

    /** Same convention as the native: 0 loops forever, -1 has no loop extension. */
    @Implementation
    protected int nativeGetLoopCount() {
        return loopCount;
    }

    @Implementation
    protected GifFrame nativeGetFrame(int index) {
        GifFrame frame = ReflectionHelpers.callConstructor(GifFrame.class, ClassParameter.from(long.class, 0L));
        ShadowGifFrame f = Shadow.extract(frame);
        f.set(width, height, durations[index], DISPOSE_TO_BACKGROUND, frames[index]);
        return frame;
    }

    @Implementation
    protected int nativeGetSizeInBytes() {
        return sizeInBytes;
    }

    @Implementation
    protected boolean nativeIsAnimated() {
        return frames.length > 1;
    }

    @Implementation
    protected void nativeDispose() {
    }

    @Implementation
    protected void nativeFinalize() {
    }
}
