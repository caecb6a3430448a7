package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;

import java.io.InputStream;

/**
 * One way of updating a device, chosen by DfuServiceProvider for the services the device offers.
 */
interface DfuService extends DfuCallback {

    /**
     * @return true if the device offers what this implementation needs
     */
    boolean isClientCompatible(Intent intent, BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException;

    /**
     * Takes the connection and the firmware and sets up the progress.
     *
     * @return true if the update can go on
     */
    boolean initialize(Intent intent, BluetoothGatt gatt, int fileType, InputStream firmwareStream, InputStream initPacketStream)
            throws DfuException, DeviceDisconnectedException, UploadAbortedException;

    /**
     * Runs the update; it ends with the device updated or the service restarted to go on.
     */
    void performDfu(Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException;
}
