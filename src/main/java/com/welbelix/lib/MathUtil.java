package com.welbelix.lib;

import android.graphics.Point;

/** Vector helpers on android.graphics.Point. */
public class MathUtil {

    public static Point subPoint(Point a, Point b) {
        return new Point(a.x - b.x, a.y - b.y);
    }

    public static Point addPoint(Point a, Point b) {
        return new Point(a.x + b.x, a.y + b.y);
    }

    /** Length of the vector. */
    public static double getDis(Point p) {
        return Math.sqrt((double) p.x * p.x + (double) p.y * p.y);
    }

    /** Direction of the vector in radians. */
    public static double getAngle(Point p) {
        return Math.atan2(p.y, p.x);
    }
}
