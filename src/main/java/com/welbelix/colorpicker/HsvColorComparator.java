/*
 * Orders colors by descending hue, breaking ties first by descending saturation and then by
 * descending value, and returns 0 only when all three HSV components match.
 */
package com.welbelix.colorpicker;

import android.graphics.Color;

import java.util.Comparator;

public class  HsvColorComparator implements Comparator<Integer> {

    @Override
    //两个color对象比较
    public int compare(Integer object, Integer other) {
        // Alpha plays no part, because colorToHSV reads only the RGB channels.
        float[] objectHsv = new float[3];
        Color.colorToHSV(object, objectHsv);
        float objectHue = objectHsv[0];
        float objectSat = objectHsv[1];
        float objectVal = objectHsv[2];

        float[] otherHsv = new float[3];
        Color.colorToHSV(other, otherHsv);
        float otherHue = otherHsv[0];
        float otherSat = otherHsv[1];
        float otherVal = otherHsv[2];

        //比较色相
        if (objectHue < otherHue) {
            // A smaller hue sorts later; comparing hue 120 with 240 returns 1, so the 240 color
            // comes first.
            return 1;
        } else if (objectHue > otherHue) {
            return -1;
        }
        //比较饱和度
        if (objectSat < otherSat) {
            return 1;
        } else if (objectSat > otherSat) {
            return -1;
        }

        // Reached only when hue and saturation are both equal.
        if (objectVal < otherVal) {
            return 1;
        } else if (objectVal > otherVal) {
            return -1;
        }

        return 0;
    }

}
