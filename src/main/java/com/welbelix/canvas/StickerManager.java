/*
 * Loads the sticker categories once per process and tracks recently used sticker names.
 * sharedManager creates the instance under a class lock and fills it: first a Recent category
 * rebuilt from recent.json in the app path, then one category per entry of the bundled
 * EmojiList.json, so Recent comes first in categories. addRecent moves a name to the front of both
 * recentNames and the Recent list and writes the names back to recent.json.
 */
package com.welbelix.canvas;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// singleton
public class StickerManager
{
    private static StickerManager _instance;
    public ArrayList<StickerInfoList> categories = new ArrayList<StickerInfoList>();
    public StickerInfoList recentUsedList;
    public ArrayList<String> recentNames = new ArrayList<String>();

    /**
     * The null check and the creation both run under the lock, so concurrent first calls build one
     * instance, and loadStickers finishes before any caller gets it.
     */
    public static StickerManager sharedManager()
    {
        synchronized(StickerManager.class)
        {
            if (_instance == null)
            {
                _instance = new StickerManager();
                _instance.loadStickers();
            }
        }
        return _instance;
    }

    private void loadStickers()
    {
        recentUsedList = new StickerInfoList();
        recentUsedList.name = "Recent";
        recentUsedList.prefix = "recent";

        String filePath = UIApplication.mAppPath + "recent.json";
        String jsonText = FileHelper.readFileAsString(filePath);
        // A missing or empty file leaves Recent empty; the JSON is read as a list of name strings.
        if (jsonText != null && jsonText.length() > 0) {
            List resultList = JsonHelper.toList(jsonText);
            recentNames.addAll(resultList);
        }
        recentUsedList.stickerList = new ArrayList<StickerInfo>();
        for (int i = 0; i<recentNames.size(); i++) {
            StickerInfo stickerInfo = new StickerInfo();
            stickerInfo.strResName = recentNames.get(i);
            stickerInfo.online = false;
            recentUsedList.stickerList.add(stickerInfo);
        }
        categories.add(recentUsedList);

        String sticktsJson = FileHelper.getFromAssets("stickers/EmojiList.json", UIApplication.getApp());
        if (sticktsJson != null && sticktsJson.length() > 0) {
            List resultList = JsonHelper.toList(sticktsJson);
            for (int i = 0; i<resultList.size(); i++) {
                Map jsonMap = (Map)resultList.get(i);
                StickerInfoList stickerInfoList = new StickerInfoList(jsonMap);
                categories.add(stickerInfoList);
            }
        }
    }

    /**
     * A name already present moves to the front instead of appearing twice: with [a, b, c], adding
     * c gives [c, a, b]. An empty name is ignored, and a failed write is only logged, so the
     * in-memory lists still change.
     */
    public void addRecent(String strResName)
    {
        if (strResName.length() == 0)
            return ;

        recentNames.remove(strResName);
        recentNames.add(0, strResName);

        String jsonText = JsonHelper.toJSON(recentNames).toString();
        try {
            String filePath = UIApplication.mAppPath + "recent.json";
            FileHelper.writeFileAsString(filePath, jsonText);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Walks backward, so removing an item does not shift the entries not yet checked.
        for (int i = recentUsedList.stickerList.size()-1; i >= 0; i--) {
            if (i < recentUsedList.stickerList.size() &&
                    recentUsedList.stickerList.get(i).strResName.equalsIgnoreCase(strResName))
                recentUsedList.stickerList.remove(i);
        }
        StickerInfo stickerInfo = new StickerInfo();
        stickerInfo.strResName = strResName;
        stickerInfo.online = false;
        recentUsedList.stickerList.add(0, stickerInfo);
    }
}
