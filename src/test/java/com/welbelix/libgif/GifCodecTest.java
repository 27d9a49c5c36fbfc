/*
 * Round-trips three solid-colour frames through the app's two GIF encoders, GifSkiEncoder and
 * NativeDecoder's encoder, and reads them back with the app's GifDecoder. Each test checks frame
 * count, size, colour within 8 per channel and each frame's delay. The public static helpers
 * decode, assertColor and reds are shared with the gifmaker tests for reading frames and measuring
 * colour.
 */
package com.welbelix.libgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welbelix.gifski.GifSkiEncoder;
import com.welbelix.gifski.GifSkiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {
    /**
     * Opaque red, green and blue in ARGB; frame i is filled with COLORS[i].
     */
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    /** Decodes a GIF file with the app's GifDecoder: the frames and their delays. */
    public static List<Bitmap> decode(File file, List<Integer> delays) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        assertTrue(GifDecoder.isGifImage(data));
        GifDecoder decoder = new GifDecoder();
        decoder.setGifImage(data);
        List<Bitmap> frames = new ArrayList<>();
        GifFrame frame;
        // next() yields frames until null. frameNo must equal the list position, so frames come
        // out in order without gaps, and getCurrentBitmap is read after each next().
        while ((frame = decoder.next()) != null) {
            assertEquals(frames.size(), frame.frameNo);
            frames.add(decoder.getCurrentBitmap());
            if (delays != null) delays.add(frame.delay);
        }
        return frames;
    }

    /** Each of red, green and blue within tolerance of the expected. */
    public static void assertColor(int expected, int actual, int tolerance) {
        // Shifts 0, 8 and 16 pick blue, green and red, and alpha is not compared. For example,
        // 0xFFFF0000 against 0xFFC41A10 gives diffs 16, 26 and 59.
        for (int shift = 0; shift < 24; shift += 8) {
            int diff = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
            assertTrue(String.format("%08x vs %08x", expected, actual), diff <= tolerance);
        }
    }

    /** How many red pixels (R over 200, G and B under 80) lie in the rectangle, and their mean x and y. */
    public static int[] reds(Bitmap frame, int left, int top, int right, int bottom) {
        int n = 0, sx = 0, sy = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = frame.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80) {
                    n++; sx += x; sy += y;
                }
            }
        }
        // Integer division truncates the means; with no red pixel both means are -1.
        return n == 0 ? new int[]{0, -1, -1} : new int[]{n, sx / n, sy / n};
    }

    @Test
    public void gifskiWritesFramesInOrderWithDelaysFromTimestamps() throws Exception {
        GifSkiSettings settings = new GifSkiSettings();
        settings.width = 20;
        settings.height = 10;
        File out = File.createTempFile("ski", ".gif");
        GifSkiEncoder encoder = new GifSkiEncoder(settings);
        // The output path is set before any frame is added.
        encoder.write(out.getPath());
        // One bitmap reused for every frame, as the editor does.
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < COLORS.length; i++) {
            bmp.eraseColor(COLORS[i]);
            // The fifth argument, i * 120, gives frame times 0, 120 and 240 ms, and each frame
            // reads back with a 120 ms delay, the last included.
            encoder.addFrameBitmap(i, 20, 10, bmp, i * 120, i ^ 1793);
        }
        encoder.endAddingFrames();
        bmp.recycle();

        List<Integer> delays = new ArrayList<>();
        List<Bitmap> frames = decode(out, delays);
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(20, frames.get(i).getWidth());
            assertEquals(10, frames.get(i).getHeight());
            assertColor(COLORS[i], frames.get(i).getPixel(5, 5), 8);
            assertEquals(120, (int) delays.get(i));
        }
        // Distinct Bitmap objects show the decoder does not hand back one shared bitmap for every
        // frame.
        assertNotSame(frames.get(0), frames.get(1));
    }

    @Test
    public void nativeEncoderTakesRgbaBytes() throws Exception {
        File out = File.createTempFile("native", ".gif");
        NativeDecoder decoder = new NativeDecoder();
        // The 160 passed here comes back as every frame's delay on decoding.
        long handle = decoder.createEncoder(out.getPath(), 160, 0);
        for (int color : COLORS) {
            // 8x4 pixels at 4 bytes each is 128 bytes, in R, G, B, A order taken from the ARGB int
            // by shifting.
            byte[] rgba = new byte[8 * 4 * 4];
            for (int p = 0; p < rgba.length; p += 4) {
                rgba[p] = (byte) (color >> 16);
                rgba[p + 1] = (byte) (color >> 8);
                rgba[p + 2] = (byte) color;
                rgba[p + 3] = (byte) 0xFF;
            }
            decoder.addFrame(handle, rgba, rgba.length, 8, 4);
        }
        decoder.finish(handle);

        List<Integer> delays = new ArrayList<>();
        List<Bitmap> frames = decode(out, delays);
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(8, frames.get(i).getWidth());
            assertColor(COLORS[i], frames.get(i).getPixel(1, 1), 8);
            assertEquals(160, (int) delays.get(i));
        }

        // The still-image reading (BitmapUtil) gets the first frame; data that is no GIF is refused.
        GifDecoder still = new GifDecoder();
        still.setGifImageAsStaticImage(new java.io.FileInputStream(out));
        assertColor(COLORS[0], still.getCurrentBitmap().getPixel(0, 0), 8);
        assertFalse(GifDecoder.isGifImage(null));
        // Null and a bare three-byte signature both give false rather than throwing.
        assertFalse(GifDecoder.isGifImage(new byte[]{'G', 'I', 'F'}));
    }
}
