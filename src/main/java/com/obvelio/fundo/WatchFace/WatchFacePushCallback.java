/*
 * Receives the steps of one push as WatchFacePusher posts them, on the main looper or its own
 * looper. Every call carries the controller that push returned, so cancel can be called from
 * inside any step.
 */
package com.obvelio.fundo.WatchFace;

/**
 * Steps of a watch face push, in order: validating the file, preparing the watch, progress in
 * percent, then exactly one of onSuccess, onCancelled or onError.
 */
public interface WatchFacePushCallback {
    void onValidating(WatchFacePushController handle);

    void onPreparing(WatchFacePushController handle);

    void onProgress(WatchFacePushController handle, int percent);

    void onCancelled(WatchFacePushController handle);

    void onSuccess(WatchFacePushController handle);

    void onError(WatchFacePushController handle, Throwable error);
}
