/*
 * Chooses which platform's DFU implementation will run an update by asking each candidate in turn
 * whether the connected device's GATT services fit it, and returns the first that answers yes.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;

/**
 * Picks the implementation for the hardware platform of the device, by the services it offers.
 */
class DfuServiceProvider {

    /**
     * @return the first implementation the device is compatible with, or null if there is none
     */
    DfuService getServiceImpl(final Intent intent, final DfuBaseService service, final BluetoothGatt gatt)
            throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // All five candidates are built from the same intent and service before any check. The
        // array order is the priority, so a device that fits two platforms gets the earlier one,
        // e.g. BekenDfuImpl before LorvevelDfuImpl.
        final DfuService[] impls = {
                new BekenDfuImpl(intent, service),
                new OnMicroDfuImpl(intent, service),
                new RalmetroDfuImpl(intent, service),
                new SiFliDfuImpl(intent, service),
                new LorvevelDfuImpl(intent, service),
        };
        for (final DfuService impl : impls) {
            if (impl.isClientCompatible(intent, gatt)) {
                return impl;
            }
        }
        // Null when no candidate fits, and the caller has to handle it.
        return null;
    }
}
