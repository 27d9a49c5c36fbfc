/*
 * Shows a grid of GIF search results from a remote image search endpoint and loads further pages
 * as the grid is scrolled to its end. Tapping a cell opens a sheet for sending or saving that
 * image. startSearch clears images and loads the first page. fetchMore appends later pages,
 * starting at an offset equal to the current item count. Both share the fetching flag, but only
 * fetchMore checks it. ItemAdapter renders images and routes taps to onClickListItem, which copies
 * the tapped URLs into currentGif. The send and save methods read currentGif and download through
 * downloadFrescoImage on a background AsyncTask.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.githang.statusbar.StatusBarCompat;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.RateManager;
import com.welbelix.lib.RemoteManager;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity {
    ItemAdapter adapter;
    Button cancelBtn;
    ProgressBar progressBar;
    EditText searchEdit;
    /**
     * Result list shared by the whole screen. startSearch clears it, both response handlers append
     * to it, and ItemAdapter reads it for the cell count and cell contents, with
     * notifyDataSetChanged called after each change.
     */
    ArrayList<PicInfo> images = new ArrayList<>();
    GridView gridView = null;
    /**
     * Holds the thumbnail and full URLs of the last tapped cell. The send and save methods read it
     * when they run, so a later tap changes what they download.
     */
    OnlineGifInfo currentGif = new OnlineGifInfo();
    /**
     * Last search text that passed the filter in startSearch. fetchMore reuses it, and while it is
     * still null, toURLEncoded turns it into an empty query.
     */
    public String mSearchKey = null;
    /**
     * Set when a request starts and cleared on every handler path, including parse failures. Only
     * fetchMore checks it, so a new startSearch may overlap a page request that is still pending.
     */
    public boolean fetching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search);
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);
        adapter = new ItemAdapter(this);
        cancelBtn = (Button) findViewById(R.id.btn_search);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);
        gridView = (GridView) findViewById(R.id.gridview1);
        gridView.setAdapter(adapter);
        // The first tap while the keyboard is up only hides it. hideSoftInputFromWindow returns
        // false when no keyboard was shown, and only then does the activity finish, so closing the
        // screen takes a second tap.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View decorView = getWindow().peekDecorView();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    if (!inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0)) {
                        finish();
                    }
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String string = textView.getText().toString();
                    startSearch(string);
                }
                return true;
            }
        });

        // A caller can pass an initial query in the "key" extra. The search starts at once, and
        // the text is copied into the box so it matches what is being searched.
        if (getIntent().hasExtra("key")) {
            Bundle bundle = getIntent().getExtras();
            String key = bundle.getString("key");
            startSearch(key);
            searchEdit.setText(key);
        }

        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), true);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        fetchMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        RemoteManager.sharedManager().updateConfig();
        RateManager.sharedManager().updateRate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Builds a four-row icon action sheet for the tapped cell and previews its full GIF inside the
     * dialog. position must be a valid index into images.
     */
    public void onClickListItem(final int position) {
        PicInfo picinfo = images.get(position);
        currentGif.thumbUrl = picinfo.thumbURL;
        currentGif.gifUrl = picinfo.origURL;

        // The two lists are filled in step, so the index the sheet reports for a row is also the
        // index of that row's Operator. Adding a row means appending to both lists in the same
        // order.
        final List<MMAlert.ItemType> itemTypes = new ArrayList<>();
        final List<Operator> callbackList = new ArrayList<>();

        MMAlert.ItemType weixinType = MMAlert.newItemType();
        weixinType.item = "微信";
        weixinType.iconId = R.drawable.actionsheet_sendicon_weiixn;
        itemTypes.add(weixinType);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToWeixin();
            }
        });

        MMAlert.ItemType weixinSquareType = MMAlert.newItemType();
        weixinSquareType.item = "朋友圈";
        weixinSquareType.iconId = R.drawable.actionsheet_sendicon_square;
        itemTypes.add(weixinSquareType);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToWeixinSquare();
            }
        });

        MMAlert.ItemType qqType = MMAlert.newItemType();
        qqType.item = "QQ";
        qqType.iconId = R.drawable.actionsheet_sendicon_qq;
        itemTypes.add(qqType);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                sendToQQ();
            }
        });

        MMAlert.ItemType baocunType = MMAlert.newItemType();
        baocunType.item = "收藏到我的";
        baocunType.iconId = R.drawable.actionsheet_sendicon_favor;
        itemTypes.add(baocunType);
        callbackList.add(new Operator() {
            @Override
            public void work() {
                downloadGif();
            }
        });

        MMAlert.ItemType[] itemTypeArr = new MMAlert.ItemType[itemTypes.size()];
        itemTypes.toArray(itemTypeArr);

        Dialog alert = MMAlert.showAlert(this, "发送到",
                MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON, itemTypeArr, null, new MMAlert.OnAlertSelectId() {
                    // Indexes at or past callbackList.size() are ignored, so a selection reported
                    // outside the four rows, such as 4, does nothing.
                    public void onClick(int which) {
                        if (which < callbackList.size()) {
                            callbackList.get(which).work();
                        }
                    }
                });

        // After the sheet is shown, its image view gets an auto-playing controller for the full
        // GIF URL. The preview therefore animates while the user chooses, whereas grid cells show
        // only thumbnails.
        if (currentGif != null) {
            Uri uri = Uri.parse(currentGif.gifUrl);
            AbstractDraweeController gifController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)//自动播放
                    .build();
            SimpleDraweeView imageView = (SimpleDraweeView) alert.findViewById(R.id.image);
            imageView.setController(gifController);
        }
    }

    /**
     * 审核期间过滤敏感关键字，然后请求第一页搜索结果
     */
    public void startSearch(String searchKey) {
        // A null key returns with nothing changed. An empty string is not rejected here and is
        // sent as an empty query.
        if (searchKey == null) {
            return;
        }
        //审核期间包含这些词语的时候，因为太大尺度，直接不搜索
        List<String> bansList = new ArrayList<>();
        bansList.add("做爱");
        bansList.add("苍井空");
        bansList.add("冲田杏梨");
        bansList.add("美女");
        bansList.add("美女图片");
        bansList.add("裸女");
        // Both checks apply only while RemoteManager reports review mode. The first needs an exact
        // match against the list, while the second refuses any key that merely contains one of the
        // two substrings.
        if (RemoteManager.sharedManager().inReview() && bansList.contains(searchKey)) {
            Toast.makeText(this, "您搜索的关键字尺度太大，请换其他关键字", Toast.LENGTH_LONG).show();
            return;
        } else if (RemoteManager.sharedManager().inReview() &&
                (searchKey.contains("女") || searchKey.contains("暴露"))) {
            Toast.makeText(this, "您搜索的关键字尺度太大，请换其他关键字", Toast.LENGTH_LONG).show();
            return;
        }

        // Only keys that pass the filter are stored, so fetchMore always pages through the last
        // accepted key.
        mSearchKey = searchKey;
        DataManager.sharedManager().showChaping();

        // The flag is raised before the request so that reaching the end of the grid during the
        // first load does not also start fetchMore.
        fetching = true;
        searchEdit.clearFocus();
        progressBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Clearing and notifying before the request empties the grid at once. Old results are gone
        // even if the new request then fails.
        images.clear();
        adapter.notifyDataSetChanged();
        String encodedKey = toURLEncoded(searchKey);
        // start=0 requests the first page. The URL in fetchMore differs by using mode=1 and taking
        // start from images.size().
        String sendurl = "https://pic.sogou.com/napi/pc/searchList?query=" + encodedKey + "&mood=0&picformat=0&mode=0&di=0&p=40030500&dp=1&w=05009900&dr=1&_asf=pic.sogou.com&start=0&reqType=ajax&tn=0&reqFrom=result&xml_len=48";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(sendurl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    // Every page is decoded as UTF-8, the same as in fetchMore.
                    String html = new String(binaryData, "UTF-8");
                    // Line breaks are stripped from the body before JsonHelper parses it.
                    html = html.replace("\r", "").replace("\n", "");
                    Map<String, Object> map = JsonHelper.toMap(html);
                    if (map.containsKey("data")) {
                        Object obj = map.get("data");
                        if (obj instanceof Map) {
                            Map data = (Map) obj;
                            List<Map> itemList = (List<Map>) data.get("items");
                            for (int i = 0; i < itemList.size(); i++) {
                                Map item = itemList.get(i);
                                // Items missing either thumbUrl or picUrl are skipped, so every
                                // entry in images has both URLs. A body without a data map adds
                                // nothing.
                                if (!item.containsKey("thumbUrl") || !item.containsKey("picUrl")) {
                                    continue;
                                }
                                PicInfo picInfo = new PicInfo();
                                picInfo.origURL = (String) item.get("picUrl");
                                picInfo.thumbURL = (String) item.get("thumbUrl");
                                images.add(picInfo);
                            }
                        }
                    }
                    // If parsing throws partway, for example on the third item, the two items
                    // already added stay in images, but this notify is skipped and the catch
                    // ignores the error.
                    adapter.notifyDataSetChanged();
                } catch (Throwable e) {
                }
                // Cleared even if parsing failed, so scrolling can fetch again.
                fetching = false;
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // On failure the spinner is hidden and a short network toast appears. The grid
                // stays empty because it was cleared before the request.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(SearchActivity.this, "网络不给力哦~", Toast.LENGTH_SHORT).show();
                fetching = false;
            }
        });
    }

    /**
     * Appends the next page of the current key. It returns at once while any request is pending.
     * Unlike startSearch, it does not touch the progress bar and shows no toast on failure.
     */
    public void fetchMore() {
        if (fetching) {
            return;
        }
        fetching = true;
        // The offset is the count already held. For example, with 48 items loaded it sends
        // start=48, so items skipped for missing URLs are not counted in the offset.
        String sendurl = "https://pic.sogou.com/napi/pc/searchList?query=" + toURLEncoded(mSearchKey) + "&mood=0&picformat=0&mode=1&di=0&p=40030500&dp=1&w=05009900&dr=1&_asf=pic.sogou.com&start=" + images.size() + "&xml_len=48&reqType=ajax&tn=0&reqFrom=result";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(sendurl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    String html = new String(binaryData, "UTF-8");
                    html = html.replace("\r", "").replace("\n", "");
                    Map<String, Object> map = JsonHelper.toMap(html);
                    if (map.containsKey("data")) {
                        Object obj = map.get("data");
                        if (obj instanceof Map) {
                            Map data = (Map) obj;
                            List<Map> itemList = (List<Map>) data.get("items");
                            for (int i = 0; i < itemList.size(); i++) {
                                Map item = itemList.get(i);
                                if (!item.containsKey("thumbUrl") || !item.containsKey("picUrl")) {
                                    continue;
                                }
                                PicInfo picInfo = new PicInfo();
                                picInfo.origURL = (String) item.get("picUrl");
                                picInfo.thumbURL = (String) item.get("thumbUrl");
                                images.add(picInfo);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Throwable e) {
                }
                fetching = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // Clearing the flag lets the next idle scroll at the end retry the same offset.
                fetching = false;
            }
        });
    }

    /**
     * Grid adapter over the activity's images list. getItem and getItemId both return the position
     * itself, not a PicInfo.
     */
    public class ItemAdapter extends BaseAdapter {
        public ItemAdapter(Activity act) {
            activity = act;
        }

        @Override
        public int getCount() {
            if (images != null) {
                return images.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Binds one cell. It reuses convertView only when its tag is a ViewHolder, and otherwise
         * inflates gifgrid2 without a parent.
         */
        private View getView(View convertView, ViewGroup parent, PicInfo info) {
            ViewHolder viewHolder;
            if ((convertView == null) || !(convertView.getTag() instanceof ViewHolder)) {
                LayoutInflater mInflater = activity.getLayoutInflater();
                convertView = mInflater.inflate(R.layout.gifgrid2, null);
                // 新建ViewHolder类，保存Item中的控件
                viewHolder = new ViewHolder();
                viewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                // 绑定ViewHolder到convertView上
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (info == null) {
                return null;
            }
            // Clearing the bitmap first stops a recycled cell from briefly showing its previous
            // image while the new thumbnail controller loads.
            viewHolder.image.setImageBitmap(null);
            // Cells load the thumbnail URL. Only the action sheet preview loads the full GIF URL.
            Uri uri = Uri.parse(info.thumbURL);
            AbstractDraweeController gifController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true) //自动播放
                    .build();
            viewHolder.image.setController(gifController);
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View convertView2 = getView(convertView, parent, images.get(position));
            // The click listener is replaced on every bind so that a recycled view reports its
            // current position, not the position it was first created for.
            convertView2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickListItem(position);
                }
            });
            return convertView2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public SimpleDraweeView image; // 对应gifgrid2中的image
        }

        Activity activity;
    }

    /**
     * Returns "" for null, for the empty string or on any encoding error. Otherwise it
     * form-encodes as UTF-8: for example, "cat dog" becomes "cat+dog", and each non-ASCII
     * character becomes its percent-escaped UTF-8 bytes.
     */
    static public String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }
        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
            return "";
        }
    }


    /**
     * Shows a cancellable spinner and downloads the current GIF to tmp2.gif in a gifmaker folder
     * on external storage. On success it dismisses the spinner. On failure it switches the label
     * and dismisses the spinner after 1000 ms.
     */
    public void sendToWeixin() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        final String url = currentGif.gifUrl;
        final String dstPath = Environment.getExternalStorageDirectory().toString() + "/gifmaker/";
        // mkdir creates a single directory level, which is enough here because its parent is the
        // external storage root.
        if(!new File(dstPath).exists()){
            new File(dstPath).mkdir();
        }
        // sendToQQ writes to this same file name, so each call overwrites the other's copy.
        final String tmpImagePath = dstPath + "tmp2.gif";

        new AsyncTask<Void, Void, Boolean>() {
            // The download blocks, so it runs in doInBackground. onPostExecute then updates the
            // spinner on the main thread.
            protected Boolean doInBackground(Void... params) {
                boolean ret = downloadFrescoImage(url, tmpImagePath);
                return ret;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    hud.dismiss();
                } else {
                    hud.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    }, 1000);
                }
            }
        }.execute();
    }

    /**
     * Follows the same steps as sendToWeixin but writes to UIApplication.mAppPath plus ".tmp.gif",
     * the same path downloadGif uses for its GIF.
     */
    public void sendToWeixinSquare() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        final String url = currentGif.gifUrl;
        final String tmpImagePath = UIApplication.mAppPath + ".tmp.gif";

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                boolean ret = downloadFrescoImage(url, tmpImagePath);
                return ret;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    hud.dismiss();
                } else {
                    hud.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    }, 1000);
                }
            }
        }.execute();
    }

    /**
     * Downloads the current GIF to tmp2.gif and, if that succeeds, sends it with an ACTION_SEND
     * intent aimed at a single app package.
     */
    public void sendToQQ() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("发送中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        final String url = currentGif.gifUrl;
        final String dstPath = Environment.getExternalStorageDirectory().toString() + "/gifmaker/";
        if(!new File(dstPath).exists()){
            new File(dstPath).mkdir();
        }
        final String tmpImagePath = dstPath + "tmp2.gif";

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                boolean ret = downloadFrescoImage(url, tmpImagePath);
                return ret;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    hud.dismiss();

                    try {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // setPackage restricts the send intent to one app package, so no chooser
                        // is shown.
                        shareIntent.setPackage("com.tencent.mobileqq");
                        shareIntent.setType("image/*");

                        // The file is passed as a content URI from the app's file provider
                        // authority rather than as a raw path. If no activity can take the intent,
                        // startActivity throws and the catch shows the not-found toast.
                        Uri uri = MyFileProvider.getUriForFile(SearchActivity.this, "com.welbelix.gifmaker.fileprovider", new File(tmpImagePath));

                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(shareIntent);
                    }catch (Throwable e) {
                        Toast.makeText(SearchActivity.this, "没有找到QQ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hud.setLabel("发送失败");
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hud.dismiss();
                        }
                    }, 1000);
                }
            }
        }.execute();
    }


    /**
     * Blocking helper, called only from doInBackground. It deletes any file at dstPath first so
     * the path does not hold a file from an earlier download, then returns what
     * FileHelper.download reports.
     */
    public boolean downloadFrescoImage(final String url, String dstPath) {
        FileHelper.deleteFile(new File(dstPath));
        return FileHelper.download(url, dstPath);
    }

    /**
     * Single-method callback that pairs each action sheet row with its action.
     */
    public interface Operator {
        public void work();
    }

    /**
     * Saves the tapped item: downloads the thumbnail to .tmp.png and the GIF to .tmp.gif under
     * mAppPath, then passes both paths to DataManager.importGifFromPath.
     */
    public void downloadGif() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("保存中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // download thumbnail and gif
        final String url0 = currentGif.thumbUrl;
        final String tmpImagePath0 = UIApplication.mAppPath + ".tmp.png";
        final String url1 = currentGif.gifUrl;
        final String tmpImagePath1 = UIApplication.mAppPath + ".tmp.gif";

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                boolean ret0 = downloadFrescoImage(url0, tmpImagePath0);
                boolean ret1 = downloadFrescoImage(url1, tmpImagePath1);
                // The non-short-circuit & means both downloads always run. The result is true only
                // if both succeeded; for example, if the thumbnail succeeds and the GIF fails, the
                // result is false and nothing is imported.
                return ret0 & ret1;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    DataManager.sharedManager().importGifFromPath(tmpImagePath1, tmpImagePath0);
                    hud.setLabel("保存成功");
                } else {
                    hud.setLabel("保存失败");
                }

                // Whatever the outcome, the result label stays for 500 ms before the spinner is
                // dismissed.
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                }, 500);
            }
        }.execute();
    }
}
