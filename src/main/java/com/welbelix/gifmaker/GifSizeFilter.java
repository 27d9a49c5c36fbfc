/*
 * Rejects GIFs in the Matisse picker that are too small or too large. filter runs its checks only
 * when needFiltering says the item is a GIF. It reads just the image bounds from the content URI
 * and returns an IncapableCause for the first rule broken, or null to accept.
 */
package com.welbelix.gifmaker;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.InputStream;
import java.util.Set;

/**
 * Refuses GIFs smaller than minWidth x minHeight pixels or larger than maxSizeInMb megabytes
 * (the third argument is in MB, so (100, 100, 100) passes every ordinary GIF of at least 100x100).
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInMb) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        // Kept in bytes so it can be compared with item.size: megabytes times K squared, where K
        // comes from the Filter base class.
        mMaxSize = maxSizeInMb * K * K;
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        return MimeType.ofGif();
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        if (!needFiltering(context, item)) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(item.getContentUri())) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return new IncapableCause("Can't read this GIF");
        }
        // Dimensions are checked before file size, so a GIF that breaks both rules reports only
        // the dimension rule.
        if (options.outWidth < mMinWidth || options.outHeight < mMinHeight) {
            return new IncapableCause("The GIF must be at least " + mMinWidth + "x" + mMinHeight + " pixels");
        }
        if (item.size > mMaxSize) {
            return new IncapableCause("The GIF must be at most " + mMaxSize / (K * K) + " MB");
        }
        return null;
    }
}
