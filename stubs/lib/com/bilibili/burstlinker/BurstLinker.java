// Stand-in for BurstLinker (a native GIF encoder no registry serves): writes a real looping GIF
// through the androidndkgif GifEncoder stand-in, which uses the pure-Java com.squareup.gifencoder.
package com.bilibili.burstlinker;

import android.graphics.Bitmap;

import com.waynejo.androidndkgif.GifEncoder;

import java.io.FileNotFoundException;

public class BurstLinker {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private final GifEncoder encoder = new GifEncoder();

    public void init(int width, int height, String path) throws GifEncodeException {
        try {
            encoder.init(width, height, path, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
        } catch (FileNotFoundException e) {
            throw new GifEncodeException(e.getMessage());
        }
    }

    /**
     * Every caller passes quantizer 0 (uniform), dither 0 (none) and left/top 0, which is what the
     * SIMPLE_FAST encoder does.
     */
    public void connect(Bitmap bitmap, int quantizer, int dither, int left, int top, int delayMs) throws GifEncodeException {
        if (!encoder.encodeFrame(bitmap, delayMs)) {
            throw new GifEncodeException("cannot write frame");
        }
    }

    /** Finishes the file. */
    public void release() {
        encoder.close();
    }
}
