package com.welbelix.lib;

/** A mutable integer width and height. */
public class MSize {
    public int width;
    public int height;

    public MSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
