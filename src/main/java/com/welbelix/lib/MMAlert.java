package com.welbelix.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welbelix.gifmaker.R;

/**
 * Bottom action sheets. Rows come from AlertAdapter; a tap reports the index into the caller's
 * items array and closes the sheet. The cancel row (and an exit row) report indexes at or past
 * items.length.
 */
public class MMAlert {

    public enum ActionSheetStyle {
        ACTIONSHEET_STYLE_TEXT, ACTIONSHEET_STYLE_ICON, ACTIONSHEET_STYLE_ICON_RECYCLE
    }

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static class ItemType {
        public String item;
        public int iconId;
    }

    public static ItemType newItemType() {
        return new ItemType();
    }

    /**
     * Shows the sheet and returns its dialog. TEXT style lists title, items, exit and cancel rows;
     * ICON style shows the title, a preview R.id.image (SimpleDraweeView) and a grid of icon items;
     * ICON_RECYCLE shows a pager R.id.viewpager instead of the preview. The caller fills the
     * preview or pager.
     */
    public static Dialog showAlert(final Context context, String title, ActionSheetStyle style,
                                   ItemType[] items, String exit, final OnAlertSelectId alertDo) {
        final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
        final int itemCount = items == null ? 0 : items.length;
        String cancel = context.getString(R.string.mmalert_cancel);
        final AlertAdapter adapter = new AlertAdapter(context, title, style, items, exit, cancel);
        // AlertAdapter puts the title row first only in TEXT style with a title.
        final int firstItemRow = style == ActionSheetStyle.ACTIONSHEET_STYLE_TEXT
                && title != null && !title.equals("") ? 1 : 0;

        AdapterView.OnItemClickListener rowClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dlg.dismiss();
                if (alertDo != null)
                    alertDo.onClick(position - firstItemRow);
            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout;
        if (style == ActionSheetStyle.ACTIONSHEET_STYLE_TEXT) {
            layout = (ViewGroup) inflater.inflate(R.layout.alert_dialog_menu_layout, null);
            AdapterView<android.widget.ListAdapter> list = layout.findViewById(R.id.content_list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(rowClick);
        } else {
            layout = (ViewGroup) inflater.inflate(style == ActionSheetStyle.ACTIONSHEET_STYLE_ICON
                    ? R.layout.alert_dialog_icon_menu_layout : R.layout.alert_dialog_recycle_menu_layout, null);
            ((TextView) layout.findViewById(R.id.sheet_title)).setText(title);
            AdapterView<android.widget.ListAdapter> grid = layout.findViewById(R.id.content_grid);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(rowClick);
            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    if (alertDo != null)
                        alertDo.onClick(itemCount);
                }
            });
        }
        // The oversized minimum width stretches the sheet across the window.
        layout.setMinimumWidth(10000);

        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(layout);
        dlg.show();
        return dlg;
    }
}
