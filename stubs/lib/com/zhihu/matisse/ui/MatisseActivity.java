// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: the picker screen. It lists
// the device's media of the chosen MIME types from MediaStore (newest first), shows their
// thumbnails through the given ImageEngine, lets the user tap items (a second tap unselects) up
// to maxSelectable, applies the filters and asks OnSelectedListener.canContinueAdd before each
// addition, and "Apply" returns RESULT_OK with the picked content uris in the order picked.
//
// How a Robolectric test puts media on the device and drives this picker:
//  1. Put a file in MediaStore (Robolectric 4.18 installs its SQLite-backed FakeMediaProvider for
//     "media"; Robolectric's SQLite needs its native runtime, which has no Linux Arm build):
//       ContentValues v = new ContentValues();
//       v.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.png");
//       v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");   // image/gif, video/mp4, ...
//       Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v); // Video.Media for videos
//       try (OutputStream out = resolver.openOutputStream(uri)) { out.write(bytes); }
//     The picker then lists it, and the app can open the returned uri with openInputStream.
//  2. Click the app's button that opens the picker, then
//       Intent i = shadowOf(appActivity).getNextStartedActivityForResult().intent;
//       MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, i).setup().get();
//     (Robolectric also keeps i among the started activities: if the test later waits on
//     peekNextStartedActivity(), take i with getNextStartedActivity() instead; receiveResult accepts it.)
//  3. Tap items: ((GridView) picker.findViewById(MatisseActivity.ID_GRID)).performItemClick(null, pos, 0);
//     position 0 is the newest item (the last inserted). Then
//       picker.findViewById(MatisseActivity.ID_APPLY).performClick();
//  4. Hand the result back: ShadowActivity sp = shadowOf(picker);
//       shadowOf(appActivity).receiveResult(i, sp.getResultCode(), sp.getResultIntent());
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class MatisseActivity extends Activity {

    public static final int ID_GRID = 0x4d01;
    public static final int ID_APPLY = 0x4d02;

    private SelectionCreator mSpec;
    private final List<Item> mItems = new ArrayList<>();
    private final List<Item> mSelected = new ArrayList<>();
    private BaseAdapter mAdapter;
    private TextView mApply;
    private int mCellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSpec = SelectionCreator.current;
        setTheme(mSpec.themeId);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(mSpec.orientation);
        loadItems();

        int width = getResources().getDisplayMetrics().widthPixels;
        int columns = Math.max(1, width / mSpec.gridExpectedSize);
        mCellSize = width / columns;

        GridView grid = new GridView(this);
        grid.setId(ID_GRID);
        grid.setNumColumns(columns);
        grid.setBackgroundColor(Color.BLACK);
        mAdapter = new ItemAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a cell toggles its selection here. In Matisse a tap on the thumbnail
                // opens a preview, and only the check box selects.
                toggle(mItems.get(position));
            }
        });

        mApply = new TextView(this);
        mApply.setId(ID_APPLY);
        mApply.setGravity(Gravity.CENTER);
        mApply.setTextSize(18);
        mApply.setTextColor(Color.WHITE);
        mApply.setBackgroundColor(0xff1e8ae8);
        mApply.setPadding(0, 32, 0, 32);
        mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        updateApply();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(mApply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * All matching media go into one grid, with images listed before videos. Matisse instead
     * groups media by album and lets the user switch albums, which this stub doesn't offer.
     */
    private void loadItems() {
        List<String> images = new ArrayList<>();
        List<String> videos = new ArrayList<>();
        for (MimeType type : mSpec.mimeTypes) {
            (type.isVideo() ? videos : images).add(type.toString());
        }
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
    }

    private void query(Uri base, List<String> types) {
        if (types.isEmpty()) {
            return;
        }
        StringBuilder where = new StringBuilder(MediaStore.MediaColumns.MIME_TYPE + " IN (?");
        for (int i = 1; i < types.size(); i++) {
            where.append(",?");
        }
        where.append(')');
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};
        Cursor cursor = getContentResolver().query(base, projection, where.toString(),
                types.toArray(new String[0]), MediaStore.MediaColumns._ID + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                mItems.add(new Item(id, cursor.getString(1), cursor.getLong(2), cursor.getString(3),
                        ContentUris.withAppendedId(base, id)));
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(Item item) {
        if (mSelected.remove(item)) {
            selectionChanged(false);
            return;
        }
        if (mSelected.size() >= mSpec.maxSelectable) {
            Toast.makeText(this, "You can select up to " + mSpec.maxSelectable + " items",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (Filter filter : mSpec.filters) {
            IncapableCause cause = filter.filter(this, item);
            if (cause != null) {
                Toast.makeText(this, cause.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (mSpec.onSelectedListener != null
                && !mSpec.onSelectedListener.canContinueAdd(this, mSelected.size())) {
            return;
        }
        mSelected.add(item);
        selectionChanged(true);
    }

    private void selectionChanged(boolean checked) {
        mAdapter.notifyDataSetChanged();
        updateApply();
        if (mSpec.onCheckedListener != null) {
            mSpec.onCheckedListener.onCheck(checked);
        }
        if (mSpec.onSelectedListener != null) {
            mSpec.onSelectedListener.onSelected(selectedUris(), selectedPaths());
        }
    }

    private ArrayList<Uri> selectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Item item : mSelected) {
            uris.add(item.getContentUri());
        }
        return uris;
    }

    private ArrayList<String> selectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : mSelected) {
            paths.add(item.path);
        }
        return paths;
    }

    private void updateApply() {
        mApply.setText("Apply (" + mSelected.size() + ")");
        mApply.setEnabled(!mSelected.isEmpty());
        mApply.setAlpha(mSelected.isEmpty() ? 0.5f : 1f);
    }

    private void apply() {
        if (mSelected.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        // Only the list of content uris goes into the result. Matisse also puts the picked file
        // paths under a separate key that its obtainPathResult reads. This stub never sets that
        // key, so paths read from its result come back null.
        data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, selectedUris());
        setResult(RESULT_OK, data);
        finish();
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MatisseActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                cell.setPadding(4, 4, 4, 4);
                ImageView image = new ImageView(MatisseActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                TextView mark = new TextView(MatisseActivity.this);
                mark.setGravity(Gravity.CENTER);
                mark.setTextColor(Color.WHITE);
                mark.setBackgroundColor(0xff1e8ae8);
                cell.addView(mark, new FrameLayout.LayoutParams(mCellSize / 4, mCellSize / 4,
                        Gravity.TOP | Gravity.END));
            }
            Item item = mItems.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            int resize = (int) (mCellSize * mSpec.thumbnailScale);
            ColorDrawable placeholder = new ColorDrawable(Color.DKGRAY);
            if (item.isGif()) {
                mSpec.imageEngine.loadGifThumbnail(MatisseActivity.this, resize, placeholder, image,
                        item.getContentUri());
            } else {
                mSpec.imageEngine.loadThumbnail(MatisseActivity.this, resize, placeholder, image,
                        item.getContentUri());
            }
            int order = mSelected.indexOf(item);
            cell.setBackgroundColor(order >= 0 ? 0xff1e8ae8 : Color.TRANSPARENT);
            TextView mark = (TextView) cell.getChildAt(1);
            mark.setVisibility(order >= 0 && mSpec.showCheck ? View.VISIBLE : View.GONE);
            mark.setText(mSpec.countable ? String.valueOf(order + 1) : "\u2713");
            return cell;
        }
    }
}
