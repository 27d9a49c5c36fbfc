package com.welbelix.libgif;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * GIF encoder behind a handle: createEncoder, one addFrame per frame, finish. The canvas size is
 * that of the first frame; every frame has it.
 */
public class NativeDecoder {
    private static class Encoder {
        String path;
        int delayMs;
        int loopCount;
        OutputStream out;
        GifEncoder gifEncoder;
    }

    private static final HashMap<Long, Encoder> encoders = new HashMap<>();
    private static long nextHandle = 1;

    /**
     * delayMs is each frame's delay, loopCount the GIF's loop count (0 loops forever).
     */
    public long createEncoder(String path, int delayMs, int loopCount) {
        Encoder encoder = new Encoder();
        encoder.path = path;
        encoder.delayMs = delayMs;
        encoder.loopCount = loopCount;
        synchronized (encoders) {
            long handle = nextHandle++;
            encoders.put(handle, encoder);
            return handle;
        }
    }

    /**
     * pixels holds length bytes of width x height pixels, 4 bytes each in R, G, B, A order.
     */
    public boolean addFrame(long handle, byte[] pixels, int length, int width, int height) {
        Encoder encoder;
        synchronized (encoders) {
            encoder = encoders.get(handle);
        }
        try {
            if (encoder.gifEncoder == null) {
                encoder.out = new BufferedOutputStream(new FileOutputStream(encoder.path));
                encoder.gifEncoder = new GifEncoder(encoder.out, width, height, encoder.loopCount);
            }
            int[] rgb = new int[width * height];
            for (int i = 0; i < rgb.length; i++) {
                int p = i * 4;
                rgb[i] = 0xFF000000 | (pixels[p] & 0xFF) << 16 | (pixels[p + 1] & 0xFF) << 8 | (pixels[p + 2] & 0xFF);
            }
            encoder.gifEncoder.addImage(rgb, width, new ImageOptions().setDelay(encoder.delayMs, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Completes and closes the file.
     */
    public void finish(long handle) {
        Encoder encoder;
        synchronized (encoders) {
            encoder = encoders.remove(handle);
        }
        if (encoder.gifEncoder == null) {
            return;
        }
        try {
            encoder.gifEncoder.finishEncoding();
            encoder.out.close();
        } catch (IOException e) {
        }
    }
}
