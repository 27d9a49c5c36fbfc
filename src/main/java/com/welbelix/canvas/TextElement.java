/*
 * Holds a text sticker's style and renders it to a bitmap. imageSize lays the text out with
 * StaticLayout at a 2000 px wrap width and adds 10 px of padding per side. image() allocates that
 * size and draws layers in order: the offset shadow copy, the first stroke, the second stroke,
 * then the fill on top. applyModal copies a preset's colors, strokes and shadow settings onto the
 * element, and every color is a six-digit hex string that is made opaque by prefixing "#ff".
 */
package com.welbelix.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FontManager;
import com.welbelix.lib.MSize;
import com.welbelix.lib.MSizef;

public class TextElement
{
    public String textColor = "ffffff";
    public String bgColor;

    public String strokeColor = "ffffff";
    public int strokeWidth;

    public String stroke2Color = "ffffff";
    public int stroke2Width;

    /**
     * shadowType 0 uses a paint shadow layer blurred by shadowRadius, and any other value draws a
     * solid offset copy; shadowAlpha runs from 0 to 1 and is scaled to 0 to 255.
     */
    public MSizef shadowOffset;
    public int shadowRadius;
    public String shadowColor = "ffffff";
    public float shadowAlpha;
    public int shadowType;

    public String strText = "";
    public int fontSize = 150;
    public int animationStyle;
    public String fontName = null;

    /**
     * Shared by all instances and used both to measure and to draw, so the measured size matches
     * the drawn layout.
     */
    public static float letterSpacing = 0.1f;
    public static float spacingAddition = 0;
    public static float spacingMultiplier = 1.1f;

    public TextElement()
    {
        shadowOffset = new MSizef(0,0);
    }

    /**
     * The width is the widest laid-out line, not lineWidth, so short text gets a tight box; the
     * height covers every line, with the multiplier spacing included.
     */
    private static MSize getTextArea(String text, int lineWidth, String fontname, float fontsize)
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLUE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontsize);
        textPaint.setLetterSpacing(letterSpacing);

        if (fontname != null)
        {
            Typeface typeface = FontManager.sharedManager().typeFaceWithName(fontname);
            textPaint.setTypeface(typeface);
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        StaticLayout staticLayout = new StaticLayout(text, textPaint, lineWidth, alignment,
                spacingMultiplier, spacingAddition, false);

        int lineCount = staticLayout.getLineCount();
        int maxWidth = 0;
        for (int i = 0; i<lineCount; i++)
        {
            int lineWidthInLayout = (int)staticLayout.getLineWidth(i);
            if (lineWidthInLayout > maxWidth)
                maxWidth = lineWidthInLayout;
        }
        int height = staticLayout.getHeight();
        return new MSize(maxWidth, height);
    }

    public MSize imageSize()
    {
        // Example: a 300x180 layout becomes 320x200, with the 10 px padding that image() steps
        // past.
        MSize size = getTextArea(strText, 2000, fontName, fontSize);
        size.width += 20;
        size.height += 20;
        return size;
    }

    public Bitmap image()
    {
        MSize size = imageSize();

        Bitmap bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#ff" + textColor));
        textPaint.setStyle(Paint.Style.FILL);

        // The alpha byte replaces the parsed color's opaque alpha: a shadowAlpha of 0.5 gives
        // (int)127.5 = 127.
        if(shadowType == 0 && shadowRadius > 0)
        {
            int alpha = Math.min(255, (int) (shadowAlpha * 255));
            int shadowWithAlpha = Color.parseColor("#ff" + shadowColor) & (0xffffff | alpha<<24);

            textPaint.setShadowLayer(DisplayUtil.dip2px(UIApplication.getApp(), shadowRadius), shadowOffset.width, shadowOffset.height, shadowWithAlpha);
        }
        textPaint.setTextSize(fontSize);
        if (fontName != null)
        {
            Typeface typeface = FontManager.sharedManager().typeFaceWithName(fontName);
            textPaint.setTypeface(typeface);
        }
        textPaint.setLetterSpacing(letterSpacing);

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        // Steps past the 10 px padding added in imageSize; the layouts below wrap at the padded
        // width.
        canvas.translate(10, 10);

        // draw shadow first
        if (shadowType != 0)
        {
            int alpha = Math.min(255, (int) (shadowAlpha * 255));
            textPaint.setColor(Color.parseColor("#ff" + shadowColor) & (0xffffff | alpha << 24));
            textPaint.setStyle(Paint.Style.FILL);
            StaticLayout layout = new StaticLayout(strText, textPaint, size.width, alignment,
                    spacingMultiplier, spacingAddition, false);

            // The offset is in dips and is turned into pixels; translating back puts the strokes
            // and fill at the unshifted origin.
            int shadowX = DisplayUtil.dip2px(UIApplication.getApp(), shadowOffset.width);
            int shadowY = DisplayUtil.dip2px(UIApplication.getApp(), shadowOffset.height);
            canvas.translate(shadowX,shadowY);
            layout.draw(canvas);
            canvas.translate(-shadowX,-shadowY);
        }

        // Strokes are drawn before the fill, so the fill covers their inner half and only the
        // outline shows.
        if (strokeWidth > 0)
        {
            textPaint.setColor(Color.parseColor("#ff" + strokeColor));
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(DisplayUtil.dip2px(UIApplication.getApp(), strokeWidth));
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            StaticLayout layout = new StaticLayout(strText, textPaint, size.width, alignment,
                    spacingMultiplier, spacingAddition, false);
            layout.draw(canvas);

            // Clears the blur shadow after the first stroke, so the blur is cast only by that
            // outer stroke and not again by the second stroke or the fill.
            if (shadowRadius > 0)
                textPaint.setShadowLayer(0, shadowOffset.width, shadowOffset.height, 0);
        }

        if(stroke2Width > 0)
        {
            textPaint.setColor(Color.parseColor("#ff" + stroke2Color));
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(DisplayUtil.dip2px(UIApplication.getApp(), stroke2Width));
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            StaticLayout layout = new StaticLayout(strText, textPaint, size.width, alignment,
                    spacingMultiplier, spacingAddition, false);
            layout.draw(canvas);
        }

        // The paint still holds stroke settings, so the color and FILL style are set again before
        // the top layer.
        textPaint.setColor(Color.parseColor("#ff" + textColor));
        textPaint.setStyle(Paint.Style.FILL);
        StaticLayout layout = new StaticLayout(strText, textPaint, size.width, alignment,
                spacingMultiplier, spacingAddition, false);
        layout.draw(canvas);

        return bmp;
    }

    private TextModalInfo modal;

    public TextModalInfo getModal()
    {
        return modal;
    }

    /**
     * A null modal only clears the reference and keeps the current style. The element takes the
     * modal's shadowOffset object itself, and the text, font, size and animation style stay the
     * same.
     */
    public void applyModal(TextModalInfo _modal)
    {
        modal = _modal;
        if (modal != null)
        {
            textColor = modal.textColor;
            bgColor = modal.bgColor;

            strokeWidth = modal.strokeWidth;
            strokeColor = modal.strokeColor;

            stroke2Width = modal.stroke2Width;
            stroke2Color = modal.stroke2Color;

            shadowOffset = modal.shadowOffset;
            shadowRadius = modal.shadowRadius;
            shadowColor = modal.shadowColor;
            shadowAlpha = modal.shadowAlpha;
            shadowType = modal.shadowType;
        }
    }
}
