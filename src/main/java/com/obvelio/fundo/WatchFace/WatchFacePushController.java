package com.obvelio.fundo.WatchFace;

/**
 * Handle of one running watch face push, returned by the push call and handed to every callback.
 */
public interface WatchFacePushController {
    /**
     * Stops the push; the callback then gets onCancelled unless the push has already ended.
     */
    void cancel();
}
