/*
 * Lets a caller act just before its request runs; set with Request.before.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Called when a queued request is taken from the queue and is about to be executed.
 */
public interface BeforeCallback {

    void onRequestStarted(BluetoothDevice device);
}
