/*
 * Holds a GIF's thumbnail and full-size URLs and converts them to and from a map keyed image_thumb
 * and image_large.
 */
package com.welbelix.gifmaker;

import com.welbelix.lib.MapHelper;

import java.util.HashMap;
import java.util.Map;

public class OnlineGifInfo {
    public String thumbUrl;		//缩略图url
    public String gifUrl;		//gif原图url

    public OnlineGifInfo() {

    }

    /**
     * An absent key leaves its field null; present values are cast to String.
     */
    public OnlineGifInfo(Map<String,?> dic) {
        if(dic.containsKey("image_thumb")) {
            thumbUrl = (String)dic.get("image_thumb");
        }
        if(dic.containsKey("image_large")) {
            gifUrl = (String)dic.get("image_large");
        }
    }

    public HashMap<String, Object> encodeAsDic() {
        HashMap<String,Object> dic = new HashMap<String, Object>();

        // Uses the same keys that the map constructor reads, so the map can rebuild this object.
        MapHelper.writeString(dic, "image_large", gifUrl);
        MapHelper.writeString(dic, "image_thumb", thumbUrl);

        return dic;
    }
}
