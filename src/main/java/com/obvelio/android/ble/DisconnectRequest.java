/*
 * Adds no settings of its own; only the base Request callbacks and timeout apply.
 */
package com.obvelio.android.ble;

/**
 * Disconnects the manager from the device; completes at once when it is not connected.
 */
public class DisconnectRequest extends Request<DisconnectRequest> {

    DisconnectRequest(BleManager manager) {
        super(manager);
    }
}
