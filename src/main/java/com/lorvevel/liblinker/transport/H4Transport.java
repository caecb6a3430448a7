package com.lorvevel.liblinker.transport;

import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splits outgoing data like BypassTransport and reassembles received bytes by the leading
 * indicator byte: 4 is an HCI event, 2 is ACL, and 5, 21 or 7 use the RACE layout.
 */
public class H4Transport extends AbstractTransport {

    /**
     * Holds bytes across calls until a complete packet has arrived.
     */
    private ArrayList<Byte> mByteBuffer = new ArrayList<Byte>();

    public H4Transport() {
        TAG = "H4Transport";
    }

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

        return true;
    }

    @Override
    public boolean parseRxDataToPacket(byte[] a_rData) {
        for (Byte b: a_rData) {
            mByteBuffer.add(b);
        }

        //true once at least one packet has been parsed in this call
        boolean isParsed = false;

        //if data is less 2, the min should be indicate_type & event
        while (mByteBuffer.size() >= 2) {
            // A parser returning false either needs more bytes or has dropped one noise byte; the
            // loop stops when it needs more bytes, so leftover bytes wait for the next call, and
            // goes on with the remaining bytes after a dropped noise byte.
            int sizeBefore = mByteBuffer.size();
            if (mByteBuffer.get(0) == 4) {
                if (!parseHciEvent())
                    if (mByteBuffer.size() == sizeBefore) break; else continue;
            } else if (mByteBuffer.get(0) == 2) {
                if (!parseAcl())
                    if (mByteBuffer.size() == sizeBefore) break; else continue;
            } else if (mByteBuffer.get(0) == 5) {
                if (!parseRace())
                    if (mByteBuffer.size() == sizeBefore) break; else continue;
            } else if (mByteBuffer.get(0) == 21) {
                if (!parseRace())
                    if (mByteBuffer.size() == sizeBefore) break; else continue;
            } else if (mByteBuffer.get(0) == 7) {
                if (!parseRace())
                    if (mByteBuffer.size() == sizeBefore) break; else continue;
            } else {
                //we do not know any, remove it
                mByteBuffer.remove(0);
                // Unknown indicators are discarded one byte at a time until a known one starts the
                // buffer.
                continue;
            }
            isParsed = true;
        }

        return isParsed;
    }

    boolean parseHciEvent(){

        if (mByteBuffer.size() > 1) {
            //not a valid event code ==> noise?
            byte eventCode = mByteBuffer.get(1);
            // Only event codes 0xFF, 0x0E and 0x0F are accepted after indicator 4.
            if (eventCode != (byte) 0xFF
                    && eventCode != 0x0E
                    && eventCode != 0x0F) {
                gLogger.e(TAG, "<<Noise?>> parsing_hci_event");
                //remove impossible event type
                mByteBuffer.remove(0);
                return false;
            }
        }

        //header = header + event + length
        if (mByteBuffer.size() < 3){
            return false;
        }

        // Total length is indicator, event code and length byte plus the body, e.g. length byte
        // 0x06 gives 9 bytes.
        int event_body_len = (mByteBuffer.get(2) & 0xFF) + 3;

        //not enough data for header + body
        if (mByteBuffer.size() < event_body_len) {
            //not handle, since it can't be determined whether is real or noise
            return false;
        }

        byte p_data[] = new byte[event_body_len];

        for (int i = 0; i < event_body_len; ++i) {
            p_data[i] = mByteBuffer.get(0);
            mByteBuffer.remove(0);
        }

        addRxPacketQueue(p_data);

        return true;
    }

    boolean parseAcl() {

        if (mByteBuffer.size() > 2) {
            // Bytes 1 and 2 must be 0x00 and 0x0F; anything else drops the indicator as noise.
            if (mByteBuffer.get(1) != 0x0 || mByteBuffer.get(2) != 0xF) {
                gLogger.e(TAG, "<<Noise?>> parsing_acl");
                //remove impossible event type
                mByteBuffer.remove(0);
                return false;
            }
        }

        //header = header + handle + length (5 bytes)
        if (mByteBuffer.size() < 5){
            return false;
        }

        // The length is little endian at bytes 3 and 4, so 0x10 0x00 gives a 16-byte body and a
        // 21-byte packet.
        int len = Converter.bytesToU16(mByteBuffer.get(4), mByteBuffer.get(3));

        int packet_len = 5 + len;

        //protection => if the packet size > 2000 bytes, treat it as noise
        if (packet_len > 2000) {
            gLogger.e(TAG, "<<Noise?>> ACL lenght > 2000");
            mByteBuffer.remove(0);
            return false;
        }

        //protection => if body len == 0, do nothing
        if (len == 0) {
            gLogger.e(TAG, "<<Noise?>> ACL body_len == 0");
            mByteBuffer.remove(0);
            return false;
        }

        //not enough data for header + body
        if (mByteBuffer.size() < packet_len) {
            //not handle, since it can't be determined whether is real or noise
            return false;
        }

        byte p_data[] = new byte[packet_len];

        for (int i = 0; i < packet_len; ++i) {
            p_data[i] = mByteBuffer.get(0);
            mByteBuffer.remove(0);
        }

        addRxPacketQueue(p_data);

        return true;
    }

    boolean parseRace() {
        //length = channel + len (4 bytes)
        if (mByteBuffer.size() < 4){
            return false;
        }

        // Little endian length at bytes 2 and 3 follows the indicator and channel byte; total is 4
        // plus that length.
        int len = Converter.bytesToU16(mByteBuffer.get(3), mByteBuffer.get(2));
        int packet_len = 4 + len;

        //protection => if the packet size > 2000 bytes, treat it as noise
        if (packet_len > 2000) {
            gLogger.e(TAG, "<<Noise?>> ACL lenght > 2000");
            mByteBuffer.remove(0);
            return false;
        }

        //protection => minimum race packet length
        if (packet_len < 6) {
            gLogger.e(TAG, "<<Noise?>> RACE lenght < 6, wrong format");
            mByteBuffer.remove(0);
            return false;
        }

        //protection => if body len == 0, do nothing
        if (len == 0) {
            gLogger.e(TAG, "<<Noise?>> RACE body_len == 0");
            mByteBuffer.remove(0);
            return false;
        }

        //not enough data for header + body
        if (mByteBuffer.size() < packet_len) {
            //not handle, since it can't be determined whether is real or noise
            return false;
        }

        byte p_data[] = new byte[packet_len];

        for (int i = 0; i < packet_len; ++i) {
            p_data[i] = mByteBuffer.get(0);
            mByteBuffer.remove(0);
        }

        addRxPacketQueue(p_data);

        return true;
    }
}
