/*
 * Sends one message through a chain whose tail finishes it at once, then checks that the finished
 * context can be garbage collected and that the tail handler is unchanged.
 */
package com.ralmetro.ble.libcomx.trx;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.lang.ref.WeakReference;

/** A message walked through a chain to its end. */
public class TrxChainTest {

    /** A tail handler that takes each incoming message and finishes it. */
    private static final ITrxHandler TAIL = new ITrxHandler() {
        @Override
        public void onTx(TrxMsgCtx msgCtx, Object msg) {
            // done(this) marks the message finished by this handler in both directions; the
            // post-complete and exception hooks do nothing, and the handler keeps no state, so one
            // static instance serves.
            msgCtx.done(this);
        }

        @Override
        public void onRx(TrxMsgCtx msgCtx, Object msg) {
            msgCtx.done(this);
        }

        @Override
        public void onPostTxComplete(TrxMsgCtx msgCtx, Object inputMsg, Object outputMsg) {
        }

        @Override
        public void onPostRxComplete(TrxMsgCtx msgCtx, Object inputMsg, Object outputMsg) {
        }

        @Override
        public void onException(TrxMsgCtx msgCtx, Throwable throwable) {
        }
    };

    @Test
    public void theChainHoldsNoContextOnceItsMessageIsDone() throws InterruptedException {
        TrxChain chain = new TrxChain(TAIL);
        TrxMsgCtx msgCtx = new TrxMsgCtx(chain);
        msgCtx.reset(TAIL, false);
        msgCtx.deliver();
        // Only a weak reference remains once the local is cleared, so the context stays alive only
        // if the chain or the handler still holds it.
        WeakReference<TrxMsgCtx> done = new WeakReference<>(msgCtx);
        msgCtx = null;
        // Runs up to 20 collections 10 ms apart and stops as soon as the reference clears.
        for (int i = 0; i < 20 && done.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(done.get());
        assertSame(TAIL, chain.tailHandler);
    }
}
