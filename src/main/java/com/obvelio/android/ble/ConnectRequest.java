/*
 * Holds the settings of one connection attempt (the device, the legacy connectGatt flag and the
 * retry count), which the builder methods set and the manager reads when it runs the request.
 */
package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connects the manager to a device. It completes when the device is ready, i.e. its services were
 * found and the initialization requests have run.
 */
public class ConnectRequest extends Request<ConnectRequest> {
    final BluetoothDevice device;
    boolean useLegacyConnectGatt;
    /**
     * Starts at 0, so a failed attempt is not tried again unless retry is called; each call
     * replaces the earlier count.
     */
    int retries;

    ConnectRequest(BleManager manager, BluetoothDevice device) {
        super(manager);
        this.device = device;
    }

    /** Calls BluetoothDevice.connectGatt without a transport (auto select instead of LE). */
    public ConnectRequest useLegacyConnectGatt(boolean legacy) {
        useLegacyConnectGatt = legacy;
        return this;
    }

    /** How many times a failed connection attempt is tried again. */
    public ConnectRequest retry(int count) {
        retries = count;
        return this;
    }

    /** Fails this request with REASON_CANCELLED if it is not complete yet. */
    public void cancelPendingConnection() {
        manager.cancelConnect(this);
    }
}
