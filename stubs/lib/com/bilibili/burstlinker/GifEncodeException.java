// Stand-in for BurstLinker's GifEncodeException (the library is served by no registry).
package com.bilibili.burstlinker;

public class GifEncodeException extends Exception {
    public GifEncodeException(String message) {
        super(message);
    }
}
