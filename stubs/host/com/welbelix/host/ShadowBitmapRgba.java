// Host stand-in for a device's ARGB_8888 Bitmap memory in copyPixelsToBuffer / copyPixelsFromBuffer
// with a ByteBuffer: the bytes R, G, B, A per pixel, premultiplied as a device keeps them (javacv's
// AndroidFrameConverter and the app's TextGifInfo rely on that order). Robolectric gives A, R, G, B
// in LEGACY graphics and the host's native order (B, G, R, A on x86_64) in NATIVE graphics. Other
// configs and buffers keep Robolectric's behaviour.
package com.welbelix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ShadowBitmapRgba {

    /** Writes the pixels as R, G, B, A bytes; false (nothing written) for another config or buffer. */
    static boolean copyTo(Bitmap bitmap, Buffer dst) {
        if (!(dst instanceof ByteBuffer) || bitmap.getConfig() != Bitmap.Config.ARGB_8888) return false;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer bytes = (ByteBuffer) dst;
        boolean premultiplied = bitmap.isPremultiplied();
        for (int p : pixels) {
            int a = premultiplied ? p >>> 24 : 255;
            bytes.put((byte) ((p >> 16 & 0xff) * a / 255)).put((byte) ((p >> 8 & 0xff) * a / 255))
                    .put((byte) ((p & 0xff) * a / 255)).put((byte) (p >>> 24));
        }
        return true;
    }

    /** Reads R, G, B, A bytes into the pixels; false (nothing read) for another config or buffer. */
    static boolean copyFrom(Bitmap bitmap, Buffer src) {
        if (!(src instanceof ByteBuffer) || bitmap.getConfig() != Bitmap.Config.ARGB_8888) return false;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        ByteBuffer bytes = (ByteBuffer) src;
        boolean premultiplied = bitmap.isPremultiplied();
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes.get() & 0xff, g = bytes.get() & 0xff, b = bytes.get() & 0xff, a = bytes.get() & 0xff;
            if (premultiplied && a > 0 && a < 255) {
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return true;
    }

    @Implements(value = Bitmap.class, isInAndroidSdk = false, shadowPicker = Picker.class)
    public static class Legacy extends ShadowLegacyBitmap {
        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            if (!copyTo(realBitmap, dst)) super.copyPixelsToBuffer(dst);
        }

        @Implementation
        protected void copyPixelsFromBuffer(Buffer src) {
            if (!copyFrom(realBitmap, src)) super.copyPixelsFromBuffer(src);
        }
    }

    @Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, shadowPicker = Picker.class,
            callNativeMethodsByDefault = true)
    public static class Native extends ShadowNativeBitmap {
        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            if (!copyTo(realBitmap, dst)) reflector(PixelBufferReflector.class, realBitmap).copyPixelsToBuffer(dst);
        }

        @Implementation
        protected void copyPixelsFromBuffer(Buffer src) {
            if (!copyFrom(realBitmap, src)) reflector(PixelBufferReflector.class, realBitmap).copyPixelsFromBuffer(src);
        }
    }

    @ForType(Bitmap.class)
    interface PixelBufferReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);

        @Direct
        void copyPixelsFromBuffer(Buffer src);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(Legacy.class, Native.class);
        }
    }
}
