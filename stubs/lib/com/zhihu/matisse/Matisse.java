// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: the entry point that starts
// the picker for a result and reads the picked uris back from the result Intent.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Set;

public final class Matisse {

    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    final Activity mActivity;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** The picked content uris, in the order they were picked; null if the Intent has none. */
    public static List<Uri> obtainResult(Intent data) {
        return data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
    }

    /** mediaTypeExclusive: the picker lists only the types in mimeTypes (always so here). */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }
}
