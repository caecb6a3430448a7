/*
 * The REASON_ constants are negative, so they stay apart from the positive GATT codes;
 * GattError.parseFailCallbackStatus names them and hands any other value to its GATT table.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Called when a request has failed. The status is a GATT status code (positive) or one of the
 * REASON_ values below (negative).
 */
public interface FailCallback {
    int REASON_DEVICE_DISCONNECTED = -1;
    int REASON_DEVICE_NOT_SUPPORTED = -2;
    int REASON_NULL_ATTRIBUTE = -3;
    int REASON_REQUEST_FAILED = -4;
    int REASON_TIMEOUT = -5;
    int REASON_CANCELLED = -7;
    int REASON_BLUETOOTH_DISABLED = -100;

    void onRequestFailed(BluetoothDevice device, int status);
}
