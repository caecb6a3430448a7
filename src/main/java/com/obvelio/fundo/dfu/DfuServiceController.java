/*
 * Sends pause, resume and abort requests to the running service as local broadcasts, and remembers
 * what it has sent so repeated or contradictory calls send nothing.
 */
package com.obvelio.fundo.dfu;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Pauses, resumes and aborts the update DfuServiceInitiator started.
 */
public class DfuServiceController implements DfuController {
    private final LocalBroadcastManager mBroadcastManager;
    private boolean mPaused;
    private boolean mAborted;

    DfuServiceController(final Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void pause() {
        // The flags track only this controller's own requests, not the service's real state.
        if (!mAborted && !mPaused) {
            mPaused = true;
            send(DfuBaseService.ACTION_PAUSE);
        }
    }

    @Override
    public void resume() {
        if (!mAborted && mPaused) {
            mPaused = false;
            send(DfuBaseService.ACTION_RESUME);
        }
    }

    @Override
    public void abort() {
        if (!mAborted) {
            mAborted = true;
            // Clearing the pause makes a later resume a no-op, since abort is final for this
            // controller.
            mPaused = false;
            send(DfuBaseService.ACTION_ABORT);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isAborted() {
        return mAborted;
    }

    private void send(final int action) {
        // Local broadcasts stay within this app's process.
        mBroadcastManager.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ACTION).putExtra(DfuBaseService.EXTRA_ACTION, action));
    }
}
