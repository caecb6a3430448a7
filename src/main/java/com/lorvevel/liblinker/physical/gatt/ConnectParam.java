/*
 * Wraps the Bluetooth device a CONNECT task targets; the inherited target gatt is never set here,
 * so getTargetGatt returns null.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;

class ConnectParam extends GattTaskParam {

    public BluetoothDevice getTargetBtDevice() {
        return TargetBtDevice;
    }

    public ConnectParam(BluetoothDevice device) {
        this.TargetBtDevice = device;
    }

    /**
     * Set only by the constructor, and never null when built through GattTask.createConnectTask.
     */
    private BluetoothDevice TargetBtDevice;

}
