/*
 * Repeats NetWorkInterface's callbacks under distinct names and without a cancel callback, so one
 * class can implement both interfaces without clashes.
 */
package com.valbelia.fundo.netmanager.interfaces;

/**
 * A second listener of one NetManager request, told after NetWorkInterface.
 */
public interface BaseNetWorkInterface<T> {
    void onBasePrepare();

    void onBaseSuccess(T t);

    void onBaseError(Throwable e);

    void onBaseComplete();

    void onBaseFinally();
}
