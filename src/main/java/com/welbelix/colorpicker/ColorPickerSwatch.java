/*
 * Draws one tappable colour swatch. The constructor inflates the swatch layout into this frame,
 * tints the swatch image through a ColorStateDrawable with the given colour and shows or hides the
 * check mark. It also registers the swatch as its own click listener, so onClick can report the
 * stored colour.
 */
package com.welbelix.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One round colour swatch of the picker; the selected colour shows a check mark. A tap reports the
 * colour to the listener.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;

        // This is inflated with the swatch as root, so the layout's views become its children and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        ImageView swatchImage = (ImageView) findViewById(R.id.color_picker_swatch);
        Drawable[] layers = new Drawable[]{context.getResources().getDrawable(R.drawable.color_picker_swatch)};
        swatchImage.setImageDrawable(new ColorStateDrawable(layers, color));
        findViewById(R.id.color_picker_checkmark).setVisibility(checked ? View.VISIBLE : View.GONE);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(mColor);
        }
    }
}
