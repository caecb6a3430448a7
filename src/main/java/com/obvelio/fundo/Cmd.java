/*
 * Base for a command queued on a Conn. It carries a listener for send, receive, done and failure
 * events, a flag saying whether those events go to the main thread, and a status field. Subclasses
 * supply priority handling and cancellation.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.pkt.Pkt;

import java.util.List;

public abstract class Cmd {

    protected Listener mListener;
    protected boolean callbackOnMainThread;
    /**
     * Public and mutable, starting at INIT; nothing in this class moves it to SENT or END.
     */
    public Status status = Status.INIT;

    public interface Listener {

        void onSent(Conn conn, Cmd cmd, boolean atTheEnd);

        void onReceive(Conn conn, Cmd cmd, Pkt pkt);

        void onPreSend(Conn conn, Cmd cmd);

        void onDone(Conn conn, Cmd cmd, List<Pkt> pkts);

        void onFailure(Conn conn, Cmd cmd, Throwable throwable);

    }

    public abstract void setPriority(int priority);
    public abstract void cancel();
    public void setListener(final Listener listener) {
        this.mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }
    public void setCallbackOnMainThread(boolean callbackOnMainThread) {
        this.callbackOnMainThread = callbackOnMainThread;
    }
    public boolean callbackOnMainThread() {
        return callbackOnMainThread;
    }

    public enum Status{INIT, SENT, END}
}
