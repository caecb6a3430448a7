/*
 * Lets FunDoPkt's builder encode the whole packet, then cuts off its L1 head, so the L2 bytes
 * always match FunDoPkt's own layout.
 */
package com.pelrinor.bluetoothgyl;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.Arrays;

/**
 * Packs the L2 part of a watch packet, { cmd, L2 version, key, len_of_value[2], value }: the
 * packet of FunDoPkt without its 8-byte L1 head.
 */
public class L2Bean {

    /** value may be null (no value). */
    public byte[] L2Pack(byte cmd, byte key, byte[] value) {
        // The & 0xFF widens a byte such as (byte) 0x90, which is -112, to 144 instead of a
        // negative int.
        byte[] raw = FunDoPkt.newBuilder().setCmd(cmd & 0xFF).setKey(key & 0xFF).setValue(value).getBytes();
        return Arrays.copyOfRange(raw, FunDoPkt.LEN_L1_HEAD, raw.length);
    }
}
