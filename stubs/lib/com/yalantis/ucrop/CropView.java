// Stand-in for uCrop (com.yalantis.ucrop), whose served 2.2.0 can't be used here: the crop view
// shared by UCropActivity and theartofdev's CropImageActivity stand-in. It shows the image fitted
// into the view and a crop rectangle (kept in source-image pixels) that the user moves by dragging
// inside it and resizes by dragging a corner.
package com.yalantis.ucrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {

    private static final int NONE = 0, LEFT_TOP = 1, RIGHT_TOP = 2, RIGHT_BOTTOM = 3, LEFT_BOTTOM = 4, MOVE = 5;

    private Bitmap mBitmap;
    private final RectF mCrop = new RectF();
    private int mTarget = NONE;
    private float mLastX, mLastY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHandle;

    public CropView(Context context) {
        super(context);
        mHandle = 24 * context.getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mHandle / 8);
    }

    /** Shows the image with the crop rectangle covering all of it. */
    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mCrop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /** The crop rectangle in source-image pixels. */
    public Rect getCropRect() {
        Rect rect = new Rect();
        mCrop.round(rect);
        return rect;
    }

    private float scale() {
        return Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
    }

    /** The crop rectangle in view pixels. */
    private RectF viewCrop() {
        float s = scale();
        float dx = (getWidth() - mBitmap.getWidth() * s) / 2;
        float dy = (getHeight() - mBitmap.getHeight() * s) / 2;
        return new RectF(dx + mCrop.left * s, dy + mCrop.top * s, dx + mCrop.right * s, dy + mCrop.bottom * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        float s = scale();
        float dx = (getWidth() - mBitmap.getWidth() * s) / 2;
        float dy = (getHeight() - mBitmap.getHeight() * s) / 2;
        RectF image = new RectF(dx, dy, dx + mBitmap.getWidth() * s, dy + mBitmap.getHeight() * s);
        canvas.drawBitmap(mBitmap, null, image, null);

        RectF crop = viewCrop();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, crop.top, mPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mPaint);

        mPaint.setColor(0xffffffff);
        canvas.drawCircle(crop.left, crop.top, mHandle / 3, mPaint);
        canvas.drawCircle(crop.right, crop.top, mHandle / 3, mPaint);
        canvas.drawCircle(crop.right, crop.bottom, mHandle / 3, mPaint);
        canvas.drawCircle(crop.left, crop.bottom, mHandle / 3, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(crop, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF crop = viewCrop();
                if (near(x, y, crop.left, crop.top)) {
                    mTarget = LEFT_TOP;
                } else if (near(x, y, crop.right, crop.top)) {
                    mTarget = RIGHT_TOP;
                } else if (near(x, y, crop.right, crop.bottom)) {
                    mTarget = RIGHT_BOTTOM;
                } else if (near(x, y, crop.left, crop.bottom)) {
                    mTarget = LEFT_BOTTOM;
                } else if (crop.contains(x, y)) {
                    mTarget = MOVE;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag((x - mLastX) / scale(), (y - mLastY) / scale());
                invalidate();
                break;
            default:
                mTarget = NONE;
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= mHandle && Math.abs(y - py) <= mHandle;
    }

    /** Applies a drag of (dx, dy) source pixels to the grabbed corner or the whole rectangle. */
    private void drag(float dx, float dy) {
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        if (mTarget == MOVE) {
            dx = Math.max(-mCrop.left, Math.min(w - mCrop.right, dx));
            dy = Math.max(-mCrop.top, Math.min(h - mCrop.bottom, dy));
            mCrop.offset(dx, dy);
            return;
        }
        float min = Math.max(1, Math.min(w, h) / 20f);
        boolean left = mTarget == LEFT_TOP || mTarget == LEFT_BOTTOM;
        boolean top = mTarget == LEFT_TOP || mTarget == RIGHT_TOP;
        if (left) {
            mCrop.left = Math.max(0, Math.min(mCrop.right - min, mCrop.left + dx));
        } else {
            mCrop.right = Math.min(w, Math.max(mCrop.left + min, mCrop.right + dx));
        }
        if (top) {
            mCrop.top = Math.max(0, Math.min(mCrop.bottom - min, mCrop.top + dy));
        } else {
            mCrop.bottom = Math.min(h, Math.max(mCrop.top + min, mCrop.bottom + dy));
        }
    }
}
