/*
 * Groups stickers into one category, either created empty and filled by the caller or read from a
 * JSON map. In the map case the Prefix and Count entries produce names prefix0 to prefix(count-1),
 * each with a .gif or .png suffix chosen by the Gif flag, and thumbImage loads the category icon
 * from assets by prefix.
 */
package com.welbelix.canvas;

import android.graphics.Bitmap;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MapHelper;

import java.util.ArrayList;
import java.util.Map;

public class StickerInfoList
{
    public boolean isGif = false;
    public String prefix;
    public int count;
    public String name;
    public ArrayList<StickerInfo> stickerList = new ArrayList<StickerInfo>();

    public boolean online = false;

    public StickerInfoList()
    {
    }

    public StickerInfoList(Map<String, ?> jsonMap)
    {
        prefix = MapHelper.readString(jsonMap, "Prefix");
        count = MapHelper.readInt(jsonMap, "Count", 0);
        name = MapHelper.readString(jsonMap, "NameSC");
        isGif = MapHelper.readInt(jsonMap, "Gif", 0) != 0;

        // Example: Prefix "emo", Count 3 and Gif 1 give emo0.gif, emo1.gif and emo2.gif; a missing
        // Count reads as 0 and creates none.
        for (int i = 0; i < count; i++)
        {
            StickerInfo stickerInfo = new StickerInfo();
            if (isGif)
                stickerInfo.strResName = prefix + i + ".gif";
            else
                stickerInfo.strResName = prefix + i + ".png";
            stickerInfo.online = online;
            stickerList.add(stickerInfo);
        }
    }

    public Bitmap thumbImage()
    {
        Bitmap bitmap = FileHelper.getBitmapFromAsset(UIApplication.getApp(), "stickers/" + prefix + "_thumb.png");
        return bitmap;
    }
}
