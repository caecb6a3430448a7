/*
 * Set with WriteRequest.with; called before that request's success callback, with the bytes
 * written.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

import com.obvelio.android.ble.data.Data;

/**
 * Called when a value has been written to the remote characteristic.
 */
public interface DataSentCallback {

    void onDataSent(BluetoothDevice device, Data data);
}
