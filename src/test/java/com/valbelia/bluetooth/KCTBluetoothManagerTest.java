/*
 * Drives KCTBluetoothManager against a StandInWatch through scan, connect, a command exchange, a
 * refused write and disconnect, under simulated time. The listener records scan results,
 * connection states and incoming data in lists that the tests read after advancing the loopers, so
 * the assertions look at the latest entries. Every test begins with connectToWatch, which runs the
 * common path. tearDown destroys the manager, so the next test starts again from init.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KCTBluetoothManagerTest {
    @Rule
    public final ProcessState state = new ProcessState();
    private final List<BluetoothLeDevice> found = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh watch and empty lists.
     */
    private final StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:01", "Watch");
    private final IConnectListener listener = new IConnectListener() {
        public void onConnectState(int gattStatus, int state) {
            states.add(state);
        }

        public void onConnectDevice(BluetoothDevice device) {
        }

        public void onScanDevice(BluetoothLeDevice device) {
            found.add(device);
        }

        public void onCommand_d2a(byte[] data) {
            received.add(data);
        }
    };

    /** Lets the given time pass on the main looper and runs the helper's worker looper along. */
    private static void run(long millis) {
        // Both ends of the range count, so run(100) idles 150 ms.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    /** Scans until the watch is found, then connects to it. */
    private KCTBluetoothManager connectToWatch() {
        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(RuntimeEnvironment.getApplication());
        kct.registerListener(listener);

        // The watch advertises only after 300 ms of scanning, so it is found by a scan already
        // under way.
        kct.scanDevice(true);
        run(300);
        watch.advertise();
        run(100);
        assertEquals(watch.getDevice(), found.get(0).getDevice());
        kct.scanDevice(false);

        // The manager must reach state 3 within 1500 ms, the same state ConnectedWatch takes as
        // connected.
        kct.connect(found.get(0), false, false);
        run(1500);
        assertEquals(3, kct.getConnectState());
        return kct;
    }

    @After
    public void tearDown() {
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void findsTheWatchConnectsAndItsReplyReachesTheListener() {
        KCTBluetoothManager kct = connectToWatch();

        byte[] request = DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_REQ).getBytes();
        // true shows the manager accepted the command; the written bytes are checked only after
        // time has passed.
        assertTrue(kct.sendCommand_a2d(request));
        run(8000); // the firmware compat request sent on connecting goes unanswered first
        // The most recent write is parsed as the request.
        FunDoPkt sent = FunDoPkt.Factory.valueOf(watch.getWritten().get(watch.getWritten().size() - 1));
        assertEquals(DevicePkt.KEY_BATTERY_STATUS_REQ, sent.getKey());

        // The reply reuses the request's seq with the direction flag set and carries a single
        // value byte, 80.
        byte[] reply = DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_RSP).setSeq(sent.getSeq())
            .setDirection(true).setValue(new byte[]{80}).getBytes();
        watch.send(reply);
        run(200);
        // The listener receives the reply bytes unchanged.
        assertArrayEquals(reply, received.get(received.size() - 1));
    }

    @Test
    public void aCommandWhoseWriteTheWatchRefusesFails() {
        KCTBluetoothManager kct = connectToWatch();
        run(8000); // the firmware compat request sent on connecting goes unanswered first
        // From here on the watch refuses writes with the given status.
        watch.failWrites(201);

        List<Throwable> failures = new ArrayList<>();
        // maxRetry(0) makes the first refused write final, so exactly one failure is expected
        // within the 1000 ms run.
        kct.exec(Cmd.newBuilder(DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_REQ)).maxRetry(0)
            .callback(new Cmd.Callback() {
                @Override
                public void onFailure(Conn conn, Cmd cmd, Throwable throwable) {
                    failures.add(throwable);
                }
            }).build());
        run(1000);

        assertEquals(1, failures.size());
        // The refused write reaches the command's callback as an IOException.
        assertTrue(failures.get(0) instanceof IOException);
    }

    @Test
    public void disconnectEndsTheLink() {
        KCTBluetoothManager kct = connectToWatch();

        // The manager's state, the last state the listener heard and the watch's own view must all
        // show the link ended.
        kct.disConnect_a2d();
        run(500);
        assertEquals(4, kct.getConnectState());
        assertEquals(Integer.valueOf(4), states.get(states.size() - 1));
        assertFalse(watch.isConnected());
    }
}
