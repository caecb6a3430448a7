/*
 * Abstract per-request result receiver using this package's own Conn and Cmd types, so it pairs
 * with commands posted through that Conn interface. Only onDone, onUnsupported and onFailure must
 * be implemented; the three send and receive hooks are empty defaults.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.Pkt;

import java.util.List;

/**
 * Same contract as Callback, but typed to this package's Conn and Cmd rather than the
 * com.valbelia.bluetooth.conn ones.
 */
public abstract class CallbackMtk<ResponseType> {

	public abstract void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pkts, ResponseType response);

    public abstract void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pkts);

    public abstract void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable throwable);

	public void onPreSend(BluetoothLeDevice device, Conn conn, Cmd cmd, Pkt pkt) {}

	public void onSent(BluetoothLeDevice device, Conn conn, Cmd cmd, Pkt pkt, boolean sent) {}

	public void onReceive(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pkts, Pkt newPkt, ResponseType partialResponse) {}

}
