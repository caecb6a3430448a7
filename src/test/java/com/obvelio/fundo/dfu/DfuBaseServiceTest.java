/*
 * Drives firmware updates end to end. Each test creates a BekenWatchStandIn for the address, zips
 * a 256-byte image and starts the update through KCTBluetoothManager. It then runs KCTDFUService
 * by hand from the intent Robolectric recorded. Callbacks land in mListener, which fills the
 * volatile flags and the progress list, and runUntil pumps the main looper until one of them
 * settles the outcome. The cases are a clean update, a link dropped mid-upload, an abort, and the
 * notification of a foreground update.
 */
package com.obvelio.fundo.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.KCTDFUService;
import com.valbelia.bluetooth.KCTDFUServiceController;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A firmware update as the app starts it, run by the DFU service against a Beken watch stand-in:
 * the KCT commands put the watch into DFU mode, then the Beken implementation writes the image.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuBaseServiceTest {
    private static final String ADDR = "C0:FF:EE:00:00:04";
    @Rule
    public final ProcessState state = new ProcessState();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every percent passed to onProgressChanged, in arrival order; the first test reads its
     * last value and checks that it never decreases.
     */
    private final List<Integer> mProgress = new ArrayList<>();
    /**
     * These three are set from the service's callbacks and read by runUntil on the test thread,
     * hence volatile; mError stays zero until onError reports a code.
     */
    private volatile boolean mCompleted;
    private volatile boolean mAborted;
    private volatile int mError;

    /**
     * Undoes the init and listener registration done by update() and the notification test, so the
     * next test registers from scratch.
     */
    @After
    public void unregister() {
        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void updateMarksDfuOverTheKctCommandsThenWritesTheImageBlockByBlock() throws Exception {
        BekenWatchStandIn watch = new BekenWatchStandIn(ADDR);
        byte[] image = image();

        update(zip(image));

        // Waits for either outcome, so that a failure shows up as the error code in the assertion
        // below rather than as a timeout.
        runUntil(() -> mCompleted || mError != 0);
        assertEquals(0, mError);
        // The watch must have seen exactly these two KCT commands, in this order, and its flash
        // must then hold the image byte for byte.
        assertEquals(Arrays.asList("01/10", "FE/F1"), watch.commands);
        assertArrayEquals(image, watch.flash(image.length));
        assertEquals(100, (int) mProgress.get(mProgress.size() - 1));
        for (int i = 1; i < mProgress.size(); i++) {
            assertTrue(mProgress.toString(), mProgress.get(i) >= mProgress.get(i - 1));
        }
    }

    @Test
    public void linkLostMidUploadEndsInTheErrorCallback() throws Exception {
        BekenWatchStandIn watch = new BekenWatchStandIn(ADDR);
        // The watch drops the link after five written blocks, so the upload cannot complete.
        watch.dropAfterBlocks = 5;

        update(zip(image()));

        runUntil(() -> mCompleted || mError != 0);
        assertFalse(mCompleted);
        assertEquals(DfuBaseService.ERROR_DEVICE_DISCONNECTED, mError);
    }

    @Test
    public void abortStopsTheUploadAndTellsTheListener() throws Exception {
        new BekenWatchStandIn(ADDR);

        KCTDFUServiceController controller = update(zip(image()));
        // Aborting only once progress has been reported makes the abort land during the upload;
        // the completed and error checks end the wait if the update finishes first.
        runUntil(() -> !mProgress.isEmpty() || mCompleted || mError != 0);
        controller.abort();

        runUntil(() -> mAborted || mCompleted || mError != 0);
        assertTrue(mAborted);
        assertFalse(mCompleted);
    }

    @Test
    public void theNotificationOfAForegroundUpdateOpensAScreenOfTheApp() throws Exception {
        new BekenWatchStandIn(ADDR);
        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(app);
        kct.registerDFUProgressListener(mListener);
        // The third argument true asks for a foreground update, unlike update(), which uses the
        // two-argument form.
        kct.upgrade_DFU(zip(image()), ADDR, true);
        // The service is kept this time because its shadow holds the foreground notification.
        KCTDFUService service = Robolectric.buildService(KCTDFUService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();

        // A one-element array lets the lambda store the notification it found.
        Notification[] shown = new Notification[1];
        runUntil(() -> (shown[0] = shadowOf(service).getLastForegroundNotification()) != null || mCompleted || mError != 0);
        // The notification's content intent must resolve to an activity through the package
        // manager; if the update ended before any notification, shown[0] is null and this line
        // fails.
        assertNotNull(app.getPackageManager().resolveActivity(shadowOf(shown[0].contentIntent).getSavedIntent(), 0));
        // Lets the update finish before teardown so that it does not keep running into the next
        // test.
        runUntil(() -> mCompleted || mError != 0);
    }

    /** 256 bytes whose header gives the length in 4-byte words at bytes 6..7, as a Beken image does */
    private static byte[] image() {
        byte[] image = new byte[256];
        // The fixed seed gives the same bytes on every run.
        new Random(4).nextBytes(image);
        // 256 / 4 = 64 words go in byte 6, with byte 7 as the zero high byte, so the header
        // announces the whole 256-byte image.
        image[6] = (byte) (image.length / 4);
        image[7] = 0;
        return image;
    }

    private File zip(byte[] application) throws Exception {
        // This is always the same file in the cache directory, and each call overwrites the
        // previous archive.
        File file = new File(app.getCacheDir(), "firmware.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(application);
            zip.closeEntry();
        }
        return file;
    }

    /** Starts the update through KCTBluetoothManager as the app does, and runs the service it starts. */
    private KCTDFUServiceController update(File zip) {
        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(app);
        kct.registerDFUProgressListener(mListener);
        KCTDFUServiceController controller = kct.upgrade_DFU(zip, ADDR);
        // Robolectric only records startService, so the service is built from the recorded intent
        // and its start command is run here with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(KCTDFUService.class, started).create().startCommand(0, 1);
        return controller;
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper by 10 ms runs callbacks posted to the main thread; the
            // short sleep gives the service's own threads time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * Records only progress, completion, abort and error; the other callbacks do nothing.
     */
    private final IDFUProgressCallback mListener = new IDFUProgressCallback() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
        }

        @Override
        public void onDfuModeAddress(String deviceAddress, String dfuModeAddress) {
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            mProgress.add(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
        }

        @Override
        public void onRebooting(String deviceAddress, long maxTimeoutMillis) {
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            mCompleted = true;
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            mAborted = true;
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Keeps the error code only and drops errorType and message.
            mError = error;
        }
    };
}
