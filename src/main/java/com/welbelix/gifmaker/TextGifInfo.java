/*
 * Represents one text GIF template and builds personalized copies of it. The constructor reads the
 * source GIF URL, id, default input and one TextGifDrawInfo per map in texts; the template's files
 * are kept in strStoragePath, named from strID. makeFor composes a GIF for a list of texts on a
 * background task: it fetches the source frames, renders each layer's text remotely, draws the
 * text over the frames and encodes the result to a cache file named by the list's hash, then posts
 * OnlineTextGifUpdated. Callers read the finished file through existGifData or exitGifPath, and
 * isMaking lets only one build run at a time.
 */
package com.welbelix.gifmaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.JsonHelper;
import com.welbelix.lib.NotificationCenter;
import com.welbelix.libgif.GifDecoder;
import com.welbelix.libgif.GifFrame;
import com.welbelix.libgif.NativeDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextGifInfo {
    public String strGifURL;
    public String strThumbURL;
    public String strID;
    public String strDefaultInput;
    public String strInput;
    public String strStoragePath;

    public ArrayList<String> _textArray;
    public ArrayList<TextGifDrawInfo> drawInfos;
    /**
     * Set once textArray has run, so the lookup happens only once even when it left _textArray
     * null.
     */
    private boolean arrayLoaded;

    /**
     * While true, the cache lookups report no GIF, since the encoder may still be writing the
     * file.
     */
    public boolean isMaking;
    public static String OnlineTextGifUpdated = "OnlineTextGifUpdated";

    public TextGifInfo(Map<String, ?> data) {
        if (data.containsKey("thumb"))
            strThumbURL = (String) data.get("thumb");

        if (data.containsKey("gif"))
            strGifURL = (String) data.get("gif");

        if (data.containsKey("id"))
            strID = (String) data.get("id");

        if (data.containsKey("default_input"))
            strDefaultInput = (String) data.get("default_input");

        drawInfos = new ArrayList<>();
        arrayLoaded = false;

        if (data.containsKey("texts") && data.get("texts") instanceof List) {
            List infos_list = (List) data.get("texts");
            for (int i = 0; i < infos_list.size(); i++) {
                Object infoData = infos_list.get(i);
                if (infoData instanceof Map) {
                    Map infoDic = (Map) infoData;
                    TextGifDrawInfo drawInfo = new TextGifDrawInfo(infoDic);
                    drawInfos.add(drawInfo);
                }
            }
        }
    }

    private static boolean isPlainFileName(String name) {
        return name == null || name.equals(new File(name).getName());
    }

    /**
     * Blocking: returns the cached <id>_orig.gif or downloads it there first; null when the id has
     * a directory part or the download fails.
     */
    private byte[] gifData() {
        if (!isPlainFileName(strID)) return null;
        String cacheFile = strStoragePath + strID + "_orig.gif";
        File f = new File(cacheFile);
        if (f.exists()) {
            return FileHelper.getBytesFromFile(f);
        } else {
            if (FileHelper.download(strGifURL, cacheFile)) {
                return FileHelper.getBytesFromFile(new File(cacheFile));
            }
        }
        return null;
    }

    /**
     * Resolves in order: the JSON list saved in <id>_name.txt, else a list holding only the
     * default input, else an empty list. If the saved JSON doesn't parse to a list, _textArray
     * stays null and later calls keep returning null until setTextArray.
     */
    public ArrayList<String> textArray() {
        if (arrayLoaded) return _textArray;

        // A list already set by setTextArray skips the file read.
        if (_textArray == null) {
            String cacheFile = strStoragePath + strID + "_name.txt";
            String json = null;
            try {
                if (isPlainFileName(strID) && FileHelper.fileExistAt(cacheFile))
                    json = FileHelper.readFileAsString(cacheFile);
            } catch (Throwable e) {
            }
            if (json == null || json.length() == 0) {
                _textArray = new ArrayList<>();
                if (strDefaultInput != null) {
                    _textArray.add(strDefaultInput);
                }
            } else {
                List list = JsonHelper.toList(json);
                if (list != null) {
                    _textArray = new ArrayList<>();
                    _textArray.addAll(list);
                }
            }
        }
        arrayLoaded = true;
        return _textArray;
    }

    public void setTextArray(ArrayList<String> array) {
        _textArray = array;
        // A null array clears only the copy in memory; the saved file stays.
        if (_textArray != null && isPlainFileName(strID)) {
            String cacheFile = strStoragePath + strID + "_name.txt";
            try {
                FileHelper.writeFileAsString(cacheFile, JsonHelper.toJSON(array).toString());
            } catch (Throwable e) {
            }
        }
    }

    public String exitGifPath(ArrayList<String> textArray) {
        if (isMaking || !isPlainFileName(strID)) return null;
        // The key is List.hashCode, built from the strings in order: ["a"] gives 31 * 1 + 97 =
        // 128, so the file is <id>_128.gif. textArray must be non-null.
        String cacheFile = strStoragePath + strID + "_" + textArray.hashCode() + ".gif";
        if (new File(cacheFile).exists()) {
            return cacheFile;
        }
        return null;
    }

    public byte[] existGifData(ArrayList<String> textArray) {
        if (isMaking || !isPlainFileName(strID)) return null;
        String cacheFile = strStoragePath + strID + "_" + textArray.hashCode() + ".gif";
        File f = new File(cacheFile);
        if (f.exists()) {
            return FileHelper.getBytesFromFile(f);
        }
        return null;
    }

    /**
     * Returns the cached GIF bytes at once if this text list was built before; otherwise it starts
     * a build and returns null, and the result arrives later through OnlineTextGifUpdated.
     */
    public byte[] makeFor(final ArrayList<String> textArray) {
        if (!isPlainFileName(strID)) return null;
        String cacheFile = strStoragePath + strID + "_" + textArray.hashCode() + ".gif";
        File f = new File(cacheFile);
        if (f.exists()) {
            return FileHelper.getBytesFromFile(f);
        }
        if (textArray == null || textArray.size() == 0) return null;

        // A build already running makes this call return null without starting another.
        if (isMaking) {
            return null;
        }

        isMaking = true;

        final String finalCacheFile = cacheFile;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                byte[] gifData = gifData();
                if (gifData == null || gifData.length == 0) {
                    isMaking = false;
                    return false;
                }
                ArrayList<Bitmap> gifBitmaps = new ArrayList<>();
                // A source that isn't a GIF is decoded as one still image, giving a one-frame
                // result.
                if (GifDecoder.isGifImage(gifData)) {
                    GifDecoder gifDecoder = new GifDecoder();
                    gifDecoder.setGifImage(gifData);

                    // The first next loads frame 0; the loop stops when the decoder returns no
                    // frame or wraps back to frame 0, so each frame is taken once.
                    gifDecoder.next();
                    while (true) {
                        Bitmap bmp = gifDecoder.getCurrentBitmap();
                        if (bmp == null) {
                            break;
                        }
                        gifBitmaps.add(bmp);
                        GifFrame frame = gifDecoder.next();
                        if (frame == null || frame.frameNo == 0) break;
                    }
                } else {
                    Bitmap bmp = BitmapFactory.decodeByteArray(gifData, 0, gifData.length);
                    if (bmp != null) {
                        gifBitmaps.add(bmp);
                    }
                }

                if (gifBitmaps.size() == 0) {
                    isMaking = false;
                    return false;
                }

                ArrayList<Bitmap> textBitmaps = new ArrayList<>();
                for (int i = 0; i < drawInfos.size(); i++) {
                    TextGifDrawInfo info = drawInfos.get(i);

                    String thisText = null;
                    // Layers past the end of the list reuse its last text: three layers with
                    // ["hi", "yo"] give the third "yo". The list is non-empty here, as checked
                    // before the build.
                    if (i < textArray.size()) {
                        thisText = textArray.get(i);
                    } else {
                        thisText = textArray.get(textArray.size() - 1);
                    }
                    // One blocking request per layer; any failed render or undecodable image ends
                    // the whole build.
                    byte[] textPic = info.renderTextFor(thisText);
                    if (textPic == null) {
                        isMaking = false;
                        return false;
                    }
                    Bitmap pic = BitmapFactory.decodeByteArray(textPic, 0, textPic.length);
                    if (pic == null) {
                        isMaking = false;
                        return false;
                    } else {
                        textBitmaps.add(pic);
                    }
                }

                // The first frame sets the output size; every frame is drawn at 0,0 unscaled.
                Bitmap firstPic = gifBitmaps.get(0);
                int pic_width = firstPic.getWidth();
                int pic_height = firstPic.getHeight();

                int frameCount = gifBitmaps.size();
                NativeDecoder decoder = new NativeDecoder();
                long encoder = decoder.createEncoder(finalCacheFile, 160, 0);
                try {
                    for (int i = 0; i < frameCount; i++) {
                        Bitmap frameBitmap = gifBitmaps.get(i);

                        Bitmap targetBitmap = Bitmap.createBitmap(pic_width, pic_height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(targetBitmap);
                        // The white fill under each frame turns transparent source pixels white.
                        canvas.drawColor(Color.WHITE);

                        canvas.drawBitmap(frameBitmap, 0, 0, null);

                        for (int j = 0; j < drawInfos.size(); j++) {
                            if (j >= textBitmaps.size()) break;

                            // Frame bounds are inclusive and the default start of -1 passes for
                            // every frame; start 2 and end 4 show the text on frames 2, 3 and 4.
                            TextGifDrawInfo drawInfo = drawInfos.get(j);
                            // A missing end frame (-1) shows the text to the last frame, and a text
                            // without an area is drawn from the top-left corner.
                            if (drawInfo.startFrame <= i && (drawInfo.endFrame < 0 || drawInfo.endFrame >= i)) {
                                Bitmap textBitmap = textBitmaps.get(j);
                                canvas.drawBitmap(textBitmap, drawInfo.textArea == null ? 0 : drawInfo.textArea.left,
                                        drawInfo.textArea == null ? 0 : drawInfo.textArea.top, null);
                            }
                        }

                        try {
                            // Copies the ARGB_8888 pixels row by row; flip rewinds the buffer so
                            // get reads from the start.
                            ByteBuffer pixelBuffer = ByteBuffer.allocate(targetBitmap.getRowBytes() * pic_height);
                            targetBitmap.copyPixelsToBuffer(pixelBuffer);
                            pixelBuffer.flip();
                            byte[] pixels = new byte[targetBitmap.getRowBytes() * pic_height];
                            pixelBuffer.get(pixels);
                            decoder.addFrame(encoder, pixels, pixels.length, pic_width, pic_height);
                            // Each composed frame gets a new bitmap, so it is freed once its
                            // pixels are handed to the encoder.
                            targetBitmap.recycle();
                        } catch (Throwable e) {
                            // A frame that fails here is logged and the loop moves on to the next
                            // frame.
                            Log.i("draw exception", e.getMessage());
                        }
                    }
                } catch (Throwable e) {
                    // A failed frame ends the encoder and leaves no partial GIF in the cache.
                    decoder.finish(encoder);
                    new File(finalCacheFile).delete();
                    isMaking = false;
                    return false;
                }
                decoder.finish(encoder);

                // Cleared only after finish, so lookups see the file once the encoder has
                // finalized it.
                isMaking = false;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // Runs on the main thread; a failed build posts nothing and only clears isMaking.
                if (res) {
                    NotificationCenter.defaultCenter().postNotification(OnlineTextGifUpdated, null);
                }
            }
        }.execute();
        return null;
    }
}
