/*
 * Declares the lifecycle callbacks of one request, typed by the payload T that onSuccess receives;
 * failures arrive as a Throwable, a cancellation as an Exception.
 */
package com.valbelia.fundo.netmanager.interfaces;

/**
 * The caller's listener of one NetManager request; every method runs on the main thread.
 */
public interface NetWorkInterface<T> {
    void onPrepare();

    void onSuccess(T t);

    void onError(Throwable e);

    void onCancel(Exception e);

    void onComplete();

    void onFinally();
}
