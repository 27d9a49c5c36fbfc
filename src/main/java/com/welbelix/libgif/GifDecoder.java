package com.welbelix.libgif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Walks the frames of a GIF one by one. Each frame is the full canvas, composited through Glide's
 * StandardGifDecoder, and every frame is a Bitmap of its own.
 */
public class GifDecoder {
    private StandardGifDecoder decoder;
    private Bitmap currentBitmap;
    private int frameNo = -1;

    public static boolean isGifImage(byte[] data) {
        return data != null && data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
    }

    /**
     * Positions before the first frame: next() moves to frame 0.
     */
    public void setGifImage(byte[] data) {
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        decoder = new StandardGifDecoder(new SimpleBitmapProvider(), header, ByteBuffer.wrap(data));
        currentBitmap = null;
        frameNo = -1;
    }

    /**
     * Decodes only the first frame, which getCurrentBitmap then returns.
     */
    public void setGifImageAsStaticImage(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            setGifImage(out.toByteArray());
            next();
        } catch (IOException e) {
            decoder = null;
            currentBitmap = null;
        }
    }

    /**
     * Moves to the next frame; null after the last one.
     */
    public GifFrame next() {
        if (decoder == null || frameNo + 1 >= decoder.getFrameCount()) {
            currentBitmap = null;
            return null;
        }
        decoder.advance();
        frameNo++;
        currentBitmap = decoder.getNextFrame();

        GifFrame frame = new GifFrame();
        frame.frameNo = frameNo;
        frame.delay = decoder.getDelay(frameNo);
        return frame;
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    /**
     * New bitmaps and arrays on every request. Nothing is recycled on release, because the
     * decoded frames are handed out to the caller.
     */
    public static class SimpleBitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
