package com.obvelio.android.ble.observer;

import android.bluetooth.BluetoothDevice;

/**
 * Receives bonding state events; each callback names the affected device, so one observer can
 * serve several devices.
 */
public interface BondingObserver {

    /**
     * Callback is called when the new bond has been established.
     *
     * @param device the target device.
     */
    void onBonded(final BluetoothDevice device);

    /**
     * Callback is called when the bond must be initiated in order to perform
     * the requested operation.
     *
     * @param device the target device.
     */
    void onBondingRequired(final BluetoothDevice device);

    /**
     * The bonding process failed.
     *
     * @param device the target device.
     */
    void onBondingFailed(final BluetoothDevice device);

}
