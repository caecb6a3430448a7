/*
 * Drives LorvevelFotaMgrEx end to end over a real LorvevelLinker GATT connection to a
 * RaceWatchStandIn. The watch records every race id, keeps a flash array and a state word that the
 * assertions read, and can be told to fail one command id. A single listener stores progress,
 * failure stage and transfer completion in fields, and runUntil advances the main looper until the
 * condition for the current step holds. The tests cover a full transfer with its exact command
 * sequence, a start that the device refuses, a transfer over partly matching flash, and a commit.
 */
package com.lorvevel.libfota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.GattLinkParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * A single-device FOTA as the app drives it (platform 10), over GATT to the watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvevelFotaMgrExTest {
    private static final String ADDR = "C0:FF:EE:00:00:10";

    /**
     * These fields are written only by mListener; mFailedStage stays at -1 until onFailed reports
     * a stage.
     */
    private final List<Integer> mProgress = new ArrayList<>();
    private volatile boolean mTransferCompleted;
    private volatile int mFailedStage = -1;
    private volatile boolean mCommitted;

    @Test
    public void singleFotaWritesTheFirmwareStageByStageAndStopsOnAnErrorStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RaceWatchStandIn watch = new RaceWatchStandIn(app, ADDR);

        // three 4K partitions, the last one short, with one page of 0xFF that needs no programming
        byte[] firmware = new byte[10000];
        new Random(7).nextBytes(firmware);
        // Offsets 4864 to 5119 inside the second 4K block form one 256-byte page of 0xFF. The
        // image ends at 10000, leaving 1808 bytes in the third block.
        Arrays.fill(firmware, 4096 + 768, 4096 + 1024, (byte) 0xFF);
        GattLinkParam param = new GattLinkParam(ADDR);
        LorvevelFotaMgrEx mgr = startSingleFota(app, param, firmware);

        // commandOrder collapses repeats, so the list gives the order of distinct steps rather
        // than the number of program or state writes.
        runUntil(() -> mTransferCompleted);
        assertEquals(Arrays.asList(
                        0x1C04, 0x0CD6, 0x1C07, 0x0A00, 0x1C05,                  // query: partition, battery, version, name, state
                        0x1C08, 0x1C05, 0x0CD6, 0x1C00, 0x0430, 0x0431, 0x1C06, // start .. compare, state 0x0200
                        0x0404, 0x1C06, 0x0402, 0x1C01, 0x1C06, 0x1C05),       // erase, states, program, check, state 0x0211
                watch.commandOrder());
        assertArrayEquals(firmware, Arrays.copyOf(watch.flash, firmware.length));
        assertEquals(0x0211, watch.state);
        assertEquals(100, (int) mProgress.get(mProgress.size() - 1));
        // Progress must never go down and must end at exactly 100.
        for (int i = 1; i < mProgress.size(); i++) {
            assertTrue(mProgress.toString(), mProgress.get(i) >= mProgress.get(i - 1));
        }

        // the next update is refused by the device at its start
        watch.state = 0xFFFF;
        watch.failRaceId = 0x1C08;
        mgr.start(param, 30, false, false, false);
        runUntil(() -> mFailedStage >= 0);
        assertEquals(FotaStageEnum.Start.ordinal(), mFailedStage);
    }

    @Test
    public void singleFotaWritesThePartitionsBehindAnErasedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RaceWatchStandIn watch = new RaceWatchStandIn(app, ADDR);

        // four 4K partitions; the watch holds the first and the last, the second erased, the third old
        byte[] firmware = new byte[4 * 4096];
        new Random(11).nextBytes(firmware);
        // The watch flash is preloaded so that block 0 and block 3 match the image, block 1 is all
        // 0xFF and block 2 is all zeros. The final check shows that blocks 1 and 2 were written.
        System.arraycopy(firmware, 0, watch.flash, 0, firmware.length);
        Arrays.fill(watch.flash, 4096, 2 * 4096, (byte) 0xFF);
        Arrays.fill(watch.flash, 2 * 4096, 3 * 4096, (byte) 0);
        startSingleFota(app, new GattLinkParam(ADDR), firmware);

        runUntil(() -> mTransferCompleted);
        assertArrayEquals(firmware, Arrays.copyOf(watch.flash, firmware.length));
    }

    @Test
    public void singleCommitIsAnsweredAndReportsFotaComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RaceWatchStandIn watch = new RaceWatchStandIn(app, ADDR);
        // The watch starts in state 0x0211, and the test only waits for onTransferCompleted before
        // committing.
        watch.state = 0x0211; // the transfer was completed before
        LorvevelFotaMgrEx mgr = startSingleFota(app, new GattLinkParam(ADDR), new byte[4096]);
        runUntil(() -> mTransferCompleted);

        mgr.addListener("commit", (LorvevelFotaListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LorvevelFotaListener.class}, (proxy, method, args) -> {
                    mCommitted |= method.getName().equals("onAvailableSingleActionUpdated")
                            && args[0] == FotaSingleActionEnum.FotaComplete;
                    return null;
                }));
        try {
            mgr.startCommitProcess();
            runUntil(() -> mCommitted);
        } finally {
            // The extra listener is removed even if the wait times out.
            mgr.removeListener("commit");
        }
    }

    /** Writes the image to a file and starts a single-device update of it over a new link. */
    private LorvevelFotaMgrEx startSingleFota(Application app, GattLinkParam param, byte[] firmware) throws IOException {
        // Each call overwrites the same fw.bin in the cache directory.
        File file = new File(app.getCacheDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }

        LorvevelLinker linker = new LorvevelLinker(app);
        // The connection goes through the watch's GATT interceptor, which completes it on the main
        // looper.
        linker.connect(param, new HashMap<>());
        LorvevelFotaMgrEx mgr = new LorvevelFotaMgrEx(ADDR, linker, param);
        mgr.addLorvevelFotaListener("test", mListener);
        mgr.setFilePath(file.getPath(), null);
        mgr.start(param, 30, false, false, false);
        return mgr;
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails after 30 seconds of real time. Each round advances the main looper by 10 ms of
            // virtual time and sleeps 2 ms, so work on other threads can also progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private final LorvevelFotaExListener mListener = new LorvevelFotaExListener() {
        @Override
        public void onProgressChanged(int role, int progress) {
            mProgress.add(progress);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            mFailedStage = stageEnum;
        }

        @Override
        public void onTransferCompleted() {
            mTransferCompleted = true;
        }

        @Override
        public void onRhoNotification(int data) {
        }

        @Override
        public void onDeviceRebooted() {
        }

        @Override
        public void onAgentChannelReceived(boolean isAgent) {
        }
    };
}
