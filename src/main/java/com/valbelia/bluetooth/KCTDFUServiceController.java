/*
 * Wraps a DfuServiceController behind the DfuController interface and forwards pause, resume and
 * abort, plus the paused and aborted queries, straight to it. The constructor is package-private,
 * so instances are built only within this package, and a null controller makes every call throw
 * NullPointerException.
 */
package com.valbelia.bluetooth;

import com.obvelio.fundo.dfu.DfuController;
import com.obvelio.fundo.dfu.DfuServiceController;

/**
 * @see com.obvelio.fundo.dfu.DfuServiceController
 */
@Deprecated
public class KCTDFUServiceController implements DfuController {
    private DfuServiceController mDfuServiceController;

    KCTDFUServiceController(DfuServiceController dfuServiceController) {
        mDfuServiceController = dfuServiceController;
    }

    @Override
    public void pause() {
        mDfuServiceController.pause();
    }

    @Override
    public void resume() {
        mDfuServiceController.resume();
    }

    @Override
    public void abort() {
        mDfuServiceController.abort();
    }

    public boolean isPaused() {
        return mDfuServiceController.isPaused();
    }

    public boolean isAborted() {
        return mDfuServiceController.isAborted();
    }
}
