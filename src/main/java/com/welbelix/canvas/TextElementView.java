/*
 * Shows one text element on the canvas as a rendered bitmap inside a padded container, with
 * delete, edit and resize/rotate buttons at the corners, and lets the user move, scale and rotate
 * it by touch. The constructor picks a starting scale from the canvas size and the text length,
 * builds the child views, then calls updateScale. Element swaps, frame changes and drags go
 * through updateScale in the same way to resize the content and re-center the view on centerPoint.
 * A gesture runs down, move, up: down records prevTouchPos and picks a touch mode, move uses that
 * mode, and up acts on a button only if the gesture began on it. drawOnCanvas repeats the
 * on-screen layout into an export canvas, scaled by the ratio of the export width to the parent
 * CanvasView's width.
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

import com.welbelix.canvas.animate.AnimateManager;
import com.welbelix.gifmaker.R;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.MSize;
import com.welbelix.lib.MathUtil;

import java.lang.ref.WeakReference;

public class TextElementView extends ElementView {
    /**
     * Part of the view hit by the last touch-down; move and up read it, so a gesture keeps the
     * mode it started with.
     */
    private TouchPosMode touchPosMode;

    /**
     * Pixel values converted from dp in the private constructor, so they follow screen density.
     */
    private int BUTTON_WIDTH = 0;
    private int BUTTON_IMAGE_WIDTH = 0;
    private int BUTTON_IMAGE_GAP = 0;

    /**
     * Padding around the content area; updateScale adds it to the content size to get the whole
     * view's size, and the corner buttons sit over it.
     */
    private int LEFT_BORDER = 0;
    private int RIGHT_BORDER = 0;
    private int TOP_BORDER = 0;
    private int BOTTOM_BORDER = 0;

    /**
     * 引用上一层View，来算坐标等
     */
    public WeakReference<CanvasView> canvasView;
    private TextElement element;
    private ImageView contentImageView;
    private ImageView deleteImageView;
    private ImageView rotateImageView;
    private ImageView editImageView;

    private RelativeLayout contentView;
    /**
     * True from a touch-down inside the view until the next up or cancel; while set,
     * updateFrameIndex keeps the content fully opaque.
     */
    private boolean touching;

    /**
     * The element's static bitmap, used for the thumbnail; animated frames are never stored here.
     */
    private Bitmap image;
    /**
     * Unscaled bitmap size; the content area is origSize times scale.
     */
    private MSize origSize;

    private TextElementView(Context context) {
        super(context);

        BUTTON_WIDTH = DisplayUtil.dip2px(context, 30);
        BUTTON_IMAGE_WIDTH = DisplayUtil.dip2px(context, 24);
        BUTTON_IMAGE_GAP = DisplayUtil.dip2px(context, 3);

        LEFT_BORDER = DisplayUtil.dip2px(context, 10);
        RIGHT_BORDER = DisplayUtil.dip2px(context, 10);
        TOP_BORDER = DisplayUtil.dip2px(context, 10);
        BOTTOM_BORDER = DisplayUtil.dip2px(context, 10);
    }

    public TextElementView(Context context, TextElement element, CanvasView canvasView, Point center) {
        this(context);
        this.canvasView = new WeakReference<>(canvasView);
        this.element = element;
        this.origSize = element.imageSize();

        MSize canvasSize = canvasView.canvasSize();
        // Longer text gets a larger share of the canvas: the target is canvas size / 3 under 6
        // characters, / 2 for 6 to 9, / 1.5 above 9, and null text keeps 3.
        double rate = 3;
        if (element.strText != null && element.strText.length() >= 6) {
            rate = 2;
        }
        if (element.strText != null && element.strText.length() > 9) {
            rate = 1.5;
        }
        // Each axis aims for at least 50 px, and the smaller ratio fits both. Example: canvas
        // 600x600, "Hello" gives rate 3 and target 200; origSize 400x100 gives scaleX 0.5, scaleY
        // 2, so scale 0.5 and content 200x50.
        double scaleX = Math.max(canvasSize.width / rate, 50) / origSize.width;
        double scaleY = Math.max(canvasSize.height / rate, 50) / origSize.height;
        this.scale = Math.min(scaleX, scaleY);

        /**
         * 整体可放置操作的view
         */
        RelativeLayout.LayoutParams adjustLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        adjustLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adjustLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Holds the bitmap and carries the selection border; updateScale overwrites its size and
        // margins.
        contentView = new RelativeLayout(context);
        addView(contentView, adjustLayout);

        this.image = this.element.image();

        /**
         * 内容View
         */
        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        imageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentImageView = new ImageView(context);
        contentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentImageView.setImageBitmap(image);
        contentView.addView(contentImageView, imageLayout);

        /**
         * 删除按钮
         */
        RelativeLayout.LayoutParams deleteLayout = new RelativeLayout.LayoutParams(
                BUTTON_IMAGE_WIDTH,
                BUTTON_IMAGE_WIDTH
        );
        // The buttons are added to this view, not to contentView, so the content's alpha changes
        // do not dim them.
        deleteLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        deleteLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        deleteImageView = new ImageView(context);
        deleteImageView.setImageResource(R.mipmap.element_closed);
        deleteImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(deleteImageView, deleteLayout);

        /**
         * 放大、缩小、旋转按钮
         */
        RelativeLayout.LayoutParams rotateLayout = new RelativeLayout.LayoutParams(
                BUTTON_IMAGE_WIDTH,
                BUTTON_IMAGE_WIDTH
        );
        rotateLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rotateLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rotateImageView = new ImageView(context);
        rotateImageView.setImageResource(R.mipmap.element_adjustsize);
        rotateImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(rotateImageView, rotateLayout);

        /**
         * 编辑按钮
         */
        RelativeLayout.LayoutParams editLayout = new RelativeLayout.LayoutParams(
                BUTTON_IMAGE_WIDTH,
                BUTTON_IMAGE_WIDTH
        );
        editLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        editImageView = new ImageView(context);
        editImageView.setImageResource(R.mipmap.element_edit);
        editImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(editImageView, editLayout);

        // First layout with no rotation.
        updateScale(scale, 0, center);
        touching = false;
    }

    /**
     * 计算当前布局
     */
    @Override
    public void updateScale(double _scale, double _angle, Point center) {
        // Stored so later calls can pass the same values back to re-layout.
        this.scale = _scale;
        this.rotateAngle = _angle;
        this.centerPoint = center;

        /**
         * 内容区域的大小 调整大小 同时，左右上下还有内边距
         */
        MSize contentSize = new MSize(
                (int) (this.origSize.width * _scale),
                (int) (this.origSize.height * _scale)
        );
        // 设置内容区域的大小
        RelativeLayout.LayoutParams contentLayout = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        contentLayout.width = contentSize.width;
        contentLayout.height = contentSize.height;
        contentLayout.leftMargin = LEFT_BORDER;
        contentLayout.topMargin = TOP_BORDER;
        contentView.setLayoutParams(contentLayout);

        // Example: content 200x50 with 20 px padding per side gives 240x90; center (300,300) then
        // gives left and top margins of 180 and 255.
        int totalWidth = contentSize.width + LEFT_BORDER + RIGHT_BORDER;
        int totalHeight = contentSize.height + TOP_BORDER + BOTTOM_BORDER;
        /**
         * 设置父视图布局
         */
        RelativeLayout.LayoutParams newLayout = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
        newLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        newLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Margins place the view's middle on center; these params take effect only in a
        // RelativeLayout parent.
        newLayout.leftMargin = center.x - totalWidth / 2;
        newLayout.topMargin = center.y - totalHeight / 2;
        setLayoutParams(newLayout);

        /**
         * 调整旋转
         */
        setRotation((float) _angle);
    }

    /**
     * A new bitmap may differ in size; scale, angle and center are kept, so the view grows or
     * shrinks around the same point.
     */
    public void updateElement(TextElement element) {
        this.element = element;
        this.origSize = element.imageSize();

        this.image = this.element.image();
        contentImageView.setImageBitmap(image);

        updateScale(this.scale, this.rotateAngle, this.centerPoint);
    }

    @Override
    public void setActive(boolean active) {
        // INVISIBLE rather than GONE keeps the buttons' bounds, which the touch hit tests read.
        this.active = active;
        if (active) {
            contentView.setBackgroundResource(R.drawable.element_border_selected);
            deleteImageView.setVisibility(VISIBLE);
            rotateImageView.setVisibility(VISIBLE);
            editImageView.setVisibility(VISIBLE);
        } else {
            contentView.setBackgroundColor(Color.TRANSPARENT);
            deleteImageView.setVisibility(INVISIBLE);
            rotateImageView.setVisibility(INVISIBLE);
            editImageView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void updateFrameIndex(int frameIndex, double frameDuration) {
        // Frames outside the element's range, or every frame when no range is set, are shown
        // dimmed.
        if (this.range == null || this.range.containsPos(frameIndex) == false) {
            contentView.setAlpha(0.2f);
        } else {
            contentView.setAlpha(1.0f);
        }

        Bitmap newImage;
        // Style 0 is static. Animated styles get a frame index counted from range.lower, so the
        // animation starts at the range's first frame.
        if (element.animationStyle == 0) {
            // 无动画，直接用静态图
            newImage = this.element.image();
        } else {
            // 有动画，每个pos都动态生成一个图
            newImage = AnimateManager.sharedManager().generateImage(
                    element.animationStyle,
                    element, this.range == null ? frameIndex : frameIndex - this.range.lower, 100);
        }

        contentImageView.setImageBitmap(newImage);
        // Re-applies the stored layout after the bitmap swap.
        updateScale(this.scale, this.rotateAngle, this.centerPoint);

        // An element being handled stays opaque even outside its range.
        if (touching) {
            contentView.setAlpha(1);
        }
    }

    @Override
    public void drawOnCanvas(Canvas c, MSize canvasSize, int frameIndex, double frameDuration) {
        // Unlike the dimmed preview, export skips the element entirely outside its range.
        if (this.range == null || this.range.containsPos(frameIndex) == false) {
            return;
        }

        c.save();
        // Example: export 480 wide, CanvasView 960 wide gives 0.5, and center (300,200) maps to
        // (150,100). The width ratio is applied to both axes.
        float viewScale = (float) canvasSize.width / canvasView.get().getWidth();
        float offsetX = (float) centerPoint.x * viewScale;
        float offsetY = (float) centerPoint.y * viewScale;
        c.translate(offsetX, offsetY); // 确定贴图中心位置

        // 获取当前时间的演示图片
        Bitmap tmpImage;
        if (element.animationStyle == 0) {
            // 无动画，直接用静态图
            tmpImage = element.image();
        } else {
            // 有动画，每个pos都动态生成一个图
            tmpImage = AnimateManager.sharedManager().generateImage(
                    element.animationStyle,
                    element, frameIndex - this.range.lower, 100);
        }

        // Uses contentView's laid-out size, so the padding is not drawn.
        MSize viewSize = new MSize(
                (int) (viewScale * (float) contentView.getWidth()),
                (int) (viewScale * (float) contentView.getHeight()));

        // 旋转
        c.rotate((float) rotateAngle);

        // dst is centered on the origin, so the bitmap is stretched into it and rotated about the
        // element's center.
        Rect src = new Rect(0, 0, tmpImage.getWidth(), tmpImage.getHeight());
        Rect dst = new Rect(
                -viewSize.width / 2,
                -viewSize.height / 2,
                viewSize.width / 2,
                viewSize.height / 2);
        c.drawBitmap(tmpImage, src, dst, null); // 绘制
        c.restore(); // 重置位置等
    }

    @Override
    public Bitmap thumbImage() {
        return image;
    }

    public TextElement textElement() {
        return element;
    }

    /**************************** 触摸相关 *********************************/
    Point prevTouchPos;

    /**
     * Compares pos with the child's bounds in this view's unrotated coordinates, widened by extra
     * on every side. Example: bounds 0..48 with extra 5 accept x from -5 to 53.
     */
    public boolean viewContainsPos(View view, Point pos, int extra) {
        if (pos.x >= view.getLeft() - extra && pos.x <= view.getRight() + extra) {
            if (pos.y >= view.getTop() - extra && pos.y <= view.getBottom() + extra) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleTouchDownEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }
        float posX = ev.getX();
        float posY = ev.getY();

        // Kept in raw event coordinates, the same space as centerPoint, for the move deltas.
        prevTouchPos = new Point((int) posX, (int) posY);

        /**
         * 判断一下，是左上、右上、右下或者内容区域
         */
        Matrix invertMatrix = new Matrix();
        // Mapping the point relative to left/top through the inverted view matrix undoes the
        // rotation, so the hit tests can use unrotated child bounds.
        getMatrix().invert(invertMatrix);

        int selfWidth = getWidth();
        int selfHeight = getHeight();
        float[] point = new float[]{posX - getLeft(), posY - getTop()};
        invertMatrix.mapPoints(point);
        posX = point[0];
        posY = point[1];

        Point pos = new Point((int) posX, (int) posY);

        touching = false;
        // Returning false here lets the caller try other elements.
        if (posX < 0 || posY < 0 || posX >= selfWidth || posY >= selfHeight) {
            touchPosMode = TouchPosMode.enTouchNone;
            touching = false;
        } else {
            touching = true;
            // Buttons are checked before content, so a point in a button's 5 px slack picks the
            // button.
            if (viewContainsPos(deleteImageView, pos, 5)) {
                touchPosMode = TouchPosMode.enTouchInLeftTopCorner;
            } else if (viewContainsPos(editImageView, pos, 5)) {
                touchPosMode = TouchPosMode.enTouchInRightTopCorner;
            } else if (viewContainsPos(rotateImageView, pos, 5)) {
                touchPosMode = TouchPosMode.enTouchInRightBottomCorner;
            } else {
                touchPosMode = TouchPosMode.enTouchInContent;
            }

            canvasView.get().setActiveElementView(this);
        }

        return touching;
    }

    @Override
    public boolean handleTouchMoveEvent(MotionEvent ev) {
        float posX = ev.getX();
        float posY = ev.getY();
        Point pos = new Point((int) posX, (int) posY);

        /**
         * 如果操作的是右下角，调整缩放和旋转
         */
        if (touchPosMode == TouchPosMode.enTouchInRightBottomCorner) {
            if (prevTouchPos != null) {
                Point prevVec = MathUtil.subPoint(prevTouchPos, centerPoint);
                Point vec = MathUtil.subPoint(pos, centerPoint);
                double prevDis = MathUtil.getDis(prevVec);
                double dis = MathUtil.getDis(vec);

                // Skips points at the center, where the ratio would divide by near zero.
                if (prevDis > 0.001 && dis > 0.001) {
                    double _scale = scale * dis / prevDis;

                    double prevAngle = MathUtil.getAngle(prevVec);
                    double angle = MathUtil.getAngle(vec);
                    double _angle = rotateAngle + (angle - prevAngle) * 180 / Math.PI;

                    /**
                     * 调整大小，同时，内容等也会调整
                     */
                    updateScale(_scale, _angle, centerPoint);
                }
            }
        } else if (touchPosMode == TouchPosMode.enTouchInContent) {
            // 按手指移动量平移中心点
            Point vec = MathUtil.subPoint(pos, prevTouchPos);
            Point nowCenter = MathUtil.addPoint(centerPoint, vec);
            updateScale(scale, rotateAngle, nowCenter);
        }

        // Updated on every move so each step is measured from the previous event.
        prevTouchPos = pos;
        return true;
    }

    @Override
    public boolean handleTouchUpEvent(MotionEvent ev) {
        // Cleared before the null check, so even a null event ends the touch.
        touching = false;

        if (ev == null) {
            return false;
        }
        float posX = ev.getX();
        float posY = ev.getY();
        prevTouchPos = new Point((int) posX, (int) posY);

        /**
         * 判断一下，是左上、右上或者内容区域
         */
        Matrix invertMatrix = new Matrix();
        getMatrix().invert(invertMatrix);

        int selfWidth = getWidth();
        int selfHeight = getHeight();
        float[] point = new float[]{posX - getLeft(), posY - getTop()};
        invertMatrix.mapPoints(point);
        posX = point[0];
        posY = point[1];

        Point pos = new Point((int) posX, (int) posY);

        if (posX < 0 || posY < 0 || posX >= selfWidth || posY >= selfHeight) {
            return false;
        } else {
            // Delete or edit runs only if the touch ended on the same button where it began, so
            // sliding off a button cancels it.
            if (viewContainsPos(deleteImageView, pos, 5) && touchPosMode == TouchPosMode.enTouchInLeftTopCorner) {
                canvasView.get().setActiveElementView(this);
                canvasView.get().tryRemoveElement(this);
            } else if (viewContainsPos(editImageView, pos, 5) && touchPosMode == TouchPosMode.enTouchInRightTopCorner) {
                canvasView.get().setActiveElementView(this);
                canvasView.get().tryEditElement(this);
            }

            canvasView.get().setActiveElementView(this);
        }

        return false;
    }

    @Override
    public boolean handleDoubleTapEvent(MotionEvent e) {
        // 双击，弹出编辑弹框
        canvasView.get().setActiveElementView(this);
        canvasView.get().tryEditElement(this);
        return true;
    }

    @Override
    public boolean handleTouchCancelEvent(MotionEvent ev) {
        // Only touching is cleared; touchPosMode keeps its last value.
        touching = false;
        return false;
    }
}
