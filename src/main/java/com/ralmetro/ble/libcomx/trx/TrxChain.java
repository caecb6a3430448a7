package com.ralmetro.ble.libcomx.trx;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of named handlers a message passes through in a TrxMsgCtx: outgoing (tx) messages from
 * the tail handler back to the first, incoming (rx) ones from the first to the tail. A paused
 * handler is passed over. A message context is disposed of once done with.
 */
public class TrxChain {

    static class HandlerHolder {
        final String name;
        final ITrxHandler handler;
        boolean pause;

        HandlerHolder(final String name, final ITrxHandler handler) {
            this.name = name;
            this.handler = handler;
        }
    }

    final List<HandlerHolder> handlerList = new ArrayList<>();
    final ITrxHandler tailHandler;
    /** close() was asked while a message was in flight; the context done with last closes the chain */
    boolean pendingCloseRequest;

    public TrxChain(final ITrxHandler tailHandler) {
        this.tailHandler = tailHandler;
    }

    synchronized void recycleMsgCtx(final TrxMsgCtx msgCtx) {
        msgCtx.disposed = true;
    }

    /**
     * Closes the chain.
     */
    public synchronized void close(final boolean force) {
        pendingCloseRequest = false;
    }
}
