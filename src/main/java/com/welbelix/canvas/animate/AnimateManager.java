package com.welbelix.canvas.animate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welbelix.canvas.TextElement;

/**
 * The text animations. Style 0 is no animation; every other style redraws element.image() for one
 * frame into a bitmap of the same size. Holds no state, so the save thread may call it too.
 */
public class AnimateManager {
    // 0 none, 1 blink, 2 fade, 3 slide in, 4 typewriter, 5 shake
    private static final int STYLE_COUNT = 6;
    // One cycle of every animation, in milliseconds.
    private static final double PERIOD = 1000;

    private static final AnimateManager _instance = new AnimateManager();

    public static AnimateManager sharedManager() {
        return _instance;
    }

    public int animateCount() {
        return STYLE_COUNT;
    }

    public TextElement sampleElement(int position) {
        TextElement element = new TextElement();
        element.strText = "Text";
        element.textColor = "E13E3E";
        element.animationStyle = position;
        return element;
    }

    /**
     * frameIndex counts from the element's first frame and may be negative; interval is the frame
     * time in milliseconds.
     */
    public Bitmap generateImage(int style, TextElement element, int frameIndex, double interval) {
        Bitmap image = element.image();
        if (style <= 0 || style >= STYLE_COUNT) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        double time = Math.abs(frameIndex) * (interval > 0 ? interval : 100);
        double phase = (time % PERIOD) / PERIOD;

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        switch (style) {
            case 1: // blink: shown in the first half of each cycle
                if (phase < 0.5) {
                    canvas.drawBitmap(image, 0, 0, paint);
                }
                break;
            case 2: // fade in and out
                paint.setAlpha((int) (255 * (1 - Math.abs(2 * phase - 1))));
                canvas.drawBitmap(image, 0, 0, paint);
                break;
            case 3: // slide in from the left in the first half, then rest
                canvas.drawBitmap(image, (float) (-w * Math.max(0, 1 - 2 * phase)), 0, paint);
                break;
            case 4: // typewriter: revealed from left to right
                canvas.clipRect(0, 0, (int) (w * Math.min(1, phase * 1.25)), h);
                canvas.drawBitmap(image, 0, 0, paint);
                break;
            default: // shake: left and right on alternate frames
                canvas.drawBitmap(image, (frameIndex % 2 == 0 ? 1 : -1) * w * 0.03f, 0, paint);
                break;
        }
        image.recycle();
        return result;
    }
}
