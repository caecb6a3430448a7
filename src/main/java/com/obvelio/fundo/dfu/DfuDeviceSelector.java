/*
 * Lets the caller decide which scan result is the device restarted in DFU mode.
 */
package com.obvelio.fundo.dfu;

import com.valbelia.bluetooth.le.scanner.ScanResult;

/**
 * Tells whether a device found while scanning for the device in DFU mode is the one being updated.
 */
public interface DfuDeviceSelector {

    boolean matches(ScanResult result);
}
