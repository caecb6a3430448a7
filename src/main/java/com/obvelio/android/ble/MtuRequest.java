/*
 * Carries the wanted MTU to the manager and, when the negotiation ends, reports the resulting MTU
 * before the generic success.
 */
package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;

import com.obvelio.android.ble.callback.MtuCallback;

/**
 * Asks the remote device for a larger link layer MTU.
 */
public class MtuRequest extends Request<MtuRequest> {
    final int mtu;
    private MtuCallback mtuCallback;

    MtuRequest(BleManager manager, int mtu) {
        super(manager);
        this.mtu = mtu;
    }

    public MtuRequest with(MtuCallback callback) {
        mtuCallback = callback;
        return this;
    }

    /**
     * The mtu argument is the negotiated value, kept apart from the requested field; MtuCallback
     * runs first, then the success callback.
     */
    void notifyMtuChanged(BluetoothDevice device, int mtu) {
        if (mtuCallback != null) mtuCallback.onMtuChanged(device, mtu);
        notifySuccess(device);
    }
}
