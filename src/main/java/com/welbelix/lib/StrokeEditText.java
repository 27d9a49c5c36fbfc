/*
 * Setters store stroke, shadow and scale parameters and invalidate. onDraw then paints the text
 * layout several extra times, offset the way TextView places its own text. The passes are an
 * optional offset shadow, then up to two stroke passes. After that super.onDraw paints the normal
 * fill on top with the same TextPaint. Shadow type 0 is cast by the first pass drawn.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * An EditText that draws its text like TextElement.image(): shadow, stroke, second stroke, then
 * fill. Widths, radius and offsets are in dp, multiplied by the effect scale.
 */
public class StrokeEditText extends EditText {
    private float effectScale = 1f;
    /**
     * Widths are in dp. A width of zero or less skips that stroke pass.
     */
    private int strokeColor, strokeWidth, stroke2Color, stroke2Width;
    private int shadowRadius, shadowColor, shadowType;
    private float shadowDx, shadowDy, shadowAlpha;

    public StrokeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEffectScale(float scale) {
        effectScale = scale;
        invalidate();
    }

    public void updateStroke(int color, int width, int color2, int width2) {
        strokeColor = color;
        strokeWidth = width;
        stroke2Color = color2;
        stroke2Width = width2;
        invalidate();
    }

    public void updateShadow(int radius, float dx, float dy, int color, int shadowType, float alpha) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        this.shadowType = shadowType;
        shadowAlpha = alpha;
        invalidate();
    }

    public void updateTypeface(Typeface typeface) {
        setTypeface(typeface);
    }

    private float px(float dp) {
        // Example: density 2 and effect scale 1.5 turn 3dp into 9px.
        return dp * getResources().getDisplayMetrics().density * effectScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before a layout exists there is nothing to stroke, so the plain TextView drawing runs.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The scaled alpha is ANDed into the color's alpha byte while RGB is kept. With an opaque
        // color and shadowAlpha 0.5, the alpha becomes 127.
        int shadowWithAlpha = shadowColor & (0xffffff | Math.min(255, (int) (shadowAlpha * 255)) << 24);
        // Type 0 is a blurred shadow on the first pass drawn; other types are an offset copy.
        boolean blurShadow = shadowType == 0 && shadowRadius > 0;

        int voffset = 0;
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        // Mirrors TextView's vertical gravity when the text is shorter than the box. Bottom
        // gravity shifts by the whole gap, and any other non-top gravity by half. For example, a
        // box of 100 and a layout of 40 shifts by 30.
        if (gravity != Gravity.TOP && layout.getHeight() < box) {
            voffset = gravity == Gravity.BOTTOM ? box - layout.getHeight() : (box - layout.getHeight()) / 2;
        }
        canvas.save();
        // The extra passes must line up with the text super.onDraw draws. Horizontal alignment
        // comes from the layout itself.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + voffset);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // This pass draws a filled copy shifted by the scaled dx and dy. It still needs a positive
        // shadowRadius. The translation is undone at once so the strokes stay in place.
        if (shadowType != 0 && shadowRadius > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(shadowWithAlpha);
            canvas.translate(px(shadowDx), px(shadowDy));
            layout.draw(canvas);
            canvas.translate(-px(shadowDx), -px(shadowDy));
        }
        // Later passes paint over earlier ones: the second stroke lies over the first, and the
        // fill covers both.
        int[][] strokes = {{strokeWidth, strokeColor}, {stroke2Width, stroke2Color}};
        for (int[] stroke : strokes) {
            if (stroke[0] <= 0) {
                continue;
            }
            if (blurShadow) {
                paint.setShadowLayer(px(shadowRadius), shadowDx, shadowDy, shadowWithAlpha);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(stroke[0]));
            paint.setColor(stroke[1]);
            layout.draw(canvas);
            // Clearing after each pass keeps the shadow off the following passes unless it is set
            // again.
            paint.clearShadowLayer();
            // Only the first stroke casts the blurred shadow; without it every later pass does.
            blurShadow = blurShadow && stroke != strokes[0];
        }
        // Restored before super.onDraw, which applies its own translation for padding and gravity.
        canvas.restore();

        // The paint is TextView's own, so style and width must be reset or the normal text would
        // be drawn as a stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        // This is still true only when no stroke was drawn, so the fill casts the blurred shadow
        // then.
        if (blurShadow) {
            paint.setShadowLayer(px(shadowRadius), shadowDx, shadowDy, shadowWithAlpha);
        }
        super.onDraw(canvas);
        // This leaves the shared paint without a shadow layer after this draw.
        paint.clearShadowLayer();
    }
}
