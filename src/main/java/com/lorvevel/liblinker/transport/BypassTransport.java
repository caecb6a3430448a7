/*
 * Passes data through without framing: outgoing bytes are cut into fixed-size chunks, and each
 * incoming array is queued as one packet.
 */
package com.lorvevel.liblinker.transport;

import java.util.Arrays;

public class BypassTransport extends AbstractTransport {
    @Override
    public boolean parseTxDataToPacket(byte[] a_rTxData, int max_packet_len) {
        // For 1000 bytes and max_packet_len 300, packetCount is 3 and lastLen is 100, which gives
        // packets of 300, 300, 300 and 100 bytes; a max_packet_len of 0 throws ArithmeticException
        // here.
        int packetCount = a_rTxData.length / max_packet_len;
        int lastLen = a_rTxData.length % max_packet_len;
        int readIndex = 0;

        for (int i = 0; i < packetCount; ++i) {
            int nextReadIndex = readIndex + max_packet_len;
            byte[] txRawData = Arrays.copyOfRange(a_rTxData, readIndex, nextReadIndex);
            addTxPacketQueue(txRawData);

            readIndex = nextReadIndex;
        }
        if (lastLen != 0) {
            byte[] txRawData = Arrays.copyOfRange(a_rTxData, readIndex, readIndex + lastLen);
            addTxPacketQueue(txRawData);
        }

        return true;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] a_rData) {
        addRxPacketQueue(a_rData);
        return true;
    }
}
