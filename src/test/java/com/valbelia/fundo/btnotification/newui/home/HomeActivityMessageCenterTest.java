package com.valbelia.fundo.btnotification.newui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.fundo.dialog.MyDialogUI2;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.server.VendorServer;

/**
 * A watch the app may not serve (MainService posts LimitConnection): the home screen asks the
 * message centre of the local server for the words to show, or shows its own when it is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityMessageCenterTest {
    private static final String MESSAGE_CENTER = "api.server.example/uniapi/messageCenter";
    private VendorServer server;

    @Before
    public void setUp() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeStickyEvent(MessageEvent.LimitConnection.class);
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    /** The home screen started, then told the connection is limited; the dialog it shows. */
    private static MyDialogUI2 limitDialog() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowDialog.getShownDialogs().size(); // the start's own tips
        EventBus.getDefault().postSticky(new MessageEvent.LimitConnection(null));
        for (int i = 0; i < 300 && ShadowDialog.getShownDialogs().size() == shown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        MyDialogUI2 dialog = (MyDialogUI2) ShadowDialog.getShownDialogs().get(shown);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showsTheMessageCentresWords() {
        server.putJson(MESSAGE_CENTER, "{\"success\": true, \"data\": [{\"contents\": ["
                + "{\"language\": \"zh-CN\", \"content\": \"x\"}, {\"language\": \"en\", \"content\": \"This watch is not served here.\"}]}]}");
        MyDialogUI2 dialog = limitDialog();
        assertEquals("This watch is not served here.", dialog.getTvMessage().getText().toString());
        assertEquals("msgId=limitConnection&language=en", server.received(MESSAGE_CENTER).get(0).query);
    }

    @Test
    public void withTheServerUnreachableShowsItsOwnWords() {
        server.close();
        MyDialogUI2 dialog = limitDialog();
        assertEquals(dialog.getContext().getString(R.string.device_is_invalid), dialog.getTvMessage().getText().toString());
    }
}
