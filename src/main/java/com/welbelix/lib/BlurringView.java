/*
 * Draws a blurred, tinted copy of another view, set with setBlurredView, beneath its own overlay
 * colour. Each onDraw calls prepare, which rebuilds a downsampled bitmap, its canvas and the
 * RenderScript allocations when the target's size or the downsample factor changed. onDraw then
 * paints the target into that small bitmap and blurs it with ScriptIntrinsicBlur. The result is
 * drawn scaled back up at the target's position relative to this view. A vague height other than
 * -1 keeps only a bottom strip of that height, and the RenderScript context is destroyed on
 * detach.
 */
package com.welbelix.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welbelix.gifmaker.R;

public class BlurringView extends View {
    private int mDownsampleFactor;
    private int mOverlayColor;

    private boolean mDownsampleFactorChanged;
    /**
     * mBitmapToBlur receives the downsampled drawing and mBlurredBitmap the blur output;
     * mBlurInput and mBlurOutput are their RenderScript counterparts.
     */
    private Bitmap mBitmapToBlur, mBlurredBitmap;
    private Canvas mBlurringCanvas;
    private RenderScript mRenderScript;
    private ScriptIntrinsicBlur mBlurScript;
    private Allocation mBlurInput, mBlurOutput;
    private View mBlurredView;
    /**
     * Height in dp of the bottom strip to keep, or -1 for the whole blurred image.
     */
    private int mVagueHeight;
    private int mBlurredViewWidth;
    private int mBlurredViewHeight;

    public BlurringView(final Context context) {
        this(context, null);
    }

    public BlurringView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Defaults used when the layout gives no PxBlurringView attribute.
        int defaultBlurRadius = 11;
        int defaultDownsampleFactor = 6;
        int defaultOverlayColor = Color.parseColor("#50222222");

        // Must come before setBlurRadius, which uses the blur script created here.
        initializeRenderScript(context);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PxBlurringView);

        int blurRadius = ta.getInt(R.styleable.PxBlurringView_blurRadius, defaultBlurRadius);
        int downsampleFactor = ta.getInt(R.styleable.PxBlurringView_downsampleFactor, defaultDownsampleFactor);
        int overlayColor = ta.getColor(R.styleable.PxBlurringView_overlayColor, defaultOverlayColor);

        setBlurRadius(blurRadius);
        setDownsampleFactor(downsampleFactor);
        setOverlayColor(overlayColor);

        ta.recycle();
    }

    public void setBlurredView(View blurredView, int vagueHeight) {
        mBlurredView = blurredView;
        mVagueHeight = vagueHeight;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView != null) {
            if (prepare()) {
                // A colour background becomes the fill; any other kind leaves the bitmap
                // transparent before the view draws itself into it.
                if (mBlurredView.getBackground() != null && mBlurredView.getBackground() instanceof ColorDrawable) {
                    mBitmapToBlur.eraseColor(((ColorDrawable) mBlurredView
                            .getBackground()).getColor());
                } else {
                    mBitmapToBlur.eraseColor(Color.TRANSPARENT);
                }

                mBlurredView.draw(mBlurringCanvas);

                if (mVagueHeight != -1) {
                    // The blur runs on the downsampled bitmap, so the height is scaled down too.
                    blur(dp2px(this.getContext(), mVagueHeight) / mDownsampleFactor);
                } else {
                    blur(mVagueHeight);
                }
                canvas.save();
                // Offsets by the difference between the two views' positions, then scales so each
                // small pixel covers factor x factor screen pixels.
                canvas.translate(mBlurredView.getX() - getX(), mBlurredView.getY() - getY());
                canvas.scale(mDownsampleFactor, mDownsampleFactor);
                // A cropped strip is drawn from the target's top-left, not from its bottom.
                canvas.drawBitmap(mBlurredBitmap, 0, 0, null);
                canvas.restore();
            }
            // The overlay is painted even when prepare failed.
            canvas.drawColor(mOverlayColor);
        }
    }

    public static int dp2px(final Context context, final float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }

    public void setBlurRadius(int radius) {
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, and throws otherwise.
        mBlurScript.setRadius(radius);
    }

    public void setDownsampleFactor(int factor) {
        if (factor <= 0) {
            throw new IllegalArgumentException("Downsample factor must be greater than 0.");
        }

        if (mDownsampleFactor != factor) {
            mDownsampleFactor = factor;
            // Forces the next prepare to rebuild the buffers at the new scale.
            mDownsampleFactorChanged = true;
        }
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
    }

    private void initializeRenderScript(Context context) {
        mRenderScript = RenderScript.create(context);
        mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
    }

    protected boolean prepare() {
        final int width = mBlurredView.getWidth();
        final int height = mBlurredView.getHeight();
        // Rebuilds only on first use, after a factor change or when the target's size changed;
        // otherwise the earlier buffers are reused.
        if (mBlurringCanvas == null || mDownsampleFactorChanged
                || mBlurredViewWidth != width || mBlurredViewHeight != height) {
            mDownsampleFactorChanged = false;

            mBlurredViewWidth = width;
            mBlurredViewHeight = height;

            // Example: a 1000x600 target with factor 6 gives 166x100, rounded below to 168x104.
            int scaledWidth = width / mDownsampleFactor;
            int scaledHeight = height / mDownsampleFactor;

            // Rounds up to a multiple of 4, adding 4 even when the value already is one.
            scaledWidth = scaledWidth - scaledWidth % 4 + 4;
            scaledHeight = scaledHeight - scaledHeight % 4 + 4;

            if (mBlurredBitmap == null || mBlurredBitmap.getWidth() != scaledWidth || mBlurredBitmap.getHeight() != scaledHeight) {
                mBitmapToBlur = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                if (mBitmapToBlur == null) {
                    return false;
                }

                mBlurredBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                if (mBlurredBitmap == null) {
                    return false;
                }
            }

            // The 1/factor scale lets the target draw at full size and still land in the small
            // bitmap. The canvas and allocations are rebuilt even when the bitmaps are kept, so
            // they always match mBitmapToBlur.
            mBlurringCanvas = new Canvas(mBitmapToBlur);
            mBlurringCanvas.scale(1f / mDownsampleFactor, 1f / mDownsampleFactor);
            mBlurInput = Allocation.createFromBitmap(mRenderScript, mBitmapToBlur,
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            mBlurOutput = Allocation.createTyped(mRenderScript, mBlurInput.getType());
        }
        return true;
    }

    private Bitmap imageCropWithRect(Bitmap bitmap, int choseHeight) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        // Keeps the bottom choseHeight rows. Example: 60 dp at density 3 is 180 px, which divided
        // by 6 is 30 rows of a 104-row bitmap, starting at row 74.
        Bitmap bit = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - choseHeight, w, choseHeight, null, false);
        // 释放原始的sourceImag
        if (bitmap != null && !bitmap.equals(bit) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return bit;
    }

    protected void blur(int choseHeight) {
        try {
            mBlurInput.copyFrom(mBitmapToBlur);
            mBlurScript.setInput(mBlurInput);
            mBlurScript.forEach(mBlurOutput);
            // The previous draw may have left a cropped bitmap here; the output needs the full size.
            if (mBlurredBitmap.getHeight() != mBitmapToBlur.getHeight()) {
                mBlurredBitmap = Bitmap.createBitmap(mBitmapToBlur.getWidth(), mBitmapToBlur.getHeight(), Bitmap.Config.ARGB_8888);
            }
            mBlurOutput.copyTo(mBlurredBitmap);

            if (choseHeight != -1) {
                mBlurredBitmap = imageCropWithRect(mBlurredBitmap, choseHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRenderScript != null) {
            mRenderScript.destroy();
        }
    }
}
