// Stand-in for ffmpegrecorder's RecordProgressBar (com.github.crazyorr.ffmpegrecorder), which no
// registry serves: a bar that fills over the running time after start() and clears on stop().
package com.github.crazyorr.ffmpegrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class RecordProgressBar extends View {

    private final Paint mPaint = new Paint();
    private int mRunningTime = 10;
    private long mStartTime;
    private boolean mRunning = false;

    public RecordProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xffff3b30);
    }

    // seconds for the bar to fill
    public void setRunningTime(int runningTime) {
        mRunningTime = runningTime;
    }

    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        float done = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (mRunningTime * 1000f));
        canvas.drawRect(0, 0, getWidth() * done, getHeight(), mPaint);
        if (done < 1f) {
            postInvalidateDelayed(50);
        }
    }
}
