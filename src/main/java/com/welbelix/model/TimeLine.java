/*
 * Keeps one cached list of online GIF entries for a feed type, mirrored to a JSON file and
 * refreshed from the server. The constructor loads the file, so the list is filled before any
 * network call. updateLatest replaces the list with the newest page, and updateOlder appends the
 * next page. Both fetch on an AsyncTask background thread into a separate list, change the shared
 * list only in onPostExecute, then save it and post "feeds_updated". The isUpdating flag lets only
 * one fetch run at a time across both methods.
 */
package com.welbelix.model;

import android.os.AsyncTask;

import com.welbelix.gifmaker.OnlineGifInfo;
import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TimeLine
{
	/**
	 * Shared list: loadFeeds replaces the object, updateLatest clears and refills it, and
	 * updateOlder appends to it.
	 */
	public ArrayList<OnlineGifInfo> gifs = new ArrayList<OnlineGifInfo>();
	/**
	 * While this is true, both update methods return at once, so a second call is dropped rather
	 * than queued.
	 */
	public boolean isUpdating;
	public int type; // 1: new, 2: hot
	
	public TimeLine(int type) {
		this.type = type;
		this.isUpdating = false;
		this.loadFeeds();
	}
	
	/**
	 * One cache file per feed type; for example, type 2 gives mAppPath followed by "2.json".
	 */
	private String dataPath() {
		return UIApplication.mAppPath + this.type + ".json";
	}
	
	/**
	 * Starts from a fresh empty list, so a missing or empty file, or one without "feeds", leaves
	 * no entries. Errors are swallowed, and one thrown partway keeps the entries read so far.
	 */
	public void loadFeeds() {
		try
		{
			gifs = new ArrayList<OnlineGifInfo>();

			String fileStr = FileHelper.readFileAsString(dataPath());
			if (fileStr != null && fileStr.length() > 0 ) {
				Map<String, Object> obj = JsonHelper.toMap(fileStr);
				if (obj != null && obj.containsKey("feeds") ) {
					List<Map<String, Object>> array = (List<Map<String, Object>>)obj.get("feeds");
					int c = array.size();
					for (int i=0; i<c; ++i) {
						Map<String, Object> dic = array.get(i);
						OnlineGifInfo ginfo = new OnlineGifInfo(dic);
						gifs.add(ginfo);
					}
				}
			}
			
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Writes {"feeds": [...]} with each entry from encodeAsDic, the same shape loadFeeds reads
	 * back; write errors are ignored.
	 */
	public void saveFeeds() {
		ArrayList<Map<String, Object>> array = new ArrayList<Map<String, Object>>(); 
		for (int i=0; i<gifs.size(); ++i) {
			array.add(gifs.get(i).encodeAsDic());
		}
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("feeds", array);
		
		try {
			FileHelper.writeFileAsString(this.dataPath(), JsonHelper.toJSON(obj).toString());
		}
		catch (Exception e)
		{
		}
	}
	
	public void updateLatest() {
		if (this.isUpdating) {
			return;
		}
		this.isUpdating = true;
		// Results collect here on the background thread, so gifs stays unchanged until
		// onPostExecute applies them.
		final ArrayList<OnlineGifInfo> tmpGifs = new ArrayList<OnlineGifInfo>(); 
		tmpGifs.clear();
		
		(new AsyncTask<Void, Void, Boolean>() {
			
			protected Boolean doInBackground(Void... params)
    		{
            	try
            	{
            		FormBody.Builder postBuilder = new FormBody.Builder();  //创建表单请求体  
	    	    	postBuilder.add(ServerConfig.SYNC_VERSION, ServerConfig.FEED_VERSION_CLIENT);  //传递键值对参数  
	    	    	postBuilder.add(ServerConfig.SYNC_COUNT, "30");  //传递键值对参数  
	    	    	postBuilder.add("type", typeString());  //传递键值对参数  
	    	    	
	    	    	OkHttpClient client = new OkHttpClient();
	    	    	RequestBody body = postBuilder.build();
	    	        Request request = new Request.Builder().url(updateUrl()).post(body).build();
	    	        Response response = client.newCall(request).execute(); //创建Call 并发起请求 
	    	        String responeStr = response.body().string();
	    	        
	    	        if (responeStr != null && responeStr.length() > 0) {
		    			Map<String, Object> obj = JsonHelper.toMap(responeStr);
		   				if (obj != null && obj.containsKey("feeds") ) {
		   					List<Map<String, Object>> array = (List<Map<String, Object>>)obj.get("feeds");
		   					int c = array.size();
		   					for (int i=0; i<c; ++i) {
		   						Map<String, Object> dic = array.get(i);
		   						OnlineGifInfo ginfo = new OnlineGifInfo(dic);
		   						tmpGifs.add(ginfo);
		   					}
		   					// Only a reply with a feed list counts; an error page keeps the old feed.
		   					return true;
		   				}
	    	        }
	    	        return false;
            	}
            	catch (Exception e)
            	{
            		return false;
            	}
    		}

    		protected void onPostExecute(Boolean result)
    		{
    			// Cleared whether or not the fetch worked, so a failed fetch does not block later
    			// ones.
    			isUpdating = false;
    				
    			// On success the fetched page replaces the whole list, so entries added earlier by
    			// updateOlder are dropped, and the result is written to the cache file.
    			if (result == true) {
    				gifs.clear();
    				gifs.addAll(tmpGifs);
    				saveFeeds();
    			}
    			
    			// Posted on failure as well, with "tab" set to the feed type, so observers hear
    			// about every finished fetch.
    			Map<String, Object> notiDic = new HashMap<String, Object>();
				notiDic.put("tab", new Integer(type));
				NotificationCenter.defaultCenter().postNotification("feeds_updated", notiDic);
    		}
		}).execute();
	}
	
	public void updateOlder() {
		if (this.isUpdating) {
			return;
		}
		this.isUpdating = true;
		final ArrayList<OnlineGifInfo> tmpGifs = new ArrayList<OnlineGifInfo>(); 
		tmpGifs.clear();
		
		(new AsyncTask<Void, Void, Boolean>() {
			
			protected Boolean doInBackground(Void... params)
    		{
            	try
            	{
            		FormBody.Builder postBuilder = new FormBody.Builder();  //创建表单请求体  
	    	    	postBuilder.add(ServerConfig.SYNC_VERSION, ServerConfig.FEED_VERSION_CLIENT);  //传递键值对参数  
	    	    	postBuilder.add(ServerConfig.SYNC_COUNT, "30");  //传递键值对参数  
	    	    	// The offset is the current list size; for example, with 30 entries loaded it
	    	    	// sends start=30 to ask for the page after them.
	    	    	postBuilder.add("start", "" + gifs.size());
	    	    	postBuilder.add("type", typeString());  //传递键值对参数  
	    	    	
	    	    	OkHttpClient client = new OkHttpClient();
	    	    	RequestBody body = postBuilder.build();
	    	        Request request = new Request.Builder().url(updateUrl()).post(body).build();
	    	        Response response = client.newCall(request).execute(); //创建Call 并发起请求 
	    	        String responeStr = response.body().string();
	    	        
	    	        if (responeStr != null && responeStr.length() > 0) {
		    			Map<String, Object> obj = JsonHelper.toMap(responeStr);
		   				if (obj != null && obj.containsKey("feeds") ) {
		   					List<Map<String, Object>> array = (List<Map<String, Object>>)obj.get("feeds");
		   					int c = array.size();
		   					for (int i=0; i<c; ++i) {
		   						Map<String, Object> dic = array.get(i);
		   						OnlineGifInfo ginfo = new OnlineGifInfo(dic);
		   						tmpGifs.add(ginfo);
		   					}
		   					// Only a reply with a feed list counts; an error page keeps the old feed.
		   					return true;
		   				}
	    	        }
	    	        return false;
            	}
            	catch (Exception e)
            	{
            		return false;
            	}
    		}

    		protected void onPostExecute(Boolean result)
    		{
    			isUpdating = false;
    				
    			if (result == true) {
    				// The new page goes after the existing entries, and the grown list is saved.
    				gifs.addAll(tmpGifs);
    				saveFeeds();
    			}
    			
    			Map<String, Object> notiDic = new HashMap<String, Object>();
				notiDic.put("tab", new Integer(type));
    			// Only this notification carries "type"=1, so a receiver can tell an appended page
    			// from a full refresh by that key.
    			notiDic.put("type", new Integer(1));
				NotificationCenter.defaultCenter().postNotification("feeds_updated", notiDic);
    		}
		}).execute();
	}
	
	public String updateUrl() {
		return ServerConfig.SERVER_URL + ServerConfig.PUBLIC_TIMELINE_URL;
	}
	
	/**
	 * Value of the "type" form field: 1 gives "new_img", 2 gives "hot_img", and any other number
	 * gives an empty string.
	 */
	public String typeString() {
		if (type == 1) {
			return "new_img";
		}
		else if (type == 2) {
			return "hot_img";
		}
		else {
			return "";
		}
	}
}
