/*
 * Handle for one watch-face push. cancel() hands this handle back to the owning ClockDialPush,
 * which does the cancelling. destroy() frees the per-push resources that package code stores in
 * file and flashDataController.
 */
package com.valbelia.bluetooth.conn;

import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;

import java.io.File;

public class ClockDialPushController implements WatchFacePushController {
    private final ClockDialPush clockDialPush;
    final ClockDialPushCallback callback;
    final boolean callbackOnMainThread;

    File file;
    PushFlashDataController flashDataController;

    ClockDialPushController(ClockDialPush clockDialPush, ClockDialPushCallback callback, boolean callbackOnMainThread) {
        this.clockDialPush = clockDialPush;
        this.callback = callback;
        this.callbackOnMainThread = callbackOnMainThread;
    }

    @Override
    public void cancel() {
        clockDialPush.cancel(this);
    }

    /**
     * Each field is set to null after it is released, so a second call does nothing. The file is
     * deleted from disk, so nothing may read it after this call.
     */
    void destroy() {
        if (flashDataController != null) {
            flashDataController.cancel();
            flashDataController = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
