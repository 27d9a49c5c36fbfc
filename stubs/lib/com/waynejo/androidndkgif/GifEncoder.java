// Stand-in for androidndkgif's GifEncoder (a native GIF encoder no registry serves): writes a real
// looping GIF through the served pure-Java com.squareup.gifencoder.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST,
        ENCODING_TYPE_NORMAL_LOW_MEMORY
    }

    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private EncodingType type;

    /** The pure-Java encoder runs on the caller's thread, so the count is not used. */
    public void setThreadCount(int threadCount) {
    }

    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        this.type = type;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            // 0 loops = loop forever
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** Copies the bitmap's pixels at once, so the caller may reuse the bitmap for the next frame. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ImageOptions options = new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS);
        if (type == EncodingType.ENCODING_TYPE_SIMPLE_FAST) {
            // fast: uniform palette, no dithering; otherwise median cut with Floyd-Steinberg
            options.setColorQuantizer(UniformQuantizer.INSTANCE).setDitherer(NearestColorDitherer.INSTANCE);
        }
        try {
            encoder.addImage(pixels, w, options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Finishes and closes the file before returning. */
    public void close() {
        try {
            encoder.finishEncoding();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
