/*
 * Set with Request.invalid and called with no device argument.
 */
package com.obvelio.android.ble.callback;

/**
 * Called instead of enqueueing a request that cannot be executed (e.g. its characteristic is null).
 */
public interface InvalidRequestCallback {

    void onInvalidRequest();
}
