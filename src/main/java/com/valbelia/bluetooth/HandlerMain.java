/*
 * HandlerBase bound to the main Looper, so posted Runnables run on the UI thread.
 */
package com.valbelia.bluetooth;

import android.os.Looper;

public class HandlerMain<T> extends HandlerBase<T> {
    public HandlerMain(T t) {
        super(Looper.getMainLooper(), t);
    }
}
