package com.pelrinor.weloopbtsmartdevice.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmModeActivityTest {
    @Rule
    public final ProcessState state = new ProcessState();

    @Test
    public void theModeConfirmedIsKeptAndSentToTheWatch() {
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", "C0:FF:EE:00:00:37");
        ConnectedWatch watch = new ConnectedWatch("C0:FF:EE:00:00:37");
        try {
            AlarmModeActivity mode = Robolectric.buildActivity(AlarmModeActivity.class).setup().get();
            mode.findViewById(R.id.vibration).performClick();
            mode.findViewById(R.id.iv_ok).performClick();
            // Half a second of simulated time lets the send reach the watch before the packet is
            // read.
            ConnectedWatch.run(500);

            // The default 3 comes back only if nothing was stored, so reading 2 shows the click
            // was saved.
            assertEquals(2, (int) SharedPreUtil.getParam(mode, "USER", "ALARM_MODE", 3));
            FunDoPkt sent = watch.nextPacket();
            assertEquals(6, sent.getCmd());
            assertEquals(101, sent.getKey());
            // The single payload byte equals the stored mode value, 2.
            assertArrayEquals(new byte[]{2}, sent.getPayload());
            assertTrue(mode.isFinishing());
        } finally {
            watch.disconnect();
        }
    }
}
