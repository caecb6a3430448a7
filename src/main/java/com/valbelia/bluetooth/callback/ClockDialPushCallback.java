/*
 * Listener for a watch-face push. Every call passes the ClockDialPushController that runs the
 * push, so the listener can reach the push it is told about.
 */
package com.valbelia.bluetooth.callback;

import com.valbelia.bluetooth.conn.ClockDialPushController;

/**
 * Stages of a dial push, in order: validating the file, preparing the device, progress, then one
 * of success, cancelled or error.
 */
public interface ClockDialPushCallback {
    void onValidating(ClockDialPushController controller);

    void onPreparing(ClockDialPushController controller);

    void onProgress(ClockDialPushController controller, int percent);

    void onCancelled(ClockDialPushController controller);

    void onSuccess(ClockDialPushController controller);

    void onError(ClockDialPushController controller, Throwable error);
}
