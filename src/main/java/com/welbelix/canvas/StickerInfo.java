/*
 * Describes one sticker by resource name and decodes its frames from the app's assets under
 * "stickers/" on first use. images() caches its list: a name without the .gif suffix is read as
 * one bitmap, and a .gif is decoded frame by frame with its total length stored in durationMs,
 * which the sticker view uses to time its loop.
 */
package com.welbelix.canvas;

import android.graphics.Bitmap;

import com.welbelix.gifmaker.UIApplication;
import com.welbelix.lib.FileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import pl.droidsonroids.gif.GifDrawable;

public class StickerInfo
{
    public String strResName;
    /**
     * Stays 0 until a gif is decoded; gif lengths under 10 ms are raised to 10.
     */
    public int durationMs = 0;
    private ArrayList<Bitmap> images = new ArrayList<Bitmap>();

    public boolean online = false;
    private Semaphore semaphore;


    /**
     * Joins a fixed remote base path to strResName; images() reads only local assets.
     */
    public String getImageUrl()
    {
        return "http://cdn.stickers.example/stickers/data/" + strResName;
    }

    /**
     * Once the list has content every call returns that same list; a null name or a failed gif
     * read leaves it empty, so the next call tries again.
     */
    public ArrayList<Bitmap> images()
    {
        if (images.size() > 0)
            return images;

        if (strResName == null)
        {
            return images;
        }
        else if (!strResName.endsWith(".gif"))
        {
            Bitmap bitmap = FileHelper.getBitmapFromAsset(UIApplication.getApp(), "stickers/" + strResName);
            images.add(bitmap);
            return images;
        }
        else
        {
            try
            {
                InputStream inputStream = UIApplication.getApp().getAssets().open("stickers/" + strResName);
                byte[] bytes = FileHelper.getBytesFromStream(inputStream);

                GifDrawable gif = new GifDrawable(bytes);
                durationMs = gif.getDuration();
                if (durationMs < 10)
                    durationMs = 10;

                for (int i = 0; i<gif.getNumberOfFrames(); i++)
                {
                    Bitmap bitmap = gif.seekToFrameAndGet(i);
                    images.add(bitmap);
                }
                // The frames are copies, so the decoder's native memory can go now.
                gif.recycle();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return images;
        }
    }
}
