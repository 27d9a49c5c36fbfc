/*
 * Builds a colour-picker dialog fragment whose whole configuration travels in its arguments
 * bundle. newInstance stores the colours, the selection, the column count, the size and the order
 * there, and onCreateDialog reads them back to lay the swatches out in rows. Each swatch gets this
 * dialog as its listener, so a tap goes through onColorSelected. That method forwards the colour
 * to the listener set by setOnColorSelectedListener and then dismisses the dialog.
 */
package com.welbelix.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog with a palette of colour swatches, {@code columns} per row. Tapping a swatch reports its
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_BACKWARDS_ORDER = "backwards_order";

    /**
     * Held only in this instance and not in the arguments, so it is set only if
     * setOnColorSelectedListener was called on the instance being shown; with a null listener a
     * tap still closes the dialog.
     */
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    /**
     * size SIZE_LARGE gives large swatches, any other size small ones; backwardsOrder lays the
     * colours out from the last one.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, boolean backwardsOrder) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putBoolean(KEY_BACKWARDS_ORDER, backwardsOrder);
        // Because everything is stored in the arguments, onCreateDialog rebuilds the palette from
        // the bundle rather than from fields.
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);
        int columns = args.getInt(KEY_COLUMNS);
        boolean backwardsOrder = args.getBoolean(KEY_BACKWARDS_ORDER);
        boolean large = args.getInt(KEY_SIZE) == SIZE_LARGE;

        Resources res = activity.getResources();
        int swatchSize = res.getDimensionPixelSize(large ? R.dimen.color_swatch_large : R.dimen.color_swatch_small);
        int margin = res.getDimensionPixelSize(large ? R.dimen.color_swatch_margins_large : R.dimen.color_swatch_margins_small);

        View view = LayoutInflater.from(activity).inflate(R.layout.color_picker_dialog, null);
        LinearLayout palette = (LinearLayout) view.findViewById(R.id.color_picker);
        LinearLayout row = null;
        // A new row starts every columns colours, so columns must be positive, since 0 makes i %
        // columns throw. With 7 colours and 3 columns the rows hold 3, 3 and 1 swatches. row is
        // set before first use because i = 0 always opens a row.
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                palette.addView(row);
            }
            // With backwardsOrder and 5 colours, i = 0 takes colors[4] and i = 4 takes colors[0];
            // every colour equal to selectedColor is marked, so duplicates of it are all checked.
            int color = colors[backwardsOrder ? colors.length - 1 - i : i];
            boolean selected = color == selectedColor;
            ColorPickerSwatch swatch = new ColorPickerSwatch(activity, color, selected, this);
            // The number in the description is the swatch's place on screen (i + 1), not its index
            // in colors.
            swatch.setContentDescription(res.getString(selected ? R.string.color_swatch_description_selected
                    : R.string.color_swatch_description, i + 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        return new AlertDialog.Builder(activity)
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(view)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }
}
