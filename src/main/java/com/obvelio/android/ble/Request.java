/*
 * Base of every queued operation: it keeps the manager, a timeout and one callback of each kind.
 * The manager calls the package-private notify methods as the operation starts, succeeds, fails or
 * is rejected.
 */
package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;

import com.obvelio.android.ble.callback.BeforeCallback;
import com.obvelio.android.ble.callback.FailCallback;
import com.obvelio.android.ble.callback.InvalidRequestCallback;
import com.obvelio.android.ble.callback.SuccessCallback;

/**
 * One operation of a BleManager's queue. Made by the manager, set up with the callbacks and put
 * into the queue with enqueue(); the callbacks are called on the main thread.
 */
public abstract class Request<T extends Request<T>> {
    final BleManager manager;
    long timeout;
    private BeforeCallback beforeCallback;
    private SuccessCallback successCallback;
    private FailCallback failCallback;
    private InvalidRequestCallback invalidRequestCallback;

    Request(BleManager manager) {
        this.manager = manager;
    }

    /**
     * Returns this typed as the subclass so that chained setters keep it, e.g. an MtuRequest's
     * done(...) still offers with(...); the cast holds because each subclass names itself as T.
     */
    @SuppressWarnings("unchecked")
    final T self() {
        return (T) this;
    }

    /**
     * Each setter keeps one callback of its kind, so calling it again replaces the earlier one.
     */
    public T before(BeforeCallback callback) {
        beforeCallback = callback;
        return self();
    }

    public T done(SuccessCallback callback) {
        successCallback = callback;
        return self();
    }

    public T fail(FailCallback callback) {
        failCallback = callback;
        return self();
    }

    public T invalid(InvalidRequestCallback callback) {
        invalidRequestCallback = callback;
        return self();
    }

    /** Fails the request with FailCallback.REASON_TIMEOUT when it has not completed in time. */
    public T timeout(long timeoutMillis) {
        timeout = timeoutMillis;
        return self();
    }

    public void enqueue() {
        manager.enqueue(this);
    }

    /**
     * Every notify method does nothing when its callback was never set.
     */
    void notifyStarted(BluetoothDevice device) {
        if (beforeCallback != null) beforeCallback.onRequestStarted(device);
    }

    void notifySuccess(BluetoothDevice device) {
        if (successCallback != null) successCallback.onRequestCompleted(device);
    }

    void notifyFail(BluetoothDevice device, int status) {
        if (failCallback != null) failCallback.onRequestFailed(device, status);
    }

    void notifyInvalidRequest() {
        if (invalidRequestCallback != null) invalidRequestCallback.onInvalidRequest();
    }
}
