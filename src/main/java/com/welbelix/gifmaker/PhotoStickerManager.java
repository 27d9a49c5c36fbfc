/*
 * Keeps the saved photo stickers as a list in memory, mirrored to photos.json under the sticker
 * folder. One shared instance creates the Gifs, Thumbs and Orig folders when it is constructed.
 * savedStickers loads the JSON once and must run before any other list method, since the list
 * starts null. Each change then rewrites the whole file through save and posts
 * PHOTO_STICKER_UPDATED, carrying the affected index as a string where one is known.
 */
package com.welbelix.gifmaker;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 表情包管理器
 */
public class PhotoStickerManager {
    private static PhotoStickerManager _instance = null;
    public static String PHOTO_STICKER_UPDATED = "PHOTO_STICKER_UPDATED";
    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static PhotoStickerManager sharedManager() {
        if (_instance==null) {
            _instance = new PhotoStickerManager();
        }
        return _instance;
    }

    private LinkedList<PhotoStickerInfo> _savedStickers = null;

    /**
     * Creates each folder only if it is absent, so constructing again leaves existing folders as
     * they are.
     */
    public PhotoStickerManager() {
        // 创建目录
        String path = stickersPath();
        File diskCacheDir = new File(path + "Gifs");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        diskCacheDir = new File(path + "Thumbs");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        diskCacheDir = new File(path + "Orig");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
    }

    public static String stickersPath() {
        // Joins mAppPath with no separator added, and the result ends with a slash so file names
        // can be appended directly.
        return UIApplication.mAppPath+"pkgs/photo/";
    }

    public List<PhotoStickerInfo> savedStickers() {
        if (_savedStickers==null) {
            _savedStickers = new LinkedList<PhotoStickerInfo>();
            String gifMakerPath = stickersPath();
            String jsonPath = gifMakerPath + "photos.json";
            // The list exists before parsing starts. A missing or broken file therefore leaves it
            // empty, or holding the entries read before the failure, rather than null.
            try {
                String jsonString = FileHelper.readFileAsString(jsonPath);
                Map<String,Object> dic = JsonHelper.toMap(jsonString);
                if (dic!=null && dic.containsKey("photos")) {
                    List list = (List)dic.get("photos");
                    for (int i=0; i< list.size(); i++) {
                        Object dicObj = list.get(i);
                        // Skips entries that are not JSON objects.
                        if (dicObj instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String,?> gifinfoDict = (Map<String,?>)dicObj;
                            PhotoStickerInfo info = new PhotoStickerInfo(gifinfoDict);
                            _savedStickers.add(info);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
        return _savedStickers;
    }
    // 保存
    public void save() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        List<Map<String,?>> list = new ArrayList<Map<String,?>>();
        for (int i=0; i<_savedStickers.size(); i++) {
            PhotoStickerInfo info = _savedStickers.get(i);
            HashMap<String,?> gifinfoDict = info.encodeAsDic();
            if (gifinfoDict!=null) {
                list.add(gifinfoDict);
            }
        }
        // The file holds one object whose photos array has one entry per sticker, in list order.
        dict.put("photos", list);
        String gifMakerPath = stickersPath();
        String jsonPath = gifMakerPath + "photos.json";
        // Ignores a write failure, so memory then differs from the file until the next successful
        // save.
        try {
            FileHelper.writeFileAsString(jsonPath, JsonHelper.toJSON(dict).toString());
        } catch (Throwable e) {

        }
    }
    // 添加一个新的表情图到保存列表
    public void insertGif(PhotoStickerInfo info) {
        _savedStickers.add(info);
        save();

        HashMap<String,Object> dic = new HashMap<String,Object>();
        // Sends the new item's index as a string; adding to a list of 2 sends "2".
        dic.put("index", ""+(_savedStickers.size()-1));
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, dic);
    }

    /**
     * Matches IDs ignoring case and returns the first hit, or -1 if none matches. Every stored
     * sticker needs a non-null strID, since equalsIgnoreCase is called on it.
     */
    public int indexFor(String strGifID) {
        for (int i=0; i<_savedStickers.size(); i++) {
            PhotoStickerInfo sticker = _savedStickers.get(i);
            if (sticker.strID.equalsIgnoreCase(strGifID)) {
                return i;
            }
        }
        return -1;
    }
    // 修改指定表情图的设置
    public void modifySticker(PhotoStickerInfo info) {
        // Replaces only the first sticker whose ID matches. With no match nothing changes, yet the
        // file is still rewritten and the notification carries "-1".
        int index = -1;
        for (int i=0; i<_savedStickers.size(); i++) {
            PhotoStickerInfo sticker = _savedStickers.get(i);
            if (sticker.strID.equalsIgnoreCase(info.strID)) {
                _savedStickers.set(i, info);
                index = i;
                break;
            }
        }
        save();
        HashMap<String,Object> dic = new HashMap<String,Object>();
        dic.put("index", ""+index);
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, dic);
    }
    // 移除指定的表情图
    public void removeGif(String strGifID) {
        if (strGifID==null) {
            return ;
        }
        // 移除前选要把照片的图片删掉?不需要
        for (int i=_savedStickers.size()-1; i>=0; i--) {
            PhotoStickerInfo sticker = _savedStickers.get(i);
            if (sticker.strID.equalsIgnoreCase(strGifID)) {
                _savedStickers.remove(i);
            }
        }
        save();
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
    }
    // 根据索引移除指定的表情图
    public void removeGif(int index) {
        // An out-of-range index returns without saving or notifying.
        if (index<0 || index >=_savedStickers.size()) {
            return ;
        }
        // 移除前选要把照片的图片删掉?不需要
        _savedStickers.remove(index);
        save();
        NotificationCenter.defaultCenter().postNotification(PHOTO_STICKER_UPDATED, null);
    }
}
