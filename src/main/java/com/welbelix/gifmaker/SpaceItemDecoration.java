package com.welbelix.gifmaker;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    private int itemsPerRow = 3;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    public SpaceItemDecoration(int space, int itemsPerRow) {
        this.space = space;
        this.itemsPerRow = itemsPerRow;
    }

    /**
     * Offsets items in a grid with itemsPerRow columns so every gap between columns equals space.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // This is NO_POSITION (-1) for a view being removed or changed, which then keeps the
        // place it is laid out at.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
        }

        // Spread the horizontal spacing evenly across the columns of a row
        outRect.left = space - position % itemsPerRow * space / itemsPerRow;
        outRect.right = (position % itemsPerRow + 1) * space / itemsPerRow;

        outRect.bottom = space;

        if (itemsPerRow != 3)
        {
            if (parent.getChildLayoutPosition(view) % itemsPerRow == itemsPerRow - 1){
                outRect.right = space;
            }
        }
    }
}
