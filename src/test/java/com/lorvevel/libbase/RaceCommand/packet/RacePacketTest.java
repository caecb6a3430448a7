/*
 * Checks the byte layout of a RacePacket in FOTA mode, and that H4Transport rebuilds it from
 * notifications split inside the header after dropping a leading byte.
 */
package com.lorvevel.libbase.RaceCommand.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvevel.liblinker.transport.H4Transport;
import com.lorvevel.libutils.Converter;

import org.junit.Test;

import java.util.Arrays;

public class RacePacketTest {

    @Test
    public void rawPacketHasTheRaceHeaderAndIsFramedBackFromSplitNotifications() {
        // Traced against the expected hex: 05 then 5A, 0500 is a length of 5 (two id bytes plus
        // three payload bytes), 0204 is id 0x0402 low byte first, then 010203.
        byte[] raw = new RacePacket((byte) 0x5A, 0x0402, new byte[]{1, 2, 3}).getRawFotaMode();
        // channel, type, length of id + payload, id, payload; little endian
        assertEquals("055A05000204010203", Converter.byte2HexStr(raw));

        // a noise byte, then the packet in two notifications
        H4Transport transport = new H4Transport();
        transport.parseRxDataToPacket(new byte[]{0x00, raw[0], raw[1], raw[2]});
        // Only three of the packet's bytes have arrived so far, so nothing may be queued yet.
        assertEquals(0, transport.getRxPacketQueueSize());
        transport.parseRxDataToPacket(Arrays.copyOfRange(raw, 3, raw.length));
        assertArrayEquals(raw, transport.getRxPacketFront());
    }
}
