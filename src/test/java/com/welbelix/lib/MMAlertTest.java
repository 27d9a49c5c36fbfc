package com.welbelix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import com.welbelix.gifmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MMAlertTest {

    private final List<Integer> picked = new ArrayList<>();

    private Dialog show(MMAlert.ActionSheetStyle style) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MMAlert.ItemType[] items = new MMAlert.ItemType[2];
        for (int i = 0; i < items.length; i++) {
            items[i] = MMAlert.newItemType();
            items[i].item = "item" + i;
            items[i].iconId = R.drawable.share_save;
        }
        return MMAlert.showAlert(activity, "title", style, items, null, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                picked.add(whichButton);
            }
        });
    }

    private static void click(Dialog dlg, int id, int position) {
        AdapterView<?> rows = dlg.findViewById(id);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
    }

    @Test
    public void textSheetReportsItemIndexWithoutTitleRow() {
        Dialog dlg = show(MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT);
        AdapterView<?> rows = dlg.findViewById(R.id.content_list);
        assertEquals(4, rows.getAdapter().getCount()); // title, 2 items, cancel
        click(dlg, R.id.content_list, 2);
        assertFalse(dlg.isShowing());

        dlg = show(MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT);
        click(dlg, R.id.content_list, 3); // cancel row
        assertEquals(2, picked.size());
        assertEquals(1, (int) picked.get(0));
        assertTrue(picked.get(1) >= 2);
    }

    @Test
    public void recycleSheetHasPagerAndNoTitleRow() {
        Dialog dlg = show(MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON_RECYCLE);
        assertTrue(dlg.findViewById(R.id.viewpager) instanceof ViewPager);
        click(dlg, R.id.content_grid, 0);
        dlg = show(MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON_RECYCLE);
        dlg.findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, (int) picked.get(0));
        assertTrue(picked.get(1) >= 2);
        assertFalse(dlg.isShowing());
    }
}
