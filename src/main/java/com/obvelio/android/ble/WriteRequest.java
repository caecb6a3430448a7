/*
 * Describes one write (the target characteristic, the bytes, the write type and whether it is a
 * notifications write), all fixed at construction; only the data-sent callback can be added later.
 */
package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvelio.android.ble.callback.DataSentCallback;
import com.obvelio.android.ble.data.Data;

/**
 * Writes a value to a characteristic, or (notifications) to its client characteristic
 * configuration descriptor to enable notifications.
 */
public class WriteRequest extends Request<WriteRequest> {
    final BluetoothGattCharacteristic characteristic;
    final boolean notifications;
    final byte[] value;
    final int writeType;
    private DataSentCallback dataSentCallback;

    WriteRequest(BleManager manager, BluetoothGattCharacteristic characteristic, boolean notifications,
                 byte[] value, int writeType) {
        super(manager);
        this.characteristic = characteristic;
        this.notifications = notifications;
        this.value = value;
        this.writeType = writeType;
    }

    public WriteRequest with(DataSentCallback callback) {
        dataSentCallback = callback;
        return this;
    }

    /**
     * Reports the written bytes through DataSentCallback first, then runs the base success
     * callback, so both react to the same completion.
     */
    @Override
    void notifySuccess(BluetoothDevice device) {
        // The request's own value array is what the callback sees, wrapped in a new Data.
        if (dataSentCallback != null) dataSentCallback.onDataSent(device, new Data(value));
        super.notifySuccess(device);
    }
}
