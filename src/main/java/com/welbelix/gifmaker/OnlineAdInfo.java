/*
 * Builds an ad record from a parsed map, and accepts the map only when all four expected keys
 * exist.
 */
package com.welbelix.gifmaker;

import java.util.Map;

public class OnlineAdInfo {
    public String strID;
    public String strTitle;
    public String strAdURL;
    public String strThumbURL;

    public static OnlineAdInfo adInfoWithDic(Map<String, ?> dic) {
        // Any missing key yields null rather than a partly filled record. Values that are present
        // must be strings, or the cast throws.
        if (dic.containsKey("ad_id") && dic.containsKey("ad_title") && dic.containsKey("ad_url")
                && dic.containsKey("ad_thumb")) {
            OnlineAdInfo adInfo = new OnlineAdInfo();
            adInfo.strID = (String) dic.get("ad_id");
            adInfo.strTitle = (String) dic.get("ad_title");
            adInfo.strAdURL = (String) dic.get("ad_url");
            adInfo.strThumbURL = (String) dic.get("ad_thumb");
            return adInfo;
        }
        return null;
    }
}
