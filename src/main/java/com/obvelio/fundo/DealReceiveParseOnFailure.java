/*
 * Package-private base whose subclasses implement deal to handle a response through a
 * ResponseParser and a Callback for the given device, connection and command. Each instance keeps
 * the RequestBuilder passed in.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

abstract class DealReceiveParseOnFailure<ResponseType> {

    private final RequestBuilder mRequestBuilder;

    DealReceiveParseOnFailure(RequestBuilder requestBuilder) {
        this.mRequestBuilder = requestBuilder;
    }

    abstract void deal(ResponseParser<ResponseType> responseParser, Callback<ResponseType> callback, BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd);

}
