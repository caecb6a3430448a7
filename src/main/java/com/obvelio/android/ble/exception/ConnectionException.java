/*
 * Checked exception that the Bluetooth-disabled and device-disconnected exceptions extend, so
 * callers can catch both.
 */
package com.obvelio.android.ble.exception;

public class ConnectionException extends Exception {
}
