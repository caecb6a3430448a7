/*
 * Drives BleManager's request queue against a StandInWatch through Robolectric's Bluetooth
 * shadows. WatchManager is a minimal subclass whose callback finds the TX and RX characteristics,
 * asks for an MTU and enables notifications. A ConnectionObserver records every state change as a
 * string in events. Each test enqueues requests, runs the main looper with idle() and checks three
 * things: the order of events, the statuses passed to callbacks, and the watch's own view of the
 * link.
 */
package com.obvelio.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.obvelio.android.ble.callback.FailCallback;
import com.obvelio.android.ble.observer.ConnectionObserver;
import com.valbelia.bluetooth.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * Every write in these tests is a no-response write.
     */
    private static final int WRITE = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

    /**
     * Observer and MTU callback output, as strings in call order; tests compare whole lists, so
     * the order of these calls is itself part of what is checked.
     */
    private final List<String> events = new ArrayList<>();
    private StandInWatch watch;
    private WatchManager manager;

    /** Manages the watch's FunDo service as the app's Conn does: writes on TX, notified on RX. */
    private class WatchManager extends BleManager {
        /**
         * Set when the required service check passes and cleared when services are invalidated, so
         * they are null whenever the link has no discovered services.
         */
        BluetoothGattCharacteristic tx, rx;

        WatchManager() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected BleManagerGattCallback getGattCallback() {
            return new BleManagerGattCallback() {
                @Override
                protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                    // Both characteristics must be present; a missing service leaves them null and
                    // the check returns false.
                    BluetoothGattService service = gatt.getService(StandInWatch.SERVICE_UUID);
                    tx = service == null ? null : service.getCharacteristic(StandInWatch.TX_CHAR_UUID);
                    rx = service == null ? null : service.getCharacteristic(StandInWatch.RX_CHAR_UUID);
                    return tx != null && rx != null;
                }

                @Override
                protected void initialize() {
                    // The MTU request is enqueued first, so "mtu 514" is recorded before "ready".
                    requestMtu(514).with((device, mtu) -> events.add("mtu " + mtu)).enqueue();
                    enableNotifications(rx).enqueue();
                }

                @Override
                protected void onServicesInvalidated() {
                    tx = rx = null;
                }
            };
        }
    }

    @Before
    public void setUp() {
        // A new watch and a new manager for each test, so events and connection state never carry
        // over.
        watch = new StandInWatch("C0:FF:EE:00:00:01", "Watch");
        manager = new WatchManager();
        manager.setConnectionObserver(new ConnectionObserver() {
            public void onDeviceConnecting(BluetoothDevice device) {
                events.add("connecting");
            }

            public void onDeviceConnected(BluetoothDevice device) {
                events.add("connected");
            }

            public void onDeviceFailedToConnect(BluetoothDevice device, int reason, int status) {
                events.add("failed " + reason);
            }

            public void onDeviceReady(BluetoothDevice device) {
                events.add("ready");
            }

            public void onDeviceDisconnecting(BluetoothDevice device) {
                events.add("disconnecting");
            }

            public void onDeviceDisconnected(BluetoothDevice device, int reason, int status) {
                events.add("disconnected " + reason);
            }
        });
    }

    private static void idle() {
        // Runs every task due on the main looper, including tasks those tasks post, without moving
        // the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        manager.connect(watch.getDevice()).enqueue();
        idle();
    }

    /** Enqueues a write and returns the statuses it ended with (0: sent). */
    private List<Integer> write(byte[] value) {
        // The callbacks fill the list: 0 when the write was sent, the failure status otherwise.
        // idle() runs the queue to its end before write() returns, so the list is complete by
        // then.
        List<Integer> result = new ArrayList<>();
        manager.writeCharacteristic(manager.tx, value, WRITE)
            .with((device, data) -> result.add(0))
            .fail((device, status) -> result.add(status))
            .enqueue();
        idle();
        return result;
    }

    @Test
    public void connectRunsTheInitializationBeforeReady() {
        connect();

        assertEquals(Arrays.asList("connecting", "connected", "mtu 514", "ready"), events);
        assertTrue(manager.isReady());
        assertTrue(watch.isNotificationEnabled());
        assertEquals(514, manager.getMtu());
    }

    @Test
    public void failedWriteReportsItsStatusAndTheQueueGoesOn() {
        connect();

        // The 201 failure must come back through fail; the next write succeeding shows that the
        // queue did not stall.
        watch.failWrites(201);
        assertEquals(Arrays.asList(201), write(new byte[]{1}));
        watch.failWrites(0);
        assertEquals(Arrays.asList(0), write(new byte[]{2}));
        // The watch must have kept only the successful second write.
        assertEquals(1, watch.getWritten().size());
    }

    @Test
    public void disconnectEndsTheLinkAndLaterRequestsFail() {
        connect();
        // Cleared so that the list holds only the disconnect's events.
        events.clear();
        manager.disconnectRequest().done(device -> events.add("done")).enqueue();
        idle();

        // the observer hears of it before the request is done (Conn relies on this order)
        assertEquals(Arrays.asList("disconnecting", "disconnected " + ConnectionObserver.REASON_SUCCESS, "done"), events);
        assertFalse(watch.isConnected());
        assertFalse(manager.isReady());

        // onServicesInvalidated cleared tx. A new characteristic with the TX uuid gives the write
        // something to target, so the failure seen is the one for a disconnected device.
        manager.tx = new BluetoothGattCharacteristic(StandInWatch.TX_CHAR_UUID, 0, 0);
        assertEquals(Arrays.asList(FailCallback.REASON_DEVICE_DISCONNECTED), write(new byte[]{1}));
    }

    @Test
    public void linkLossIsReportedAndTheWatchCanBeConnectedAgain() {
        connect();
        watch.dropLink();
        idle();
        // Only the last event is checked: the drop must be reported with the link loss reason.
        assertEquals("disconnected " + ConnectionObserver.REASON_LINK_LOSS, events.get(events.size() - 1));

        events.clear();
        connect();
        assertEquals(Arrays.asList("connecting", "connected", "mtu 514", "ready"), events);
    }

    @Test
    public void closeImmediatelyFailsTheRequestsStillWaitingInTheQueue() {
        connect();
        List<Integer> failed = new ArrayList<>();
        // Both writes are enqueued without running the looper, so neither has been sent when
        // closeImmediately runs.
        manager.writeCharacteristic(manager.tx, new byte[]{1}, WRITE).fail((device, status) -> failed.add(status)).enqueue();
        manager.writeCharacteristic(manager.tx, new byte[]{2}, WRITE).fail((device, status) -> failed.add(status)).enqueue();
        manager.closeImmediately();
        idle();

        assertEquals(Arrays.asList(FailCallback.REASON_CANCELLED, FailCallback.REASON_CANCELLED), failed);
    }

    @Test
    public void connectTimesOutWhenNoWatchAnswers() {
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        List<Integer> failed = new ArrayList<>();
        // No watch answers at this address. With one retry and a 5 s timeout, advancing six
        // seconds of virtual time lets the timeout fire.
        manager.connect(silent).retry(1).timeout(5000).fail((device, status) -> failed.add(status)).enqueue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(Arrays.asList(FailCallback.REASON_TIMEOUT), failed);
        // The observer must see exactly one connecting event and one failure with the timeout
        // reason.
        assertEquals(Arrays.asList("connecting", "failed " + ConnectionObserver.REASON_TIMEOUT), events);
    }
}
