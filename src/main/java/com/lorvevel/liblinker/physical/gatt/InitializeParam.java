/*
 * Holds the Bluetooth device for an initialization step; like ConnectParam, it leaves the
 * inherited target gatt null.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;

class InitializeParam extends GattTaskParam {

    public BluetoothDevice getTargetBtDevice() {
        return TargetBtDevice;
    }

    public InitializeParam(BluetoothDevice device) {
        this.TargetBtDevice = device;
    }

    /**
     * Stored as passed, with no null check in the constructor.
     */
    private BluetoothDevice TargetBtDevice;

}
