/*
 * Handler that runs Runnables sent as EXEC_RUNNABLE messages on its looper, but only while a
 * weakly held target is still reachable. execute and executeDelayed wrap a Runnable in a message
 * and handleMessage unwraps and runs it, while hasTask and cancel find it again by object
 * identity. Once the target is collected, queued messages are ignored.
 */
package com.obvelio.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HandlerBase<T> extends Handler {
    public static final int EXEC_RUNNABLE = 0;

    /**
     * Weak, so queued messages never keep the target alive.
     */
    protected WeakReference<T> mT;

    protected HandlerBase( Looper looper,T target) {
        super(looper);
        this.mT = new WeakReference<>(target);
    }

    /**
     * Uses the calling thread's looper, which must already exist.
     */
    public HandlerBase(T target) {
        this.mT = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        T watching = mT.get();
        if (watching == null) {
            /*
             * 被监控的目标已被回收, 不再需要执行任何事了.
             */
            return;
        }

        // Other what codes do nothing here unless a subclass overrides this method.
        if (msg.what == EXEC_RUNNABLE) {
            Runnable runnable = (Runnable) msg.obj;
            runnable.run();
        }
    }

    public void execute(Runnable runnable) {
        executeDelayed(runnable, 0);
    }

    /**
     * 延迟 {@code millis} 执行 {@code runnable}
     *
     * @param runnable runnable
     * @see #post(Runnable)
     */
    public void executeDelayed(Runnable runnable, long millis) {
        if (runnable != null) {
            sendMessageDelayed(obtainMessage(EXEC_RUNNABLE, runnable), millis);
        }
    }

    public boolean hasTask(Runnable runnable) {
        if (runnable == null) {
            return false;
        }

        return hasMessages(EXEC_RUNNABLE, runnable);
    }

    /**
     * 取消{@code runnable}的执行
     *
     * @param runnable runnable
     * @see #removeCallbacks(Runnable)
     */
    public void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        removeMessages(EXEC_RUNNABLE, runnable);
    }

    public void resendMessageDelayed(Message msg, long delayMillis) {
        // Drops every pending message with this what; with EXEC_RUNNABLE (0) that also cancels all
        // queued tasks.
        removeMessages(msg.what);
        sendMessageDelayed(msg, delayMillis);
    }

    public void resendEmptyMessageDelayed(int what, long delayMillis) {
        removeMessages(what);
        sendEmptyMessageDelayed(what, delayMillis);
    }
}
