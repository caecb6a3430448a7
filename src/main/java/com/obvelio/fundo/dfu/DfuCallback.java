package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGattCallback;

/**
 * DFU interface, represents functionality available when performing DFU.
 */
interface DfuCallback extends DfuController {

    /**
     * Returns the DFU GATT callback implementation.
     *
     * @return the DFU GATT callback
     */
    DfuGattCallback getGattCallback();

    /**
     * This method is called when bond state changes.
     *
     * @param bondState the new bond state.
     */
    void onBondStateChanged(int bondState);

    /**
     * Adds a disconnect hook to the platform GATT callback so DFU implementations can react to
     * link loss; the default does nothing.
     */
    class DfuGattCallback extends BluetoothGattCallback {

        /**
         * This method is called when the device has disconnected.
         */
        public void onDisconnected() {
            // default implementation does nothing
        }

    }
}
