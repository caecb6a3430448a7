/*
 * Checks that a setting sent through BluetoothMtkChat reaches an MTK-type watch as text on the
 * RFCOMM link. The test makes the shadow's RFCOMM socket, connects the manager to the same device
 * and waits for the connect state it expects. It then reads the socket's output sink until the
 * setting appears, cuts out the last frame and parses it back with MtkPkt.Factory. runUntil drives
 * the main looper and every other looper, so the connection's worker loopers move forward during
 * the wait.
 */
package com.pelrinor.bluetoothgyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;
import com.valbelia.bluetooth.pkt.mtk.Set25Pkt;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * An MTK watch at the Bluetooth boundary: Robolectric's RFCOMM socket, the one the shadow hands to
 * every caller, so the test reads what the app writes to the watch's serial link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMtkChatTest {
    @Rule
    public final ProcessState state = new ProcessState();

    /** Runs the main looper and the link's worker loopers until done, the link's thread along. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // There are at most 200 passes of 50 ms main-looper time each. The loop does not fail on
        // its own when time runs out, so the caller's next assertion shows whether it stopped
        // because done became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The other loopers are idled too, so work posted to them runs.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // The manager singleton is destroyed so the next test connects from scratch.
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void aSettingReachesTheWatchAsItsSetPacket() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
        // The UUID is random because the shadow gives this same socket to the app whatever it asks
        // for.
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());

        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(RuntimeEnvironment.getApplication());
        kct.connect(new BluetoothLeDevice(device, "Watch", Integer.valueOf(FunDo.DEVICE_TYPE_MTK)), false, false);
        runUntil(() -> kct.getConnectState() == 3);
        assertEquals(3, kct.getConnectState());

        // A true result only means the setting was accepted; the bytes arrive on the socket later,
        // which the next wait covers.
        assertTrue(BluetoothMtkChat.getInstance().synLongSit("60|1|08:00|22:00"));
        InputStream fromApp = shadowOf(link).getOutputStreamSink();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        String setting = "SET,25,60|1|08:00|22:00";
        runUntil(() -> {
            try {
                while (fromApp.available() > 0) written.write(fromApp.read());
            } catch (java.io.IOException e) {
                // The BooleanSupplier cannot throw checked exceptions, so an IOException is
                // rethrown as a failure.
                throw new AssertionError(e);
            }
            return written.toString().endsWith(setting);
        });

        // each frame is the request head, the text's length and the text (GET,0 goes first)
        String frames = written.toString(StandardCharsets.UTF_8.name());
        String frame = frames.substring(frames.lastIndexOf(MtkPkt.CMD_REQ_HEAD_STR));
        // The setting text is 23 characters long, so the expected frame is the request head, then
        // "23 ", then the text.
        assertEquals(MtkPkt.CMD_REQ_HEAD_STR + setting.length() + " " + setting, frame);
        // Parsing the frame back must give a Set25Pkt that expects a reply from the watch.
        MtkPkt pkt = MtkPkt.Factory.valueOf(frame.getBytes(StandardCharsets.UTF_8));
        assertSame(Set25Pkt.class, pkt.getClass());
        assertTrue(pkt.needResponse());
    }
}
