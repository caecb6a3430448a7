/*
 * Opens AboutActivityUI2 over a started HomeActivity and MainService, with the local server either
 * serving or closed. start waits for the sticky app-upgrade event from the home screen's version
 * check before opening About, so the version label reflects the check's outcome. The tests check
 * the new-version label and red dot, the two agreement screens opened by tapping, and the log
 * upload. The upload is judged by which toast appears and by the multipart body the server
 * received.
 */
package com.valbelia.fundo.btnotification.newui2.about;

import static com.valbelia.fundo.btnotification.newui2.LocalServer.tap;
import static com.valbelia.fundo.btnotification.newui2.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.activity.UserPrivacyProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UserUseProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** About the app, opened from the Mine tab over the home screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityUI2Test {
    @Rule public final LocalServer local = new LocalServer();
    /**
     * The service is kept so that tearDown can destroy it.
     */
    private ServiceController<MainService> service;
    private AboutActivityUI2 about;

    /** The privacy policy was accepted on an earlier start. */
    @Before
    public void setUp() {
        // Any earlier sticky upgrade event is removed, so the wait in start sees only this test's
        // event.
        EventBus.getDefault().removeStickyEvent(MessageEvent.OnUpgradeRemindEvent.OnAppEvent.class);
        // commit writes synchronously, so the flag is stored before the home screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KISPT", false).commit();
    }

    /**
     * The home screen started: its version check runs, and the service it starts starts the watch
     * SDK, which logs to its file. Then About, as the Mine tab opens it.
     */
    private void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric records the intent HomeActivity passed to startService without running the
        // service, so the test creates the service itself from that intent.
        service = Robolectric.buildService(MainService.class, shadowOf(home).getNextStartedService()).create();
        // The version check runs on a network thread. With the server closed, this wait may simply
        // time out, and the test then reads whatever label About shows.
        waitFor(() -> EventBus.getDefault().getStickyEvent(MessageEvent.OnUpgradeRemindEvent.OnAppEvent.class) != null);
        about = Robolectric.buildActivity(AboutActivityUI2.class, new Intent(home, AboutActivityUI2.class)).setup().get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the SDK singleton it started.
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
    }

    private String shown(int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    private void opens(int id, Class<? extends Activity> screen) {
        tap(about.findViewById(id));
        // A tap only records the started intent, so the test checks its target and then builds
        // that activity so its setup runs.
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(screen, started).setup();
    }

    /** Uploads the log; whether the screen said it went. */
    private boolean uploadLog() {
        String success = about.getString(R.string.about_upload_log_success);
        String failure = about.getString(R.string.about_upload_log_failed);
        tap(about.findViewById(R.id.upload_log));
        // The upload answers on another thread, so the wait lasts until either toast has been
        // shown.
        waitFor(() -> ShadowToast.showedToast(success) || ShadowToast.showedToast(failure));
        // Exactly one of the two toasts may appear, never both.
        assertTrue(ShadowToast.showedToast(success) ^ ShadowToast.showedToast(failure));
        return ShadowToast.showedToast(success);
    }

    @Test
    public void showsTheNewVersionOpensTheAgreementsAndUploadsTheLog() {
        start();
        assertEquals("New version V3.4.11", shown(R.id.tv_check_new_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.red_point).getVisibility());
        opens(R.id.tv_privacy_policy, UserPrivacyProtocolActivity.class);
        opens(R.id.tv_user_policy, UserUseProtocolActivity.class);

        assertTrue(uploadLog());
        String upload = local.server.received("api-test.vendor.example/uniapi/log").get(0).bodyText();
        // The body's form-data parts must include uniId and the log file.
        assertTrue(upload.contains("name=\"uniId\"") && upload.contains("name=\"file\""));
    }

    @Test
    public void withTheServerUnreachableTheCheckFindsNothingAndTheUploadFails() {
        // Closing the server before start makes both the version check and the upload fail.
        local.server.close();
        start();
        assertEquals(about.getString(R.string.about_latest_version), shown(R.id.tv_check_new_version));
        assertFalse(uploadLog());
    }
}
