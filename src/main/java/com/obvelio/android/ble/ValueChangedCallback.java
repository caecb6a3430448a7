/*
 * Wraps each notified value in Data and hands it to the DataReceivedCallback set last; without one
 * the value is dropped.
 */
package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;

import com.obvelio.android.ble.callback.DataReceivedCallback;
import com.obvelio.android.ble.data.Data;

/**
 * Holds the callback that gets the notifications of one characteristic.
 */
public class ValueChangedCallback {
    private DataReceivedCallback dataReceivedCallback;

    public ValueChangedCallback with(DataReceivedCallback callback) {
        dataReceivedCallback = callback;
        return this;
    }

    /**
     * A new Data is made for each notification, around the same byte array.
     */
    void notifyValueChanged(BluetoothDevice device, byte[] value) {
        if (dataReceivedCallback != null) dataReceivedCallback.onDataReceived(device, new Data(value));
    }
}
