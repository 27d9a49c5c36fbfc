// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: why a filter refuses an
// item; the picker shows the message.
package com.zhihu.matisse.internal.entity;

public class IncapableCause {

    private final String mMessage;

    public IncapableCause(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
