package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for MediaTek's wearable SDK (not served): the events of WearableManager.
 */
public interface WearableListener {

    void onConnectChange(int oldState, int newState);

    void onDeviceChange(BluetoothDevice device);

    void onDeviceScan(BluetoothDevice device);

    void onModeSwitch(int mode);
}
