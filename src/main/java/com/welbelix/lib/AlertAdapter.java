/*
 * Adapts MMAlert action-sheet items into list rows. The constructor copies each MMAlert.ItemType
 * into a local ItemType. Items become icon buttons for the two icon styles and plain buttons
 * otherwise. Only the text style then adds a title row at the front and exit and cancel rows at
 * the end, each only when its string is non-null and non-empty. getView picks a row layout from
 * the item's type and fills its text, plus its image for icon rows. isEnabled keeps the title row
 * from being clicked.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelix.gifmaker.R;

import java.util.ArrayList;
import java.util.List;

class AlertAdapter extends BaseAdapter {
    /**
     * Row kinds, numbered 0 to 4 in order; getView maps each kind to its own layout.
     */
    public static final int TYPE_BUTTON = 0;
    public static final int TYPE_TITLE = TYPE_BUTTON + 1;
    public static final int TYPE_EXIT = TYPE_TITLE + 1;
    public static final int TYPE_CANCEL = TYPE_EXIT + 1;
    public static final int TYPE_ICON_BUTTON = TYPE_CANCEL + 1;

    /**
     * Set by callers before rows are drawn; above zero, icon rows show their icon as a padded,
     * centred image with 11sp text instead of as the image background.
     */
    public int padding = 0;

    private Context context;
    private List<ItemType> items;
    /**
     * True only when a title row was inserted at index 0, so isEnabled can disable that position.
     */
    private boolean isTitle = false;

    class ItemType {
        String item;
        int iconId;
        int type;
    }

    /**
     * Example: text style, items A and B, title T, exit E and cancel C give rows T, A, B, E, C, a
     * count of 5 with position 0 disabled. With either icon style the title, exit and cancel
     * strings are ignored.
     */
    public AlertAdapter(Context context, String sheetTitle, MMAlert.ActionSheetStyle style, MMAlert.ItemType[] items,
                        String exit, String cancel) {
        if (items == null || items.length == 0)
            this.items = new ArrayList<ItemType>();
        else {
            this.items = new ArrayList<ItemType>();
            for (int i = 0; i < items.length; i++) {
                ItemType item = new ItemType();
                item.item = items[i].item;
                if (style == MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON || style == MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON_RECYCLE) {
                    item.iconId = items[i].iconId;
                    item.type = TYPE_ICON_BUTTON;
                } else {
                    item.iconId = 0;
                    item.type = TYPE_BUTTON;
                }
                this.items.add(item);
            }
        }
        this.context = context;
        if (style == MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT) {
            if (sheetTitle != null && !sheetTitle.equals("")) {
                isTitle = true;
                ItemType item = new ItemType();
                item.item = sheetTitle;
                item.iconId = 0;
                item.type = TYPE_TITLE;
                this.items.add(0, item);
            }
            if (exit != null && !exit.equals("")) {
                ItemType item = new ItemType();
                item.item = exit;
                item.iconId = 0;
                item.type = TYPE_EXIT;
                this.items.add(item);
            }
            if (cancel != null && !cancel.equals("")) {
                ItemType item = new ItemType();
                item.item = cancel;
                item.iconId = 0;
                item.type = TYPE_CANCEL;
                this.items.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 0 && isTitle)
            return false;
        else
            return super.isEnabled(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    static class ViewHolder {
        TextView text;
        ImageView image;
        int type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ItemType item = (ItemType) getItem(position);
        int type = item.type;
        ViewHolder vh = null;
        // BaseAdapter reports a single view type by default, so a recycled row may have been built
        // for another kind; the type stored in its ViewHolder tag decides whether it is reused or
        // a fresh layout is inflated.
        if (convertView != null && ((ViewHolder) convertView.getTag()).type == type) {
            v = convertView;
            vh = (AlertAdapter.ViewHolder) v.getTag();
        } else {
            vh = new ViewHolder();
            if (type == TYPE_CANCEL) {
                v = View.inflate(context, R.layout.alert_dialog_menu_list_layout_cancel, null);    //cancel button
            } else if (type == TYPE_BUTTON) {
                v = View.inflate(context, R.layout.alert_dialog_menu_list_layout, null);    //normal button
            } else if (type == TYPE_ICON_BUTTON) {
                v = View.inflate(context, R.layout.alert_dialog_icon_menu_item_layout, null);    //icon button
            } else if (type == TYPE_TITLE) {
                v = View.inflate(context, R.layout.alert_dialog_menu_list_layout_title, null);    //action sheet title
            } else if (type == TYPE_EXIT) {
                v = View.inflate(context, R.layout.alert_dialog_menu_list_layout_special, null);    //exit button
            }
            vh.text = (TextView) v.findViewById(R.id.popup_text);
            // Only icon layouts have an image view, so vh.image stays null for other types and is
            // touched only for icon rows below.
            if (type == TYPE_ICON_BUTTON)
                vh.image = (ImageView) v.findViewById(R.id.popup_icon);
            vh.type = type;
            v.setTag(vh);
        }
        if (type == TYPE_ICON_BUTTON) {
            if (padding > 0) {
                vh.image.setImageResource(item.iconId);
                vh.image.setBackgroundColor(Color.TRANSPARENT);
                vh.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                vh.image.setPadding(padding, padding, padding, padding);
                vh.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            } else {
                vh.image.setBackgroundResource(item.iconId);
            }
        }
        vh.text.setText(item.item);
        return v;
    }
}
