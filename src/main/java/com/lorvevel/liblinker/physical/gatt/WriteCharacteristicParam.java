/*
 * Holds the gatt, the characteristic and the bytes for a WRITE_CHARACTERISTIC task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class WriteCharacteristicParam extends GattTaskParam {
    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public byte[] getTargetData() {
        return TargetData;
    }

    /**
     * The array is kept by reference, not copied, so the bytes written are whatever the array
     * holds when the task runs.
     */
    public WriteCharacteristicParam(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        this.TargetGatt = gatt;
        this.TargetCharacteristic = characteristic;
        this.TargetData = data;
    }

    private BluetoothGattCharacteristic TargetCharacteristic;
    /**
     * May be null, since neither this constructor nor the factory checks it.
     */
    private byte[] TargetData;
}
