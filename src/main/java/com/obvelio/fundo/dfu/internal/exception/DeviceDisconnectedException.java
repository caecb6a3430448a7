/*
 * A checked exception with only a message, thrown when the device link drops during an update
 * step.
 */
package com.obvelio.fundo.dfu.internal.exception;

/**
 * The link to the device dropped while a DFU step was waiting on it.
 */
public class DeviceDisconnectedException extends Exception {

    public DeviceDisconnectedException(final String message) {
        super(message);
    }
}
