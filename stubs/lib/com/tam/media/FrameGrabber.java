// Stand-in for com.tam.media's FrameGrabber (a MediaCodec frame decoder), which no registry serves:
// frames at the asked times, upright and at the target size, decoded with FFmpeg (javacv).
package com.tam.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.IOException;
import java.io.InputStream;

public class FrameGrabber {

    private Context mContext;
    private Uri mUri;
    private int mTargetWidth;
    private int mTargetHeight;
    private InputStream mStream;
    private FFmpegFrameGrabber mGrabber;
    private final AndroidFrameConverter mConverter = new AndroidFrameConverter();
    private int mRotation;

    public void setDataSource(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    public void setTargetSize(int width, int height) {
        mTargetWidth = width;
        mTargetHeight = height;
    }

    public void init() throws IOException {
        mStream = mContext.getContentResolver().openInputStream(mUri);
        mGrabber = new FFmpegFrameGrabber(mStream);
        mGrabber.start();
        mRotation = (360 - (int) Math.round(mGrabber.getDisplayRotation() + 720) % 360) % 360;
    }

    // null once timeUs is past the end
    public Bitmap getFrameAtTime(long timeUs, boolean firstRequest) throws IOException {
        if (timeUs >= mGrabber.getLengthInTime()) {
            return null;
        }
        mGrabber.setTimestamp(timeUs);
        Bitmap bitmap = mConverter.convert(mGrabber.grabImage());
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(mRotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        return Bitmap.createScaledBitmap(bitmap, mTargetWidth, mTargetHeight, true);
    }

    public void release() throws IOException {
        mGrabber.release();
        mStream.close();
    }
}
