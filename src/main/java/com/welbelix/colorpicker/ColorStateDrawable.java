/*
 * Tints all layers with one color through a SRC_ATOP color filter and swaps that filter for a
 * darker shade of the same color while the drawable is pressed or focused; the color is fixed at
 * construction and re-applied on each state change.
 */
package com.welbelix.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A drawable that applies a color to the input drawable(s) and handles pressed
 * and focused state changes by updating the color.
 */
public class ColorStateDrawable extends LayerDrawable {

    /**
     * Scales only the HSV value (brightness), so a value of 1.0 becomes 0.7 while hue and
     * saturation stay the same.
     */
    private static final float         PRESSED_STATE_MULTIPLIER = 0.70f;

    private int mColor;

    public ColorStateDrawable(Drawable[] layers, int color) {
        super(layers);
        mColor = color;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // One pressed or focused entry is enough; any other state restores the undarkened color,
        // which is what undoes the tint on release.
        boolean pressedOrFocused = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed ||
                    state == android.R.attr.state_focused) {
                pressedOrFocused = true;
                break;
            }
        }

        if (pressedOrFocused) {
            super.setColorFilter(getPressedColor(mColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Reports the drawable as state-dependent so views forward their state changes to
        // onStateChange.
        return true;
    }

    /**按下状态使用的颜色（降低明度）*/
    private static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= PRESSED_STATE_MULTIPLIER;
        return Color.HSVToColor(hsv);
    }
}
