/*
 * Gives a sticker element its first image and that image's size, both read from stickerInfo's
 * image list; each is null when the list is null or empty.
 */
package com.welbelix.canvas;

import android.graphics.Bitmap;

import com.welbelix.lib.MSize;

import java.util.List;

public class StickerElement {
    public StickerInfo stickerInfo;

    public MSize imageSize() {
        if (firstImage() != null) {
            return new MSize(firstImage().getWidth(), firstImage().getHeight());
        }
        return null;
    }

    public Bitmap firstImage() {
        // stickerInfo must be set first, since it is dereferenced here.
        List<Bitmap> images = stickerInfo.images();
        if (images != null && images.size() > 0) {
            return images.get(0);
        }
        return null;
    }

    public void setStickerInfo(StickerInfo stickerInfo) {
        this.stickerInfo = stickerInfo;
    }
}
