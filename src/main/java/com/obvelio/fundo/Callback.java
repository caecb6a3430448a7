/*
 * Abstract receiver for one request's outcome, parameterized by the parsed response type and typed
 * to the com.valbelia.bluetooth.conn Conn and Cmd. Subclasses must handle completion, unsupported
 * and failure. The send and receive hooks default to doing nothing, so overriding them is
 * optional.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.Pkt;

import java.util.List;

public abstract class Callback<ResponseType> {

	public abstract void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, ResponseType response);

    public abstract void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts);

    public abstract void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable);

	public void onPreSend(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Pkt pkt) {}

	public void onSent(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Pkt pkt, boolean sent) {}

	public void onReceive(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, Pkt newPkt, ResponseType partialResponse) {}

}
