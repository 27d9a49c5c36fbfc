/*
 * Base class for views placed on a CanvasView. Each touch handler here returns false, meaning not
 * handled; CanvasView treats a true result from handleTouchDownEvent as the hit test for selection
 * and double taps. Subclasses must supply per-frame updates and drawing onto a given Canvas, and
 * updateScale does nothing by default.
 */
package com.welbelix.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.welbelix.lib.MRange;
import com.welbelix.lib.MSize;

public abstract class ElementView extends RelativeLayout {

    enum TouchPosMode {
        enTouchNone,
        enTouchInLeftTopCorner,
        enTouchInRightTopCorner,
        enTouchInLeftBottomCorner,
        enTouchInRightBottomCorner,
        enTouchInContent
    }

    public ElementView(Context context) {
        super(context);
    }

    public abstract void updateFrameIndex(int frameIndex, double interval);

    public Bitmap thumbImage() {
        return null;
    }

    public boolean handleTouchDownEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleTouchMoveEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleTouchCancelEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleTouchUpEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleDoubleTapEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleMoveEvent(MotionEvent ev) {
        return false;
    }

    public MRange range;
    public double scale;
    public double rotateAngle;
    public Point centerPoint;
    public void updateScale(double scale, double rotateAngle, Point centerPoint) {
    }
    /**
     * Only stores the flag; CanvasView calls it with false on the old selection before calling it
     * with true on the new one.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean active() {
        return active;
    }

    public boolean active;

    public abstract void drawOnCanvas(Canvas canvas, MSize canvasSize, int frameIndex, double ratio);
}
