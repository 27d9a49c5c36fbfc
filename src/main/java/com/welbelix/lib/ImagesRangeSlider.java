/*
 * Range selector over a strip of thumbnail images, with draggable lower, upper and middle thumbs.
 * positionForValue maps a value in [minValue, maxValue] to pixels, and updateLayerFrames places
 * the thumbs, the two masks outside the range and the track by setting RelativeLayout margins and
 * widths. Setters store a value and re-lay out; onTouchEvent picks a thumb on finger-down,
 * converts moves into clamped value changes through the setters and notifies the observer.
 * updateThumbs fills the strip with a subsample of the bitmaps it is given.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welbelix.gifmaker.R;

import java.util.ArrayList;
import java.util.List;

public class ImagesRangeSlider extends LinearLayout {

	public interface ImagesRangeSliderObserver {
		public void rangeSliderLowerValueChanged();

		public void rangeSliderMiddleValueChanged();

		public void rangeSliderUpperValueChanged();

		public void rangeSliderBeganTrack();

		public void rangeSliderEndedTrack();

	}

	/**
	 * Optional listener; each callback site checks it for null.
	 */
	public ImagesRangeSliderObserver observer;

	private double minValue = 0f;

	private double maxValue = 100f;

	private double lowerValue = 0f;

	private double middleValue = 0f;

	private double upperValue = 100f;

	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();// 添加图片的容器

	private LinearLayout thumbsContainer;
	private View leftThumbView;
	private View rightThumbView;
	private View middleThumbView;
	private View leftMaskView;
	private View rightMaskView;
	private View trackView;

	private int sliderWidth;

	/**
	 * x of the previous touch event, shared between successive onTouchEvent calls.
	 */
	float previousX = 0f;

	public ImagesRangeSlider(Context context) {
		super(context);
	}

	/**
	 * Only this constructor, used by XML inflation, inflates range_slider_images and finds the
	 * child views. sliderWidth is taken from the screen width, not the view's own width.
	 */
	public ImagesRangeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);

		sliderWidth = DisplayUtil.screenSize(context).widthPixels
				- DisplayUtil.dip2px(context, THUMB_MARGIN);
		addView(LayoutInflater.from(context).inflate(
				R.layout.range_slider_images, this, false),
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));

		thumbsContainer = (LinearLayout) this.findViewById(R.id.thumb_container);
		leftThumbView = this.findViewById(R.id.left_thumb);
		rightThumbView = this.findViewById(R.id.right_thumb);
		middleThumbView = this.findViewById(R.id.middle_thumb);
		leftMaskView = this.findViewById(R.id.mask_left);
		rightMaskView = this.findViewById(R.id.mask_right);
		trackView = this.findViewById(R.id.track_view);

	}

	public ImagesRangeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Moves lower and upper to the range ends; middle is left as it was.
	 */
	public void updateMinMax(double minValue, double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;

		this.lowerValue = this.minValue;
		this.upperValue = this.maxValue;

		updateLayerFrames();
	}

	public void setLowerValue(double lowerValue) {
		this.lowerValue = lowerValue;
		updateLayerFrames();
	}

	public double lowerValue() {
		return this.lowerValue;
	}

	public double middleValue() {
		return this.middleValue;
	}

	public double upperValue() {
		return this.upperValue;
	}

	public void setMiddleValue(double middleValue) {
		this.middleValue = middleValue;
		updateLayerFrames();
	}

	public void setUpperValue(double upperValue) {
		this.upperValue = upperValue;
		updateLayerFrames();
	}

	/**
	 * Returns early before layout (width 10px or less) or when maxValue is not positive, so
	 * earlier values show only after a later setter call.
	 */
	private void updateLayerFrames() {
		if (maxValue <= 0 || getWidth() <= 10)
			return;
		int THUMB_MIDDLE_WIDTH = DisplayUtil.dip2px(this.getContext(),
				MIDDLE_WIDTH);
		int THUMB_W = DisplayUtil.dip2px(this.getContext(), THUMB_WIDTH);
		int lowerX = (int) positionForValue(lowerValue);
		int upperX = (int) positionForValue(upperValue);
		int middleX = (int) positionForValue(middleValue);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftThumbView
				.getLayoutParams();

		params.leftMargin = lowerX - THUMB_MIDDLE_WIDTH / 2
				- leftThumbView.getWidth();
		leftThumbView.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) rightThumbView.getLayoutParams();
		params.rightMargin = (getWidth() - upperX - THUMB_MIDDLE_WIDTH / 2 - rightThumbView
				.getWidth());
		rightThumbView.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) middleThumbView.getLayoutParams();
		// The middle thumb is centred on middleX by offsetting it half the bar width.
		params.leftMargin = middleX - THUMB_MIDDLE_WIDTH / 2;
		middleThumbView.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) leftMaskView.getLayoutParams();
		// Gap between the left thumb area and the left thumb, floored at 0. In the 2x example
		// (width 1000, 8px bar, 50px thumb), value 0 gives 54 - 4 - 50 = 0, and value 50 gives 500
		// - 4 - 50 = 446.
		params.width = Math.max(0, lowerX - THUMB_MIDDLE_WIDTH / 2 - THUMB_W);
		leftMaskView.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) rightMaskView.getLayoutParams();
		// Mirror of the left mask: at value 100, 1000 - 50 - 946 - 4 = 0.
		params.width = Math.max(0, getWidth() - THUMB_W - upperX - THUMB_MIDDLE_WIDTH / 2);
		rightMaskView.setLayoutParams(params);
		
		params = (RelativeLayout.LayoutParams) trackView
				.getLayoutParams();
		// The track spans from half a bar left of lowerX to half a bar right of upperX.
		params.leftMargin = lowerX - THUMB_MIDDLE_WIDTH / 2;
		params.width = upperX + THUMB_MIDDLE_WIDTH / 2 - params.leftMargin;
		trackView.setLayoutParams(params);
	}

	private double minValue() {
		return minValue;
	}

	private double maxValue() {
		return maxValue;
	}

	public void updateThumbs(List<Bitmap> list) {
		// Removes only the image views this method added earlier, so other children of the
		// container stay.
		for (int i = 0; i < imageViews.size(); i++) {
			thumbsContainer.removeView(imageViews.get(i));
		}
		imageViews.clear();

		// Number of cells the strip allows, from sliderWidth less 50dp and the slider height less
		// 8dp. At a 2x scale with a 1080 sliderWidth and a 120px height: 980 * 2 / 104 = 18.
		int size = (sliderWidth - DisplayUtil.dip2px(getContext(), 50)) * 2
				/ (getResources().getDimensionPixelOffset(R.dimen.ImageRangeSliderHeight)
				- DisplayUtil.dip2px(getContext(), 8));// 得出幻灯页可以放几个item

		int step = 1;
		// Smallest step that brings the sample count within size. For 50 bitmaps and size 18: 50
		// and 25 are too many, so step 3 gives 16 images at indices 0, 3, ..., 45. An empty list
		// adds nothing.
		while (list.size() / step > size)
			step++;

		int length = list.size() / step;
		for (int i = 0, j = 0; i < list.size() && j < length; i += step, j++) {
			ImageView iv = new ImageView(getContext());
			iv.setImageBitmap(list.get(i));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Zero width with weight 1 shares the container width equally among the sampled
			// images.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			thumbsContainer.addView(iv, lp);
			imageViews.add(iv);
		}

	}

	private final static int THUMB_WIDTH = 25;

	private final static int THUMB_MARGIN = 0;

	private final static int MIDDLE_WIDTH = 4;

	public double positionForValue(double value) {
		return (getWidth() - DisplayUtil.dip2px(getContext(), THUMB_WIDTH * 2 + THUMB_MARGIN * 2 + MIDDLE_WIDTH))
				* (value - minValue) / (maxValue - minValue)
				+ DisplayUtil.dip2px(getContext(), THUMB_WIDTH)
				+ DisplayUtil.dip2px(getContext(), MIDDLE_WIDTH) / 2;
	}

	// 0 = lower thumb, 1 = upper thumb, 2 = middle thumb, -1 = none
	public int selectedThumb = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 1) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				float x = event.getX();
				int touchMargin = DisplayUtil.dip2px(getContext(), 5);
				// Outer thumbs are tested first and win where they overlap the middle one. The
				// middle thumb's hit zone is widened by 15dp on each side of its bounds.
				if (x >= leftThumbView.getLeft() && x <= leftThumbView.getRight()) {
					selectedThumb = 0;
				}

				else if (x >= rightThumbView.getLeft() && x <= rightThumbView.getRight()) {
					selectedThumb = 1;
				} else if (x >= middleThumbView.getLeft() - touchMargin * 3
						&& x <= middleThumbView.getRight() + touchMargin * 3) {
					selectedThumb = 2;
				} else {
					selectedThumb = -1;
				}

				if (selectedThumb >= 0 && observer != null) {
					observer.rangeSliderBeganTrack();
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				float x = event.getX();
				// Converts the pixel drag since the last event into value units over the span
				// positionForValue uses, so the thumb follows the finger. With range 0..100,
				// width 1000 and a 2x dp scale (span 892), a 50px drag moves about 5.61.
				double deltaValue = (maxValue - minValue)
						* (x - previousX)
						/ (getWidth() - DisplayUtil.dip2px(getContext(), THUMB_WIDTH * 2 + THUMB_MARGIN * 2 + MIDDLE_WIDTH));
				if (selectedThumb == 0) {
					double lowerValue_ = lowerValue + deltaValue;
					// Lower is capped by upper and max and then floored at min, so min wins a
					// conflict; middle is pushed up so it stays at or above lower.
					lowerValue_ = Math.min(upperValue, lowerValue_);
					lowerValue_ = Math.min(maxValue, lowerValue_);
					lowerValue_ = Math.max(minValue, lowerValue_);
					setLowerValue(lowerValue_);
					if (middleValue < lowerValue_)
						setMiddleValue(lowerValue_);
					if (observer != null)
						observer.rangeSliderLowerValueChanged();
				} else if (selectedThumb == 1) {
					double upperValue_ = upperValue + deltaValue;
					// Mirror for upper with max applied last; middle is pulled down so it stays at
					// or under upper.
					upperValue_ = Math.max(lowerValue, upperValue_);
					upperValue_ = Math.max(minValue, upperValue_);
					upperValue_ = Math.min(maxValue, upperValue_);
					setUpperValue(upperValue_);
					if (middleValue > upperValue_)
						setMiddleValue(upperValue_);
					if (observer != null)
						observer.rangeSliderUpperValueChanged();
				} else if (selectedThumb == 2) {
					double middleValue_ = middleValue + deltaValue;
					// Middle is bounded only by the current lower and upper values.
					middleValue_ = Math.min(upperValue, middleValue_);
					middleValue_ = Math.max(lowerValue, middleValue_);
					setMiddleValue(middleValue_);
					if (observer != null)
						observer.rangeSliderMiddleValueChanged();
				}

			} else if (action == MotionEvent.ACTION_UP) {
				if (selectedThumb >= 0 && observer != null) {
					observer.rangeSliderEndedTrack();
				}
				selectedThumb = -1;
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// Cancel ends the gesture like up: EndedTrack goes out only if a thumb was
				// selected, and the selection is cleared.
				if (selectedThumb >= 0 && observer != null) {
					observer.rangeSliderEndedTrack();
				}
				selectedThumb = -1;
			}
		}
		// Stored on every event, including ACTION_DOWN, so the first move is measured from the
		// touch-down point.
		previousX = event.getX();
		super.onTouchEvent(event);
		return true;
	}
}
