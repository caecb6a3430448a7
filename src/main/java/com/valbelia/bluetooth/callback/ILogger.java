/*
 * One method receives every copied line, with its level as an android.util.Log priority.
 */
package com.valbelia.bluetooth.callback;

/**
 * A sink that the SDK's log lines are copied to once it is registered with
 * {@code KCTBluetoothManager.registerLogTo}; the priority is an {@link android.util.Log} level.
 */
public interface ILogger {
    void log(int priority, String msg);
}
