/*
 * Shows two swipeable grids of online GIF thumbnails, the first filled from the DataManager
 * newLine feed and the second from hotLine, with tab headers, a search button and a share sheet
 * for a tapped GIF. Pull-to-refresh and scrolling near the bottom ask the matching feed for newer
 * or older entries. The results come back through the "feeds_updated" notification, whose observer
 * copies that feed's gifs list into the page's adapter and stops its spinner. The observer is
 * added in onResume and removed on pause, stop and view destruction. Tapping a thumbnail stores it
 * in currentGif, which the send and save actions read before downloading files on AsyncTask
 * threads and reporting through a progress HUD.
 */
package com.welbelix.gifmaker;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Tab number 1 in the update and refresh methods means the page at pager position 0 (newLine,
 * adapter1), and tab number 2 means position 1 (hotLine, adapter2).
 */
public class SquareFragment extends Fragment {

    /**
     * Page root views, indexed by pager position. The PagerAdapter hands out these same objects,
     * so each page keeps its grid and scroll state while the pager detaches and reattaches it.
     */
    ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Page titles, in the same order as pageViews, returned by getPageTitle.
     */
    ArrayList<String> titles = new ArrayList<>();
    ViewPager mViewPager;
    private RelativeLayout tab1,tab2;
    private TextView tab1TextView, tab2TextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_square,container,false);
        DisplayUtil.updateNouch(fragmentView.findViewById(R.id.status_bar),getActivity());
        // A recreated view builds its pages afresh.
        titles.clear();
        pageViews.clear();
        // Titles are added in page order, so index 0 is the newest page and index 1 the hottest.
        titles.add("最新Gif");
        titles.add("最热Gif");
        mViewPager = fragmentView.findViewById(R.id.viewpager);
        //第一页
        View view1 = inflater.inflate(R.layout.pager_square, null);
        pageViews.add(view1);
        gridView1 = (RecyclerView) view1.findViewById(R.id.recyclerView);
        swipRefreshLayout1 = (SwipeRefreshLayout) view1.findViewById(R.id.swipeLayout);
        // Three columns per row; the 15 dp gap is converted to pixels for the item decoration.
        GridLayoutManager layoutManager=new GridLayoutManager(getActivity(),3);
        gridView1.setLayoutManager(layoutManager);
        gridView1.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(getActivity(),15)));
        adapter1 = new MyAdapter();
        gridView1.setAdapter(adapter1);
        gridView1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This check runs on every scroll callback, so updateOlderGifs can be called many
                // times while the list stays within the bottom margin, not just once per arrival.
                if(isSlideToBottom(recyclerView)) {
                    updateOlderGifs(1);
                }
            }
        });
        swipRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the pull keeps running until refreshGifs(1, ...) runs,
                // either from the feeds_updated observer or from onResume.
                updateLatestGifs(1);
            }
        });

        // 第2页
        View view2 = inflater.inflate(R.layout.pager_square, null);
        pageViews.add(view2);
        gridView2 = (RecyclerView) view2.findViewById(R.id.recyclerView);
        swipRefreshLayout2 = (SwipeRefreshLayout) view2.findViewById(R.id.swipeLayout);
        GridLayoutManager layoutManager2 =new GridLayoutManager(getActivity(),3);
        gridView2.setLayoutManager(layoutManager2);
        gridView2.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(getActivity(),15)));
        adapter2 = new MyAdapter();
        gridView2.setAdapter(adapter2);
        gridView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(isSlideToBottom(recyclerView)) {
                    updateOlderGifs(2);
                }
            }
        });

        swipRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateLatestGifs(2);
            }
        });
        // Views are reused rather than inflated per position. instantiateItem attaches
        // pageViews[position] and returns that view as the page key, isViewFromObject matches by
        // identity, and destroyItem only detaches the view.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                // Returns the base default, so notifyDataSetChanged on this adapter would not
                // rebuild existing pages.
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab taps reach this callback too, through setCurrentItem, so header styling
                // follows both swipes and taps.
                updateTabIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tab1 = (RelativeLayout) fragmentView.findViewById(R.id.tab1);
        tab1TextView = fragmentView.findViewById(R.id.tab1_text);
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0);
            }
        });
        tab2 = (RelativeLayout) fragmentView.findViewById(R.id.tab2);
        tab2TextView = fragmentView.findViewById(R.id.tab2_text);
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1);
            }
        });

        fragmentView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
            }
        });
        return fragmentView;
    }

    /**
     * The selected tab is near-black at 24 sp and the other is grey at 18 sp. For example, index 1
     * gives tab1 grey 18 sp and tab2 near-black 24 sp. Any other index greys both tabs.
     */
    private void updateTabIndicator(int index){
        tab1TextView.setTextColor(index==0?0xFF030303:0xFF999999);
        tab1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,index==0?24:18);
        tab2TextView.setTextColor(index==1?0xFF030303:0xFF999999);
        tab2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,index==1?24:18);
    }
    /**
     * Expects the notification argument to be a Map with a "tab" entry and an optional "type"
     * entry, each parsed from its string form. A missing "type" becomes 0, which means a full
     * reload. A null argument is ignored.
     */
    Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if(arg!=null) {
                Map map = (Map) arg;
                int type = 0;
                if (map.containsKey("type")) {
                    type = Integer.parseInt(map.get("type").toString());
                }
                int tab = Integer.parseInt(map.get("tab").toString());
                refreshGifs(tab, type);
            }
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is paused, feed updates are not applied; onResume catches up by
        // refreshing both adapters from the current lists.
        NotificationCenter.defaultCenter().removeObserver("feeds_updated", observer);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationCenter.defaultCenter().removeObserver("feeds_updated", observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.defaultCenter().removeObserver("feeds_updated", observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Type 0 replaces each adapter's list with the cached feed data and stops any spinner left
        // running. The updateLatest calls then request fresh data, which arrives through the
        // observer.
        refreshGifs(1,0);
        refreshGifs(2,0);
        DataManager.sharedManager().newLine.updateLatest();
        DataManager.sharedManager().hotLine.updateLatest();
        // Removing before adding keeps a second onResume from stacking another registration if the
        // removal paths did not run in between.
        NotificationCenter.defaultCenter().removeObserver("feeds_updated", observer);
        NotificationCenter.defaultCenter().addObserver("feeds_updated", observer);
    }

    /**
     * Only 1 and 2 have an effect; any other tab value does nothing.
     */
    public void updateLatestGifs(int tab) {
        if(tab==1) {
            DataManager.sharedManager().newLine.updateLatest();
        }
        if(tab==2) {
            DataManager.sharedManager().hotLine.updateLatest();
        }
    }

    public void updateOlderGifs(int tab) {
        if(tab==1){
            DataManager.sharedManager().newLine.updateOlder();
        }
        if(tab==2){
            DataManager.sharedManager().hotLine.updateOlder();
        }
    }

    /**
     * Called from onResume and from the observer. It needs onCreateView to have run, because the
     * adapter and refresh-layout fields are null until then. The feed's list is passed to
     * updateGifs, which copies its entries into the adapter's own list.
     */
    public void refreshGifs(int tab,int type) {
        if(tab==1) {
            adapter1.updateGifs(DataManager.sharedManager().newLine.gifs, type);
            swipRefreshLayout1.setRefreshing(false);
        }
        if(tab==2) {
            adapter2.updateGifs(DataManager.sharedManager().hotLine.gifs, type);
            swipRefreshLayout2.setRefreshing(false);
        }
    }

    /**
     * Example: extent 800 plus offset 1175 gives 1975, and range 2000 minus 30 gives 1970, so the
     * list counts as at the bottom.
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        // True within 30 px of the end. A null view counts as not at the bottom.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange() - 30) {
            return true;
        }
        return false;
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView imageview;
            public ViewHolder(View itemView) {
                super(itemView);
                imageview = itemView.findViewById(R.id.image);

            }

        }

        /**
         * The adapter's own copy of the feed entries. Later changes to a feed list appear only
         * after the next updateGifs.
         */
        ArrayList<OnlineGifInfo> gifs;
        public MyAdapter() {
            gifs = new ArrayList<>();
        }

        /**
         * Type 1 with a longer list is treated as an append: the first start entries are assumed
         * unchanged and only the tail is announced. For example, 30 held and 45 arriving inserts
         * 15 items from position 30. Any other type, or a list that is not longer, refills the
         * list and calls notifyDataSetChanged.
         */
        public void updateGifs(ArrayList<OnlineGifInfo> _gifs, int type) {
            if(type==1 && _gifs.size()>gifs.size()) {
                int start = gifs.size();
                gifs.clear();
                gifs.addAll(_gifs);
                notifyItemRangeInserted(start, _gifs.size()-start);
            }else {
                gifs.clear();
                gifs.addAll(_gifs);
                notifyDataSetChanged();
            }
        }


        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the RecyclerView assigns its layout manager's default
            // layout params.
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.gifgrid2, null);
            ViewHolder viewHolder = new ViewHolder(convertView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, final int position) {

            OnlineGifInfo gif = gifs.get(position);
            String oldUrl = (String)holder.imageview.getTag();

            // The tag holds the URL the view last loaded, so rebinding the same thumbnail keeps
            // its controller instead of restarting the load. The comparison ignores case. A null
            // thumbUrl clears the tag and the recycled view's previous image.
            if(oldUrl==null || gif.thumbUrl==null || !oldUrl.equalsIgnoreCase(gif.thumbUrl)) {
                holder.imageview.setTag(gif.thumbUrl);
                if(gif.thumbUrl!=null) {
                    Uri uri = Uri.parse(gif.thumbUrl);
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .build();
                    holder.imageview.setController(controller);
                } else {
                    holder.imageview.setController(null);
                }
            }

            // The listener is replaced on every bind. A tap stores the item as currentGif before
            // opening the sheet, because the share and save actions read the GIF from that field.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentGif = gifs.get(position);
                    showShareDialog();
                }
            });
        }

        @Override
        public int getItemCount() {
            return gifs.size();
        }
    }

    /**
     * Set by a grid tap; read by showShareDialog and by the send and save actions.
     */
    private OnlineGifInfo currentGif;

    /**
     * Builds two parallel lists, one row and one Operator per action, so the index the sheet
     * reports selects the callback at the same position. Adding an action means appending to both
     * lists in the same order. An index at or beyond the list size runs nothing.
     */
    public void showShareDialog() {
        List<MMAlert.ItemType> items = new ArrayList<>();
        List<Operator> callbacks = new ArrayList<>();
        MMAlert.ItemType nItem = MMAlert.newItemType();
        nItem.item = "微信";
        nItem.iconId = R.drawable.actionsheet_sendicon_weiixn;
        items.add(nItem);callbacks.add(new Operator() {@Override public void work() {sendToWeixin();}});
        nItem = MMAlert.newItemType();
        nItem.item = "朋友圈";
        nItem.iconId = R.drawable.actionsheet_sendicon_square;
        items.add(nItem);
        callbacks.add(new Operator() {@Override public void work() {sendToWeixinSquare();}});
        nItem = MMAlert.newItemType();
        nItem.item = "QQ";
        nItem.iconId = R.drawable.actionsheet_sendicon_qq;
        items.add(nItem);callbacks.add(new Operator() {@Override public void work() {sendToQQ();}});
        nItem = MMAlert.newItemType();
        nItem.item = "收藏到我的";
        nItem.iconId = R.drawable.actionsheet_sendicon_favor;
        items.add(nItem);callbacks.add(new Operator() {@Override public void work() {downloadGif();}});
        nItem = MMAlert.newItemType();
        nItem.item = "举报";
        nItem.iconId = R.drawable.actionsheet_sendicon_jubao;
        items.add(nItem);callbacks.add(new Operator() {@Override public void work() {jubao();}});

        MMAlert.ItemType[] itemList = new MMAlert.ItemType[items.size()];
        items.toArray(itemList);
        Dialog dialog = MMAlert.showAlert(getActivity(), "发送到", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON,
                itemList, null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        if(whichButton < callbacks.size()) {
                            Operator operator = callbacks.get(whichButton);
                            operator.work();
                        }
                    }
                });
        // Once the sheet is shown, its R.id.image view is given the full GIF with autoplay, so the
        // sheet previews the animation; the sheet's layout must contain that view.
        if(currentGif!=null) {
            Uri uri = Uri.parse(currentGif.gifUrl);

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            SimpleDraweeView imageView = (SimpleDraweeView)dialog.findViewById(R.id.image);
            imageView.setController(controller);
        }
    }

    /**
     * One-method callback, paired by index with each action-sheet row.
     */
    public interface Operator{
        public void work();
    }

    /**
     * Shows a spinner with the report label and dismisses it 700 ms later on the main thread.
     */
    public void jubao(){
        final KProgressHUD progress = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("举报成功")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        UIApplication.getApp().postInMainThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
            }
        },700);
    }

    public void sendToWeixin(){

        final KProgressHUD progress = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // The URL is read on the main thread before the task starts, so the background download
        // uses the GIF chosen at tap time even if another is tapped meanwhile.
        final String url2 = currentGif.gifUrl;
        // This is the same temp path that downloadGif uses for its GIF, so these runs write one
        // shared file.
        final String dstPath2 = UIApplication.mAppPath + ".tmp.gif";
        final AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                 boolean success = downloadFrescoImage(url2, dstPath2);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success the HUD simply closes; on failure it is relabelled and stays visible
                // for one second.
                if(success){
                    progress.dismiss();
                }else{
                    progress.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    },1000);
                }

            }
        };
        task.execute();

    }

    /**
     * Follows the same steps as sendToWeixin and writes the same ".tmp.gif" file.
     */
    public void sendToWeixinSquare(){

        final KProgressHUD progress = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        final String url2 = currentGif.gifUrl;
        final String dstPath2 = UIApplication.mAppPath + ".tmp.gif";
        final AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = downloadFrescoImage(url2, dstPath2);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(success){
                    progress.dismiss();
                }else{
                    progress.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    },1000);
                }

            }
        };
        task.execute();
    }
    public void sendToQQ(){

        final KProgressHUD progress = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        final String url2 = currentGif.gifUrl;
        String rootPath = UIApplication.mAppPath;
        // mkdir creates only the last directory, so the parent of mAppPath must already exist.
        if (!new File(rootPath).exists()){
            new File(rootPath).mkdir();
        }
        String gifPath = rootPath + "tmp3.gif";
        final String dstPath2 = gifPath;
        File gifFile = new File(gifPath);
        // Removes any earlier copy before the task starts; downloadFrescoImage deletes the path
        // again just before downloading.
        FileHelper.deleteFile(gifFile);
        final AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = downloadFrescoImage(url2, dstPath2);
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(success){
                    progress.dismiss();
                    // The fragment may have left its activity while the GIF downloaded.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // Restricting the package means only QQ can receive the intent. If QQ is
                        // not installed, startActivity throws, and the catch below shows a toast.
                        shareIntent.setPackage("com.tencent.mobileqq");
                        shareIntent.setType("image/*");
                        //这里为保存图片路径转URI
                        Uri uri = MyFileProvider.getUriForFile(getActivity(), "com.welbelix.gifmaker.fileprovider", new File(dstPath2));
                        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                        startActivity(shareIntent);
                    } catch (Throwable e) {
                        Toast.makeText(getActivity(), "没有找到QQ", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    progress.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    },1000);
                }

            }
        };
        task.execute();
    }

    /**
     * Runs on the calling thread, so callers invoke it from doInBackground. Deleting first removes
     * a stale copy from an earlier run before the new download.
     */
    public boolean downloadFrescoImage(final String url, String dstPath){
        FileHelper.deleteFile(new File(dstPath));
        boolean success = FileHelper.download(url, dstPath);
        return success;
    }
    public void downloadGif(){

        final KProgressHUD progress = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("保存中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // The thumbnail and the GIF go to separate temp files. All four values are captured before
        // the task starts.
        final String url1 = currentGif.thumbUrl;
        final String dstPath1 = UIApplication.mAppPath + ".tmp.png";
        final String url2 = currentGif.gifUrl;
        final String dstPath2 = UIApplication.mAppPath + ".tmp.gif";
        final AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success1 = downloadFrescoImage(url1, dstPath1);
                boolean success2 = downloadFrescoImage(url2, dstPath2);
                // Both downloads run because they are separate statements. The result is true only
                // if both succeed; for example, a saved thumbnail with a failed GIF gives false,
                // and nothing is imported.
                return success1 & success2;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(success){
                    // importGifFromPath takes the GIF path first and the thumbnail path second.
                    DataManager.sharedManager().importGifFromPath(dstPath2, dstPath1);
                    progress.setLabel("保存成功");
                }else{
                    progress.setLabel("保存失败");
                }
                // The HUD is dismissed 500 ms later in both outcomes, after the label has changed.
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                },500);

            }
        };
        task.execute();
    }
    /**
     * Assigned in onCreateView and replaced whenever the view is recreated; refreshGifs reads
     * them.
     */
    MyAdapter adapter1;
    RecyclerView gridView1;
    SwipeRefreshLayout swipRefreshLayout1;
    MyAdapter adapter2;
    RecyclerView gridView2;
    SwipeRefreshLayout swipRefreshLayout2;

}
