/*
 * A single listener for connection state, connected and scanned devices, and raw packets arriving
 * from the device.
 */
package com.valbelia.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

/**
 * Connection events that KCTBluetoothManager.registerListener hands to the app, on the main
 * thread unless the manager was initialised to use its worker thread.
 */
public interface IConnectListener {
    /**
     * state is the manager's connection state (2 connecting, 3 connected, 4 connect failed...);
     * gattStatus the GATT status that caused the change, 0 when none.
     */
    void onConnectState(int gattStatus, int state);

    void onConnectDevice(BluetoothDevice device);

    void onScanDevice(BluetoothLeDevice device);

    /**
     * Raw bytes of a packet from the device to the app (d2a).
     */
    void onCommand_d2a(byte[] data);
}
