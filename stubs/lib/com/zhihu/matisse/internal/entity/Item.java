// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: one media row the picker
// lists (its MediaStore id, MIME type, size in bytes and content uri).
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

public class Item {

    public final long id;
    public final String mimeType;
    public final long size;
    public final String path;
    private final Uri mContentUri;

    public Item(long id, String mimeType, long size, String path, Uri contentUri) {
        this.id = id;
        this.mimeType = mimeType;
        this.size = size;
        this.path = path;
        mContentUri = contentUri;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }
}
