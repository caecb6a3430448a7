/*
 * Memberless ConnectionException subtype that signals a lost device connection.
 */
package com.obvelio.android.ble.exception;

public class DeviceDisconnectedException extends ConnectionException {
}
