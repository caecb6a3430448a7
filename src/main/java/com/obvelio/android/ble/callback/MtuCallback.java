/*
 * Set with MtuRequest.with; runs before that request's success callback.
 */
package com.obvelio.android.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Called when the link layer MTU has been negotiated.
 */
public interface MtuCallback {

    void onMtuChanged(BluetoothDevice device, int mtu);
}
