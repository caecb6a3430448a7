/*
 * Checked connection failure type with no extra members.
 */
package com.obvelio.android.ble.exception;

public class BluetoothDisabledException extends ConnectionException {
}
