package com.welbelix.gifski;

import android.graphics.Bitmap;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.HashMultiset;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Writes a GIF of the settings' size. A frame's delay is the gap to the next frame's timestamp,
 * so each frame is held until the next one arrives; the last frame repeats the delay before it.
 * A quality below 100 gives fewer colours.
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
            Image image = Image.fromRgb(pixels, settings.width);
            if (settings.quality < 100) {
                // Below 100 the frame keeps that share of a GIF's 256 colours (20 keeps 51), so
                // the file is smaller.
                HashMultiset<Color> colors = new HashMultiset<Color>();
                for (int i = 0; i < image.getNumPixels(); i++) {
                    colors.add(image.getColor(i));
                }
                Set<Color> palette = MedianCutQuantizer.INSTANCE.quantize(colors, Math.max(2, 256 * settings.quality / 100));
                image = NearestColorDitherer.INSTANCE.dither(image, palette);
            }
            encoder.addImage(image, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
