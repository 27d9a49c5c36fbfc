/*
 * Plays a list of bitmaps as an animation on a background worker thread. startAnimation and
 * gotoFrame start at most one worker. The worker reads the current frame into tmpBitmap and posts
 * updateResults so the main thread shows it. It then sleeps frameInterval milliseconds and
 * advances the index, wrapping to 0 after the last frame. The animating flag keeps the loop going,
 * while renderFrame asks for a single frame and clears itself. stopAnimation interrupts and
 * forgets the worker; clear also posts a cleanup that drops the pending bitmap, and runs when the
 * view leaves its window.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class AnimatedImageView extends AppCompatImageView implements Runnable {
    private final String TAG = "AnimatedImageView";
    private ArrayList<Bitmap> images;
    private boolean animating;
    private boolean renderFrame;
    private int currentFrame = -1;
    /**
     * Volatile so the worker sees stopAnimation's null write and the check inside run ends its
     * loop; canStart allows a new worker only while this is null.
     */
    private volatile Thread animationThread;
    /**
     * Written by the worker and read on the main thread by updateResults; it is the hand-off
     * between the two threads.
     */
    private Bitmap tmpBitmap;
    public AnimatedImageViewObserver observer;
    private OnFrameAvailable frameCallback;
    private OnAnimationStop animationStopCallback;
    private OnAnimationStart animationStartCallback;
    private final Handler handler;

    /**
     * Milliseconds between frames; zero or less skips the sleep.
     */
    private int frameInterval = 100;
    private long framesDisplayDuration = -1;
    private boolean shouldClear;

    /**
     * Posted through the main-looper handler because a view's image may only be set on the main
     * thread; recycled bitmaps are skipped.
     */
    private final Runnable updateResults = new Runnable() {
        public void run() {
            if (AnimatedImageView.this.tmpBitmap != null && !AnimatedImageView.this.tmpBitmap.isRecycled()) {
                AnimatedImageView.this.setImageBitmap(AnimatedImageView.this.tmpBitmap);
            }
        }
    };

    /**
     * Posted after any updateResults already queued, so those still show their frame, while later
     * ones find tmpBitmap null and do nothing.
     */
    private final Runnable cleanupRunnable = new Runnable() {
        public void run() {
            AnimatedImageView.this.tmpBitmap = null;
            AnimatedImageView.this.shouldClear = false;
        }
    };

    public interface AnimatedImageViewObserver {
        void onFrameChanged();
    }

    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(final Bitmap frame);
    }

    public interface OnAnimationStop {
        void onAnimationStop();
    }

    public interface OnAnimationStart {
        void onAnimationStart();
    }

    public AnimatedImageView(final Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
        frameCallback = null;
        animationStopCallback = null;
        animationStartCallback = null;
    }

    public AnimatedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper());
        frameCallback = null;
        animationStopCallback = null;
        animationStartCallback = null;
    }

    public void setFrameInterval(final int frameInterval) {
        this.frameInterval = frameInterval;
    }

    public int getFrameInterval() {
        return this.frameInterval;
    }

    public List<Bitmap> getImages() {
        return this.images;
    }

    public void setImages(final List<Bitmap> images) {
        this.images = new ArrayList<Bitmap>(images);
        this.currentFrame = 0;
    }

    public int getCurrentFrame() {
        return this.currentFrame;
    }

    public long getFramesDisplayDuration() {
        return this.framesDisplayDuration;
    }

    public void setFramesDisplayDuration(final long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    public void startAnimation() {
        if (this.animationThread != null) {
            this.stopAnimation();
        }
        this.animating = true;
        this.startAnimationThread();
    }

    public boolean isAnimating() {
        return this.animating;
    }

    public void stopAnimation() {
        this.animating = false;
        if (this.animationThread != null) {
            this.animationThread.interrupt();
            this.animationThread = null;
        }
    }

    /**
     * Shows one frame without animating. It is ignored when the frame is already current, past the
     * last frame, or while animating; otherwise renderFrame makes the worker draw once and exit.
     */
    public void gotoFrame(final int frameNumber) {
        if (this.currentFrame == frameNumber) {
            return;
        }
        if (frameNumber >= this.images.size() || this.animating) {
            return;
        }
        this.currentFrame = frameNumber;
        this.renderFrame = true;
        this.startAnimationThread();
    }

    /**
     * Sets the bitmap directly on the caller's thread without a worker and works even while
     * animating; a running worker continues from this index.
     */
    public void seekToFrame(final int frameNumber) {
        if (this.currentFrame == frameNumber) {
            return;
        }
        if (frameNumber < this.images.size()) {
            this.currentFrame = frameNumber;
            this.setImageBitmap(this.images.get(this.currentFrame));
        }
    }

    public void resetAnimation() {
        this.gotoFrame(0);
    }

    public void clear() {
        this.animating = false;
        this.renderFrame = false;
        this.shouldClear = true;
        this.stopAnimation();
        this.handler.post(this.cleanupRunnable);
    }

    private boolean canStart() {
        // Requires something to draw, a non-empty list and no live worker.
        return (this.animating || this.renderFrame) && this.images != null && this.images.size() > 0 && this.animationThread == null;
    }

    @Override
    public void run() {
        // The start callback and the observer both run on the worker thread, not the main thread.
        if (this.animationStartCallback != null) {
            this.animationStartCallback.onAnimationStart();
        }
        while (this.animating || this.renderFrame) {
            if (this.images.size() == 0) {
                return;
            }
            try {
                this.tmpBitmap = this.images.get(this.currentFrame);
                if (this.observer != null) {
                    this.observer.onFrameChanged();
                }
                this.handler.post(this.updateResults);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e);
            }
            // A single-frame render ends here unless animating is also set.
            this.renderFrame = false;
            if (!this.animating) {
                break;
            }
            try {
                if (this.frameInterval > 0) {
                    Thread.sleep(this.frameInterval);
                }
            } catch (InterruptedException ex) {
            }
            // Example: with 3 frames, index 2 becomes (2 + 1) % 3 = 0.
            this.currentFrame = (this.currentFrame + 1) % this.images.size();
            // A worker that was stopped and replaced by a new one ends here, even though
            // animating is true again for its successor.
            if (!this.animating || this.animationThread != Thread.currentThread()) {
                break;
            }
        }
        // clear may have posted its cleanup before this worker's last updateResults; posting again
        // leaves tmpBitmap null after it.
        if (this.shouldClear) {
            this.handler.post(this.cleanupRunnable);
        }
        // A finished worker frees its place, so gotoFrame and startAnimation can start the next.
        if (this.animationThread == Thread.currentThread()) {
            this.animationThread = null;
        }
    }

    public OnFrameAvailable getOnFrameAvailable() {
        return this.frameCallback;
    }

    public void setOnFrameAvailable(final OnFrameAvailable callback) {
        this.frameCallback = callback;
    }

    public OnAnimationStop getOnAnimationStop() {
        return this.animationStopCallback;
    }

    public void setOnAnimationStop(final OnAnimationStop callback) {
        this.animationStopCallback = callback;
    }

    public void setOnAnimationStart(final OnAnimationStart callback) {
        this.animationStartCallback = callback;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.clear();
    }

    private void startAnimationThread() {
        if (this.canStart()) {
            (this.animationThread = new Thread(this)).start();
        }
    }
}
