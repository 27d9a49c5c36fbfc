/*
 * Shows one sticker on the canvas as a movable, resizable, rotatable view and draws its current
 * frame into export frames. The constructor builds the content image plus a delete handle and a
 * resize handle, and updateScale then sizes the view around a center point and rotates it. Touches
 * run in order down, move, then up or cancel: down maps the point through the inverse view matrix
 * to choose a mode, move applies that mode through updateScale, and up removes the sticker only
 * when both down and up hit the delete handle. updateFrameIndex and drawOnCanvas choose the frame
 * through imageWithFrameIndex, which shares the element's timing and the speed factor.
 */
package com.welbelix.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbelix.gifmaker.R;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.MSize;
import com.welbelix.lib.MathUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StickerElementView extends ElementView
{
    private StickerElement element;
    /**
     * A weak reference does not by itself keep the canvas reachable; the touch and draw code reads
     * it through get().
     */
    public WeakReference<CanvasView> canvasView;
    /**
     * Frames of the sticker; the list stays empty when the element has no stickerInfo, and
     * imageWithFrameIndex then returns null.
     */
    ArrayList<Bitmap> images = new ArrayList<Bitmap>();

    private RelativeLayout contentView;
    private ImageView contentImageView;
    private ImageView deleteImageView;
    private ImageView rotateImageView;

    /**
     * Pixel values converted from dips in the private constructor; the 10 dp borders pad the
     * content on every side, leaving room for the 24 dp handles at the view's top-left and
     * bottom-right corners.
     */
    private int BUTTON_WIDTH = 0;
    private int BUTTON_IMAGE_WIDTH = 0;
    private int BUTTON_IMAGE_GAP = 0;
    private int LEFT_BORDER = 0;
    private int RIGHT_BORDER = 0;
    private int TOP_BORDER = 0;
    private int BOTTOM_BORDER = 0;

    /**
     * Set by handleTouchDownEvent and read by the move and up handlers to decide what the gesture
     * does.
     */
    private TouchPosMode touchPosMode;
    /**
     * Last raw touch point; each move measures its step from here and then replaces it.
     */
    Point prevTouchPos;

    /**
     * Multiplies the loop duration in imageWithFrameIndex, so 2 stretches a 1 s loop to 2 s and
     * plays it at half rate.
     */
    public double speed = 1;

    /**
     * Unscaled image size from the element; updateScale multiplies it by scale.
     */
    private MSize origSize;
    /**
     * True from an accepted touch-down until up or cancel; keeps the content fully opaque while it
     * is dragged, even outside its range.
     */
    private boolean touching;

    /**
     * Only converts the dip constants; the public constructor chains here before it builds any
     * subview.
     */
    private StickerElementView(Context context)
    {
        super(context);

        BUTTON_WIDTH = DisplayUtil.dip2px(context, 30);
        BUTTON_IMAGE_WIDTH = DisplayUtil.dip2px(context, 24);
        BUTTON_IMAGE_GAP = DisplayUtil.dip2px(context, 3);

        LEFT_BORDER = DisplayUtil.dip2px(context, 10);
        RIGHT_BORDER = DisplayUtil.dip2px(context, 10);
        TOP_BORDER = DisplayUtil.dip2px(context, 10);
        BOTTOM_BORDER = DisplayUtil.dip2px(context, 10);
    }

    /**
     * Builds the subviews and centers the sticker on centerPos with rotation 0. Example: a canvas
     * 1080 wide gives a 270 px box, so a 540x270 image gets scale min(270/540, 270/270) = 0.5 and
     * shows at 270x135.
     */
    public StickerElementView(Context context, StickerElement _element, CanvasView _canvasView, Point centerPos)
    {
        this(context);

        canvasView = new WeakReference<CanvasView>(_canvasView);

        element = _element;
        if (element.stickerInfo != null)
            images = element.stickerInfo.images();
        origSize = element.imageSize();
        MSize canvasSize = _canvasView.canvasSize();

        // Fits the image into a square of side max(canvas width / 4, 50).
        scale = Math.min(Math.max(canvasSize.width/4, 50.0)/origSize.width, Math.max(canvasSize.width/4, 50.0)/origSize.height);

        // contentView
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentView = new RelativeLayout(context);
        // The MATCH_PARENT size is temporary; updateScale replaces the width, height and margins.
        addView(contentView, layoutParams);

        Bitmap bitmap = element.firstImage();
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentImageView = new ImageView(context);
        contentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentImageView.setImageBitmap(bitmap);
        contentView.addView(contentImageView, layoutParams1);

        // The delete handle is a child of this view, not of contentView, so the alpha set on
        // contentView never fades it.
        int closedIconWidth = BUTTON_IMAGE_WIDTH;
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(closedIconWidth, closedIconWidth);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        deleteImageView = new ImageView(context);
        deleteImageView.setImageResource(R.mipmap.element_closed);
        deleteImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(deleteImageView, layoutParams2);

        // The resize handle sits at the opposite corner; dragging it scales and rotates around
        // centerPoint.
        int adjustIconWidth = BUTTON_IMAGE_WIDTH;
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(adjustIconWidth, adjustIconWidth);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rotateImageView = new ImageView(context);
        rotateImageView.setImageResource(R.mipmap.element_adjustsize);
        rotateImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(rotateImageView, layoutParams3);

        // Must run after the subviews exist, because it reads and changes contentView's layout
        // params.
        updateScale(scale, 0, centerPos);
        touching = false;
    }

    /**
     * This view is the content plus the borders, placed so its middle lands on center, which is
     * the default pivot for setRotation.
     */
    @Override
    public void updateScale(double _scale, double _rotateAngle, Point center)
    {
        scale = _scale;
        rotateAngle = _rotateAngle;
        centerPoint = center;

        // Truncates to int: an origSize of 200x100 at scale 1.35 gives 270x135.
        MSize curSize = new MSize((int)(origSize.width*scale), (int)(origSize.height*scale));

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
        layoutParams1.width = curSize.width;
        layoutParams1.height = curSize.height;
        layoutParams1.leftMargin = LEFT_BORDER;
        layoutParams1.topMargin = TOP_BORDER;
        contentView.setLayoutParams(layoutParams1);

        int width = curSize.width +LEFT_BORDER + RIGHT_BORDER;
        int height = curSize.height + TOP_BORDER + BOTTOM_BORDER;
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(width, height);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Example: a width of 290 (270 content plus two 10 px borders) with center.x 400 gives a
        // left margin of 255.
        layoutParams2.leftMargin = center.x - width/2;
        layoutParams2.topMargin = center.y - height/2;

        setLayoutParams(layoutParams2);

        setRotation((float)rotateAngle);
    }

    /**
     * Reapplies the current scale, angle and center to the new element, so a differently sized
     * image keeps its zoom factor rather than its on-screen size.
     */
    public void updateElement(StickerElement _element)
    {
        element = _element;
        if (element.stickerInfo != null)
            images = element.stickerInfo.images();
        origSize = element.imageSize();
        updateScale(scale, rotateAngle, centerPoint);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the handles laid out, so the bounds used by the touch tests
     * stay valid while the sticker is inactive.
     */
    @Override
    public void setActive(boolean _isActive)
    {
        active = _isActive;
        if (active)
        {
            contentView.setBackgroundResource(R.drawable.element_border_selected);
            deleteImageView.setVisibility(View.VISIBLE);
            rotateImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            contentView.setBackgroundColor(Color.TRANSPARENT);
            deleteImageView.setVisibility(View.INVISIBLE);
            rotateImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateFrameIndex(int index, double frameDuration)
    {
        // Dims the content to 20% outside the range or when there is no range; alpha is set only
        // on contentView, so the handles keep full opacity.
        if (range != null && range.containsPos(index))
            contentView.setAlpha(1.0f);
        else
            contentView.setAlpha(0.2f);
        if (touching)
            contentView.setAlpha(1.0f);

        Bitmap bitmap = imageWithFrameIndex(index, frameDuration);
        contentImageView.setImageBitmap(bitmap);
    }

    /**
     * Loops the sticker's own timing from range.lower. Returns null with no images and the first
     * image outside the range.
     */
    private Bitmap imageWithFrameIndex(int index, double frameDuration)
    {
        if (images.size()>0)
        {
            if (range == null || (range!=null && !range.containsPos(index)))
                return images.get(0);

            // Loop length in seconds, stretched by speed; frameDuration is taken in the same unit.
            double duration = element.stickerInfo.durationMs / 1000.0;
            duration *= speed;

            double durationPerFrame = duration / images.size();

            // Example: 1000 ms, speed 1 and 10 images give 0.1 s per image; at index lower+25 with
            // frameDuration 0.05, curPlayTime is 1.25, prevTimeStamp is 1.0 and stickerIndex is
            // floor(0.25/0.1) = 2.
            double curPlayTime = (index - this.range.lower) * frameDuration;
            double prevTimeStamp = duration * (int)Math.floor(curPlayTime/duration);
            int stickerIndex = (int)Math.floor((curPlayTime - prevTimeStamp)/durationPerFrame);

            // Clamps keep the index inside the list when floating-point rounding lands on a loop
            // boundary.
            if (stickerIndex < 0)
                stickerIndex = 0;
            if (stickerIndex >= images.size())
                stickerIndex = images.size() - 1;

            Bitmap bitmap = images.get(stickerIndex);
            return bitmap;
        }
        return null;
    }

    /**
     * Draws the frame for index into an export canvas of outSize, scaling view coordinates by
     * outSize.width over the on-screen canvas width, and draws nothing outside the range. Example:
     * a canvas view 540 wide and an outSize 1080 wide give a factor of 2, so 270x135 content
     * becomes 540x270, centered at twice centerPoint and rotated by rotateAngle as setRotation
     * does on screen.
     */
    @Override
    public void drawOnCanvas(Canvas context, MSize outSize, int index, double frameDuration)
    {
        if (range==null || !range.containsPos(index))
            return;

        // save/restore undoes the translate and rotate, so the next element drawn on the same
        // canvas starts from the untouched transform.
        context.save();

        float scaleFactor = (float)outSize.width / canvasView.get().getWidth();

        context.translate((float)centerPoint.x * scaleFactor, (float)centerPoint.y * scaleFactor);

        Bitmap bitmap = imageWithFrameIndex(index, frameDuration);
        // Uses contentView's laid-out size, which leaves out the borders and handles.
        MSize contentSize = new MSize((int)(contentView.getWidth()*scaleFactor), (int)(contentView.getHeight()*scaleFactor));

        context.rotate((float)rotateAngle);
        context.drawBitmap(bitmap, new Rect(0,0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(-contentSize.width/2, -contentSize.height/2, contentSize.width/2, contentSize.height/2), null);

        context.restore();
    }

    @Override
    public Bitmap thumbImage()
    {
        return stickerElement().firstImage();
    }

    public StickerElement stickerElement()
    {
        return element;
    }

    /**
     * Compares pos with the view's bounds in its parent's coordinates, here the unrotated space of
     * this view, widened by extX on all four sides.
     */
    public boolean viewContainsPos(View view, Point pos, int extX)
    {
        return (pos.x >= view.getLeft() - extX &&
                pos.x <= view.getRight() + extX &&
                pos.y >= view.getTop() - extX &&
                pos.y <= view.getBottom() + extX);
    }


    /**
     * Claims the touch only when it lands inside the view after the rotation is undone.
     * Subtracting getLeft/getTop makes the point relative to the view, and the inverted getMatrix
     * removes the rotation about the pivot, so the handle tests work at any angle. The delete
     * handle is tested before the resize handle, both with 5 px of slack; any other inside point
     * starts a drag, and the sticker becomes active.
     */
    @Override
    public boolean handleTouchDownEvent(MotionEvent event)
    {
        if (null == event)
            return false;

        float xWithOffset = event.getX();
        float yWithOffset = event.getY();

        // Kept in raw event coordinates, not the mapped ones, because the move handler compares
        // raw points.
        prevTouchPos = new Point((int) xWithOffset, (int) yWithOffset);

        Matrix invertMatrix = new Matrix();
        Matrix thisMatrix = getMatrix();
        thisMatrix.invert(invertMatrix);

        boolean bChecked = true;
        int width = getWidth();
        int height = getHeight();
        float[] plot_pts = {xWithOffset - this.getLeft(), yWithOffset - this.getTop()};
        invertMatrix.mapPoints(plot_pts);

        float x = plot_pts[0];
        float y = plot_pts[1];
        Point pos = new Point((int)x, (int)y);

        if (x >= 0 && y >= 0 && x < width && y < height)
        {
            if (viewContainsPos(deleteImageView, pos, 5))
                touchPosMode = TouchPosMode.enTouchInLeftTopCorner;
            else if (viewContainsPos(rotateImageView, pos, 5))
                touchPosMode = TouchPosMode.enTouchInRightBottomCorner;
            else
                touchPosMode = TouchPosMode.enTouchInContent;

            canvasView.get().setActiveElementView(this);
        }
        else
        {
            // Outside the view the mode is cleared, so later moves do nothing until the next
            // accepted down.
            touchPosMode = TouchPosMode.enTouchNone;
            bChecked = false;
        }

        touching = bChecked;
        return bChecked;
    }

    /**
     * Acts on the mode chosen at touch-down and always consumes the event.
     */
    @Override
    public boolean handleTouchMoveEvent(MotionEvent event)
    {
        float xWithOffset = event.getX();
        float yWithOffset = event.getY();
        Point pt = new Point((int)xWithOffset, (int)yWithOffset);

        if (touchPosMode == TouchPosMode.enTouchInRightBottomCorner  && prevTouchPos != null)
        {
            // Scale follows the ratio of the finger's distances from centerPoint, and rotation
            // follows the change of its angle around it; moving from 100 px to 150 px away
            // multiplies the scale by 1.5.
            Point prevPos = MathUtil.subPoint(prevTouchPos, centerPoint);
            Point curPos = MathUtil.subPoint(pt, centerPoint);

            double prevDis = MathUtil.getDis(prevPos);
            double curDis = MathUtil.getDis(curPos);
            // Skips points at the center itself, where the distance ratio and the angle are
            // undefined.
            if (prevDis > 0.001 && curDis > 0.001)
            {
                double newScale = scale * curDis / prevDis;

                double prevAngle = MathUtil.getAngle(prevPos);
                double curAngle = MathUtil.getAngle(curPos);
                // Converted to degrees because setRotation and Canvas.rotate both take degrees.
                double newRotateAngle = rotateAngle + (curAngle - prevAngle) * 180.0 / Math.PI;

                updateScale(newScale, newRotateAngle, centerPoint);
            }
        }
        else if (touchPosMode == TouchPosMode.enTouchInContent)
        {
            // A drag shifts the center by the finger's step since the last event; the size and
            // angle stay the same.
            Point diff =  MathUtil.subPoint(pt, prevTouchPos);

            Point newCenter = MathUtil.addPoint(centerPoint, diff);

            updateScale(scale, rotateAngle, newCenter);
        }

        // Advanced in every mode, so the next move measures only its own step.
        prevTouchPos = pt;
        return true;
    }

    /**
     * Ends the touch, then maps the point the same way touch-down did. The sticker is removed only
     * when up lands on the delete handle and down started there, so sliding off the handle before
     * lifting drops the delete. Any release inside the view makes the sticker active, and the
     * method always returns false.
     */
    @Override
    public boolean handleTouchUpEvent(MotionEvent event)
    {
        touching = false;

        if (null == event)
            return false;

        float xWithOffset = event.getX();
        float yWithOffset = event.getY();

        prevTouchPos = new Point((int) xWithOffset, (int) yWithOffset);

        Matrix invertMatrix = new Matrix();
        Matrix thisMatrix = getMatrix();
        thisMatrix.invert(invertMatrix);

        int width = getWidth();
        int height = getHeight();
        float[] plot_pts = {xWithOffset - this.getLeft(), yWithOffset - this.getTop()};
        invertMatrix.mapPoints(plot_pts);

        float x = plot_pts[0];
        float y = plot_pts[1];
        Point pos = new Point((int)x, (int)y);

        if (x >= 0 && y >= 0 && x < width && y < height) {
            if (viewContainsPos(deleteImageView,  pos, 5))
            {
                if (touchPosMode == TouchPosMode.enTouchInLeftTopCorner) {
                    canvasView.get().setActiveElementView(this);
                    canvasView.get().tryRemoveElement(this);
                }
            }
            canvasView.get().setActiveElementView(this);
        }
        return false;
    }

    /**
     * Clears only touching; the mode and prevTouchPos stay until the next touch-down.
     */
    @Override
    public boolean handleTouchCancelEvent(MotionEvent event)
    {
        touching = false;
        return false;
    }

}
