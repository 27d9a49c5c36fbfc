// Stand-in for photoedit's OperateView (a library no registry serves): draws text items over a
// background bitmap; an item is selected and dragged by touch, the selected one shows a frame
// and an edit handle on its top-right corner; save() drops the selection, so draw() then renders
// the background and the texts only.
package cn.jarlen.photoedit.operate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OperateView extends View {

    public interface MyListener {
        void onClickEdit(TextObject textObject);

        void onClick(TextObject textObject);
    }

    private final Bitmap bgBmp;
    private final List<TextObject> items = new ArrayList<TextObject>();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private boolean multiAdd;
    private MyListener listener;
    private TextObject selected;
    private float lastX, lastY;

    public OperateView(Context context, Bitmap bg) {
        super(context);
        bgBmp = bg;
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2);
    }

    /** false keeps one item only: adding replaces it. */
    public void setMultiAdd(boolean multiAdd) {
        this.multiAdd = multiAdd;
    }

    public void setOnListener(MyListener listener) {
        this.listener = listener;
    }

    /** Adds the item on top and selects it. */
    public void addItem(TextObject item) {
        if (!multiAdd) {
            items.clear();
        }
        items.add(item);
        selected = item;
        invalidate();
    }

    /** Drops the selection, so the frame and handle are no longer drawn. */
    public void save() {
        selected = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bgBmp, 0, 0, null);
        for (TextObject item : items) {
            item.draw(canvas);
        }
        if (selected != null) {
            Rect r = selected.getRect();
            framePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, framePaint);
            framePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(r.right, r.top, handleRadius, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (selected != null) {
                Rect r = selected.getRect();
                if (Math.hypot(x - r.right, y - r.top) <= handleRadius) {
                    if (listener != null) {
                        listener.onClickEdit(selected);
                    }
                    return true;
                }
            }
            selected = null;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getRect().contains((int) x, (int) y)) {
                    selected = items.get(i);
                    if (listener != null) {
                        listener.onClick(selected);
                    }
                    break;
                }
            }
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && selected != null) {
            selected.moveBy((int) (x - lastX), (int) (y - lastY));
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
