/*
 * Maps an integer value linearly to the thumb's x position between two track ends. Each end is
 * inset from the padded edge by the thumb radius. Touch maps x back the same way. onDraw and
 * onTouchEvent both use thumbRadius, so a drawn position and a touched position always agree.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider with values 0..100: a track and a round thumb the user drags or taps.
 * The listener hears values the user sets, not those set through setValue.
 */
public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    public static final int MAX_VALUE = 100;

    /**
     * setValue stores any int without clamping and does not call the listener. A value outside
     * 0..100 draws the thumb past the track ends.
     */
    private int value = 0;
    private OnValueChangedListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFF9E9E9E);
        trackPaint.setStrokeWidth(DisplayUtil.dip2px(context, 3));
        thumbPaint.setColor(0xFFFF9800);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        // The radius is 10dp, capped at half the view height and at least 1px. For example, a view
        // 16dp tall gets an 8dp thumb.
        return Math.max(1f, Math.min(getHeight() / 2f, DisplayUtil.dip2px(getContext(), 10)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 30dp; resolveSize still obeys an exact or at-most height spec.
        int height = resolveSize(DisplayUtil.dip2px(getContext(), 30), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        float cy = getHeight() / 2f;
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        canvas.drawLine(left, cy, right, cy, trackPaint);
        // Example: with track ends at 20 and 220 and value 50, the thumb centre is at 20 + 200 *
        // 50 / 100 = 120.
        canvas.drawCircle(left + (right - left) * value / MAX_VALUE, cy, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This stops a scrolling parent from taking over the drag. Falling through to the
                // MOVE/UP case lets the press itself set the value.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float r = thumbRadius();
                float left = getPaddingLeft() + r;
                float width = getWidth() - getPaddingRight() - r - left;
                // Example: left 20, width 200, touch at x 170 gives 150 / 200 = 0.75, so the value
                // is 75. Touches before or after the track clamp to 0 or 100.
                int newValue = Math.round(Math.max(0f, Math.min(1f, (event.getX() - left) / width)) * MAX_VALUE);
                // The listener fires only on a real change, so moves within one value step stay
                // silent.
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (listener != null)
                        listener.onValueChanged(value);
                }
                return true;
            default:
                // Other actions, such as cancel, are consumed without changing the value.
                return true;
        }
    }
}
