// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: told of the selection after
// each change, and asked before each addition (canContinueAdd, which the app's callers declare).
package com.zhihu.matisse.listener;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

public interface OnSelectedListener {

    void onSelected(List<Uri> uriList, List<String> pathList);

    /** count: how many items are selected before this addition. false refuses the addition. */
    boolean canContinueAdd(Activity activity, int count);
}
