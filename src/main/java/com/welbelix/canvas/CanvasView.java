/*
 * Holds the text and sticker element views of an editing canvas and routes touches to them.
 * elementViews keeps the newest element at index 0: hit tests and double taps search from index 0,
 * while drawOnCanvas paints from the last index down, so index 0 ends up on top. A touch-down asks
 * each element in turn whether it was hit and clears the selection when none was; move, up and
 * cancel go only to activeElementView. Removal and edit requests go to the delegate, which can
 * then call removeElement.
 */
package com.welbelix.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.welbelix.lib.MRange;
import com.welbelix.lib.MSize;

import java.util.ArrayList;

public class CanvasView extends RelativeLayout {

    public ArrayList<ElementView> elementViews = new ArrayList<>();
    public CanvasViewObserver delegate = null;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextElementView addTextElement(TextElement textElement, MRange range) {
        // The start point is the canvas centre, e.g. (540, 960) on a 1080×1920 canvas, or (0, 0)
        // before the canvas has been laid out.
        Point point = randomCenterPoint();
        TextElementView textEditView = new TextElementView(getContext(), textElement, this, point);
        textEditView.range = range;
        // Uses layout params the element view set on itself, otherwise addView's defaults.
        if (textEditView.getLayoutParams() != null) {
            addView(textEditView, textEditView.getLayoutParams());
        } else {
            addView(textEditView);
        }
        // updateScale runs after addView, once the view has this canvas as its parent.
        textEditView.updateScale(textEditView.scale, textEditView.rotateAngle, textEditView.centerPoint);
        // Index 0 makes the new element first in hit testing and last, so topmost, in drawing; it
        // then becomes the selection.
        elementViews.add(0, textEditView);
        setActiveElementView(textEditView);

        return textEditView;
    }

    public StickerElementView addStickerElement(StickerElement stickerElement, MRange range) {
        Point point = randomCenterPoint();
        StickerElementView stickerEditView = new StickerElementView(getContext(), stickerElement, this, point);
        stickerEditView.range = range;
        if (stickerEditView.getLayoutParams() != null) {
            addView(stickerEditView, stickerEditView.getLayoutParams());
        } else {
            addView(stickerEditView);
        }
        stickerEditView.updateScale(stickerEditView.scale, stickerEditView.rotateAngle, stickerEditView.centerPoint);
        elementViews.add(0, stickerEditView);
        setActiveElementView(stickerEditView);

        return stickerEditView;
    }

    public Point randomCenterPoint() {
        int width = getWidth();
        int height = getHeight();
        return new Point(width / 2, height / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event, multi-pointer ones included, feeds the double-tap detector; only
        // single-pointer events reach the handlers below.
        doubleTapDetector().onTouchEvent(ev);
        if (ev.getPointerCount() == 1) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    handleTouchDownEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouchMoveEvent(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    handleTouchUpEvent(ev);
                    break;
                // Cancel falls through to default, which only breaks.
                case MotionEvent.ACTION_CANCEL:
                    handleTouchCancelEvent(ev);
                default:
                    break;

            }
        }
        // Returning true in every case keeps this view receiving the rest of each gesture.
        super.onTouchEvent(ev);
        return true;
    }

    private GestureDetector doubleTapDetector() {
        // Created lazily on the first touch and then reused, so it can track tap timing across
        // events.
        if (doubleTapDetector == null) {
            doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The first element from index 0 whose handleTouchDownEvent returns true gets
                    // the double tap; that call serves as the hit test.
                    for (int i = 0; i < elementViews.size(); ++i) {
                        ElementView elementView = elementViews.get(i);
                        if (elementView.handleTouchDownEvent(e)) {
                            elementView.handleDoubleTapEvent(e);
                            break;
                        }
                    }
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return super.onDoubleTapEvent(e);
                }
            });
        }
        return doubleTapDetector;
    }

    private GestureDetector doubleTapDetector = null;

    public boolean handleTouchDownEvent(MotionEvent ev) {
        boolean allTextEditViewNotTouch = true;
        // The loop stops at the first element that claims the touch, so elements behind it are not
        // asked; if none claims it, the selection is cleared.
        for (int i = 0; i < elementViews.size(); ++i) {
            ElementView textEditView = elementViews.get(i);
            if (textEditView.handleTouchDownEvent(ev)) {
                allTextEditViewNotTouch = false;
                break;
            }
        }
        if (allTextEditViewNotTouch) {
            setActiveElementView(null);
        }
        return true;
    }

    public boolean handleTouchMoveEvent(MotionEvent ev) {
        // Moves, ups and cancels go only to the selected element, with no new hit test.
        if (activeElementView != null) {
            activeElementView.handleTouchMoveEvent(ev);
        }
        return true;
    }

    public boolean handleTouchUpEvent(MotionEvent ev) {
        if (activeElementView != null) {
            activeElementView.handleTouchUpEvent(ev);
        }
        return true;
    }

    public boolean handleTouchCancelEvent(MotionEvent ev) {
        if (activeElementView != null) {
            activeElementView.handleTouchCancelEvent(ev);
        }
        return true;
    }

    public void updateFrameIndex(int frameIndex, double ratio) {
        for (int i = 0; i < elementViews.size(); ++i) {
            ElementView elementView = elementViews.get(i);
            elementView.updateFrameIndex(frameIndex, ratio);
        }
    }

    public void clearCanvas() {
        setActiveElementView(null);
        // Deselecting first lets the delegate see the change to null before the views are removed.
        for (int i = 0; i < elementViews.size(); ++i) {
            ElementView elementView = elementViews.get(i);
            removeView(elementView);
        }
        elementViews.clear();
    }

    private ElementView activeElementView = null;

    public void setActiveElementView(ElementView textEditView) {
        // Setting the already active view again changes no active flags.
        if (activeElementView != textEditView) {
            if (activeElementView != null) {
                activeElementView.setActive(false);
            }
            activeElementView = textEditView;
            if (activeElementView != null) {
                activeElementView.setActive(true);
            }
        }


        // The delegate is told on every call, even when nothing changed; a touch-down on empty
        // canvas with nothing selected reports null again.
        if (this.delegate != null) {
            this.delegate.canvasViewActiveChanged(this, textEditView);
        }
    }

    public ElementView activeElementView() {
        return activeElementView;
    }

    public MSize canvasSize() {
        // Sizes at call time, 0 × 0 before layout.
        return new MSize(getWidth(), getHeight());
    }

    public void tryRemoveElement(ElementView elementView) {
        // Only asks the delegate; nothing is removed here unless the delegate calls removeElement.
        if (this.delegate != null) {
            this.delegate.canvasViewTryToRemoveElement(this, elementView);
        }
    }

    public void tryEditElement(ElementView elementView) {
        if (this.delegate != null) {
            this.delegate.canvasViewTryToEditElement(this, elementView);
        }
    }

    public void removeElement(ElementView elementView) {
        if (elementView == null) return;
        // Clearing the selection first means the view gets setActive(false) and the delegate is
        // told null before the view leaves the layout.
        if (activeElementView == elementView) {
            setActiveElementView(null);
        }
        elementViews.remove(elementView);
        removeView(elementView);
    }

    public void drawOnCanvas(Canvas canvas, MSize canvasSize, int frameIndex, double ratio) {
        int elementViewsCount = elementViews.size();
        // Back to front: the oldest element is drawn first and index 0, the newest, last, so it
        // covers the others; frameIndex and ratio reach each element unchanged.
        for (int i = elementViewsCount - 1; i >= 0; --i) {
            ElementView elementView = elementViews.get(i);
            elementView.drawOnCanvas(canvas, canvasSize, frameIndex, ratio);
        }
    }

    /**
     * Implemented by the canvas owner to react to selection changes and to decide on remove and
     * edit requests.
     */
    public interface CanvasViewObserver {
        void canvasViewActiveChanged(CanvasView canvasView, ElementView elementView);

        void canvasViewTryToRemoveElement(CanvasView canvasView, ElementView activeElementView);

        void canvasViewTryToEditElement(CanvasView canvasView, ElementView activeElementView);
    }
}
