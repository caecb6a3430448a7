/*
 * Builds FunDo packets by hand with packet() and checks how they are built, recognised and
 * decoded. The cases are the request bytes from SyncPkt's builder, matching a reply to its
 * request, and the class Pkt.Factory picks for a frame. Further tests cover the sport, GPS and
 * swim records that SportsDataParser turns into history items, and how FunDoPkt.Parser joins split
 * chunks and rejects bad ones.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvelio.fundo.SportsDataParser;
import com.obvelio.fundo.bean.SportsHistory;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Crc8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * FunDo binary packets as the watch sends them, built here from the layout the code reads:
 * L1 { 0xBA, syn, len_of_l2[2], checksum[2], seq[2] } then L2 { cmd, ver, key, len_of_value[2],
 * payload }, big-endian, checksum = CRC-8 of L2.
 */
@RunWith(RobolectricTestRunner.class)
public class FunDoPktTest {

    private static byte[] packet(int syn, int seq, int cmd, int key, byte[] payload) {
        // Five L2 header bytes come before the payload; the version byte l2[1] stays zero.
        byte[] l2 = new byte[5 + payload.length];
        l2[0] = (byte) cmd;
        l2[2] = (byte) key;
        l2[3] = (byte) (payload.length >> 8);
        l2[4] = (byte) payload.length;
        System.arraycopy(payload, 0, l2, 5, payload.length);
        // CRC-8 over the whole L2, stored in the low checksum byte of L1 with the high byte zero.
        int crc = Crc8.checksum(l2);
        // The 8 L1 bytes are mark, syn, L2 length, checksum and seq, each two-byte field
        // big-endian; a one-byte payload makes L2 six bytes, so bytes 2..3 are 0x00 0x06.
        byte[] l1 = {(byte) 0xBA, (byte) syn, (byte) (l2.length >> 8), (byte) l2.length, 0, (byte) crc, (byte) (seq >> 8), (byte) seq};
        byte[] all = Arrays.copyOf(l1, l1.length + l2.length);
        System.arraycopy(l2, 0, all, l1.length, l2.length);
        return all;
    }

    /**
     * The syn value the replies carry; packets built with it report isResponse wherever the tests
     * check.
     */
    private static final int RSP_OK = 0x30;

    @Test
    public void stepsHistoryReplyAnswersTheSyncRequest() {
        FunDoPkt req = SyncPkt.newBuilder().setKey(SyncPkt.KEY_SYNC_HISTORY_REQ)
                .setValue(new byte[]{SyncPkt.SYNC_HISTORY_ID_PEDOMETER}).setSeq(0x1234).build();
        // request syn: version 0, no flags but "ok"
        assertArrayEquals(packet(0x20, 0x1234, 0x0A, 0xA0, new byte[]{3}), req.getBytes());
        assertTrue(req.needResponse());

        // The reply payload is never decoded here; only its bytes are compared.
        byte[] steps = {24, 1, 5, 0x1F, 0x40, 0x00, 0x64};
        // This uses the same seq as the request and the steps-data key that answers a pedometer
        // request.
        Pkt reply = Pkt.Factory.valueOf(packet(RSP_OK, 0x1234, 0x0A, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP, steps));
        assertSame(SyncPkt.class, reply.getClass());
        SyncPkt sync = (SyncPkt) reply;
        assertTrue(sync.isResponse());
        assertTrue(sync.isChecksumSuccess());
        assertEquals(0x1234, sync.getSeq());
        assertArrayEquals(steps, sync.getPayload());
        assertTrue(req.isResponseBy(reply));
        // another seq, or the sleep reply to a steps request, is not the answer
        assertFalse(req.isResponseBy(Pkt.Factory.valueOf(packet(RSP_OK, 0x1235, 0x0A, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP, steps))));
        assertFalse(req.isResponseBy(Pkt.Factory.valueOf(packet(RSP_OK, 0x1234, 0x0A, SyncPkt.KEY_HISTORY_SLEEP_DATA_RSP, steps))));
    }

    @Test
    public void settingsReplyAndHeartRateSportRecord() throws Exception {
        Pkt settings = Pkt.Factory.valueOf(packet(RSP_OK, 7, SettingPkt.CMD, SettingPkt.KEY_GET_SETTINGS_RSP, new byte[]{1, 2}));
        assertSame(SettingPkt.class, settings.getClass());
        assertTrue(((FunDoPkt) settings).isResponse());
        // A settings reply does not need a reply itself.
        assertFalse(settings.needResponse());

        // a sport record (cmd 7 key 0x71): start 2024-01-05 08:30:00, type 1, 3600 s, 5.5 km,
        // 8000 steps, 0.3 kcal*1000, two heart-rate/cadence/speed samples, no pace, no GPS
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        writeSportRecordHead(p, 2);
        // Each sample is a heart-rate byte, two big-endian bytes and a little-endian float, which
        // the comment above reads as heart rate, cadence and speed.
        p.write(120); p.write(new byte[]{0, 90}); p.write(floatLe(2.5f));
        p.write(130); p.write(new byte[]{0, 95}); p.write(floatLe(2.75f));
        // Four zero bytes close the record; the GPS test below writes 0, 0, 0, 1 here to announce
        // one point.
        p.write(new byte[]{0, 0, 0, 0});
        FunDoPkt record = (FunDoPkt) Pkt.Factory.valueOf(packet(RSP_OK, 9, SportModePkt.CMD, 0x71, p.toByteArray()));
        assertSame(SportModePkt.class, record.getClass());

        List<SportsHistory.Item> items = new SportsDataParser(9, new SportsHistory()).addPktParse(record);
        assertEquals(1, items.size());
        SportsHistory.Item item = items.get(0);
        // 3600 comes from 0x0E10 in the head, 8000 comes from 0x1F40, and the 0.3 float times 1000
        // gives the 300 calories checked.
        assertEquals(Long.valueOf(3600), item.duration);
        assertEquals(Long.valueOf(8000), item.steps);
        assertEquals(5.5, item.distance, 1e-6);
        assertEquals(300.0, item.calories, 1e-3);
        // This is the second sample's heart-rate byte, 130.
        assertEquals(Integer.valueOf(130), item.heartRateDetailList.get(1).heartRate);
    }

    @Test
    public void sportRecordGpsPointKeepsLatitudeAndLongitude() throws Exception {
        // a sport record (cmd 7 key 0x71) with no samples and one GPS point: 22.543096 N,
        // 114.057865 E, 12.0 m
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        writeSportRecordHead(p, 0);
        // The final byte, 1, announces the one GPS point that follows.
        p.write(new byte[]{0, 0, 0, 1});
        // The GPS point is 10 bytes: read big-endian, 01 57 FA F8 is 22543096 and 06 CC 62 89 is
        // 114057865, which the assertions expect as millionths of a degree; the last two bytes
        // give 120, the 12.0 m.
        p.write(new byte[]{0x01, 0x57, (byte) 0xFA, (byte) 0xF8, 0x06, (byte) 0xCC, 0x62, (byte) 0x89, 0, 120});
        FunDoPkt record = (FunDoPkt) Pkt.Factory.valueOf(packet(RSP_OK, 9, SportModePkt.CMD, 0x71, p.toByteArray()));

        SportsHistory.Item item = new SportsDataParser(9, new SportsHistory()).addPktParse(record).get(0);
        assertEquals(22.543096, item.GPSList.get(0).getLatitude(), 1e-6);
        assertEquals(114.057865, item.GPSList.get(0).getLongitude(), 1e-6);
    }

    @Test
    public void swimRecordsGoOnInTheNextPacket() {
        // a swim summary (cmd 0x0A key 0xB6) of 2024-01-05 08:30:00 announcing 1 turn and 2 pose
        // records; the first packet holds a freestyle record, the next one breaststroke and the turn
        byte[] first = new byte[34 + 3];
        // Byte 0 holds 18, then the start time as year, month, day, hour, minute and second.
        System.arraycopy(new byte[]{18, 24, 1, 5, 8, 30, 0}, 0, first, 0, 7);
        // Turn count 1 at byte 18 and pose count 2 at byte 29.
        first[18] = 1;
        first[29] = 2;
        // The first pose record has 3 at byte 34 and 10 at byte 36, the freestyle stroke count
        // checked below.
        first[34] = 3;
        first[36] = 10;
        SportsDataParser parser = new SportsDataParser(9, new SportsHistory());
        // Only one of the two pose records and no turn have arrived, so the parser returns null,
        // and the next packet still completes the same item.
        assertNull(parser.addPktParse((FunDoPkt) Pkt.Factory.valueOf(packet(RSP_OK, 9, SyncPkt.CMD, 0xB6, first))));
        // A second pose record, 1, 0, 20, with 20 strokes, then a four-byte turn whose value 60
        // becomes its duration.
        byte[] next = {1, 0, 20, 0, 0, 0, 60};
        // With both announced counts met, this packet completes the item.
        SportsHistory.Item item = parser.addPktParse((FunDoPkt) Pkt.Factory.valueOf(packet(RSP_OK, 9, SyncPkt.CMD, 0xB6, next))).get(0);
        assertEquals(Long.valueOf(10), item.swimPoseDetailList.get(0).freestyleStrokes);
        assertEquals(Long.valueOf(20), item.swimPoseDetailList.get(0).breaststrokes);
        assertEquals(Long.valueOf(60), item.swimTurnDetailList.get(0).duration);
    }

    /** Start 2024-01-05 08:30:00, type 1, 3600 s, 5.5 km, 8000 steps, 0.3 kcal*1000, then the sample count. */
    private static void writeSportRecordHead(ByteArrayOutputStream p, int samples) throws IOException {
        // Six date bytes and type 1 come first, then the duration 0x00000E10 = 3600, big-endian.
        p.write(new byte[]{24, 1, 5, 8, 30, 0, 1, 0, 0, 0x0E, 0x10});
        // Distance is a little-endian float, unlike the big-endian integers around it.
        p.write(floatLe(5.5f));
        // Steps 0x1F40 = 8000.
        p.write(new byte[]{0, 0, 0x1F, 0x40});
        p.write(floatLe(0.3f));
        // Four zero bytes and 80, 70, 60 come next, then the sample count in the last two bytes
        // with the high byte zero.
        p.write(new byte[]{0, 0, 0, 0, 80, 70, 60, 0, (byte) samples});
    }

    private static byte[] floatLe(float f) {
        // Low byte first, matching how the record stores floats.
        int bits = Float.floatToIntBits(f);
        return new byte[]{(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
    }

    @Test
    public void parserJoinsChunksAndDropsBadOnes() {
        byte[] whole = packet(RSP_OK, 1, SettingPkt.CMD, SettingPkt.KEY_GET_SETTINGS_RSP, new byte[]{1, 2, 3});
        FunDoPkt.Parser parser = new FunDoPkt.Parser();
        // The first 10 bytes cover the 8-byte L1 and two L2 bytes, so no packet is complete yet
        // and null comes back while the chunk is held.
        assertNull(parser.tryPkt(Arrays.copyOf(whole, 10)));
        // The remaining bytes complete the 8-byte L2 (5 header plus 3 payload), and the joined
        // packet comes back.
        FunDoPkt.Parser.Result result = parser.tryPkt(Arrays.copyOfRange(whole, 10, whole.length));
        assertSame(SettingPkt.class, result.complete.getClass());
        assertArrayEquals(new byte[]{1, 2, 3}, result.complete.getPayload());

        // a wrong checksum or a missing 0xBA mark gives the chunk back as invalid
        byte[] corrupt = whole.clone();
        // Flipping bits in the last payload byte breaks the CRC-8 check.
        corrupt[whole.length - 1] ^= 0x55;
        assertArrayEquals(corrupt, parser.tryPkt(corrupt).invalid);
        byte[] noMark = {0x01, 0x02};
        assertArrayEquals(noMark, parser.tryPkt(noMark).invalid);
        // Neither bad chunk is left waiting for more bytes.
        assertEquals(0, parser.pendingChunkSize());
    }

    @Test
    public void unknownCommandsAndOtherFrames() {
        byte[] unknown = packet(RSP_OK, 1, 0x63, 0x01, new byte[0]);
        // An unknown command 0x63 still parses, as the base FunDoPkt.
        assertSame(FunDoPkt.class, Pkt.Factory.valueOf(unknown).getClass());
        assertFalse(FunDoPkt.looksLikeFunDoPkt(unknown));
        assertTrue(FunDoPkt.looksLikeFunDoPkt(packet(RSP_OK, 1, SyncPkt.CMD, 0xA3, new byte[0])));
        // A frame marked 0xAB maps to FirmwarePkt's file-transmit frame, while a two-byte 0xBA
        // frame, shorter than an L1 header, stays a plain Pkt.
        assertSame(FirmwarePkt.FileTransmitFramePkt.class, Pkt.Factory.valueOf(new byte[]{(byte) 0xAB, 0}).getClass());
        assertSame(Pkt.class, Pkt.Factory.valueOf(new byte[]{(byte) 0xBA, 0}).getClass());
    }
}
