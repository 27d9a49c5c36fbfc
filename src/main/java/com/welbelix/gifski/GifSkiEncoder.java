package com.welbelix.gifski;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes a GIF of the settings' size. A frame's delay is the gap to the next frame's timestamp,
 * so each frame is held until the next one arrives; the last frame repeats the delay before it.
 */
public class GifSkiEncoder {
    private final GifSkiSettings settings;
    private String path;
    private OutputStream out;
    private GifEncoder encoder;

    private int[] pendingPixels;
    private int pendingPts;
    private int lastDelay = 100;

    public GifSkiEncoder(GifSkiSettings settings) {
        this.settings = settings;
    }

    /**
     * Only records the path; the file is opened with the first frame.
     */
    public void write(String path) {
        this.path = path;
    }

    /**
     * The pixels are copied, so the caller may reuse or recycle bmp afterwards.
     */
    public void addFrameBitmap(int index, int width, int height, Bitmap bmp, int ptsMs, int key) {
        Bitmap frame = bmp;
        if (bmp.getWidth() != settings.width || bmp.getHeight() != settings.height) {
            frame = Bitmap.createScaledBitmap(bmp, settings.width, settings.height, true);
        }
        int[] pixels = new int[settings.width * settings.height];
        frame.getPixels(pixels, 0, settings.width, 0, 0, settings.width, settings.height);
        if (frame != bmp) {
            frame.recycle();
        }

        if (pendingPixels != null) {
            lastDelay = Math.max(10, ptsMs - pendingPts);
            addImage(pendingPixels, lastDelay);
        }
        pendingPixels = pixels;
        pendingPts = ptsMs;
    }

    /**
     * Writes the last frame, finishes the GIF and closes the file.
     */
    public void endAddingFrames() {
        try {
            if (pendingPixels != null) {
                addImage(pendingPixels, lastDelay);
                pendingPixels = null;
            }
            if (encoder != null) {
                encoder.finishEncoding();
                out.close();
                encoder = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void addImage(int[] pixels, int delayMs) {
        try {
            if (encoder == null) {
                out = new BufferedOutputStream(new FileOutputStream(path));
                encoder = new GifEncoder(out, settings.width, settings.height, settings.once ? 1 : 0);
            }
            encoder.addImage(pixels, settings.width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
