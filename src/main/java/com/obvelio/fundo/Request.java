/*
 * Turns a FunDo or MTK packet plus chained options into a connection command, sends it, and relays
 * the command's lifecycle events to a caller callback. Callers set options through the fluent
 * setters, which only store values, then call enqueue or enqueueMtk, which read them at that
 * moment. enqueue picks its target in order: an explicit connection, then an explicit device, then
 * the device the manager reports as connected. Each relayed event is dropped once the owning
 * RequestBuilder reports it is no longer associated, and receive and done events pass through the
 * optional parsers when present.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.MtkCmd;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <pre>
 *     desc   : 指令请求类
 * </pre>
 *
 */
public class Request<ResponseType> {

    /**
     * The FunDo constructors leave mtkPkt null, and the MTK constructor leaves this packet and
     * every parser null; enqueue reads only this packet, enqueueMtk only mtkPkt.
     */
    private final FunDoPkt funDoPkt;
    private final ResponseParser<ResponseType> onReceiveParser;
    private final ResponseParser<ResponseType> onDoneParser;
    /**
     * Optional hook run on command failure before onFailure is reported, and only when a receive
     * parser and a connection are both present.
     */
    private final DealReceiveParseOnFailure<ResponseType> dealReceiveParseOnFailure;
    /**
     * Checked through stillAssociated before events are relayed; when it returns false the event
     * is silently dropped.
     */
    private final RequestBuilder mRequestBuilder;
    private final MtkPkt mtkPkt;

    private com.valbelia.bluetooth.conn.Conn conn;
    private BluetoothLeDevice leDevice;
    /**
     * Boxed so that null means unset; enqueue hands this and the next three options to Cmd.Builder
     * unchanged, null included.
     */
    private Boolean waitResponse;
    private Long waitResponseTimeoutMillis;
    private Integer maxRetry;
    private Boolean callbackOnMainThread;
    /**
     * Unlike the builder options, this and doParseOnDone are copied onto the parser objects in
     * enqueue, each with its own rule for null.
     */
    private Boolean doParseOnReceive;
    private Boolean doParseOnDone;
    private Callback<ResponseType> callback;
    private CallbackMtk<ResponseType> callbackMtk;

    Request(RequestBuilder requestBuilder, FunDoPkt.Builder funDoPktBuilder, ResponseParser<ResponseType> onReceiveParser, ResponseParser<ResponseType> onDoneParser) {
        this(requestBuilder, funDoPktBuilder, onReceiveParser, onDoneParser, null);
    }

    /**
     * Builds the FunDo packet from its builder at construction time, then delegates.
     */
    Request(RequestBuilder requestBuilder, FunDoPkt.Builder funDoPktBuilder, ResponseParser<ResponseType> onReceiveParser, ResponseParser<ResponseType> onDoneParser, DealReceiveParseOnFailure<ResponseType> dealReceiveParseOnFailure) {
        this(requestBuilder, funDoPktBuilder.build(), onReceiveParser, onDoneParser, dealReceiveParseOnFailure);
    }

    Request(RequestBuilder requestBuilder, FunDoPkt funDoPkt, ResponseParser<ResponseType> onReceiveParser, ResponseParser<ResponseType> onDoneParser) {
        this(requestBuilder, funDoPkt, onReceiveParser, onDoneParser, null);
    }

    Request(RequestBuilder requestBuilder, FunDoPkt funDoPkt, ResponseParser<ResponseType> onReceiveParser, ResponseParser<ResponseType> onDoneParser, DealReceiveParseOnFailure<ResponseType> dealReceiveParseOnFailure) {
        mRequestBuilder = requestBuilder;
        this.funDoPkt = funDoPkt;
        this.onReceiveParser = onReceiveParser;
        this.onDoneParser = onDoneParser;
        this.dealReceiveParseOnFailure = dealReceiveParseOnFailure;

        this.mtkPkt = null;
    }

    /**
     * MTK requests carry no parsers or failure hook, so their events reach CallbackMtk unparsed
     * with a null response value.
     */
    Request(RequestBuilder requestBuilder, MtkPkt mtkPkt) {
        mRequestBuilder = requestBuilder;
        this.mtkPkt = mtkPkt;

        this.funDoPkt = null;
        this.onReceiveParser = this.onDoneParser = null;
        this.dealReceiveParseOnFailure = null;
    }

    /**
     * A connection set here wins over a device set through the other overload when enqueue picks
     * its target; enqueueMtk ignores it.
     */
    public Request<ResponseType> on(com.valbelia.bluetooth.conn.Conn conn) {
        this.conn = conn;
        return this;
    }

    @Deprecated
    public Request<ResponseType> on(BluetoothLeDevice leDevice) {
        // Used by enqueue only when no connection was set, and by enqueueMtk as the device its
        // callbacks report.
        this.leDevice = leDevice;
        return this;
    }

    public Request<ResponseType> waitResponse(Boolean waitResponse) {
        this.waitResponse = waitResponse;
        return this;
    }

    public Request<ResponseType> waitResponseTimeout(int timeoutMilliSeconds) {
        // Widens to Long, e.g. 5000 becomes 5000L, so both overloads store the same field.
        return waitResponseTimeout(Long.valueOf(timeoutMilliSeconds));
    }

    public Request<ResponseType> waitResponseTimeout(Long timeoutMilliSeconds) {
        waitResponseTimeoutMillis = timeoutMilliSeconds;
        return this;
    }

    public Request<ResponseType> maxRetry(Integer maxRetry) {
        this.maxRetry = maxRetry;
        return this;
    }

    public Request<ResponseType> callbackOnMainThread(Boolean callbackOnMainThread) {
        this.callbackOnMainThread = callbackOnMainThread;
        return this;
    }

    public Request<ResponseType> doParseOnReceive(Boolean doParseOnReceive) {
        this.doParseOnReceive = doParseOnReceive;
        return this;
    }

    public Request<ResponseType> doParseOnDone(Boolean doParseOnDone) {
        this.doParseOnDone = doParseOnDone;
        return this;
    }

    public Request<ResponseType> callback(Callback<ResponseType> callback) {
        this.callback = callback;
        return this;
    }

    public Request<ResponseType> callbackMtk(CallbackMtk<ResponseType> callback) {
        this.callbackMtk = callback;
        return this;
    }

    public void enqueueMtk() {
        // Uses the callback stored by callbackMtk, which may be null; every event is then ignored.
        enqueueMtk(callbackMtk);
    }

    public void enqueueMtk(CallbackMtk<ResponseType> callback) {
        MtkCmd cmd = new MtkCmd(mtkPkt);
        // Resolved once here, so every later event reports this device even if the manager's
        // connected device changes; with neither set it may be null.
        final BluetoothLeDevice finalBluetoothLeDevice = leDevice == null ? KCTBluetoothManager.getInstance().getConnectLeDevice() : leDevice;
        cmd.setCallback(new MtkCmd.Callback(){
            @Override
            public void onReceive(Conn conn, Cmd cmd, Pkt pkt) {
                // The single packet is wrapped in a new one-element list to fit the callback
                // signature, and the parsed response is always null on this path.
                if (callback != null && mRequestBuilder != null && mRequestBuilder.stillAssociated()) {
                    List<Pkt> pkts = new ArrayList<>();
                    pkts.add(pkt);
                    callback.onReceive(finalBluetoothLeDevice, conn, cmd, pkts, pkt, null);
                }
            }

            @Override
            public void onDone(Conn conn, Cmd cmd, List<Pkt> pkts) {
                if (callback != null && mRequestBuilder != null && mRequestBuilder.stillAssociated()) {
                    callback.onDone(finalBluetoothLeDevice, conn, cmd, pkts, null);
                }
            }

            @Override
            public void onFailure(Conn conn, Cmd cmd, Throwable throwable) {
                if (callback != null && mRequestBuilder != null && mRequestBuilder.stillAssociated()) {
                    callback.onFailure(finalBluetoothLeDevice, conn, cmd, throwable);
                }
            }
        });
        // Sent through the manager without a device argument, so the resolved device only labels
        // the callbacks.
        KCTBluetoothManager.getInstance().exec(cmd);
    }

    public com.valbelia.bluetooth.conn.Cmd enqueue() {
        // Returns the built command, or null when no target could be found, in which case no
        // callback fires.
        return enqueue(callback);
    }

    public com.valbelia.bluetooth.conn.Cmd enqueue(Callback<ResponseType> callback) {
        // Options left unset reach the builder as null; the parser flags are applied separately
        // below.
        com.valbelia.bluetooth.conn.Cmd.Builder builder = com.valbelia.bluetooth.conn.Cmd.newBuilder(funDoPkt)
            .waitResponse(waitResponse)
            .waitResponseTimeout(waitResponseTimeoutMillis)
            .maxRetry(maxRetry)
            .callbackOnMainThread(callbackOnMainThread)
        ;

        if (onReceiveParser != null) {
            // The receive parser's flag is always overwritten and an unset option turns parsing
            // off, e.g. never calling doParseOnReceive yields doParse false even though
            // ResponseParser defaults it to true.
            onReceiveParser.doParse = doParseOnReceive == null ? false : doParseOnReceive.booleanValue();
        }
        // The done parser's flag is written only when the option was set; otherwise it keeps its
        // current value, true for a new parser. Both writes change the parser objects themselves
        // before the command is created.
        if (onDoneParser != null && doParseOnDone != null) {
            onDoneParser.doParse = doParseOnDone;
        }

        // Explicit connection first, then explicit device.
        if (conn != null) {
            return enqueue(conn, builder, onReceiveParser, onDoneParser, callback);
        } else if (leDevice != null) {
            return enqueue(leDevice, builder, onReceiveParser, onDoneParser, callback);
        }

        // Falls back to the device the manager reports as connected; when that is null too,
        // nothing is built or sent.
        BluetoothLeDevice bleDevice = KCTBluetoothManager.getInstance().getConnectLeDevice();
        if (bleDevice != null) {
            return enqueue(bleDevice, builder, onReceiveParser, onDoneParser, callback);
        }
        return null;
    }

    /**
     * Builds the command and attaches a callback that forwards each lifecycle event, passing the
     * given device as the device argument of every event.
     */
    private com.valbelia.bluetooth.conn.Cmd genCmd(final BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Cmd.Builder builder, final ResponseParser<ResponseType> onReceiveParser, final ResponseParser<ResponseType> onDoneParser, final Callback<ResponseType> callback) {
        com.valbelia.bluetooth.conn.Cmd cmd = builder.build();
        cmd.setCallback(new com.valbelia.bluetooth.conn.Cmd.Callback() {
            @Override
            public void onPreSend(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd) {
                // Pre-send and sent events bypass the parsers and are gated only on association.
                if (callback != null && mRequestBuilder.stillAssociated()) {
                    callback.onPreSend(leDevice, conn, cmd, cmd.getRequestPkt());
                }
            }

            @Override
            public void onSent(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, boolean success) {
                if (callback != null && mRequestBuilder.stillAssociated()) {
                    callback.onSent(leDevice, conn, cmd, cmd.getRequestPkt(), success);
                }
            }

            @Override
            public void onReceive(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Pkt pkt) {
                if (callback != null) {
                    // With a receive parser, the parser gets the command's response list and the
                    // new packet and decides what to report; its own helpers do the association
                    // check, so none is made here.
                    if (onReceiveParser != null) {
                        onReceiveParser.parse(callback, leDevice, conn, cmd, cmd.getResponse(), pkt);
                    } else if (mRequestBuilder.stillAssociated()) {
                        callback.onReceive(leDevice, conn, cmd, cmd.getResponse(), pkt, null);
                    }
                }
            }

            @Override
            public void onDone(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts) {
                if (callback != null) {
                    if (onDoneParser != null) {
                        // The done parser gets the final packet list and a null last packet.
                        onDoneParser.parse(callback, leDevice, conn, cmd, pkts, null);
                    } else if (mRequestBuilder.stillAssociated()) {
                        callback.onDone(leDevice, conn, cmd, pkts, null);
                    }
                }
            }

            @Override
            public void onFailure(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable) {
                if (callback != null) {
                    // The failure hook runs before the failure is reported and is not itself gated
                    // on association; onFailure below is still delivered afterwards when
                    // associated.
                    if (dealReceiveParseOnFailure != null && onReceiveParser != null && conn != null) {
                        dealReceiveParseOnFailure.deal(onReceiveParser, callback, leDevice, conn, cmd);
                    }
                    if (mRequestBuilder.stillAssociated()) {
                        callback.onFailure(leDevice, conn, cmd, throwable);
                    }
                }
            }
        });
        return cmd;
    }

    private com.valbelia.bluetooth.conn.Cmd enqueue(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd.Builder builder, final ResponseParser<ResponseType> onReceiveParser, final ResponseParser<ResponseType> onDoneParser, final Callback<ResponseType> callback) {
        // The device reported to callbacks comes from the connection, and the command is posted
        // directly on it.
        com.valbelia.bluetooth.conn.Cmd cmd = genCmd(conn.getLeDevice(), builder, onReceiveParser, onDoneParser, callback);
        conn.postCmd(cmd);
        return cmd;
    }

    private com.valbelia.bluetooth.conn.Cmd enqueue(BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Cmd.Builder builder, final ResponseParser<ResponseType> onReceiveParser, final ResponseParser<ResponseType> onDoneParser, final Callback<ResponseType> callback) {
        com.valbelia.bluetooth.conn.Cmd cmd = genCmd(leDevice, builder, onReceiveParser, onDoneParser, callback);
        // When the manager refuses the command, a pre-send and a failure event are synthesized
        // with a null connection, so callers still see the usual pair; unlike relayed events,
        // these are not gated on association.
        if (!KCTBluetoothManager.getInstance().exec(leDevice, cmd)) {
            // exec 返回 false，意味着没有执行发送动作
            if (callback != null) {
                callback.onPreSend(leDevice, null, cmd, cmd.getRequestPkt());
                callback.onFailure(leDevice, null, cmd, new IOException("a2d failure! see the log to view more information."));
            }
        }
        // The command is returned even when sending was refused.
        return cmd;
    }
}
