/*
 * Holds the gatt and the characteristic for a READ_CHARACTERISTIC task; it carries no buffer,
 * since the value comes back from the read itself.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class ReadCharacteristicParam extends GattTaskParam {

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    /**
     * The characteristic is never null when built through GattTask.createReadCharacteristicTask,
     * which returns null instead.
     */
    public ReadCharacteristicParam(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.TargetGatt = gatt;
        this.TargetCharacteristic = characteristic;
    }

    private BluetoothGattCharacteristic TargetCharacteristic;
  }
