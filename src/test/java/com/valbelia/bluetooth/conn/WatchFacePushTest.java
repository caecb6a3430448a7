package com.valbelia.bluetooth.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obvelio.watchFace.WatchFaceTest;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.FunDo.ClockDialPkt;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Crc8;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pushes to the stand-in watch through KCTBluetoothManager, as MainService does for the dial
 * screens: flash data (a watch-face file) and a custom dial background.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFacePushTest {
    @Rule
    public final ProcessState state = new ProcessState();
    private ConnectedWatch watch;
    private final List<String> events = new ArrayList<>();
    /**
     * How many writes have already been taken; next() waits for writes beyond this count.
     */
    private int mark;

    /**
     * Each flash-push event becomes one string; an error with a cause adds its class name, e.g.
     * "<- TimeoutException".
     */
    private final PushFlashDataCallback flashCallback = new PushFlashDataCallback() {
        @Override
        public void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush) {
            events.add("pre " + sizeOrigin);
        }

        @Override
        public void onProgress(PushFlashDataController controller, int packTotal, int packCurrent, long sizeTotal, long sizeSent) {
            events.add("progress " + packCurrent + "/" + packTotal + " " + sizeSent);
        }

        @Override
        public void onCancelled(PushFlashDataController controller) {
            events.add("cancelled");
        }

        @Override
        public void onSuccess(PushFlashDataController controller) {
            events.add("success");
        }

        @Override
        public void onError(PushFlashDataController controller, Throwable error) {
            events.add("error " + error + (error.getCause() != null ? " <- " + error.getCause().getClass().getSimpleName() : ""));
        }
    };

    /**
     * Dial events are prefixed "dial" so they can be told from flash events in the same list.
     */
    private final ClockDialPushCallback dialCallback = new ClockDialPushCallback() {
        @Override
        public void onValidating(ClockDialPushController controller) {
            events.add("validating");
        }

        @Override
        public void onPreparing(ClockDialPushController controller) {
            events.add("preparing");
        }

        @Override
        public void onProgress(ClockDialPushController controller, int percent) {
            events.add("dial " + percent);
        }

        @Override
        public void onCancelled(ClockDialPushController controller) {
            events.add("dial cancelled");
        }

        @Override
        public void onSuccess(ClockDialPushController controller) {
            events.add("dial success");
        }

        @Override
        public void onError(ClockDialPushController controller, Throwable error) {
            events.add("dial error " + error);
        }
    };

    @Before
    public void setUp() {
        watch = new ConnectedWatch("C0:FF:EE:00:00:10");
        // Writes made while connecting count as already taken.
        mark = watch.watch.getWritten().size();
    }

    @After
    public void tearDown() {
        watch.disconnect();
    }

    /** The next packet the app writes; pushes copy their data on a worker thread first. */
    private FunDoPkt next() throws InterruptedException {
        // Sleeps in real time, up to 400 rounds of 5 ms, about two seconds, because the data is
        // copied on a worker thread before the first pack is written.
        for (int t = 0; t < 400 && watch.watch.getWritten().size() == mark; t++) {
            Thread.sleep(5);
            ConnectedWatch.run(0);
        }
        // Then keeps running the loopers until the write count holds still, so a whole burst of
        // writes is in; n starts at -1 so this runs at least once.
        for (int n = -1; n != watch.watch.getWritten().size(); ) {
            n = watch.watch.getWritten().size();
            ConnectedWatch.run(50);
        }
        FunDoPkt packet = watch.nextPacket();
        // Everything written so far counts as taken, not only the packet returned.
        mark = watch.watch.getWritten().size();
        return packet;
    }

    private void reply(FunDoPkt request, int key, int... values) {
        byte[] payload = new byte[values.length];
        // Each value is cut to its low byte, so 0x86 becomes (byte) 0x86.
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        // Same cmd and seq as the request, so the app can pair the answer with it.
        watch.watch.send(FunDoPkt.newBuilder().setCmd(request.getCmd()).setKey(key).setSeq(request.getSeq())
                .setDirection(true).setValue(payload).getBytes());
        ConnectedWatch.run(100);
    }

    /** The watch answers the require-write request: category, version, success (no compression). */
    private void answerWrite(FunDoPkt require, boolean success) {
        assertEquals(FlashDataPkt.CMD, require.getCmd());
        assertEquals(FlashDataPkt.KEY_START_REQ, require.getKey());
        byte[] p = require.getPayload();
        // The first five payload bytes are echoed back, followed by 1 for success or 0 for
        // refusal.
        reply(require, FlashDataPkt.KEY_START_RSP, p[0], p[1], p[2], p[3], p[4], success ? 1 : 0);
    }

    /** Takes the packs the app writes, acknowledging each, until the count given (all: -1). */
    private byte[] takePacks(int count) throws InterruptedException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int total = -1;
        // With count -1 the bound is total, which starts at -1 so the first round still runs; once
        // the first pack says e.g. 5 packs, the loop stops after pack 5; with count 3 it stops
        // after pack 3.
        for (int i = 1; i != (count < 0 ? total : count) + 1; i++) {
            FunDoPkt pack = next();
            // Pack layout: total packs (2 bytes), this pack's 1-based index (2), data length (2),
            // CRC-8 of the data (2), then the data, all big-endian.
            byte[] p = pack.getPayload();
            assertEquals(FlashDataPkt.KEY_WRITE_REQ, pack.getKey());
            if (total < 0) total = Endian.Big.toUint16(p, 0);
            assertEquals(total, Endian.Big.toUint16(p, 0));
            assertEquals(i, Endian.Big.toUint16(p, 2));
            assertEquals(Crc8.checksum(p, 8, Endian.Big.toUint16(p, 4)), Endian.Big.toUint16(p, 6));
            received.write(p, 8, Endian.Big.toUint16(p, 4));
            // The acknowledgement echoes total and index, followed by 1.
            reply(pack, FlashDataPkt.KEY_WRITE_RSP, p[0], p[1], p[2], p[3], 1);
        }
        return received.toByteArray();
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void aFaceGoesToTheWatchPackByPackInOrder() throws Exception {
        byte[] face = WatchFaceTest.makeFace(7);
        KCTBluetoothManager.getInstance().pushFlashData(FlashDataPkt.CATEGORY_CLOCK_DIAL, 1, face, flashCallback);
        FunDoPkt require = next();
        assertEquals(FlashDataPkt.CATEGORY_CLOCK_DIAL, require.getPayload()[0]);
        answerWrite(require, true);

        // The packs joined in order must give back the whole file.
        assertArrayEquals(face, takePacks(-1));
        assertEquals("pre " + face.length, events.get(0));
        // The first progress reports pack 0 with nothing sent; the one before success has its
        // current count equal to the total (the \1 back-reference) and the full size sent.
        assertTrue(events.get(1), events.get(1).matches("progress 0/\\d+ 0"));
        assertTrue(events.get(events.size() - 2), events.get(events.size() - 2).matches("progress (\\d+)/\\1 " + face.length));
        assertEquals("success", last());
    }

    @Test
    public void theWatchRefusingTheWriteIsAnError() throws Exception {
        KCTBluetoothManager.getInstance().pushFlashData(FlashDataPkt.CATEGORY_CLOCK_DIAL, 1, WatchFaceTest.makeFace(7), flashCallback);
        answerWrite(next(), false);
        answerWrite(next(), false);     // asked again without compression
        assertTrue(last(), last().contains("cannot negotiate again"));
    }

    @Test
    public void packsTheWatchLeavesUnansweredTimeOut() throws Exception {
        KCTBluetoothManager.getInstance().pushFlashData(FlashDataPkt.CATEGORY_CLOCK_DIAL, 1, WatchFaceTest.makeFace(7), flashCallback);
        answerWrite(next(), true);
        ConnectedWatch.run(12000);     // each pack is tried three times
        assertEquals("error java.lang.Exception: send write flash instruction failure <- TimeoutException", last());
    }

    @Test
    public void aLinkDroppedMidPushIsAnError() throws Exception {
        KCTBluetoothManager.getInstance().pushFlashData(FlashDataPkt.CATEGORY_CLOCK_DIAL, 1, WatchFaceTest.makeFace(7), flashCallback);
        answerWrite(next(), true);
        // Three packs acknowledged, then the link drops while the push is still going.
        takePacks(3);
        watch.watch.dropLink();
        ConnectedWatch.run(200);
        assertEquals("error java.io.IOException: disconnected", last());
    }

    @Test
    public void aDialFileGoesToAnEmptyRoomAndIsShown() throws Exception {
        byte[] dial = WatchFaceTest.makeFace(0x10007);
        Endian.Little.putUint32(dial, 4, 0xE3FCFA6CL);      // the magic of the dial files ClockDialPush takes
        // The CRC-32 of everything from byte 4 on, which includes the magic just written, goes
        // little-endian into bytes 0 to 3.
        Endian.Little.putUint32(dial, 0, new Crc32(dial, 4, dial.length - 4).getCrc());
        File file = File.createTempFile("dial", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), dial);
        MainService.customClockDialPushDial(file, true, true, dialCallback);

        reply(next(), ClockDialPkt.KEY_INQUIRE_INFO_RSP, 0, 1, 0, 0, 0, 0);                 // supports custom dials
        reply(next(), ClockDialPkt.KEY_INQUIRE_INFO_RSP, 1, 1, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0);  // both rooms empty
        // The first four bytes are the file's magic, given here high byte first.
        reply(next(), ClockDialPkt.KEY_GET_COMPAT_INFO_RSP, 0xE3, 0xFC, 0xFA, 0x6C, 0, 1, 0, 80, 0, 60, 9, 0, 1, 0, 0);
        FunDoPkt require = next();
        // The room index is at payload offset 2 and the file size at offset 6.
        assertEquals(0, Endian.Big.toInt32(require.getPayload(), 2));       // into room 0
        assertEquals(dial.length, Endian.Big.toUint32(require.getPayload(), 6));
        reply(require, ClockDialPkt.KEY_OPT_RSP, 0, ClockDialPkt.KEY_OPT_DATA_ID_PUSH_DIAL, 1);
        answerWrite(next(), true);
        assertArrayEquals(dial, takePacks(-1));

        FunDoPkt switchTo = next();
        assertEquals(ClockDialPkt.KEY_OPT_DATA_ID_SWITCH_TO, switchTo.getPayload()[1]);
        // The value the file was made with, carried at offset 2.
        assertEquals(0x10007, Endian.Big.toInt32(switchTo.getPayload(), 2));
        reply(switchTo, ClockDialPkt.KEY_OPT_RSP, 0, ClockDialPkt.KEY_OPT_DATA_ID_SWITCH_TO, 1);
        reply(next(), ClockDialPkt.KEY_OPT_RSP, 0, ClockDialPkt.KEY_OPT_DATA_ID_DELETE_BACKGROUND, 1);
        assertEquals(Arrays.asList("validating", "preparing"), events.subList(0, 2));
        // the data's progress stops at 99 until the watch shows the new dial
        assertEquals(Arrays.asList("dial 99", "dial 100", "dial success"), events.subList(events.size() - 3, events.size()));
    }

    /** The watch takes a background of 80x60 in RGB332 (up to 100000 bytes) over the dial it shows. */
    private void prepareBackground() throws InterruptedException {
        FunDoPkt status = next();
        assertEquals(ClockDialPkt.CMD, status.getCmd());
        reply(status, ClockDialPkt.KEY_INQUIRE_INFO_RSP, 0, 4, 0, 1, 0, 2);
        // The last three bytes, 0x01, 0x86, 0xA0, make 0x186A0 = 100000, the byte limit.
        reply(next(), ClockDialPkt.KEY_INQUIRE_INFO_RSP, 3, 1, 0, 80, 0, 60, 9, 0, 1, 0x86, 0xA0);
    }

    private static Bitmap background() {
        // The watch's 80x60 size, filled with one colour.
        Bitmap background = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.RED);
        return background;
    }

    @Test
    public void aBackgroundGoesToTheWatchWithProgress() throws Exception {
        MainService.customClockDialPushBackground(background(), dialCallback);
        prepareBackground();
        FunDoPkt require = next();
        byte[] p = require.getPayload();
        assertEquals(ClockDialPkt.KEY_OPT_DATA_ID_PUSH_BACKGROUND, p[1]);
        // The size the app announced, checked against the bytes actually received.
        long size = Endian.Big.toUint32(p, 2);
        reply(require, ClockDialPkt.KEY_OPT_RSP, 0, 2, 1);
        answerWrite(next(), true);

        byte[] pushed = takePacks(-1);
        ConnectedWatch.run(100);
        assertEquals(size, pushed.length);
        assertEquals(0x10002, Endian.Little.toInt32(pushed, 12));     // the dial it goes under
        // The same checksum layout as a dial file: CRC-32 of bytes 4 onward, little-endian at
        // offset 0.
        assertEquals(new Crc32(pushed, 4, pushed.length - 4).getCrc(), Endian.Little.toInt32(pushed, 0));
        assertEquals("validating", events.get(0));
        assertEquals("preparing", events.get(1));
        assertEquals("dial 100", events.get(events.size() - 2));
        assertEquals("dial success", last());
    }

    @Test
    public void backgroundPushErrorsReachOnError() throws Exception {
        // the watch has no room for it; a second push meanwhile is refused
        MainService.customClockDialPushBackground(background(), dialCallback);
        // Made while the first push is still active, so it is refused at once with the
        // IllegalStateException asserted below.
        MainService.customClockDialPushBackground(background(), dialCallback);
        prepareBackground();
        assertTrue(events.toString(), events.contains("dial error java.lang.IllegalStateException: "
                + "already an other ClockDialPush task, please wait complete or cancel it."));
        // A final status of 3 instead of 1 is what ends in the storage-space error.
        reply(next(), ClockDialPkt.KEY_OPT_RSP, 0, 2, 3);
        assertEquals("dial error java.lang.Exception: device not enough storage space", last());
        // After that error the app sends a cancel request to the watch.
        assertEquals(ClockDialPkt.KEY_CANCEL_REQ, next().getKey());

        // flash data already on its way: the background's own flash push is refused
        KCTBluetoothManager.getInstance().pushFlashData(FlashDataPkt.CATEGORY_AGPS, 1, new byte[1000], flashCallback);
        for (int round = 0; round < 2; round++) {   // no compression, a window of 4 packs
            reply(next(), FlashDataPkt.KEY_START_RSP, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4);
        }
        next();                                     // packs sent and not yet acknowledged
        MainService.customClockDialPushBackground(background(), dialCallback);
        prepareBackground();
        reply(next(), ClockDialPkt.KEY_OPT_RSP, 0, 2, 1);
        // The background push gets as far as the watch's go-ahead and then fails, because the
        // flash push it would start is refused while the AGPS one is still running.
        assertTrue(last(), last().startsWith("dial error java.lang.IllegalStateException: already an other pushFlashData task"));
    }
}
