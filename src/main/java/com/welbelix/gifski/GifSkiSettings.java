package com.welbelix.gifski;

/**
 * The GifSki conversion settings.
 */
public class GifSkiSettings {
    /**
     * GIF image width.
     */
    public int width;

    /**
     * GIF image height.
     */
    public int height;

    /**
     * GIF image quality.
     */
    public byte quality = 100;

    /**
     * Whether it is fast or not
     */
    public boolean fast;

    public boolean once;
}
