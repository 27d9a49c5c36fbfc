// Stand-in for photoedit's OperateUtils (a library no registry serves): makes the text items
// an OperateView shows.
package cn.jarlen.photoedit.operate;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;

public class OperateUtils {
    private final float density;

    public OperateUtils(Activity activity) {
        density = activity.getResources().getDisplayMetrics().density;
    }

    /** A white text of 24dp centred at point. */
    public TextObject getTextObject(String text, Point point) {
        return new TextObject(text, 24 * density, Color.WHITE, point);
    }
}
