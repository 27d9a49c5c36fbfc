// Stand-in for ijkplayer's example IjkVideoView (tv.danmaku.ijk.media.example), which no registry
// serves: a view that plays a video on a clock. Setting the source opens it with FFmpeg (javacv),
// so the duration is known at once; the frame at the current position is shown when the source is
// set, on seek and on pause.
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.File;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Imitates a player with a clock. Setting the source opens it with FFmpeg at once, and only
 * setting the source, seeking, pausing or reaching the end draws one still frame into an
 * ImageView. The real ijkplayer view prepares asynchronously and renders moving video with sound.
 * The rendering-start info is posted with a null player instead of a player instance.
 */
public class IjkVideoView extends FrameLayout {

    private final ImageView mFrameView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AndroidFrameConverter mConverter = new AndroidFrameConverter();
    private InputStream mStream;
    private FFmpegFrameGrabber mGrabber;
    private int mRotation = 0;
    private int mDuration = -1;
    // position in ms at mClockStart
    private int mPosition = 0;
    private long mClockStart = 0;
    private boolean mPlaying = false;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrameView = new ImageView(context);
        mFrameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.fromFile(new File(path)));
    }

    public void setVideoURI(Uri uri) {
        stopPlayback();
        try {
            mStream = getContext().getContentResolver().openInputStream(uri);
            mGrabber = new FFmpegFrameGrabber(mStream);
            mGrabber.start();
            mDuration = (int) (mGrabber.getLengthInTime() / 1000);
            mRotation = (360 - (int) Math.round(mGrabber.getDisplayRotation() + 720) % 360) % 360;
        } catch (Exception e) {
            stopPlayback();
            return;
        }
        mPosition = 0;
        showFrame();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(null, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        if (mPlaying) {
            int pos = mPosition + (int) (SystemClock.uptimeMillis() - mClockStart);
            if (pos < mDuration) {
                return pos;
            }
            // playback completed
            mPlaying = false;
            mPosition = mDuration;
            showFrame();
        }
        return mPosition;
    }

    public boolean isPlaying() {
        getCurrentPosition();
        return mPlaying;
    }

    public void start() {
        // A start call made before a source is open is dropped here, whereas the real view
        // remembers it and starts once prepared.
        if (mDuration <= 0 || isPlaying()) {
            return;
        }
        // starting after completion plays from the beginning
        if (mPosition >= mDuration) {
            mPosition = 0;
        }
        mClockStart = SystemClock.uptimeMillis();
        mPlaying = true;
    }

    public void pause() {
        if (isPlaying()) {
            mPosition = getCurrentPosition();
            mPlaying = false;
            showFrame();
        }
    }

    public void seekTo(int msec) {
        mPosition = Math.max(0, Math.min(msec, mDuration));
        mClockStart = SystemClock.uptimeMillis();
        showFrame();
    }

    public void stopPlayback() {
        mPlaying = false;
        mDuration = -1;
        mPosition = 0;
        if (mGrabber != null) {
            try {
                mGrabber.release();
                mStream.close();
            } catch (Exception e) {
            }
            mGrabber = null;
            mStream = null;
        }
    }

    private void showFrame() {
        try {
            mGrabber.setTimestamp(Math.min(mPosition, mDuration - 1) * 1000L);
            Bitmap bitmap = mConverter.convert(mGrabber.grabImage());
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(mRotation);
            mFrameView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
        } catch (Exception e) {
        }
    }
}
