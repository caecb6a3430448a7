package com.valbelia.fundo.btnotification.newui2.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvevel.libfota.RaceWatchStandIn;
import com.obvelio.fundo.dfu.BekenWatchStandIn;
import com.pelrinor.weloopbtsmartdevice.main.DfuService;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The firmware screen as the device tab opens it, with a watch bound and connected through
 * MainService: it asks the local server for the newest firmware, downloads a newer one, and the
 * upgrade button runs the update to the watch with progress (a Beken watch over its OTA service, a
 * Lorvevel one over its FOTA link), or fails on a file that holds no image; a watch on the newest
 * version is told so.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuActivityTest {
    private static final String MAC = "C0:FF:EE:00:00:18";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalServer local = new LocalServer();
    private ServiceController<MainService> service;
    private ActivityController<DfuActivity> screen;
    private StandInWatch watch;

    @Before
    public void setUp() throws Exception {
        watch = new StandInWatch(MAC, "Watch");
        // Both preferences are saved before MainService is created, so it starts with this watch
        // bound.
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        SharedPreUtil.savePre(app, "USER", "WATCH", "2");
        service = Robolectric.buildService(MainService.class).create();
        ConnectedWatch.run(9500); // the compat request sent on connecting goes unanswered first
    }

    @After
    public void tearDown() {
        if (screen != null) screen.destroy(); // its DFU listener is process-wide
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The watch answers the app's firmware info request: the hardware (4 Beken, 10 Lorvevel), platform 564, version 1.1.x. */
    private DfuActivity openWithWatchOn(int patch, int hardware) throws InterruptedException {
        List<byte[]> written = watch.getWritten();
        // The last write must be the firmware info request, and its seq is echoed in the reply.
        FunDoPkt request = FunDoPkt.Factory.valueOf(written.get(written.size() - 1));
        assertEquals(FirmwarePkt.KEY_FIRMWARE_INFO_REQ, request.getKey());
        // Bytes 1 to 3 give the version 1.1.patch, byte 4 the hardware, and bytes 5 and 6 the
        // platform high byte first: 0x0234 = 564. Patch 8 gives V1.1.8, older than the server's
        // V1.1.9; patch 9 matches it.
        watch.send(FirmwarePkt.newBuilder().setKey(FirmwarePkt.KEY_FIRMWARE_INFO_RSP).setSeq(request.getSeq()).setDirection(true)
                .setValue(new byte[]{0, 1, 1, (byte) patch, (byte) hardware, 0x02, 0x34}).getBytes());
        ConnectedWatch.run(200);
        // The screen opens only after the firmware answer, so the watch's version is already known
        // to the app.
        screen = Robolectric.buildActivity(DfuActivity.class, new Intent(app, DfuActivity.class)).setup();
        DfuActivity activity = screen.get();
        // Up to 200 rounds of ConnectedWatch.run(20) plus a 5 ms sleep. It returns even when
        // neither view has appeared, and the test's assertions then fail.
        for (int i = 0; i < 200 && activity.findViewById(R.id.upgrade_button).getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.already_newest_text).getVisibility() != View.VISIBLE; i++) {
            ConnectedWatch.run(20);
            Thread.sleep(5);
        }
        return activity;
    }

    /** Offers the firmware on the local server as a zip holding the application image. */
    private void offer(byte[] image) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so the bytes are taken
        // only after the try block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(image);
        }
        offerFile(zip.toByteArray());
    }

    private void offerFile(byte[] file) {
        // Served at this one path; the up-to-date test checks that nothing requested it.
        local.server.put("api.server.example/download/firmware-V1.1.9.bin", "application/octet-stream", file);
    }

    /** Taps "Update now": the app lets go of the watch and starts the DFU service with this intent. */
    private Intent tapUpdateNow(DfuActivity activity) {
        activity.findViewById(R.id.upgrade_button).performClick();
        // The button starts more than one service, so the loop below passes over the others until
        // it reaches DfuService.
        ConnectedWatch.run(1000);
        Intent started;
        // When no started service is left, getNextStartedService returns null and the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DfuService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Runs the DFU service, which waits on its own thread for the watch, whose answers come on the main looper. */
    private static void runDfu(Intent started, BooleanSupplier done) throws InterruptedException {
        // startCommand(0, 1) runs the command with no flags and start id 1.
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
        // The limit is 30 seconds of wall time. Each round idles the main looper through 10 ms of
        // its clock, then sleeps 2 ms so the service's own thread can run. On a timeout it returns
        // silently, and the caller's assertions fail.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private void assertUpdated(DfuActivity activity) {
        // A finished update shows the up-to-date text, 100% progress and the server's version as
        // the watch's version.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.already_newest_text).getVisibility());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.dfu_progress_percent)).getText().toString());
        assertEquals("V1.1.9", ((TextView) activity.findViewById(R.id.version_on_device)).getText().toString());
    }

    @Test
    public void newerFirmwareOnTheServerIsDownloadedAndWrittenToTheWatch() throws Exception {
        byte[] image = new byte[256];
        // A seeded Random makes the image the same on every run.
        new Random(18).nextBytes(image);
        image[6] = (byte) (image.length / 4); // a Beken header: the length in words
        // 256 / 4 = 64 fits in byte 6 alone, so byte 7 is 0.
        image[7] = 0;
        offer(image);

        DfuActivity activity = openWithWatchOn(8, 4);
        assertEquals("V1.1.9", ((TextView) activity.findViewById(R.id.version_on_server)).getText().toString());
        Intent started = tapUpdateNow(activity);
        BekenWatchStandIn beken = new BekenWatchStandIn(MAC); // the watch, now in its DFU mode
        runDfu(started, () -> activity.findViewById(R.id.already_newest_text).getVisibility() == View.VISIBLE);

        assertUpdated(activity);
        assertArrayEquals(image, beken.flash(image.length));
    }

    @Test
    public void aLorvevelWatchTakesTheImageOverItsFotaLink() throws Exception {
        byte[] image = new byte[10000];
        new Random(10).nextBytes(image);
        offer(image);

        DfuActivity activity = openWithWatchOn(8, 10);
        Intent started = tapUpdateNow(activity);
        RaceWatchStandIn race = new RaceWatchStandIn(app, MAC); // the watch, now taking the FOTA
        runDfu(started, () -> activity.findViewById(R.id.already_newest_text).getVisibility() == View.VISIBLE);

        assertUpdated(activity);
        // Only the first image.length bytes of race.flash are compared, since it may be longer
        // than the image.
        assertArrayEquals(image, Arrays.copyOf(race.flash, image.length));
    }

    @Test
    public void aLorvevelUpdateTheWatchRefusesIsTriedAgainOverANewLink() throws Exception {
        byte[] image = new byte[5000];
        new Random(11).nextBytes(image);
        offer(image);

        DfuActivity activity = openWithWatchOn(8, 10);
        Intent started = tapUpdateNow(activity);
        RaceWatchStandIn race = new RaceWatchStandIn(app, MAC);
        race.failRaceId = 0x1C08; // the FOTA start
        // The first run stops as soon as another service start is recorded, which here is the
        // retry over a new link.
        runDfu(started, () -> shadowOf(app).peekNextStartedService() != null);
        // The refusal is switched off before the retried service runs.
        race.failRaceId = -1;
        runDfu(shadowOf(app).getNextStartedService(), () -> activity.findViewById(R.id.already_newest_text).getVisibility() == View.VISIBLE);

        assertUpdated(activity);
        assertArrayEquals(image, Arrays.copyOf(race.flash, image.length));
    }

    @Test
    public void aFileThatIsNoImageEndsInTheFailureDialog() throws Exception {
        // Raw random bytes with no zip around them, so no application image can be found.
        byte[] junk = new byte[300];
        new Random(26).nextBytes(junk);
        offerFile(junk);

        DfuActivity activity = openWithWatchOn(8, 10);
        runDfu(tapUpdateNow(activity), () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.firmware_fair), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing()); // no longer held as updating
    }

    @Test
    public void aWatchOnTheServersVersionIsUpToDate() throws Exception {
        // Patch 9 makes the watch's version 1.1.9, the same as the server's, so no upgrade is
        // offered.
        DfuActivity activity = openWithWatchOn(9, 4);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.already_newest_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_button).getVisibility());
        // No request for the firmware file ever reached the server.
        assertTrue(local.server.received("api.server.example/download/firmware-V1.1.9.bin").isEmpty());
    }
}
