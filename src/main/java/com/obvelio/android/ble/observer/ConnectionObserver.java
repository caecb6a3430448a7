/*
 * Declares the connection events a BleManager reports; the failure and disconnection events carry
 * a REASON_ value and the raw GATT status, which GattError.parseConnectionReason and
 * parseConnectionError turn into names.
 */
package com.obvelio.android.ble.observer;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the connection events of one BleManager. The status is the GATT status of the event,
 * the reason one of the REASON_ values below.
 */
public interface ConnectionObserver {
    /**
     * Not one of GattError's named reasons, so it is logged as "UNKNOWN (-1)".
     */
    int REASON_UNKNOWN = -1;
    /** The disconnection was requested by the app. */
    int REASON_SUCCESS = 0;
    int REASON_TERMINATE_LOCAL_HOST = 1;
    int REASON_TERMINATE_PEER_USER = 2;
    int REASON_LINK_LOSS = 3;
    /** The device does not have the required services. */
    int REASON_NOT_SUPPORTED = 4;
    /**
     * This set is separate from FailCallback's: cancelling is 5 here but -7 there.
     */
    int REASON_CANCELLED = 5;
    int REASON_TIMEOUT = 10;

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceFailedToConnect(BluetoothDevice device, int reason, int status);

    /** The services were found and the initialization requests have been executed. */
    void onDeviceReady(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device, int reason, int status);
}
