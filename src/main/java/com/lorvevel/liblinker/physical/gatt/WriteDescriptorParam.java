/*
 * Holds what a WRITE_DESCRIPTOR task needs: the gatt, the owning characteristic, the descriptor's
 * UUID and the bytes to write.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class WriteDescriptorParam extends GattTaskParam {

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public UUID getTargetUuid() {
        return TargetUuid;
    }

    public byte[] getTargetValue() {
        return TargetValue;
    }

    /**
     * Only the characteristic is null-checked, and only by GattTask.createWriteDescriptorTask; the
     * uuid and value are stored as given, the value by reference.
     */
    public WriteDescriptorParam(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID uuid, byte[] value) {
        this.TargetGatt = gatt;
        this.TargetCharacteristic = characteristic;
        this.TargetUuid = uuid;
        this.TargetValue = value;
    }

    private BluetoothGattCharacteristic TargetCharacteristic;
    /**
     * Picks out which descriptor under TargetCharacteristic is written.
     */
    private UUID TargetUuid;
    private byte[] TargetValue;
}
