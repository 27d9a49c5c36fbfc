/*
 * Single shared store for the saved GIF library and for app settings. The library is an in-memory
 * list of GifInfo, newest first, mirrored to gifs/data.json under the app path. The constructor
 * creates the folder and loads the list. Each import or removal changes the list and the files,
 * then rewrites the whole JSON. Settings such as maximum dimension, frame rate, watermark and the
 * VIP flag live in shared preferences with built-in defaults, and the ad checks combine the VIP
 * flag with the remote review state.
 */
package com.welbelix.gifmaker;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.RemoteManager;
import com.welbelix.libgif.BitmapUtil;
import com.welbelix.model.TimeLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {

    static DataManager _instance = null;

    /**
     * Creates the instance on first use. It is synchronized so two threads cannot both see null
     * and each build a manager that loads the library.
     */
    public synchronized static DataManager sharedManager()
    {
        if (_instance == null)
        {
            _instance = new DataManager();
        }

        return _instance;
    }

    /**
     * Index 0 is the most recent import, and removeGifAt indexes into this list.
     */
    public ArrayList<GifInfo> gifs = new ArrayList();
    public TimeLine newLine = new TimeLine(1);
    public TimeLine hotLine = new TimeLine(2);

    public DataManager()
    {
        File file = new File(gifDir());
        // mkdir creates only the last folder, so the app path must already exist. Its result is
        // ignored, and an existing folder is fine.
        file.mkdir();

        loadGifs();
    }

    public String gifDir()
    {
        return UIApplication.mAppPath + "/gifs/";
    }

    private String dataPath()
    {
        return UIApplication.mAppPath + "/gifs/data.json";
    }

    public void loadGifs()
    {
        // Builds into a local list and swaps it in at the end. A missing or empty file gives an
        // empty library. If an entry fails to parse, the entries read before it are kept and the
        // rest are skipped.
        ArrayList<GifInfo> gifs = new ArrayList();

        String filePath = dataPath();
        if (FileHelper.fileExistAt(filePath)) try
        {
            String str = FileHelper.readFileAsString(filePath);
            if (str != null && str.length() > 0)
            {
                Map dict = JsonHelper.toMap(str);
                List array = (List) dict.get("gifs");
                if (array != null)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        Map obj = (Map) array.get(i);
                        GifInfo gif = new GifInfo(obj);
                        gifs.add(gif);
                    }
                }
            }
        } catch (Exception e)
        {

        }

        this.gifs = gifs;
    }

    private void saveGifs()
    {
        // Rewrites the whole library from gifs each time, using encodeAsDic. A failed write is
        // ignored, so memory and the file can differ until the next successful save.
        ArrayList array = new ArrayList();
        for (int i = 0; i < gifs.size(); i++)
        {
            GifInfo gif = gifs.get(i);
            array.add(gif.encodeAsDic());
        }

        Map dict = new HashMap();
        dict.put("gifs", array);
        Object json = JsonHelper.toJSON(dict);
        String str = json.toString();
        if (str != null)
        {
            try {
                FileHelper.writeFileAsString(dataPath(), str);
            } catch (Exception e) {

            }
        }
    }

    public boolean showAd()
    {
        // No ads while the remote config reports review. Otherwise ads are shown to every user
        // except VIP users.
        if (RemoteManager.sharedManager().inReview())
            return false;

        return !isVip();
    }

    public void importGifFromPath(String gifPath, String pngPath)
    {

        // Both files use the current time in milliseconds as their base name: base N gives N.gif
        // and N.png in the gifs folder.
        String name = "" + new Date().getTime();
        GifInfo gif = new GifInfo();
        gif.gifFileName = name + ".gif";
        gif.thumbFileName = name + ".png";

        String fileName = gif.getGifFilePath();
        String thumbPath = gif.getThumbFilePath();
        try {
            FileHelper.copyFile(new File(gifPath), new File(fileName));
            FileHelper.copyFile(new File(pngPath), new File(thumbPath));
            // The entry is added and saved only after both copies succeed. On an exception the
            // error is logged and the list is left unchanged.
            gifs.add(0, gif);
            saveGifs();
        } catch (Exception exception) {
            Log.e("error", exception.getLocalizedMessage());
        }
    }

    public void removeGifAt(int index)
    {
        // index must be valid for gifs, or get throws before anything is deleted.
        GifInfo gif = gifs.get(index);
        String fileName = gif.getGifFilePath();
        String thumbPath = gif.getThumbFilePath();
        FileHelper.deleteFile(new File(fileName));
        FileHelper.deleteFile(new File(thumbPath));

        gifs.remove(index);

        saveGifs();
    }

    /**
     * Deletes each given GIF's files even when it is not in gifs, and saves once at the end.
     */
    public void removeGifs(List<GifInfo> removed)
    {
        for (int i=0; i<removed.size(); i++)
        {
            GifInfo gif = removed.get(i);
            gifs.remove(gif);
            String fileName = gif.getGifFilePath();
            String thumbPath = gif.getThumbFilePath();
            FileHelper.deleteFile(new File(fileName));
            FileHelper.deleteFile(new File(thumbPath));
        }

        saveGifs();
    }

    public void importGifFromPath(String gifPath)
    {

        String name = "" + new Date().getTime();
        GifInfo gif = new GifInfo();
        gif.gifFileName = name + ".gif";
        gif.thumbFileName = name + ".png";

        String fileName = gif.getGifFilePath();
        String thumbPath = gif.getThumbFilePath();
        try {
            FileHelper.copyFile(new File(gifPath), new File(fileName));

            // With no thumbnail supplied, one is made by scaling the copied GIF with a bound of
            // 240 and writing it to the png path.
            Bitmap image = BitmapUtil.scaleImage(fileName, 240);
            FileHelper.writeImageToPath(image, thumbPath);

            gifs.add(0, gif);
            saveGifs();
        } catch (Exception exception) {
            Log.e("error", exception.getLocalizedMessage());
        }
    }

    public static int maxSize()
    {
        return 1000000;
    }

    public static int thumbSize()
    {
        return 40000;
    }

    public void setMaxDimension(int dimension)
    {
        // commit writes synchronously, so the new value is stored before the call returns.
        UIApplication.getSharedPreferences().edit().putInt("dimension", dimension).commit();
    }

    public int maxDimension()
    {
        // 600 when the key was never set.
        if (!UIApplication.getSharedPreferences().contains("dimension"))
            return 600;

        return UIApplication.getSharedPreferences().getInt("dimension", 600);
    }

    public void setFramePerSecond(int fps)
    {
        UIApplication.getSharedPreferences().edit().putInt("fps", fps).commit();
    }

    public int framePerSecond()
    {
        // 10 frames per second when the key was never set.
        if (!UIApplication.getSharedPreferences().contains("fps"))
            return 10;

        return UIApplication.getSharedPreferences().getInt("fps", 10);
    }

    public boolean showWatermark()
    {
        // The watermark is on by default.
        return UIApplication.getSharedPreferences().getBoolean("show_watermark", true);
    }

    public void setShowWatermark(boolean show)
    {
        UIApplication.getSharedPreferences().edit().putBoolean("show_watermark", show).commit();
    }

    /**
     * Returns false in review and false for VIP users. Otherwise it returns true when the device
     * brand is unknown, false when the lower-cased brand contains either of the two checked names,
     * and true for any other brand.
     */
    public boolean showChaping() {
        boolean isReview = RemoteManager.sharedManager().inReview();
        if (isReview)
        {
            return false;
        }

        boolean isVip = DataManager.sharedManager().isVip();
        if (isVip)
        {
            return false;
        }

        String deviece = Build.BRAND;
        if (deviece == null)
        {
            return true;
        }

        // Lower-casing makes the brand check case-insensitive, so an upper-case brand string still
        // matches its lower-case substring.
        deviece = deviece.toLowerCase();
        if (deviece.contains("huawei") || deviece.contains("honor"))
        {
            return false;
        }

        return true;
    }

    public void setVip(boolean vip)
    {
        // Also sets the watermark to the opposite of vip, replacing any earlier watermark choice.
        UIApplication.getSharedPreferences().edit().putBoolean("is_vip", vip).commit();

        setShowWatermark(!vip);
    }

    public boolean isVip()
    {
        return UIApplication.getSharedPreferences().getBoolean("is_vip", false);
    }
}
