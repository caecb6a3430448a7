/*
 * Runs HandlerBase tasks on the main thread, whatever thread constructs it.
 */
package com.obvelio.base;

import android.os.Looper;

public class HandlerMain<T> extends HandlerBase<T> {

    public HandlerMain(T target) {
        super(Looper.getMainLooper(), target);
    }
}
