/*
 * Holds one photo sticker's ID and its top and bottom captions. Converts them to and from a string
 * map keyed id, top and bottom, and derives the sticker's three file paths under the sticker
 * folder.
 */
package com.welbelix.gifmaker;

import java.util.HashMap;
import java.util.Map;

public class PhotoStickerInfo {
    public String strID;    	//唯一的ID
    public String strTopText;    //顶部文字
    public String strBottomText;    //底部文字

    public PhotoStickerInfo() {

    }

    /**
     * Reads only the keys that are present. Values are cast to String, so any other type throws.
     */
    public PhotoStickerInfo(Map<String,?> dic) {
        if(dic.containsKey("id")) {
            strID = (String)dic.get("id");
        }

        if(dic.containsKey("top")) {
            strTopText = (String)dic.get("top");
        }

        if(dic.containsKey("bottom")) {
            strBottomText = (String)dic.get("bottom");
        }

    }
    /**
     * Leaves null fields out, so a round trip keeps missing keys missing.
     */
    public HashMap<String, ?> encodeAsDic() {
        HashMap<String,Object> dic = new HashMap<String, Object>();

        if(strID!=null) {
            dic.put("id", strID);
        }

        if(strTopText!=null) {
            dic.put("top", strTopText);
        }

        if(strBottomText!=null) {
            dic.put("bottom", strBottomText);
        }

        return dic;
    }

    /**
     * ID abc gives stickersPath + Gifs/abc.gif. With no ID, the folder root itself is returned;
     * thumbPath and origPath follow the same rule with their own folders.
     */
    public String gifPath() {
        String packagePath = PhotoStickerManager.stickersPath();
        return strID!=null?(packagePath + "Gifs/"+ strID +".gif"):packagePath;
    }
    public String thumbPath() {
        String packagePath = PhotoStickerManager.stickersPath();
        return strID!=null?(packagePath + "Thumbs/"+ strID +".gif"):packagePath;
    }
    public String origPath() {
        String packagePath = PhotoStickerManager.stickersPath();
        return strID!=null?(packagePath + "Orig/"+ strID +".gif"):packagePath;
    }
}
