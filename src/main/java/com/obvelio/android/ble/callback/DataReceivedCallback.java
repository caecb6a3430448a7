/*
 * Set with ValueChangedCallback.with; each call gets the value wrapped in a new Data.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

import com.obvelio.android.ble.data.Data;

/**
 * Called for each notification received from the remote characteristic.
 */
public interface DataReceivedCallback {

    void onDataReceived(BluetoothDevice device, Data data);
}
