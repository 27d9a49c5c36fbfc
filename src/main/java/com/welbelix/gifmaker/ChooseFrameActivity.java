/*
 * Shows a grid of frame thumbnails where the user marks which frames to keep, then confirms. The
 * frames, their selection flags and the spacing mode come in through static fields set by
 * startChoose. No data is put in the result, so after RESULT_OK the caller reads the selection
 * back from g_flags. A flag above zero means selected: tapping a cell toggles it, and the mode
 * button cycles between preselecting every frame, every second frame or every third frame. Each
 * selected cell shows its 1-based position among the selected frames.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ChooseFrameActivity extends Activity {

    public interface Operator {
        void work();
    }

    /**
     * Shared with the caller. g_flags must hold one entry per thumbnail, because the adapter
     * indexes both lists by the same position.
     */
    public static ArrayList<Bitmap> g_origThumbs;
    public static ArrayList<Integer> g_flags;
    /**
     * 0, 1 or 2. It picks both the button icon and the step between preselected frames.
     */
    public static int g_mode;

    ImageButton modeButton;

    /**
     * Stores the lists by reference, so the caller's flags list is the very object edited here and
     * read back after the result.
     */
    public static void startChoose(Activity activity, ArrayList<Bitmap> images, ArrayList<Integer> flags, int mode, int code) {
        g_origThumbs = images;
        g_flags = flags;
        g_mode = mode;
        Intent intent = new Intent(activity, ChooseFrameActivity.class);
        activity.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames);
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);

        adapter = new ItemAdapter(this);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_mode++;
                // Cycles 0, 1, 2, 0. From mode 2 the increment gives 3, and 3 % 3 is 0.
                g_mode = g_mode % 3;
                updateMode();

                if (g_mode == 0) {
                    for (int i = 0; i < g_flags.size(); i++) {
                        // i % 1 is always 0, so mode 0 selects every frame.
                        if (i % 1 == 0) {
                            g_flags.set(i, 1);
                        } else {
                            g_flags.set(i, 0);
                        }
                    }
                } else if (g_mode == 1) {
                    for (int i = 0; i < g_flags.size(); i++) {
                        // Mode 1 keeps even positions. With five frames the flags become 1, 0, 1,
                        // 0, 1.
                        if (i % 2 == 0) {
                            g_flags.set(i, 1);
                        } else {
                            g_flags.set(i, 0);
                        }
                    }
                } else if (g_mode == 2) {
                    for (int i = 0; i < g_flags.size(); i++) {
                        // Mode 2 keeps every third frame, starting at the first: positions 0, 3, 6
                        // and so on.
                        if (i % 3 == 0) {
                            g_flags.set(i, 1);
                        } else {
                            g_flags.set(i, 0);
                        }
                    }
                }

                // Redraws the grid. A mode change replaces all earlier manual toggles.
                adapter.notifyDataSetChanged();
            }
        });

        gridView = (GridView) findViewById(R.id.gridview1);
        gridView.setAdapter(adapter);

        modeButton = findViewById(R.id.btn_mode);
        // Must run after modeButton is found on the line above, or updateMode would call
        // setImageResource on null.
        updateMode();

        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts selected frames. The screen closes with RESULT_OK only when at least one
                // is selected; otherwise a long toast is shown and the screen stays open.
                int gifsize = 0;
                for (int i = 0; i < g_flags.size(); i++) {
                    if (g_flags.get(i) > 0) {
                        gifsize++;
                    }
                }
                if (gifsize == 0) {
                    Toast.makeText(ChooseFrameActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Drops only the thumbnail list, so getCount then reports zero. g_flags and g_mode keep their
     * values.
     */
    public static void clearImages() {
        g_origThumbs = null;
    }

    GridView gridView = null;

    /**
     * Values outside 0 to 2 leave the current icon in place.
     */
    private void updateMode() {
        if (g_mode == 0) {
            modeButton.setImageResource(R.mipmap.edit_photowatch_1);
        } else if (g_mode == 1) {
            modeButton.setImageResource(R.mipmap.edit_photowatch_2);
        } else if (g_mode == 2) {
            modeButton.setImageResource(R.mipmap.edit_photowatch_3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    ItemAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause for Umeng session tracking. The remote config and rate managers are
        // also asked to update each time the screen comes back to the foreground.
        MobclickAgent.onResume(this);

        RemoteManager.sharedManager().updateConfig();
        RateManager.sharedManager().updateRate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public class ItemAdapter extends BaseAdapter {
        Activity activity;

        public ItemAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // A null thumbnail list gives an empty grid.
            return g_origThumbs != null ? g_origThumbs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getView(View convertView, ViewGroup parent, Bitmap bitmap, int index, boolean isClick)
        {
            ViewHolder holder;
            // Inflates a new cell when there is no view to recycle or the recycled view carries no
            // ViewHolder tag. Otherwise it reuses the cached child views.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = activity.getLayoutInflater().inflate(R.layout.gifgrid4, null);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.image);
                holder.textView = convertView.findViewById(R.id.tv_index);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.image.setImageBitmap(bitmap);

            if (isClick) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText("" + index);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so a cell's layout is the
                // same whether it is selected or not.
                holder.textView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Counts selected flags from 0 through position, which gives this frame's 1-based
            // order among the selected frames. With flags 1, 0, 1 the cell at position 2 shows 2.
            // This costs position + 1 steps per cell.
            int index = 0;
            for (int i = 0; i <= position; i++) {
                if (g_flags.get(i) > 0) {
                    index = index +1;
                }
            }

            View view = getView(convertView, parent, g_origThumbs.get(position), index, g_flags.get(position) > 0);

            // Listeners are set on every bind because a recycled view may now stand for a
            // different position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListItem(position);
                }
            });

            view.findViewById(R.id.btn_preview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preview opens ImageActivity with the whole thumbnail list and this position.
                    ImageActivity.startPlay(ChooseFrameActivity.this, g_origThumbs, position);
                }
            });

            return view;
        }

        private class ViewHolder {
            public ImageView image;
            public TextView textView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onClickListItem(int index) {
        // Any positive flag counts as selected and is cleared to 0; otherwise the flag is set to
        // 1. A toggle therefore always leaves 0 or 1.
        if (g_flags.get(index) > 0) {
            g_flags.set(index, 0);

        } else {
            g_flags.set(index, 1);
        }
        adapter.notifyDataSetChanged();
    }

    private void showAd() {
        DataManager.sharedManager().isVip();
    }
}
