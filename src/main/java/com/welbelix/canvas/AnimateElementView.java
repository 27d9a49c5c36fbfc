/*
 * Shows an animated preview of a TextElement in an ImageView that fills this layout and is centred
 * in it. setElement stores the element, can resize the image view from lineHeight, and restarts a
 * timer. Every 100 ms the timer thread posts a message to the handler, which renders the next
 * frame through AnimateManager and advances frameIndex. The timer runs only while the element has
 * a nonzero animationStyle, and it is cancelled on detach.
 */
package com.welbelix.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbelix.canvas.animate.AnimateManager;

import java.util.Timer;
import java.util.TimerTask;

public class AnimateElementView extends RelativeLayout {


    public AnimateElementView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The no-argument Handler binds to the Looper of the thread that builds this view, so
        // frame rendering and setImageBitmap run there rather than on the timer thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (textElement != null && textElement.animationStyle != 0) {
                    // Render the placeholder text for an empty element, then restore the original text
                    String strGifText = textElement.strText;
                    // Null or empty text is drawn as defaultText and strText is then put back, so
                    // "" stays "" and null stays null.
                    if (textElement.strText == null || textElement.strText.length() == 0) {
                        textElement.strText = defaultText;
                    }
                    Bitmap frame = AnimateManager.sharedManager().generateImage(textElement.animationStyle, textElement, frameIndex, interval);
                    imageView.setImageBitmap(frame);
                    // Counts up from 0 after each refreshTimer, one step per tick; interval goes
                    // to generateImage unchanged.
                    frameIndex++;
                    textElement.strText = strGifText;
                }
            }
        };

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageViewParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(imageView, imageViewParams);
    }

    TextElement textElement;
    ImageView imageView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int lineHeight = 0;

    public void setLineHeight(int h) {
        lineHeight = h;
    }

    public void setElement(TextElement textElement) {
        if (this.textElement != textElement) {
            this.textElement = textElement;
        }
        // lineHeight acts as a percentage of the element image's height: a 200 px image with
        // lineHeight 150 gives a 300 px tall view, and 0 keeps the MATCH_PARENT height.
        if (lineHeight > 0) {
            Bitmap image = textElement.image();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.height = image.getHeight() * lineHeight / 100;
            imageView.setLayoutParams(params);
        }
        // Runs even when the same element is set again, so the animation restarts from frame 0.
        refreshTimer();
    }

    public TextElement getElement() {
        return textElement;
    }

    Timer timer = null;
    int frameIndex = 0;
    double interval = 100;

    public void updateInterval(double interval) {
        this.interval = interval;
    }

    @Override
    public void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    private void refreshTimer() {
        // Without an element, or with style 0, any running timer is stopped and nothing is
        // scheduled.
        if (textElement == null || textElement.animationStyle == 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A new Timer is needed because a cancelled one takes no tasks; the first tick comes at
        // once, then one every 100 ms with fixed delay.
        timer = new Timer();
        frameIndex = 0;
        double autoPlayTime = 100;
        double delay = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, (long) (delay), (long) (autoPlayTime));
    }

    TimerTask timerTask;
    String defaultText = "TAP TO EDIT";
    Handler handler;


}
