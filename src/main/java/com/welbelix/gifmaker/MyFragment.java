/*
 * Lists saved GIFs in a grid backed directly by DataManager's gifs list. The adapter reads the
 * count, the items and the thumbnails from that list on every call, so refresh only has to toggle
 * the empty label and notify the adapter. Edit mode and the selection live in the adapter, and
 * switchEditMode resets both along with the buttons. Outside edit mode a tap opens an action sheet
 * whose three entries show the frames, re-edit the GIF or delete the GIF at that position.
 */
package com.welbelix.gifmaker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.MMAlert;

import java.util.ArrayList;

/**
 * Tab 1: the saved GIFs, newest first (DataManager keeps the newest at index 0). In edit mode taps
 * select GIFs and the delete button removes them; otherwise a tap opens the GIF's action sheet.
 */
public class MyFragment extends Fragment {
    /**
     * Holds the edit flag and the selection that the click handlers and getView use; it is created
     * in onCreateView, so refresh can only run after that.
     */
    MyAdapter mMyAdapter;
    private Button btnEdit, btnDelete;
    private TextView tvEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        DisplayUtil.updateNouch(view.findViewById(R.id.status_bar), getActivity());
        tvEmpty = view.findViewById(R.id.tv_empty);
        btnEdit = view.findViewById(R.id.btn_edit);
        btnDelete = view.findViewById(R.id.btn_delete);
        GridView gridView = view.findViewById(R.id.gridview_gifs);
        mMyAdapter = new MyAdapter();
        gridView.setAdapter(mMyAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GifInfo gif = DataManager.sharedManager().gifs.get(position);
                if (mMyAdapter.editMode) {
                    // ArrayList.remove returns false when the GIF was not selected, so this
                    // toggles: a first tap adds the GIF and a second removes it. Both calls
                    // compare GIFs with GifInfo's equals.
                    if (!mMyAdapter.selected.remove(gif)) {
                        mMyAdapter.selected.add(gif);
                    }
                    mMyAdapter.notifyDataSetChanged();
                } else {
                    showActions(position);
                }
            }
        });
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchEditMode(!mMyAdapter.editMode);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode afterwards empties the selection, so it keeps no deleted GIFs.
                DataManager.sharedManager().removeGifs(mMyAdapter.selected);
                switchEditMode(false);
            }
        });
        switchEditMode(false);
        return view;
    }

    /**
     * Showing a hidden fragment does not call onResume, so the grid is also refreshed here
     * whenever it becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        tvEmpty.setVisibility(DataManager.sharedManager().gifs.isEmpty() ? View.VISIBLE : View.GONE);
        mMyAdapter.notifyDataSetChanged();
    }

    /**
     * Every switch empties the selection, turning edit mode on included, so each edit session
     * starts with nothing chosen.
     */
    public void switchEditMode(boolean edit) {
        mMyAdapter.editMode = edit;
        mMyAdapter.selected.clear();
        btnEdit.setText(edit ? "完成" : "编辑");
        btnDelete.setVisibility(edit ? View.VISIBLE : View.GONE);
        refresh();
    }

    private void showActions(final int position) {
        // The path is read when the sheet opens, so the frames and re-edit entries get the file of
        // the GIF that was tapped.
        final String path = DataManager.sharedManager().gifs.get(position).getGifFilePath();
        String[] names = {"查看帧", "重新编辑", "删除"};
        MMAlert.ItemType[] items = new MMAlert.ItemType[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = MMAlert.newItemType();
            items[i].item = names[i];
        }
        MMAlert.showAlert(getActivity(), null, MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT, items, null,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // which is the index into names: 0 opens FramesActivity with the path in
                        // the path extra, 1 starts re-editing, and 2 removes the GIF at position
                        // and refreshes the grid.
                        if (which == 0) {
                            Intent intent = new Intent(getActivity(), FramesActivity.class);
                            intent.putExtra("path", path);
                            startActivity(intent);
                        } else if (which == 1) {
                            GifReeditActivity.startEdit(getActivity(), path);
                        } else if (which == 2) {
                            DataManager.sharedManager().removeGifAt(position);
                            refresh();
                        }
                    }
                });
    }

    class MyAdapter extends BaseAdapter {
        boolean editMode = false;
        final ArrayList<GifInfo> selected = new ArrayList<GifInfo>();

        @Override
        public int getCount() {
            return DataManager.sharedManager().gifs.size();
        }

        @Override
        public Object getItem(int position) {
            return DataManager.sharedManager().gifs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when an earlier GIF is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_gif, parent, false);
            }
            GifInfo gif = DataManager.sharedManager().gifs.get(position);
            ((ImageView) convertView.findViewById(R.id.image))
                    .setImageBitmap(BitmapFactory.decodeFile(gif.getThumbFilePath()));
            TextView check = convertView.findViewById(R.id.tv_check);
            // The check cell shows only in edit mode. A selected GIF gets a tick on an opaque red
            // background; an unselected one gets an empty cell on white at alpha 0xCC, about 80
            // percent.
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            check.setText(selected.contains(gif) ? "✓" : "");
            check.setBackgroundColor(selected.contains(gif) ? 0xFFD84035 : 0xCCFFFFFF);
            return convertView;
        }
    }
}
