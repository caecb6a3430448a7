/*
 * Holds a request Pkt with its settings for response wait, timeouts, retry, priority and
 * long-packet splitting, and gathers the response packets it receives. Every constructor and the
 * Builder lead to the last full constructor, where a null argument means "use the default". For
 * each run, prepareToExec resets the state, the partial and complete packets are stored through
 * setIncompleteResponsePkt and appendResponsePkt, and isDone decides from them whether the run is
 * finished. The event hooks pass progress to the listener. The object monitor guards priority and
 * mConn, so a priority change can notify the current Conn.
 */
package com.valbelia.bluetooth.conn;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.Pkt;

import java.util.ArrayList;
import java.util.List;

public class Cmd extends com.obvelio.fundo.Cmd {

    /**
     * Default for maxRetry when no value is given.
     */
    private final static int RETRY = 1;

    private final boolean waitResponse;
    private final int maxRetry;
    private int retry;
    private int priority;
    /**
     * Stored and returned for package code only; Cmd never reads it itself.
     */
    private long shipCounter;
    private final Pkt requestPkt;
    /**
     * Holds a partial response. appendResponsePkt clears it and prepareToExec resets it.
     */
    private Pkt incompleteResponsePkt;
    private final List<Pkt> responsePkt = new ArrayList<>();
    private Runnable mTimer;
    /**
     * Starts equal to waitResponse. After each append it takes the newest packet's hasNextPkt(),
     * which isDone uses.
     */
    private boolean hasNextPkt;
    private Conn mConn;
    /**
     * Stays false unless the constructor is given a non-null value.
     */
    private boolean allowSplitLongPkt;

    /**
     * Each setting stays null unless its setter is called. build() passes those nulls on, so the
     * constructor applies its defaults.
     */
    public static class Builder {
        private Pkt pkt;
        private Boolean waitResponse;
        private Long waitResponseTimeoutMillis;
        private Integer maxRetry;
        private Integer priority;
        private Boolean callbackOnMainThread;
        private Listener listener;
        private Boolean allowSplitLongPkt;


        /**
         * The packet is built here, when the Builder is created, not later in build().
         */
        public Builder(FunDoPkt.Builder pkt) {
            this(pkt.build());
        }

        public Builder(FunDoPkt pkt) {
            this.pkt = pkt;
        }

        public Builder(Pkt pkt) {
            this.pkt = pkt;
        }

        /**
         * Pkt.Factory.valueOf turns the raw bytes into a Pkt.
         */
        public Builder(byte[] pkt) {
            this(Pkt.Factory.valueOf(pkt));
        }

        public Builder waitResponse(Boolean waitResponse) {
            this.waitResponse = waitResponse;
            return this;
        }

        public Builder waitResponseTimeout(Long waitResponseTimeoutMillis) {
            this.waitResponseTimeoutMillis = waitResponseTimeoutMillis;
            return this;
        }

        public Builder maxRetry(Integer maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public Builder callbackOnMainThread(Boolean callbackOnMainThread) {
            this.callbackOnMainThread = callbackOnMainThread;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets the same field as listener(), so whichever of the two is called last is used.
         */
        public Builder callback(Callback listener) {
            this.listener = listener;
            return this;
        }

        public Builder allowSplitLongPkt(Boolean allowSplitLongPkt) {
            this.allowSplitLongPkt = allowSplitLongPkt;
            return this;
        }

        public Cmd build() {
            return new Cmd(pkt, waitResponse, waitResponseTimeoutMillis, maxRetry, callbackOnMainThread, priority, listener, allowSplitLongPkt);
        }
    }

    /**
     * Each override checks that the generic fundo Conn and Cmd are this package's types, casts
     * them and calls the typed no-op hook. An event with any other type is dropped.
     */
    public abstract static class Callback implements Cmd.Listener {
        @Override
        public void onPreSend(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd) {
            if (conn instanceof Conn && cmd instanceof Cmd) {
                onPreSend((Conn) conn, (Cmd) cmd);
            }
        }

        @Override
        public void onSent(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, boolean isRetransmit) {
            if (conn instanceof Conn && cmd instanceof Cmd) {
                onSent((Conn) conn, (Cmd) cmd, isRetransmit);
            }
        }

        @Override
        public void onReceive(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, Pkt pkt) {
            if (conn instanceof Conn && cmd instanceof Cmd) {
                onReceive((Conn) conn, (Cmd) cmd, pkt);
            }
        }

        @Override
        public void onDone(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, List<Pkt> responsePkt) {
            if (conn instanceof Conn && cmd instanceof Cmd) {
                onDone((Conn) conn, (Cmd) cmd, responsePkt);
            }
        }

        @Override
        public void onFailure(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, Throwable err) {
            // This check also lets a null conn through, which instanceof alone would reject. The
            // typed hook then gets null as conn.
            if ((conn instanceof Conn || conn == null) && cmd instanceof Cmd) {
                onFailure((Conn) conn, (Cmd) cmd, err);
            }
        }

        /**
         * Subclasses override only the hooks they need; each default does nothing.
         */
        public void onPreSend(Conn conn, Cmd cmd) {
        }

        public void onSent(Conn conn, Cmd cmd, boolean isRetransmit) {
        }

        public void onReceive(Conn conn, Cmd cmd, Pkt pkt) {
        }

        public void onDone(Conn conn, Cmd cmd, List<Pkt> responsePkt) {
        }

        public void onFailure(Conn conn, Cmd cmd, Throwable err) {
        }
    }

    public Cmd(byte[] pkt, Listener listener) {
        this(pkt, (Boolean) null, (Long) null, listener);
    }

    public Cmd(byte[] pkt, Boolean waitResponse, Listener listener) {
        this(pkt, waitResponse, (Long) null, listener);
    }

    public Cmd(byte[] pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Listener listener) {
        this(pkt, waitResponse, waitResponseTimeoutMillis, null, listener);
    }

    /**
     * Waiting for a response is set to true here, which matches the null default.
     */
    public Cmd(FunDoPkt.Builder pkt, Listener listener) {
        this(pkt, true, listener);
    }

    public Cmd(FunDoPkt.Builder pkt, Boolean waitResponse, Listener listener) {
        this(pkt, waitResponse, null, listener);
    }

    public Cmd(FunDoPkt.Builder pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Listener listener) {
        this(pkt.build(), waitResponse, waitResponseTimeoutMillis, listener);
    }

    public Cmd(FunDoPkt pkt, Listener listener) {
        this(pkt, true, listener);
    }

    public Cmd(Pkt pkt, Boolean waitResponse, Listener listener) {
        this(pkt, waitResponse, null, listener);
    }

    public Cmd(Pkt pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Listener listener) {
        this(pkt, waitResponse, waitResponseTimeoutMillis, null, listener);
    }

    public Cmd(byte[] pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Integer maxRetry, Listener listener) {
        this(Pkt.Factory.valueOf(pkt), waitResponse, waitResponseTimeoutMillis, maxRetry, listener);
    }

    public Cmd(FunDoPkt.Builder pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Integer maxRetry, Listener listener) {
        this(pkt.build(), waitResponse, waitResponseTimeoutMillis, maxRetry, listener);
    }

    public Cmd(Pkt pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Integer maxRetry, Listener listener) {
        this(pkt, waitResponse, waitResponseTimeoutMillis, maxRetry, null, null, listener);
    }

    public Cmd(Pkt pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Integer maxRetry, Boolean callbackOnMainThread, Integer priority, Listener listener) {
        this(pkt, waitResponse, waitResponseTimeoutMillis, maxRetry, callbackOnMainThread, priority, listener, null);
    }

    public Cmd(Pkt pkt, Boolean waitResponse, Long waitResponseTimeoutMillis, Integer maxRetry, Boolean callbackOnMainThread, Integer priority, Listener listener, Boolean allowSplitLongPkt) {
        this.requestPkt = pkt;
        // A null value means the command waits for a response.
        this.waitResponse = waitResponse == null ? true : waitResponse;
        this.writeTimeoutMillis = WRITE_TIMEOUT;
        // The timeout is chosen in this order: the argument, then the packet's
        // waitResponseTimeout(), then WAIT_RESPONSE_TIMEOUT. For example, a null argument and a
        // packet that returns null give 3000 ms.
        if (waitResponseTimeoutMillis == null) {
            waitResponseTimeoutMillis = this.requestPkt.waitResponseTimeout();
        }
        this.waitResponseTimeoutMillis = waitResponseTimeoutMillis == null ? WAIT_RESPONSE_TIMEOUT : waitResponseTimeoutMillis;

        // A command that waits starts out expecting more packets. So isDone stays false until a
        // packet with no next part is appended.
        this.hasNextPkt = this.waitResponse;

        this.mListener = listener;
        this.maxRetry = maxRetry == null ? RETRY : maxRetry;
        // Callbacks run on the main thread unless false is passed.
        this.callbackOnMainThread = callbackOnMainThread != null ? callbackOnMainThread : true;
        // If null is passed, priority keeps its default of 0.
        if (priority != null) {
            this.priority = priority;
        }
        if (allowSplitLongPkt != null) {
            this.allowSplitLongPkt = allowSplitLongPkt;
        }
    }


    /**
     * Both timeouts are in milliseconds, so 3 * 1000 is three seconds.
     */
    final private static long WRITE_TIMEOUT = 3 * 1000;
    final private static long WAIT_RESPONSE_TIMEOUT = 3 * 1000;

    final long waitResponseTimeoutMillis;
    final long writeTimeoutMillis;

    /**
     * Only accepts a Callback, while getCallback returns any Listener set by the constructor.
     */
    public void setCallback(Callback callback) {
        this.mListener = callback;
    }

    public Listener getCallback() {
        return mListener;
    }

    /**
     * @return 该命令是否需要等待回复
     */
    public boolean waitResponse() {
        return waitResponse;
    }

    /**
     * 发送包
     */
    public Pkt getRequestPkt() {
        return requestPkt;
    }

    public byte[] getRequestBytes() {
        return this.requestPkt.getBytes();
    }

    /**
     * Sets the status to INIT and drops all collected response data so a new run starts empty. It
     * leaves retry and hasNextPkt as they are.
     */
    public void prepareToExec() {
        this.status = Status.INIT;
        this.incompleteResponsePkt = null;
        responsePkt.clear();
    }

    public void setTimer(Runnable timer) {
        mTimer = timer;
    }

    /**
     * @return 超时定时器
     */
    public Runnable getTimer() {
        return mTimer;
    }

    /**
     * 重置重传次数
     */
    public void resetRetry() {
        retry = 0;
    }

    /**
     * @return 重传次数加1
     */
    public int incrementAndGetRetry() {
        // Pre-increment, so the first call after resetRetry returns 1.
        return ++retry;
    }

    /**
     * @return 最大允许重传次数
     */
    public int getMaxRetry() {
        return maxRetry;
    }

    public boolean isAllowSplitLongPkt() {
        return allowSplitLongPkt;
    }


    /**
     * 确认该命令包是否是该回复包的命令
     */
    public boolean isResponseBy(Pkt responsePkt) {
        // The packet itself decides whether it matches the response.
        return requestPkt.isResponseBy(responsePkt);
    }

    void setIncompleteResponsePkt(Pkt incompleteResponsePkt) {
        this.incompleteResponsePkt = incompleteResponsePkt;
    }

    Pkt getIncompleteResponsePkt() {
        return incompleteResponsePkt;
    }

    /**
     * 添加回复包
     */
    public void appendResponsePkt(Pkt pkt) {
        // Clears the partial packet because the complete pkt replaces it. hasNextPkt follows only
        // the newest packet. For example, parts flagged true, true, false finish the command after
        // the third part.
        this.incompleteResponsePkt = null;
        hasNextPkt = pkt.hasNextPkt();
        responsePkt.add(pkt);
    }

    /**
     * True if any partial or complete response data has arrived since the last prepareToExec.
     */
    boolean alreadyReceivedResponseData() {
        if (incompleteResponsePkt != null) {
            return true;
        }
        if (!responsePkt.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * @return 是否已经完成
     */
    public boolean isDone() {
        // If the command waits and the request needs a response, it is done once the last appended
        // packet says no more follow. In every other case it is done once status is SENT or any
        // state declared after SENT.
        if (waitResponse) {
            if (requestPkt.needResponse()) {
                return !hasNextPkt;
            } else {
                return status.ordinal() >= Status.SENT.ordinal();
            }
        } else {
            return status.ordinal() >= Status.SENT.ordinal();
        }
    }

    public List<Pkt> getResponse() {
        // Returns the live list, not a copy. Later appends and prepareToExec change what callers
        // see.
        return responsePkt;
    }

    void setConn(Conn conn) {
        // Uses the same monitor as getConn, setPriority and getPriority.
        synchronized (this) {
            mConn = conn;
        }
    }

    public Conn getConn() {
        synchronized (this) {
            return mConn;
        }
    }

    @Override
    public void cancel() {
        // Without a Conn there is nothing to cancel, so the call does nothing.
        Conn conn = getConn();
        if (conn == null) {
            return;
        }
        conn.cancel(this);
    }

    @Override
    public void setPriority(int priority) {
        // The Conn is read inside the lock but notified outside it, so cmdPriorityChanged runs
        // without holding this command's monitor. If the value is unchanged or there is no Conn,
        // no notification is sent.
        Conn toNotice = null;
        synchronized (this) {

            if (priority != this.priority) {
                this.priority = priority;

                if (mConn != null) {
                    toNotice = mConn;
                }
            }
        }
        if (toNotice != null) {
            toNotice.cmdPriorityChanged(this);
        }
    }

    public int getPriority() {
        synchronized (this) {
            return priority;
        }
    }

    void setShipCounter(long counter) {
        // Not synchronized, unlike priority and mConn.
        shipCounter = counter;
    }

    long getShipCounter() {
        return shipCounter;
    }

    /**
     * Each event hook forwards to the listener only when one is set.
     */
    void onPreSend(Conn conn) {
        if (mListener != null) {
            mListener.onPreSend(conn, this);
        }
    }

    void onSent(Conn conn) {
        if (mListener != null) {
            // isRetransmit is true when retry is not 0, meaning incrementAndGetRetry has run since
            // the last resetRetry.
            mListener.onSent(conn, this, retry != 0);
        }
    }

    void onReceive(Conn conn, Pkt pkt) {
        if (mListener != null) {
            mListener.onReceive(conn, this, pkt);
        }
    }

    void onDone(Conn conn) {
        if (mListener != null) {
            // Passes the live response list itself.
            mListener.onDone(conn, this, responsePkt);
        }
    }

    void onFailure(Conn conn, Throwable err) {
        if (mListener != null) {
            mListener.onFailure(conn, this, err);
        }
    }

    /**
     * Each static factory calls the Builder constructor with the matching type.
     */
    public static Builder newBuilder(FunDoPkt.Builder pkt) {
        return new Builder(pkt);
    }

    public static Builder newBuilder(FunDoPkt pkt) {
        return new Builder(pkt);
    }

    public static Builder newBuilder(Pkt pkt) {
        return new Builder(pkt);
    }

    public static Builder newBuilder(byte[] pkt) {
        return new Builder(pkt);
    }
}
