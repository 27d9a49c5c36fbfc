// Stand-in for photoedit's TextObject (a library no registry serves): one text item of an
// OperateView, rendered into its own bitmap and placed by its centre.
package cn.jarlen.photoedit.operate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class TextObject {
    private final String text;
    private final float textSize;
    private int color;
    private final Point center;
    private Bitmap bitmap;

    public TextObject(String text, float textSize, int color, Point center) {
        this.text = text;
        this.textSize = textSize;
        this.color = color;
        this.center = new Point(center);
        regenerateBitmap();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Renders the text again with the current colour; call it after setColor. */
    public void regenerateBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
    }

    /** The item's bounds in the view. */
    public Rect getRect() {
        int left = center.x - bitmap.getWidth() / 2;
        int top = center.y - bitmap.getHeight() / 2;
        return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    void moveBy(int dx, int dy) {
        center.offset(dx, dy);
    }

    void draw(Canvas canvas) {
        Rect r = getRect();
        canvas.drawBitmap(bitmap, r.left, r.top, null);
    }
}
