/*
 * Static helpers that derive the second address to scan for and build the scanner.
 */
package com.obvelio.fundo.dfu.internal.scanner;

import java.util.Locale;

/**
 * Finds a device restarted in DFU mode (its bootloader), which shows up under its application
 * address or the address incremented by one.
 */
public final class BootloaderScannerFactory {

    private BootloaderScannerFactory() {
    }

    /**
     * @return the address with its last byte incremented by one, e.g. 11:22:33:44:55:FF gives
     * 11:22:33:44:55:00
     */
    public static String deviceAddressIncremented(final String deviceAddress) {
        // Expects the 17-character colon form, so substring(15) is the last byte. The & 0xFF wraps
        // FF to 00 with no carry, and 11:22:33:44:55:0a gives 0B.
        final int lastByte = Integer.parseInt(deviceAddress.substring(15), 16);
        return deviceAddress.substring(0, 15) + String.format(Locale.US, "%02X", (lastByte + 1) & 0xFF);
    }

    public static BootloaderScanner getScanner(final String deviceAddress, final String deviceAddressIncremented) {
        return new BootloaderScanner(deviceAddress, deviceAddressIncremented);
    }
}
