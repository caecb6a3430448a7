/*
 * Runs HandlerBase tasks on one background HandlerThread that all HandlerOther instances share,
 * started by the first constructor call.
 */
package com.obvelio.base;

import android.os.HandlerThread;
import android.os.Looper;

import com.valbelia.bluetooth.utils.Log;

/**
 * 耗时任务在 {@link HandlerThread} 中执行.
 */
public class HandlerOther<T> extends HandlerBase<T> {

    private static HandlerThread handlerThread;

    private static Looper createLooper() {
        // The class lock stops concurrent constructors from starting two threads.
        synchronized (HandlerOther.class) {
            if (handlerThread == null) {
                Log.d("HandlerOther", "Creating new handler thread");
                handlerThread = new HandlerThread("HandlerOther");
                handlerThread.start();
            }
        }

        // getLooper blocks until the started thread has prepared its looper.
        return handlerThread.getLooper();
    }

    public HandlerOther(T target) {
        super(createLooper(), target);
    }
}
