package com.valbelia.fundo.btnotification.newui2.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.activity.UserPrivacyProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UserUseProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.server.VendorServer;

/** About the app, opened from the Mine tab over the home screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityUI2Test {
    private static final String LOG_UPLOAD = "api-test.vendor.example/uniapi/log";
    private VendorServer server;
    private ServiceController<MainService> service;

    @Before
    public void setUp() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
        EventBus.getDefault().removeStickyEvent(MessageEvent.OnUpgradeRemindEvent.OnAppEvent.class);
        // the privacy agreement was accepted on an earlier start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KISPT", false).commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        KCTBluetoothManager.getInstance().destroy();
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    /** The home screen started (its version check runs), then About as the Mine tab's row opens it. */
    private AboutActivityUI2 open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the service the home screen starts; it starts the watch SDK, which logs to its file
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MainService.class, started).create();
        waitFor(() -> EventBus.getDefault().getStickyEvent(MessageEvent.OnUpgradeRemindEvent.OnAppEvent.class) != null);
        return Robolectric.buildActivity(AboutActivityUI2.class, new Intent(home, AboutActivityUI2.class)).setup().get();
    }

    /** Lets the network threads answer and the main looper run what they hand back. */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen drops a second tap within a second on the wall clock. */
    private static void tap(View view) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheNewVersionOpensTheAgreementsAndUploadsTheLog() {
        AboutActivityUI2 about = open();
        assertEquals("New version V3.4.11", ((TextView) about.findViewById(R.id.tv_check_new_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.red_point).getVisibility());

        tap(about.findViewById(R.id.tv_privacy_policy));
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(UserPrivacyProtocolActivity.class.getName(), privacy.getComponent().getClassName());
        Robolectric.buildActivity(UserPrivacyProtocolActivity.class, privacy).setup();
        tap(about.findViewById(R.id.tv_user_policy));
        Intent use = shadowOf(about).getNextStartedActivity();
        assertEquals(UserUseProtocolActivity.class.getName(), use.getComponent().getClassName());
        Robolectric.buildActivity(UserUseProtocolActivity.class, use).setup();

        tap(about.findViewById(R.id.upload_log));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.about_upload_log_success), ShadowToast.getTextOfLatestToast());
        VendorServer.Received upload = server.received(LOG_UPLOAD).get(0);
        assertEquals("POST", upload.method);
        assertTrue(upload.contentType.startsWith("multipart/form-data"));
        assertTrue(upload.bodyText().contains("name=\"uniId\""));
    }

    @Test
    public void withTheServerUnreachableTheCheckFindsNothingAndTheUploadFails() {
        server.close();
        AboutActivityUI2 about = open();
        assertEquals(about.getString(R.string.about_latest_version), ((TextView) about.findViewById(R.id.tv_check_new_version)).getText().toString());

        tap(about.findViewById(R.id.upload_log));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.about_upload_log_failed), ShadowToast.getTextOfLatestToast());
    }
}
