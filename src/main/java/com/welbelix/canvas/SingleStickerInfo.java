/*
 * Wraps one bitmap as a sticker's image list: a one-item list when bitmap is set, otherwise null.
 */
package com.welbelix.canvas;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class SingleStickerInfo extends StickerInfo {
    public Bitmap bitmap;

    @Override
    public ArrayList<Bitmap> images() {
        if (bitmap != null) {
            ArrayList<Bitmap> result = new ArrayList<>();
            result.add(bitmap);
            return result;
        }
        return null;
    }
}
