/*
 * Frames incoming bytes into packets that end in CR LF or in 0xAA 0x44, and keeps unmatched bytes
 * in a buffer across calls. Outgoing bytes are cut into chunks by size, as the bypass transport
 * does. At most one packet is extracted per parseRxDataToPacket call, so a second complete packet
 * already in the buffer waits for the next call.
 */
package com.lorvevel.liblinker.transport;

import java.util.ArrayList;
import java.util.Arrays;

public class NmeaTransport extends AbstractTransport {

    private ArrayList<Byte> buffer = new ArrayList<Byte>();

    @Override
    public boolean parseTxDataToPacket(byte[] a_rTxData, int max_packet_len) {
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
        // Returns false even though the chunks were queued.
        return false;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] a_rData) {
        for (Byte b: a_rData) {
            buffer.add(b);
        }

        int nmea_len = 0;
        //if data less than 2, the min is crlf
        while (buffer.size() >= 2) {

            // The scan passed 2000 bytes without finding a terminator, so the whole buffer is
            // dropped.
            if (nmea_len > 2000) {
                gLogger.d(TAG, "pattern not found, lenght="+buffer.size()+" > 2000");
                buffer.clear();
                return false;
            }
            // Keeps nmea_len + 1 a valid index; once the scan reaches the last byte without a
            // match, nmea_len is reset to 0 to mark the data as incomplete.
            if (nmea_len < (buffer.size() - 1)) {

                //check end with CR & LF
                if (buffer.get(nmea_len) == 0xD
                        && buffer.get(nmea_len + 1) == 0xA) {
                    // The packet includes both terminator bytes: with CR at index 8, nmea_len
                    // becomes 10.
                    nmea_len += 2;
                    break;
                }
                //check end with 0xAA 0x44
                if (buffer.get(nmea_len) == (byte) 0xAA
                        && buffer.get(nmea_len + 1) == 0x44) {
                    nmea_len += 2;
                    break;
                }
            } else {
                //end pattern not received yet
                nmea_len = 0;
                break;
            }

            nmea_len ++;
        }

        //if nmea_len is 0, it must not be a complete NMEA or Qos command
        if (nmea_len == 0) {
            return false;
        }

        //if found a complete nmea or qos command
        byte p_data[] = new byte[nmea_len];

        for (int i = 0; i < nmea_len; ++i) {
            p_data[i] = buffer.get(0);
            buffer.remove(0);
        }

        addRxPacketQueue(p_data);
        return true;
    }
}
