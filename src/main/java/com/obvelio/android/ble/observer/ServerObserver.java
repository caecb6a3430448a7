package com.obvelio.android.ble.observer;

import android.bluetooth.BluetoothDevice;

/**
 * Receives GATT server events: readiness of the server, then a connect and disconnect call for
 * each client device.
 */
public interface ServerObserver {
    /**
     * Callback is called when the GATT Server has successfully connected and is ready to operate.
     */
    void onServerReady();

    /**
     * Callback is called when a new device has been connected to the GATT Server.
     *
     * @param device the new client device.
     */
    void onDeviceConnectedToServer(final BluetoothDevice device);

    /**
     * Callback is called when a device has been disconnected from the GATT Server.
     *
     * @param device the disconnected device.
     */
    void onDeviceDisconnectedFromServer(final BluetoothDevice device);
}
