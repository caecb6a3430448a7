/*
 * HandlerBase whose Looper belongs to one background HandlerThread that every instance shares,
 * created on first construction.
 */
package com.valbelia.bluetooth;

import android.os.HandlerThread;
import android.os.Looper;

import com.valbelia.bluetooth.utils.Log;

public class HandlerOther<T> extends HandlerBase<T> {

    private static HandlerThread handlerThread;

    private static Looper createLooper() {
        synchronized (HandlerOther.class) {
            if (handlerThread == null) {
                // 所有实例共用同一个后台线程
                Log.d("HandlerOther", "Creating new handler thread");
                handlerThread = new HandlerThread("HandlerOther");
                handlerThread.start();
            }
        }

        // getLooper waits until the started thread has prepared its Looper; the lock only guards
        // creating the thread.
        return handlerThread.getLooper();
    }

    public HandlerOther(T t) {
        super(createLooper(), t);
    }
}
