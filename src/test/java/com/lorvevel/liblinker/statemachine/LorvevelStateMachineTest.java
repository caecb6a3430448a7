/*
 * Connects the link state machine over an SPP controller while the default Bluetooth adapter is
 * disabled, and checks that the failure reaches the listener as code 2002. The listener is a
 * dynamic proxy that records only the argument of onFailed, and the test thread polls that field
 * until it turns non-zero or ten seconds pass.
 */
package com.lorvevel.liblinker.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.spp.SppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The link state machine over an SPP link that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvevelStateMachineTest {
    /**
     * Written by the proxy on whatever thread the machine reports from and read by the polling
     * loop, so it is volatile; zero means no failure has been reported yet.
     */
    private volatile int mError;

    @Test
    public void connectWithBluetoothOffReportsTheFailure() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable(); // every open() of the SPP link fails
        LorvevelStateMachine machine = new LorvevelStateMachine("test", new SppController(RuntimeEnvironment.getApplication()),
                (LorvevelStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{LorvevelStateListener.class}, (proxy, method, args) -> {
                            if (method.getName().equals("onFailed")) {
                                mError = (int) args[0];
                            }
                            // Every other listener call returns null and is otherwise ignored.
                            return null;
                        }));
        machine.connect(new SppLinkParam("C0:FF:EE:00:00:21"));

        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms, and the assertion inside fails the test once the deadline passes with
        // nothing reported.
        while (mError == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(2002, mError);
    }
}
