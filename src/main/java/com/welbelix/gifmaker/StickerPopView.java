/*
 * Shows a full-screen sticker picker dialog with a row of category tabs, built from the shared
 * sticker manager's categories, above a four-column grid of the chosen category's stickers.
 * Tapping a tab calls switchTab, which refills the adapter and moves the arrow under that tab.
 * Tapping a sticker passes it to the observer and closes the dialog, but only when observer has
 * been set. Tab positions and the arrow's position both step by 70dp per index, so the two must
 * change together.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.githang.statusbar.StatusBarCompat;
import com.welbelix.canvas.StickerInfo;
import com.welbelix.canvas.StickerInfoList;
import com.welbelix.canvas.StickerManager;
import com.welbelix.lib.DisplayUtil;

import java.util.ArrayList;

public class StickerPopView extends Dialog {
    private RelativeLayout containerCategory;
    private RecyclerView containerThumbs;
    private View arrowView;
    int curTab = -1;
    MyAdapter adapter;

    public StickerPopView(Context context) {
        super(context, R.style.Transparent_dialog);
        // The context must be an Activity, or this cast throws a ClassCastException.
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_sticker);
        StatusBarCompat.setTranslucent(getWindow(), false);
        this.setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xfff1f1f1));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        containerCategory = (RelativeLayout)findViewById(R.id.container_category);
        // Each category becomes a 60x75dp item placed only by its left margin of 10+70*i dp, so
        // item 2 starts at 150dp. The last item also gets a 10dp right margin so that space is
        // left after it.
        for (int i=0;i<StickerManager.sharedManager().categories.size();i++) {
            StickerInfoList s = StickerManager.sharedManager().categories.get(i);
            LinearLayout item = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_category, containerCategory, false);
            // The tag holds the category index, which the click handler parses back to choose the
            // tab.
            item.setTag(new Integer(i));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = Integer.parseInt(v.getTag().toString());
                    switchTab(n);
                }
            });
            ImageView img = (ImageView) item.findViewById(R.id.thumb_category);
            img.setImageBitmap(s.thumbImage());
            TextView txt = (TextView) item.findViewById(R.id.name_category);
            txt.setText(s.name);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(getContext(), 60), DisplayUtil.dip2px(getContext(),75));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.leftMargin= DisplayUtil.dip2px(getContext(), 10+70*i);
            if (i==StickerManager.sharedManager().categories.size()-1) {
                layoutParams.rightMargin= DisplayUtil.dip2px(getContext(), 10);
            }
            containerCategory.addView(item, layoutParams);
        }

        arrowView = findViewById(R.id.arrow);
        containerThumbs = (RecyclerView) findViewById(R.id.recycler_thumb);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        containerThumbs.setLayoutManager(gridLayoutManager);
        adapter = new MyAdapter();
        containerThumbs.setAdapter(adapter);

        // Opens on category 0 when there are recent names, otherwise on category 1. If there are
        // no recents and only one category, index 1 fails the range check in switchTab, so the
        // grid stays empty.
        if (StickerManager.sharedManager().recentNames.size()>0) {
            switchTab(0);
        } else {
            switchTab(1);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * curTab is stored even when out of range; only an index inside the category list reloads the
     * grid and moves the arrow.
     */
    private void switchTab(int number) {
        curTab = number;
        if (curTab >=0 && curTab < StickerManager.sharedManager().categories.size()) {
            StickerInfoList list = StickerManager.sharedManager().categories.get(curTab);
            adapter.updateStickers(list.stickerList);

            // Move the arrow under the selected category
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
            // The arrow sits 10dp further right than its tab's left edge: for tab 1 the tab starts
            // at 80dp and the arrow at 90dp.
            layoutParams.leftMargin= DisplayUtil.dip2px(getContext(), 20+number*70);
            arrowView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only delegates to Dialog.show.
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * Receives the sticker the user tapped, just before the dialog dismisses itself.
     */
    interface StickerPopObserver {
        void onClickSticker(StickerInfo stickerInfo);
    }
    public StickerPopObserver observer;

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        ArrayList<StickerInfo> stickerInfos = new ArrayList<>();
        public MyAdapter() {
            stickerInfos = new ArrayList<>();
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the category's
         * list are not shown until the next call. A null list makes addAll throw.
         */
        public void updateStickers(ArrayList<StickerInfo> list) {
            this.stickerInfos.clear();
            this.stickerInfos.addAll(list);
            this.notifyDataSetChanged();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the dialog's inflater with no parent view.
            View itemView = getLayoutInflater().inflate(R.layout.stickergrid, null);
            ViewHolder holder = new ViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final StickerInfo sticker = stickerInfos.get(position);
            // Only reload the image when the view shows a different sticker
            String tagName = (String) holder.imageview.getTag();
            // The tag records the name last bound to this view. A null tag or null name always
            // enters this branch. With a null name the tag is cleared but no new controller is
            // set, so the view keeps its previous image. Names that differ only in case count as
            // the same sticker.
            if (tagName==null || sticker.strResName==null || !tagName.equalsIgnoreCase(sticker.strResName)) {
                holder.imageview.setTag(sticker.strResName);
                if (sticker.strResName!=null) {
                    // Loads the sticker from the app's assets/stickers folder; animated images
                    // start playing automatically.
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri("asset:///stickers/" + sticker.strResName)
                            .setAutoPlayAnimations(true)
                            .build();
                    holder.imageview.setController(controller);
                }
            }

            // The listener reads the sticker at the position captured at bind time. When observer
            // is null, a tap neither reports the sticker nor closes the dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StickerInfo s = stickerInfos.get(position);
                    if (observer != null) {
                        observer.onClickSticker(s);
                        dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerInfos.size();
        }

        /**
         * Caches the drawee view so binding does not search the item layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageview;

            public ViewHolder(View itemView) {
                super(itemView);
                imageview = (SimpleDraweeView) itemView.findViewById(R.id.image);
            }
        }
    }
}
