package com.welbelix.libgif;

/**
 * The frame GifDecoder.next() moved to.
 */
public class GifFrame {
    /**
     * 0-based index of the frame.
     */
    public int frameNo;

    /**
     * How long the frame shows, in ms.
     */
    public int delay;
}
