/*
 * Drives HomeActivity to its limited-connection dialog by posting a sticky LimitConnection event,
 * then checks the dialog's text. That text is the English content from the local server's
 * message-centre reply, or the app's own string when the server is closed. limitDialogMessage
 * counts the dialogs already shown by the start, so the one it reads is the first to appear after
 * the event.
 */
package com.valbelia.fundo.btnotification.newui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.dialog.MyDialogUI2;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A watch the app may not serve (MainService posts LimitConnection): the home screen asks the
 * message centre of the local server for the words to show, or shows its own when it is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityMessageCenterTest {
    /**
     * The path as the local server records it, used both to stub the reply and to read back the
     * request.
     */
    private static final String MESSAGE_CENTER = "api.server.example/uniapi/messageCenter";
    @Rule public final LocalServer local = new LocalServer();

    /**
     * A sticky event stays on the default bus after it is posted, so the one posted here is
     * removed when the test ends.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().removeStickyEvent(MessageEvent.LimitConnection.class);
    }

    /** The words of the dialog the home screen shows once told the connection is limited. */
    private static String limitDialogMessage() {
        // setup carries the activity through create, start and resume before the event is posted.
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowDialog.getShownDialogs().size(); // the start's own tips
        // A sticky post reaches current subscribers and is also kept for any that register later.
        EventBus.getDefault().postSticky(new MessageEvent.LimitConnection(null));
        // The message-centre request runs off the main thread, so the dialog appears only after
        // waitFor's polling.
        LocalServer.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        // Index shown is the first dialog added after the ones counted at start.
        return ((MyDialogUI2) ShadowDialog.getShownDialogs().get(shown)).getTvMessage().getText().toString();
    }

    @Test
    public void showsTheMessageCentresWords() {
        // The reply lists the zh-CN entry first, so the expected text proves the screen picks the
        // en content rather than the first entry.
        local.server.putJson(MESSAGE_CENTER, "{\"success\": true, \"data\": [{\"contents\": ["
                + "{\"language\": \"zh-CN\", \"content\": \"x\"}, {\"language\": \"en\", \"content\": \"Not served here.\"}]}]}");
        assertEquals("Not served here.", limitDialogMessage());
        // The request names the message id and the language whose content is wanted.
        assertEquals("msgId=limitConnection&language=en", local.server.received(MESSAGE_CENTER).get(0).query);
    }

    @Test
    public void withTheServerUnreachableShowsItsOwnWords() {
        // With the server closed the request fails, and the screen falls back to the
        // device_is_invalid string.
        local.server.close();
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.device_is_invalid), limitDialogMessage());
    }
}
