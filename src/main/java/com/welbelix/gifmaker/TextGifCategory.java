/*
 * Holds one online category of text GIF templates whose files live in the folder strStoragePath,
 * which must end with a separator since file names are appended to it directly. The constructor
 * copies the category's fields from a map and loads the cached <id>.json listing, if present.
 * updateGifs downloads that listing in the background, reloads it, records the category as seen
 * and posts OnlineTextCategoryUpdated. watch and watched keep the seen modify date in watch.txt.
 */
package com.welbelix.gifmaker;

import android.os.AsyncTask;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextGifCategory {
    public static String OnlineTextCategoryUpdated = "OnlineTextCategoryUpdated";
    private String _strInput;
    public ArrayList<TextGifInfo> gifs;
    public String strInputHint;
    public String strCategoryID;
    public String strCategoryName;
    public String strJsonURL;
    public String strThumbURL;
    public String strModifyDate;
    public String strStoragePath;

    public TextGifCategory(Map<String, ?> categoryData, String basePath) {
        strStoragePath = basePath;
        if (categoryData.containsKey("cate_id"))
            strCategoryID = (String) categoryData.get("cate_id");

        if (categoryData.containsKey("cate_name"))
            strCategoryName = (String) categoryData.get("cate_name");

        if (categoryData.containsKey("cate_thumb"))
            strThumbURL = (String) categoryData.get("cate_thumb");

        if (categoryData.containsKey("cate_json"))
            strJsonURL = (String) categoryData.get("cate_json");

        if (categoryData.containsKey("modify_time"))
            strModifyDate = (String) categoryData.get("modify_time");

        loadGifs();
    }

    /**
     * Builds a fresh gifs list on each call, so a reload replaces the old entries; a non-map entry
     * throws, which loadGifs swallows, leaving gifs with the entries added before it.
     */
    private void loadDic(Map<String, ?> categoryDic) {
        gifs = new ArrayList<>();
        if (categoryDic.containsKey("gifs") && categoryDic.get("gifs") instanceof List) {
            List infoList = (List) categoryDic.get("gifs");
            for (int i = 0; i < infoList.size(); i++) {
                TextGifInfo info = new TextGifInfo((Map) infoList.get(i));
                info.strStoragePath = strStoragePath;
                gifs.add(info);
            }
        }

        try {
            // A non-empty input.txt in the folder overrides every gif's input text.
            _strInput = FileHelper.readFileAsString(strStoragePath + "input.txt");
            if (_strInput != null && _strInput.length() > 0) {
                for (int i = 0; i < gifs.size(); i++) {
                    TextGifInfo info = gifs.get(i);
                    info.strInput = _strInput;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * True when the name has no directory part: "abc" passes while "a/b" fails because getName
     * returns "b".
     */
    private static boolean isPlainFileName(String name) {
        return name == null || name.equals(new File(name).getName());
    }

    private void loadGifs() {
        // If the file is absent or fails to parse, gifs keeps its previous value, which is null
        // right after construction.
        String filePath = strStoragePath + strCategoryID + ".json";
        if (isPlainFileName(strCategoryID) && new File(filePath).exists()) {
            try {
                String json = FileHelper.readFileAsString(filePath);
                if (json != null) {
                    Map<String, ?> dic = JsonHelper.toMap(json);
                    loadDic(dic);
                }
            } catch (Throwable e) {
            }
        }
    }

    public void updateGifs() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (!isPlainFileName(strCategoryID)) return false;
                String filePath = strStoragePath + strCategoryID + ".json";
                return FileHelper.download(strJsonURL, filePath);
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // onPostExecute runs on the main thread, so the reload and the notification happen
                // there; a failed download changes nothing.
                if (res) {
                    loadGifs();
                    watch();
                    NotificationCenter.defaultCenter().postNotification(OnlineTextCategoryUpdated, null);
                }
            }
        }.execute();
    }

    public boolean watched() {
        String watchPath = strStoragePath + "watch.txt";
        boolean watched = false;
        try {
            String modifyDate = FileHelper.readFileAsString(watchPath);
            if (modifyDate != null && modifyDate.length() != 0) {
                // Dates compare as strings, so watched means the stored date sorts at or after
                // this category's; a null strModifyDate throws and leaves false.
                watched = modifyDate.compareTo(strModifyDate) >= 0;
            }
        } catch (Throwable e) {
        }

        return watched;
    }

    public void watch() {
        File f = new File(strStoragePath);
        // The folder is created first so the write can succeed for a category never stored before.
        f.mkdirs();

        try {
            String watchPath = strStoragePath + "watch.txt";
            if (strModifyDate != null) {
                FileHelper.writeFileAsString(watchPath, strModifyDate);
            }
        } catch (Throwable e) {
        }
    }
}
