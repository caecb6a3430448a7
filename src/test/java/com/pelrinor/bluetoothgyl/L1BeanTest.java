/*
 * Checks that a head built by L1Bean, placed in front of an L2Bean body, parses back into a
 * FunDoPkt. The parsed packet must carry the body's command, key and payload, the given sequence
 * number and a passing checksum. This is checked for the L1Pack answer head and for the
 * MessagePack request head.
 */
package com.pelrinor.bluetoothgyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class L1BeanTest {

    /**
     * Copies the head and then the body into one array of their summed length, and parses that as
     * a single packet.
     */
    private static FunDoPkt join(byte[] l1, byte[] l2) {
        byte[] raw = new byte[l1.length + l2.length];
        System.arraycopy(l1, 0, raw, 0, l1.length);
        System.arraycopy(l2, 0, raw, l1.length, l2.length);
        return FunDoPkt.Factory.valueOf(raw);
    }

    @Test
    public void l1HeadAndL2MakeTheFunDoPacketOfAnAnswerOrARequest() {
        byte[] l2 = new L2Bean().L2Pack((byte) 0x19, (byte) 2, new byte[]{0, 7, 1});

        byte[] answerHead = new L1Bean().L1Pack(1, 1, 0x1234, l2);
        FunDoPkt answer = join(answerHead, l2);
        assertEquals(0x19, answer.getCmd());
        assertEquals(2, answer.getKey());
        assertEquals(0x1234, answer.getSeq());
        assertTrue(answer.isChecksumSuccess());
        assertArrayEquals(new byte[]{0, 7, 1}, answer.getPayload());
        assertEquals(0x30, answerHead[1]); // response and OK flags

        byte[] requestHead = new L1Bean().MessagePack(5, l2);
        FunDoPkt request = join(requestHead, l2);
        assertEquals(5, request.getSeq());
        assertTrue(request.isChecksumSuccess());
        assertEquals(0x20, requestHead[1]); // OK flag only
    }
}
