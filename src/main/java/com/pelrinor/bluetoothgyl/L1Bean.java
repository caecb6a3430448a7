/*
 * Builds the L1 head by letting FunDoPkt's builder assemble a whole packet from the L2's fields
 * and keeping only its first LEN_L1_HEAD bytes.
 */
package com.pelrinor.bluetoothgyl;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.Arrays;

/**
 * Packs the 8-byte L1 head { mark, syn, len_of_l2[2], checksum[2], seq[2] } that goes before an L2
 * made by L2Bean, as FunDoPkt lays it out.
 */
public class L1Bean {

    /**
     * @param rsp 1: the packet answers one of the watch (response flag)
     * @param ok  1: the OK flag
     */
    public byte[] L1Pack(int rsp, int ok, int seq, byte[] l2) {
        // The value is everything after the LEN_L2_HEAD bytes, and l2[0] and l2[2] are read as cmd
        // and key masked to 0..255, so l2 must be at least that long.
        byte[] value = Arrays.copyOfRange(l2, FunDoPkt.LEN_L2_HEAD, l2.length);
        byte[] raw = FunDoPkt.newBuilder().setCmd(l2[0] & 0xFF).setKey(l2[2] & 0xFF).setValue(value)
            .setSeq(seq).setDirection(rsp != 0).setIsOk(ok != 0).getBytes();
        // Only the head is returned; the caller still sends the L2 after it.
        return Arrays.copyOf(raw, FunDoPkt.LEN_L1_HEAD);
    }

    /** The head of a request (a message the watch answers), OK flag set as FunDoPkt sets it. */
    public byte[] MessagePack(int seq, byte[] l2) {
        return L1Pack(0, 1, seq, l2);
    }
}
