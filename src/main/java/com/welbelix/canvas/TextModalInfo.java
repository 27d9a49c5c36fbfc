/*
 * Holds one text style preset (font, colors, shadow, two stroke layers) read from a key/value map.
 * The map constructor reads each key through MapHelper with a default. Shadow color and offset are
 * read only when shadow_radius is above zero. Each stroke color falls back to a fixed string when
 * its width is zero or less.
 */
package com.welbelix.canvas;

import com.welbelix.lib.MSizef;
import com.welbelix.lib.MapHelper;

import java.util.List;
import java.util.Map;

public class TextModalInfo {
    // 基本信息
    public String fontName;
    public int fontSize;
    public String textColor;
    public String bgColor;

    // 缩略图
    public String thumbName;

    // 阴影
    public int shadowRadius;
    /**
     * These defaults apply only to the no-arg constructor; the map constructor reads shadow_alpha
     * with default 1.0.
     */
    public int shadowType = 0;
    public String shadowColor;
    public float shadowAlpha = 0.0f;
    public MSizef shadowOffset;

    // 描边
    public int strokeWidth;
    public String strokeColor;

    // 二次描边
    public int stroke2Width;
    public String stroke2Color;

    public TextModalInfo() {

    }

    public TextModalInfo(Map<String, ?> map) {
        this.fontName = MapHelper.readString(map, "font");
        // A missing size gives 100.
        this.fontSize = MapHelper.readInt(map, "size", 100);
        this.textColor = MapHelper.readString(map, "color");
        this.bgColor = MapHelper.readString(map, "bg_color");
        this.thumbName = MapHelper.readString(map, "thumb_name");

        this.shadowRadius = MapHelper.readInt(map, "shadow_radius", 0);
        this.shadowType = MapHelper.readInt(map, "shadow_type", 0);
        this.shadowAlpha = MapHelper.readFloat(map, "shadow_alpha", 1.0f);
        if (this.shadowRadius > 0) {
            this.shadowColor = MapHelper.readString(map, "shadow_color");
            List<Object> shadowOffsetObject = MapHelper.readObjectList(map, "shadow_offset");
            // The offset is built only from exactly two entries, each parsed through toString so
            // numbers and numeric strings both work; otherwise shadowOffset stays null.
            if (shadowOffsetObject != null && shadowOffsetObject.size() == 2) {
                this.shadowOffset = new MSizef(
                    Float.parseFloat(shadowOffsetObject.get(0).toString()),
                    Float.parseFloat(shadowOffsetObject.get(1).toString()));
            }
        }

        this.strokeWidth = MapHelper.readInt(map, "stroke_width", 0);
        if (this.strokeWidth > 0) {
            this.strokeColor = MapHelper.readString(map, "stroke_color");
        } else {
            this.strokeColor = "ffffff";
        }

        this.stroke2Width = MapHelper.readInt(map, "stroke2_width", 0);
        if (this.stroke2Width > 0) {
            this.stroke2Color = MapHelper.readString(map, "stroke2_color");
        } else {
            this.stroke2Color = "ffffff";
        }
    }
}
