/*
 * Shows a full-screen dialog whose backdrop is a blurred copy of another view, with a grid of
 * stickers from one StickerManager category. onCreate sizes the window to fill the screen and
 * hands the source view and blur height to the BlurringView. switchTab picks a category, refills
 * the adapter with its stickers and slides the arrow view under that tab. When a grid cell is
 * tapped, the adapter passes its sticker to the observer and closes the dialog.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welbelix.canvas.StickerInfo;
import com.welbelix.canvas.StickerInfoList;
import com.welbelix.canvas.StickerManager;
import com.welbelix.lib.BlurringView;
import com.welbelix.lib.DisplayUtil;

import java.util.ArrayList;

public class TextEditPopView extends Dialog {
    MyAdapter adapter;
    public TextEditPopObserver observer;
    private View blurredView;
    private View arrowView;
    private int blurHeight;
    /**
     * Index of the selected category; -1 means none has been chosen yet.
     */
    int curTab = -1;

    public TextEditPopView(Context context, View blurredView, int blurHeight) {
        super(context, R.style.DialogFullScreen);
        this.blurredView = blurredView;
        this.blurHeight = blurHeight;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_text_edit);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.verticalMargin = 0;
        getWindow().setAttributes(lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        getWindow().getDecorView().setPadding(0, 0, 0, 0);

        this.setCanceledOnTouchOutside(true);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
        // With no source view the BlurringView is left with nothing to blur; invalidate makes it
        // draw the new source at once.
        if (blurredView != null) {
            blurringView.setBlurredView(blurredView, blurHeight);
            blurringView.invalidate();
        }

    }

    private void switchTab(int tab) {
        // curTab is stored before the range check, so an out-of-range index is kept even though
        // nothing else changes.
        curTab = tab;
        if (tab < 0 || tab >= StickerManager.sharedManager().categories.size()) return;
        StickerInfoList sharedList = StickerManager.sharedManager().categories.get(curTab);
        adapter.updateStickers(sharedList.stickerList);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        // Each tab is taken as 70 dp wide with the arrow 20 dp in, so tab 2 gives 2 * 70 + 20 =
        // 160 dp, converted to pixels for the margin.
        rl.leftMargin = DisplayUtil.dip2px(getContext(), tab * 70 + 20);
        arrowView.setLayoutParams(rl);
    }

    @Override
    public void show() {
        super.show();
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * The adapter owns its list and copies entries into it, so later changes to a category's
         * list don't show until updateStickers runs again.
         */
        ArrayList<StickerInfo> stickerInfos = new ArrayList<>();

        public MyAdapter() {
            super();
            stickerInfos = new ArrayList<>();
        }

        public void updateStickers(ArrayList<StickerInfo> infos) {
            stickerInfos.clear();
            stickerInfos.addAll(infos);
            this.notifyDataSetChanged();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.stickergrid, null);
            return new MyAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, final int position) {
            StickerInfo info = stickerInfos.get(position);

            // The tag holds the asset name last loaded into this recycled view; when it matches,
            // case ignored, the image request is skipped so the picture doesn't reload.
            String tag = (String) holder.imageview.getTag();
            if (tag == null || info.strResName == null || !tag.equalsIgnoreCase(info.strResName)) {
                holder.imageview.setTag(info.strResName);
                if (info.strResName != null) {
                    holder.imageview.setImageURI("asset:///stickers/" + info.strResName);
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StickerInfo info = stickerInfos.get(position);
                    // Without an observer a tap does nothing and the dialog stays open.
                    if (observer != null) {
                        observer.onClickSticker(info);
                        dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerInfos.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageview;

            public ViewHolder(View itemView) {
                super(itemView);
                imageview = (SimpleDraweeView) itemView.findViewById(R.id.image);
            }
        }
    }

    interface TextEditPopObserver {
        public void onClickSticker(StickerInfo info);
    }
}
