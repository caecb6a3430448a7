/*
 * Feeds text packets to MtkPkt.Factory.valueOf in two forms: raw, as the app writes them, and
 * behind CMD_REQ_HEAD_STR plus a protocol token, as the watch frames them. It then checks which
 * subclass comes back and how its fields, priority, timeouts and response matching behave.
 * Multi-chunk GET replies are paired with their RET acknowledgements, and SET and SETNEW requests
 * with their RET replies. Text the factory does not recognise, or a head it cannot strip, must
 * come back as a plain MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The MTK text packets through MtkPkt.Factory, as the watch sends them (with the request head the
 * frames carry) and as the app writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class MtkPktTest {

    /**
     * The "2 " is the numeric protocol token that lets the factory strip the head; the badHead
     * case shows that a non-numeric token leaves the head in place.
     */
    private static MtkPkt fromWatch(String text) {
        return MtkPkt.Factory.valueOf((MtkPkt.CMD_REQ_HEAD_STR + "2 " + text).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void multiPacketSyncReplyAndItsAcknowledgement() {
        // The text splits on commas into GET, 11, total 3, current 1 and a payload; the bar
        // separators stay inside that last field.
        MtkPkt chunk = fromWatch("GET,11,3,1,20240105|8000|6200");
        assertSame(Get11Pkt.class, chunk.getClass());
        assertEquals("GET,11,3,1,20240105|8000|6200", chunk.string);
        assertEquals("20240105|8000|6200", chunk.fields[4]);
        assertEquals("3", chunk.packetTotal());
        assertEquals("1", chunk.packetCurrent());
        // This is chunk 1 of 3, so more chunks follow.
        assertTrue(chunk.hasNextPkt());

        // the app acknowledges each chunk and waits for the next GET,11 while it is not the last
        MtkPkt ack = MtkPkt.Factory.valueOf("RET,GET,11,3,1");
        // The acknowledgement repeats the chunk's total and current, and that is how isResponseBy
        // pairs it with the chunk.
        assertSame(RetGet11Pkt.class, ack.getClass());
        assertTrue(ack.needResponse());
        assertTrue(ack.isResponseBy(chunk));
        assertEquals(Integer.valueOf(10000), ack.priority());
        // The timeout is positive while current is below total, because another GET,11 is still
        // due; at 3 of 3 it drops to zero.
        assertTrue(ack.waitResponseTimeout() > 0);
        assertEquals(Long.valueOf(0), MtkPkt.Factory.valueOf("RET,GET,11,3,3").waitResponseTimeout());

        // GET,20 and GET,18 chunks are acknowledged the same way, GET,18's one field further on
        assertTrue(MtkPkt.Factory.valueOf("RET,GET,20,2,1").isResponseBy(fromWatch("GET,20,2,2,x")));
        // For GET,20 the total comes first, just as for GET,11, so "2,2" is the last chunk and
        // nothing more is awaited.
        assertEquals(Long.valueOf(0), MtkPkt.Factory.valueOf("RET,GET,20,2,2").waitResponseTimeout());
        // For GET,18 the total and current sit one field later, so "0,4,2" is chunk 2 of 4 and the
        // app keeps waiting; "0,4,4" ends the wait.
        assertTrue(MtkPkt.Factory.valueOf("RET,GET,18,0,4,2").shouldWaitOfferRetCmdOnDone());
        assertFalse(MtkPkt.Factory.valueOf("RET,GET,18,0,4,4").shouldWaitOfferRetCmdOnDone());
    }

    /**
     * A SET request must be matched only by the RET,SET that carries the same number.
     */
    @Test
    public void settingRequestIsAnsweredByItsRetSet() {
        MtkPkt req = MtkPkt.Factory.valueOf("SET,18,a|b|cd");
        assertSame(Set18Pkt.class, req.getClass());
        // A packet the app writes gets no head, so its bytes are exactly its text.
        assertArrayEquals("SET,18,a|b|cd".getBytes(StandardCharsets.UTF_8), req.getBytes());
        assertTrue(req.needResponse());
        // 13 bytes / 0.48 = 27.08, + 10000
        assertEquals(Long.valueOf(10027), req.waitResponseTimeout());

        MtkPkt reply = fromWatch("RET,SET,18,1");
        assertSame(RetSet18Pkt.class, reply.getClass());
        // A reply parsed from a watch frame drops the head and token from its bytes.
        assertArrayEquals("RET,SET,18,1".getBytes(StandardCharsets.UTF_8), reply.getBytes());
        assertFalse(reply.needResponse());
        assertTrue(req.isResponseBy(reply));
        // The number must match too: a RET,SET,19 does not answer SET,18.
        assertFalse(req.isResponseBy(fromWatch("RET,SET,19,1")));
        // SETNEW replies have their own class and pair with SETNEW requests in the same way.
        assertSame(RetSetnew15Pkt.class, fromWatch("RET,SETNEW,15,1").getClass());
        assertTrue(MtkPkt.Factory.valueOf("SETNEW,15,x").isResponseBy(fromWatch("RET,SETNEW,15,1")));
    }

    @Test
    public void unknownAndMalformedTextStaysPlain() {
        MtkPkt unknown = fromWatch("XYZ,1,2");
        assertSame(MtkPkt.class, unknown.getClass());
        assertFalse(unknown.needResponse());
        // A known command word with an unlisted number still falls back to plain MtkPkt.
        assertSame(MtkPkt.class, fromWatch("SET,99,1").getClass());
        // a head without a numeric protocol token is not stripped, so nothing matches
        MtkPkt badHead = MtkPkt.Factory.valueOf(MtkPkt.CMD_REQ_HEAD_STR + "x GET,0");
        // Because the head was not stripped, the text no longer begins with a command word, so no
        // subclass is chosen.
        assertSame(MtkPkt.class, badHead.getClass());
        assertTrue(badHead.string.startsWith(MtkPkt.CMD_REQ_HEAD_STR));
        // weather text is one field, commas and all
        MtkPkt weather = fromWatch("WEATHER;a,b");
        // A semicolon-led WEATHER text is not split on commas, so "a,b" stays inside its single
        // field.
        assertSame(WeatherPkt.class, weather.getClass());
        assertEquals(1, weather.fields.length);
        // trailing empty fields are kept
        assertSame(Send5Pkt.class, fromWatch("SEND,5,,").getClass());
        // SEND, 5 and two empty strings make four fields, and Send5Pkt is still chosen.
        assertEquals(4, fromWatch("SEND,5,,").fields.length);
    }
}
