/*
 * Lays out a LinearLayout at the aspect ratio of a drawable taken from its first styled attribute;
 * the drawable's intrinsic width and height are read once in the constructor. onMeasure takes one
 * side from the parent's measure spec, derives the other from that ratio and forces both with
 * EXACTLY specs.
 */
package com.welbelix.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welbelix.gifmaker.R;

public class AspectKeptContainer extends LinearLayout {
    private final int mWidth;
    private final int mHeight;
    private final int mDebguResId;

    private ViewGroup.LayoutParams mLayoutParams = null;

    public AspectKeptContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectKeptContainer);
        final Drawable bg = ta.getDrawable(0);
        mDebguResId = ta.getResourceId(0, -1);
        mWidth = bg.getIntrinsicWidth();
        mHeight = bg.getIntrinsicHeight();
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Layout params are cached on the first measure and reused afterwards.
        if (mLayoutParams == null) {
            mLayoutParams = getLayoutParams();
        }

        final int measuredWidth;
        final int measuredHeight;

        // Width-driven case. Example: a 200x100 drawable and a 1080 px width give 1080 * 100 / 200
        // = 540 px; integer division truncates, so 333 px gives 166.
        if (mLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || mLayoutParams.width == 0 ||
                mLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && mLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = measuredWidth * mHeight / mWidth;
        } else if (mLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT && (mLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT || mLayoutParams.height == 0)) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            measuredWidth = measuredHeight * mWidth / mHeight;
        } else {
            throw new UnsupportedOperationException("res=" + Integer.toHexString(mDebguResId) + " width=" + mLayoutParams.width + " height=" + mLayoutParams.height);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
