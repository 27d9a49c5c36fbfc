/*
 * Holds one stored GIF as a pair of file names, converted to and from a string-keyed map under
 * "gif" and "thumb". Full paths are built under the app's gifs folder.
 */
package com.welbelix.gifmaker;

import com.welbelix.lib.MapHelper;

import java.util.HashMap;
import java.util.Map;

public class GifInfo {
    public String thumbFileName;
    public String gifFileName;

    public GifInfo(){

    }

    /**
     * A missing key leaves that field null; a present value must be a String or the cast throws.
     */
    public GifInfo(Map<String, ?> config){
        if (config.containsKey("thumb")) {
            thumbFileName = (String)config.get("thumb");
        }

        if (config.containsKey("gif")) {
            gifFileName = (String)config.get("gif");
        }
    }

    public HashMap<String, ?> encodeAsDic(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        MapHelper.writeString(map,"gif", gifFileName);
        MapHelper.writeString(map, "thumb", thumbFileName);
        return map;
    }

    /**
     * A null name is concatenated as the text "null".
     */
    public String getGifFilePath(){
        return UIApplication.mAppPath + "/gifs/" + gifFileName;
    }

    public String getThumbFilePath(){
        return UIApplication.mAppPath + "/gifs/" + thumbFileName;
    }
}
