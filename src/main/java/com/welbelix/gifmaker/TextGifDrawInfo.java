/*
 * Describes one text layer of a GIF template, parsed from a map of string values, and renders text
 * for it by posting its settings as form fields to a remote text rendering service with OkHttp.
 * The returned bytes are the service's response body, which the caller decodes as a bitmap and
 * places at the layer's text area.
 */
package com.welbelix.gifmaker;

import android.graphics.Rect;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TextGifDrawInfo {
    public String strInputHint;          //输入提示
    public String strDefaultInput;          //默认输入
    public boolean needInput;      //是否需要输入

    public String strFontName;          //字体名字
    public String strFontSize;          //字体大小
    public String textColor;          //字体颜色
    public String strokeColor;            //描边颜色
    public String strStrokeWidth;             //描边宽度
    public String rotateAngle;       //旋转角度
    public Rect textArea;      //字体排版区域
    public int startFrame;      //第几帧开始显示
    public int endFrame;        //第几帧结束显示

    /**
     * Every value must be a String or the cast throws; numeric fields that don't parse throw
     * NumberFormatException out of the constructor.
     */
    public TextGifDrawInfo(Map<String, ?> data) {
        if (data.containsKey("input_hint"))
            strInputHint = (String) data.get("input_hint");
        if (data.containsKey("input_default"))
            strDefaultInput = (String) data.get("input_default");
        // Any value other than "true", case ignored, gives false.
        if (data.containsKey("input_need"))
            needInput = ((String) data.get("input_need")).equalsIgnoreCase("true");
        else
            needInput = false;
        if (data.containsKey("font_name"))
            strFontName = (String) data.get("font_name");
        if (data.containsKey("font_size"))
            strFontSize = (String) data.get("font_size");
        if (data.containsKey("text_color"))
            textColor = (String) data.get("text_color");
        if (data.containsKey("stroke_color"))
            strokeColor = (String) data.get("stroke_color");
        else
            strokeColor = "000000";
        if (data.containsKey("stroke_width"))
            strStrokeWidth = (String) data.get("stroke_width");
        if (data.containsKey("angle"))
            rotateAngle = (String) data.get("angle");
        if (data.containsKey("text_area")) {
            String rectStr = (String) data.get("text_area");
            String rects[] = rectStr.split(",");
            if (rects.length == 4) {
                // text_area is x,y,width,height, so "10,20,100,50" becomes Rect(10, 20, 110, 70);
                // any other count of parts leaves textArea null.
                textArea = new Rect(Integer.parseInt(rects[0]), Integer.parseInt(rects[1]), Integer.parseInt(rects[0]) + Integer.parseInt(rects[2]), Integer.parseInt(rects[1]) + Integer.parseInt(rects[3]));
            }
        }
        if (data.containsKey("frame_start"))
            startFrame = Integer.parseInt((String) data.get("frame_start"));
        else
            startFrame = -1;
        if (data.containsKey("frame_end"))
            endFrame = Integer.parseInt((String) data.get("frame_end"));
        else
            endFrame = -1;
    }

    /**
     * The call blocks on the network, so it has to run off the main thread; a null text or any
     * thrown error gives null, while an HTTP error status still returns that response's body.
     */
    public byte[] renderTextFor(String text) {
        if (text == null) return null;

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (strFontSize != null)
            bodyBuilder.add("font_size", strFontSize);
        if (strFontName != null)
            bodyBuilder.add("font_name", strFontName);
        if (textColor != null)
            bodyBuilder.add("text_color", textColor);
        if (rotateAngle != null)
            bodyBuilder.add("text_angle", rotateAngle);
        // Only the area's size is sent; its position is applied by the caller when drawing the
        // returned image.
        if (textArea != null)
            bodyBuilder.add("text_area", textArea.width() + "," + textArea.height());
        if (text != null)
            bodyBuilder.add("text", text);
        // Stroke fields go together and only when a width is set, since the stroke color defaults
        // to "000000".
        if (strStrokeWidth != null && strokeColor != null) {
            bodyBuilder.add("stroke_width", strStrokeWidth);
            bodyBuilder.add("stroke_color", strokeColor);
        }


        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = bodyBuilder.build();
        Request request = new Request.Builder().url("http://textrender.example/make/text/index.php").post(requestBody).build();
        try {
            Response response = client.newCall(request).execute();
            return response.body().bytes();
        } catch (Throwable e) {
        }
        return null;
    }
}
