package com.ralmetro.ble.libcomx.trx;

import java.util.HashMap;

/**
 * Per-message state machine for a TrxChain: a stack of handler slots walked forward (onTx/onRx)
 * until the last slot calls done(), then walked backwards (onPostTxComplete/onPostRxComplete) down
 * to slot 0, after which the context is recycled.
 */
public class TrxMsgCtx {
    private final TrxChain trxChain;

    private final HandlerStateHolder handlerStateStack[];
    private int handlerStackSize;
    private int handlerStackPos;
    private boolean txMsg;
    boolean disposed = false;
    boolean backwards = false;
    boolean backwardsComplete = false;
    boolean delivering = false;
    HashMap<Object, Object> tags = null;


    TrxMsgCtx(TrxChain trxChain) {
        this.trxChain = trxChain;
        // One slot per chain handler plus one for the tail handler, so the array never has to grow
        // as long as the handler list does not grow after construction.
        handlerStateStack = new HandlerStateHolder[trxChain.handlerList.size() + 1]; // +1 for tailHandler.
        for (int i = 0; i < handlerStateStack.length; ++i) {
            handlerStateStack[i] = new HandlerStateHolder();
        }
        handlerStackSize = 0;
        handlerStackPos = 0;
    }


    void reset(ITrxHandler startHandler, boolean isTxMsg) {
        int handlerNumber = trxChain.handlerList.size();

        // Only checks against the handler count, not count plus one for the tail slot.
        if (handlerStateStack.length < handlerNumber) {
            throw new RuntimeException("handlerStack.length < " + handlerNumber);
        }
        /* Clear old data */
        for (HandlerStateHolder handlerState : handlerStateStack) {
            handlerState.reset();
        }

        /* Build stack */
        int stackIndex = 0;
        // Tx messages walk the handler list from last to first, starting at startHandler; paused
        // handlers are left out of the stack.
        if (isTxMsg) {
            // tail handler should be processed first if tx msg.
            if (this.trxChain.tailHandler == startHandler) {
                handlerStateStack[stackIndex].trxHandler = startHandler;
                handlerStateStack[stackIndex].name = "__tail__";
                stackIndex++;
            }
            boolean acceptHandler = false;
            for (int idx = this.trxChain.handlerList.size() - 1; idx >= 0; idx--) {
                TrxChain.HandlerHolder holder = this.trxChain.handlerList.get(idx);
                if (holder.pause) {
                    continue;
                }
                // Handlers before startHandler in walk order are skipped; if startHandler is never
                // found, only the tail slot (if any) ends up on the stack.
                if (acceptHandler == false) {
                    if (holder.handler == startHandler) {
                        acceptHandler = true;
                    } else {
                        continue;
                    }
                }
                handlerStateStack[stackIndex].trxHandler = holder.handler;
                handlerStateStack[stackIndex].name = holder.name;
                stackIndex++;
            }
        } else {
            // tail handler should be processed at last if rx msg.
            boolean acceptHandler = false;
            for (TrxChain.HandlerHolder holder : this.trxChain.handlerList) {
                if (holder.pause) {
                    continue;
                }
                if (acceptHandler == false) {
                    if (holder.handler == startHandler) {
                        acceptHandler = true;
                    } else {
                        continue;
                    }
                }
                handlerStateStack[stackIndex].trxHandler = holder.handler;
                handlerStateStack[stackIndex].name = holder.name;
                stackIndex++;
            }
            // Rx always ends at the tail handler, even when startHandler was not found, so
            // handlerStackSize is at least 1 on this path.
            handlerStateStack[stackIndex].trxHandler = this.trxChain.tailHandler;
            handlerStateStack[stackIndex].name = "__tail__";
            stackIndex++;
        }

        /* Update other members */
        handlerStackSize = stackIndex;
        handlerStackPos = 0;
        txMsg = isTxMsg;
        backwards = false;
        backwardsComplete = false;
        // The disposed and delivering flags are not cleared here.
        tags = null;
    }

    public TrxChain getChain() {
        return trxChain;
    }

    public Object getInputMsg() {
        // Out of range yields null, as does a slot whose message was never set.
        if (handlerStackPos >= handlerStackSize || handlerStackPos < 0) {
            return null;
        }
        return handlerStateStack[handlerStackPos].inputMsg;
    }

    public Object getOutputMsg() {
        if (handlerStackPos >= handlerStackSize || handlerStackPos < 0) {
            return null;
        }
        return handlerStateStack[handlerStackPos].outputMsg;
    }

    /**
     * Post a msg to next handler to handle.
     * This method should only be invoked in onRx/onTx,
     * to post message to next(previous in Tx state) handler that will continue processing the msg.
     * If you call msgCtx.post(), you must not invoke msgCtx.post() again.
     *
     * @param handler the handler who's calling post.
     * @param msg     the msg to be posted.
     */
    public void post(ITrxHandler handler, Object msg) {
        post(handler, msg, false);
    }

    /**
     * Passes the current input msg on to the next handler unchanged.
     */
    public void skip(ITrxHandler handler) {
        post(handler, null,true);
    }

    /**
     * Records the output in the current slot and hands it to the next slot as input; posting from
     * the last slot finishes it with done() instead.
     */
    private void post(ITrxHandler handler, Object msg, boolean skipped) {
        if (disposed) {
            return;
        }
        synchronized (this) {
            // Once any slot has called done(), the stack only unwinds, so forward delivery is
            // refused.
            if (backwards) {
                throw new RuntimeException("In state of backwards, failed to deliver message.");
            }
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            // Calls from a handler that is not the current slot are ignored silently, so stale or
            // wrong-handler calls do nothing.
            if (hsh.trxHandler != handler) {
                return; // Error! post a message that not for current handler.
            }
            if (hsh.posted) {
                throw new RuntimeException("the handler has already posted the message: " + hsh.name + "  @  " + this);
            }
            // A skip forwards the slot's own input, so the output equals the input.
            if (skipped) {
                msg = hsh.inputMsg;
            }
            hsh.outputMsg = msg;
            hsh.posted = true;
            hsh.skipped = skipped;
            if (handlerStackPos + 1 < handlerStackSize) {
                handlerStateStack[++handlerStackPos].inputMsg = msg;
            } else {
                done(handler);
                return;
            }
            // When called from inside a handler callback, deliver() is already running on this
            // stack and will move on by itself; calling it again would recurse.
            if(delivering){
                return; // the running deliver() loop picks it up
            }
            deliver();
        }
    }

    /**
     * Finish handling the msg.
     * You MUST invoke done() when msg processing end. If you don't invoke done() when processing end,
     * trxChain will wait forever, and never recover.
     *
     * @param handler the handler who's calling done().
     */
    public void done(ITrxHandler handler) {
        if (disposed) {
            return;
        }
        synchronized (this) {
            // Unlike post(), done() is accepted in the backwards phase too, so it both starts and
            // continues the unwinding.
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler != handler) {
                return; // Error! done a message that not for current handler.
            }
            // A second done() from the same slot is ignored rather than stepping the position back
            // twice.
            if (hsh.finished) {
                return; // the handler is already done.
            }
            if (backwards == false) {
                backwards = true;
            }
            hsh.finished = true;
            // Slot 0 finishing ends the walk; the position stays at 0.
            if (handlerStackPos > 0) {
                handlerStackPos--;
            } else {
                backwardsComplete = true;
            }
            if(delivering){ // delivering message
                return; // the running deliver() loop picks it up
            }
            deliver();
        }
    }

    /**
     * Current handler pend the msg handling.
     * Before leaving onRx/onTx/onPostRxComplete/onPostTxComplete, if you think the msg is not processed
     * and you want to deliver this msg later, you should call msgCtx.pend().
     * Otherwise, you have to invoke done() to finish the msg processing, or else trx will wait(blocked) there forever.
     * After invoking msgCtx.pend(), you must invoke msgCtx.post()/msgCtx.done() in another thread when you finished
     * msg processing, or else trx will wait there forever and never recover.
     */
    public void pend(ITrxHandler handler) {
        synchronized (this) {
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler != handler) {
                return; // Error! pending a message that not for current handler.
            }
            if (hsh.finished) {
                throw new RuntimeException("the handler has already finished: " + hsh.name + "  @  " + this);
            }
            // Which flag is set decides where deliver() stops: pending only stops after a forward
            // callback, pendingInBackwards stops right after a backward callback.
            if (backwards) {
                hsh.pendingInBackwards = true;
            } else {
                hsh.pending = true;
            }
        }
    }

    /**
     * Runs handler callbacks until the stack is unwound or a handler pends. Callbacks move the
     * position through post()/done(), which only mark state while delivering is true. Example with
     * three slots, each posting: onTx on 0, 1, 2, then slot 2 calls done(); the backward callbacks
     * run on 2, 1, 0, and each slot's done() moves down until backwardsComplete.
     */
    void deliver() {
        HandlerStateHolder handlerState;
        ITrxHandler trxHandler;
        Object msg;

        delivering = true;
        while (backwardsComplete == false) {
            handlerState = handlerStateStack[handlerStackPos];
            trxHandler = handlerState.trxHandler;
            msg = handlerState.inputMsg;
            if (backwards) {
                msg = handlerState.outputMsg;
                // Skipped slots get no completion callback and are finished here on their behalf.
                if (handlerState.skipped) {
                    done(trxHandler);
                } else {
                    try {
                        if (txMsg) {
                            trxHandler.onPostTxComplete(this, handlerState.inputMsg, msg);
                        } else {
                            trxHandler.onPostRxComplete(this, handlerState.inputMsg, msg);
                        }
                    } catch (Throwable throwable) {
                        // An exception from a callback goes to the handler; the slot state checks
                        // below still require that it posted, pended or finished.
                        trxHandler.onException(this, throwable);
                    }
                }
                if (handlerState.pendingInBackwards) {
                    break;
                }
            } else {
                try {
                    if (txMsg) {
                        trxHandler.onTx(this, msg);
                    } else {
                        trxHandler.onRx(this, msg);
                    }
                } catch (Throwable throwable) {
                    trxHandler.onException(this, throwable);
                }
            }
            // The finished check comes first, because in the backwards phase posted is still true
            // from the forward phase and would otherwise hide a missing done().
            if (handlerState.finished) {
                continue;
            }
            if (!backwards && handlerState.posted) {
                continue;
            }
            if (handlerState.pending) {
                break;
            }
            // A callback that returns without post, pend or done would leave the message stuck, so
            // this fails loudly instead.
            throw new RuntimeException("The handler did NOT handle the message by " +
                    "calling msgCtx.post() or  msgCtx.pend() or msgCtx.done():" +
                    " <" + handlerState.name + "@" + trxHandler.hashCode() + ">" +
                    "  " + this + "  #"+Thread.currentThread().getId());
        }
        // This point is also reached after a pend break; a later post()/done() from another thread
        // calls deliver() again.
        delivering = false;
        if (backwardsComplete) {
            // Recycling happens only once the unwinding is complete; a close that was deferred
            // while messages were in flight is finished afterwards.
            trxChain.recycleMsgCtx(this);
            if (trxChain.pendingCloseRequest) {
                trxChain.close(false);
            }
        }
    }

    ITrxHandler getCurrent() {
        synchronized (this) {
            return handlerStateStack[handlerStackPos].trxHandler;
        }
    }

    public boolean isCurrent(ITrxHandler handler) {
        synchronized (this) {
            return handlerStateStack[handlerStackPos].trxHandler == handler;
        }
    }

    /**
     * Get a tag value that associate with the msgCtx. This tag value allows handlers
     * share their information through msgCtx.
     *
     * @param key the key of the tag value.
     * @return the tag value.
     */
    public synchronized Object getTag(Object key) {
        return this.tags != null ? this.tags.get(key) : null;
    }

    /**
     * Set a tag value that associate with the msgCtx. This tag value allows handlers
     * share their information through msgCtx.
     *
     * @param key the key of the tag value.
     * @param tag tag value.
     */
    public synchronized Object setTag(Object key, Object tag) {
        if (this.tags == null) {
            this.tags = new HashMap<>();
        }
        return this.tags.put(key, tag);
    }

    /**
     * The per-slot tag and tagValue can be read and written only by the current handler; any other
     * caller gets null/0 or false.
     */
    public Object getTag(ITrxHandler handler) {
        synchronized (this) {
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler == handler) {
                return hsh.tag;
            }
        }
        return null;
    }

    public boolean setTag(ITrxHandler handler, Object tag) {
        synchronized (this) {
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler == handler) {
                hsh.tag = tag;
                return true;
            }
        }
        return false;
    }

    public int getTagValue(ITrxHandler handler) {
        synchronized (this) {
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler == handler) {
                return hsh.tagValue;
            }
        }
        return 0;
    }

    public boolean setTagValue(ITrxHandler handler, int tagValue) {
        synchronized (this) {
            HandlerStateHolder hsh = handlerStateStack[handlerStackPos];
            if (hsh.trxHandler == handler) {
                hsh.tagValue = tagValue;
                return true;
            }
        }
        return false;
    }


    /**
     * Lists every slot in the array, including unused ones beyond handlerStackSize.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(txMsg?"Tx[":"Rx[").append(handlerStackPos).append("]");
        if( backwards ){ sb.append("<backwards>"); }
        if( backwardsComplete ){ sb.append("<Complete>"); }
        sb.append("@").append(hashCode()).append(": ");
        int idx = 0;
        for(HandlerStateHolder hsh : handlerStateStack){
            sb.append("[").append(idx++).append("]");
            sb.append("<").append(hsh.name).append("@").append(hsh.trxHandler!=null?hsh.trxHandler.hashCode():0).append(">{");
            sb.append("-");
            if (hsh.pending)            sb.append("pending-");
            if (hsh.posted)             sb.append("posted-");
            if (hsh.skipped)            sb.append("skipped-");
            if (hsh.pendingInBackwards) sb.append("pendingInBackwards-");
            if (hsh.finished)           sb.append("finished-");
            sb.append("}, ");
        }
        return sb.toString();
    }

    static class HandlerStateHolder {
        boolean posted;
        boolean finished;
        boolean pending;
        boolean pendingInBackwards;
        boolean skipped;
        Object tag;
        int tagValue;
        Object outputMsg;
        Object inputMsg;

        public String name;
        ITrxHandler trxHandler;
        /**
         * reset() does not clear timeToExpire.
         */
        public long timeToExpire = 0;

        public void reset() {
            finished = posted = pending = pendingInBackwards = skipped = false;
            tag = null;
            tagValue = 0;
            inputMsg = outputMsg = null;
            name = null;
            trxHandler = null;
        }
    }
}
