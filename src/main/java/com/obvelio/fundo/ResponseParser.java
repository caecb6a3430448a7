/*
 * Base for turning response packets into a ResponseType: Request calls parse on each received
 * packet and once when the command is done, and a subclass reports its result through the four
 * final helpers. Each helper forwards to the caller's callback only while the owning
 * RequestBuilder is still associated, so subclasses need no check of their own.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.Pkt;

import java.util.List;

/**
 *
 * <pre>
 *     desc   : 响应解析基类
 * </pre>
 *
 */
abstract class ResponseParser<ResponseType> {
    final private RequestBuilder mRequestBuilder;
    /**
     * Defaults to true; Request.enqueue overwrites it before sending, always for the receive
     * parser and only when the option was set for the done parser.
     */
    boolean doParse = true;
    ResponseParser(RequestBuilder requestBuilder) { mRequestBuilder = requestBuilder; }
    /**
     * Request passes the command's response list and the latest packet on receive, and the full
     * packet list with a null last argument on done.
     */
    abstract void parse(Callback<ResponseType> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, Pkt deviceLogoPkt);
    protected final void onReceive(Callback<ResponseType> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, Pkt lastPkt, ResponseType responseType) {
        if (mRequestBuilder.stillAssociated()) {
            callback.onReceive(leDevice, conn, cmd, pkts, lastPkt, responseType);
        }
    }
    protected final void onDone(Callback<ResponseType> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, ResponseType responseType) {
        if (mRequestBuilder.stillAssociated()) {
            callback.onDone(leDevice, conn, cmd, pkts, responseType);
        }
    }
    protected final void onUnsupported(Callback<ResponseType> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts) {
        if (mRequestBuilder.stillAssociated()) {
            callback.onUnsupported(leDevice, conn, cmd, pkts);
        }
    }
    protected final void onFailure(Callback<ResponseType> callback, BluetoothLeDevice leDevice, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable) {
        if (mRequestBuilder.stillAssociated()) {
            callback.onFailure(leDevice, conn, cmd, throwable);
        }
    }
}
