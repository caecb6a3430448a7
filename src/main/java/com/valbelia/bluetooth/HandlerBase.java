/*
 * Runs Runnables on a Looper's thread by posting them as messages with what EXEC_RUNNABLE and the
 * Runnable as obj, while holding the owner only through a weak reference. Once the owner has been
 * collected, handleMessage drops every message, so queued tasks stop running without keeping the
 * owner alive. execute, executeDelayed, hasTask and cancel all match on that same what plus the
 * identity of the Runnable.
 */
package com.valbelia.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 可以传参数T，在new的时候可以选择传递this，因为handler是有内部类就不能写this在参数里，不然会造成内存泄漏
 * @param <T>
 */
public class HandlerBase<T>  extends Handler {

    public static final int EXEC_RUNNABLE = 0;

    protected WeakReference<T> mT;

    public HandlerBase(Looper looper, T t) {
        super(looper);
        mT = new WeakReference<T>(t);
    }

    public HandlerBase(T t) {
        mT = new WeakReference<T>(t);
    }

    @Override
    public void handleMessage(Message msg) {
        if (mT.get() == null) {
            return;
        }

        // Messages with any other what, or with what 0 and an obj that is not a Runnable, are
        // ignored here.
        if (msg.what == EXEC_RUNNABLE) {
            if (msg.obj instanceof Runnable) {
                Runnable run = (Runnable) msg.obj;

                run.run();
            }
        }
    }

    public void execute(Runnable r) {
        executeDelayed(r, 0);
    }

    public void executeDelayed(Runnable r, long delay) {

        if (r == null)
            return;

        Message msg = obtainMessage(EXEC_RUNNABLE, r);
        sendMessageDelayed(msg, delay);
    }

    public boolean hasTask(Runnable r) {
        if (r != null)
            return hasMessages(EXEC_RUNNABLE, r);
        return false;
    }

    public void cancel(Runnable r) {
        if (r != null)
            removeMessages(EXEC_RUNNABLE, r);
    }

    /**
     * removeMessages(what) clears every queued message with that what whatever its obj, so
     * resending with EXEC_RUNNABLE would also drop all pending Runnables.
     */
    public void resendMessageDelayed(Message msg, long delay) {
        removeMessages(msg.what);
        sendMessageDelayed(msg, delay);
    }
    public void resendEmptyMessageDelayed(int what, long delayMillis) {
        removeMessages(what);
        sendEmptyMessageDelayed(what, delayMillis);
    }
}
