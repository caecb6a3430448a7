/*
 * Set with Request.done; WriteRequest and MtuRequest call it after their own callbacks.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Called when a request has completed successfully.
 */
public interface SuccessCallback {

    void onRequestCompleted(BluetoothDevice device);
}
