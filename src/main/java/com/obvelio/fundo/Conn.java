/*
 * Posts a command built from a Pkt or raw bytes and returns it, or posts a ready Cmd.
 */
package com.obvelio.fundo;

import com.valbelia.bluetooth.pkt.Pkt;

public interface Conn {

    Cmd postCmd(Pkt pkt);
    Cmd postCmd(byte[] raw);
    void postCmd(Cmd cmd);

}
