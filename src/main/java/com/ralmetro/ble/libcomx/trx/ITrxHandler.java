/*
 * Contract for each stage of a TrxChain. It has direction callbacks that process a message,
 * completion callbacks for when the message is done with, and an exception hook.
 */
package com.ralmetro.ble.libcomx.trx;

/**
 * A stage of a TrxChain. Each callback must post, pend or finish (done) the message through the
 * TrxMsgCtx it gets.
 */
public interface ITrxHandler {

    /** A message on its way out, from the tail handler towards the first one. */
    void onTx(TrxMsgCtx msgCtx, Object msg);

    /** A message on its way in, from the first handler towards the tail one. */
    void onRx(TrxMsgCtx msgCtx, Object msg);

    /** The outgoing message is done with; inputMsg is what this handler got, outputMsg what it posted. */
    void onPostTxComplete(TrxMsgCtx msgCtx, Object inputMsg, Object outputMsg);

    /**
     * The incoming counterpart of onPostTxComplete, with the same meaning for inputMsg and
     * outputMsg.
     */
    void onPostRxComplete(TrxMsgCtx msgCtx, Object inputMsg, Object outputMsg);

    void onException(TrxMsgCtx msgCtx, Throwable throwable);
}
