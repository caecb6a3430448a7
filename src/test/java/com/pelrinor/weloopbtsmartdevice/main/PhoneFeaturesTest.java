/*
 * Drives MainService end to end under Robolectric against a StandInWatch that records every byte
 * the app writes and can send packets back to it. setUp stores the watch's adaption info and
 * starts MainService. It then plays the watch's side of the connect handshake through answer, and
 * marks how many writes came before the test so that watchPackets sees only the test's own
 * traffic. Each test sets off one phone feature, runs the loopers with ConnectedWatch.run and
 * decodes the FunDo packets written since that mark. Tests that reach the network point
 * BaseUrlSetting.PROPERTY at a local VendorServer and poll with await.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.bravonor.kotlinextension.HexExtensionKt;
import com.bravonor.lpa.FakeEuicc;
import com.bravonor.lpa.service.LpaService;
import com.jinyichen.healthday.R;
import com.jalrarel.app.notification.IgnoreList;
import com.jalrarel.app.notification.NotificationReceiver19;
import com.obvelio.fundo.NotificationUtils;
import com.obvelio.fundo.eSIM.ESIMWrapper;
import com.obvelio.fundo.eSIM.GuotongEsimActivity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FindMePkt;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.RemindPkt;
import com.valbelia.bluetooth.pkt.FunDo.WeatherPkt;
import com.valbelia.bluetooth.pkt.FunDo.eSIMPkt;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.ProcessState;
import com.valbelia.fundo.btnotification.newui2.TakePictures.ImageCameraActivity;
import com.valbelia.fundo.btnotification.newui2.contacts.CommonContactsActivity;
import com.valbelia.fundo.btnotification.newui2.contacts.CommonContactsUtils;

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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.server.VendorServer;
import java.util.Arrays;

/**
 * The phone's side of the watch: notifications, SMS and calls forwarded, the watch's camera and
 * find-phone requests, weather and AGPS pushed, all through MainService and the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFeaturesTest {
    /**
     * Saved under USER/MAC in setUp and given to the StandInWatch, so the address the service
     * reads is the watch's own.
     */
    private static final String MAC = "C0:FF:EE:00:00:19";
    /**
     * Written into the stored adaption info's number and echoed in the firmware answer as two
     * bytes, high then low: 0x1234 gives 0x12 and 0x34.
     */
    private static final int PLATFORM = 0x1234;
    @Rule
    public final ProcessState state = new ProcessState();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInWatch watch;
    private ServiceController<MainService> service;
    /**
     * Index into the watch's written list where the current test's traffic starts. setUp sets it
     * after the handshake, the contacts sync test moves it past the home screen's start-up writes,
     * and the eSIM test advances it as it consumes frames.
     */
    private int read;
    /**
     * Set only by startOnDeviceTab, so tearDown knows to clear the base URL property and close it;
     * the weather test keeps its own local server instead.
     */
    private VendorServer server;
    /**
     * Non-null only after startOnDeviceTab, so tearDown destroys the activity just when one was
     * built.
     */
    private ActivityController<HomeActivity> home;

    /** The watch answers the app's newest request of the command and key. */
    private void answer(int cmd, int key, int rspKey, byte[] value) {
        // Searches newest first, so a request sent more than once (the compat info is asked twice
        // in setUp) is answered under its latest sequence number.
        for (int i = watch.getWritten().size() - 1; i >= 0; i--) {
            byte[] written = watch.getWritten().get(i);
            // Writes that don't parse as a FunDo packet are passed over rather than handed to the
            // factory.
            if (!FunDoPkt.looksLikeFunDoPkt(written)) continue;
            FunDoPkt request = FunDoPkt.Factory.valueOf(written);
            if (request.getCmd() == cmd && request.getKey() == key) {
                // The reply copies the request's seq, takes rspKey as its key and sets the
                // direction flag, which lets the app pair it with the pending request.
                watch.send(FunDoPkt.newBuilder().setCmd(cmd).setKey(rspKey).setSeq(request.getSeq()).setDirection(true)
                        .setValue(value).getBytes());
                // Gives the app 300 ms of looper time to handle the reply before the caller
                // inspects what it wrote next.
                ConnectedWatch.run(300);
                return;
            }
        }
        // Reached only when no written packet matches both cmd and key, which ends the test at
        // once.
        fail("no request " + cmd + "/" + key);
    }

    /**
     * A bound FunDo watch that takes app notices: MainService connects it, and the watch answers
     * the compat and firmware requests sent on connecting (its adaption info is stored already).
     */
    @Before
    public void setUp() throws IllegalAccessException {
        // the event bus is process-wide: no weather query of an earlier test is going on
        EventBus.getDefault().removeStickyEvent(WeatherManager.Event.QueryStatus.class);
        // Clears rows left by earlier tests, so the single row inserted here is the one
        // loadAll().get(0) finds in the eSIM test.
        DBHelper.getInstance(app).getWatchInfoDataDao().deleteAll();
        WatchInfoData info = new WatchInfoData();
        // Every non-static String field gets "0" first, so a feature not switched on below reads
        // as off rather than null.
        for (Field field : WatchInfoData.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(info, "0");
            }
        }
        // Stored in decimal: 0x1234 is saved as "4660".
        info.setNumber(String.valueOf(PLATFORM));
        // Turns on app notices, BT calls, frequent contacts sync and update times; everything else
        // stays "0".
        info.setAppnotice("1");
        info.setBtcall("1");
        info.setSyncFrequentlyUsedContacts("1");
        info.setUpdateTimes("1");
        DBHelper.getInstance(app).getWatchInfoDataDao().insert(info);
        // Grants the phone, call log, contacts, call and SMS permissions that the forwarding and
        // contacts tests depend on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        watch = new StandInWatch(MAC, "Watch");
        // Both preferences are saved before MainService is created below, so they are already in
        // place when it starts.
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        SharedPreUtil.savePre(app, "USER", "WATCH", "2");
        service = Robolectric.buildService(MainService.class).create();
        // 1500 ms of looper time lets the connection come up and the first requests be written
        // before answer searches for them.
        ConnectedWatch.run(1500);
        // defaultMtu, reserved, GPS chip type 1, weather protocol 2, flash transmit mode
        answer(FirmwarePkt.CMD, FirmwarePkt.KEY_COMPAT_INFO_REQ, FirmwarePkt.KEY_COMPAT_INFO_RSP, new byte[]{0, 20, 0, 1, 2, 0});
        // version 1.2.3, bracelet type, platform code
        answer(FirmwarePkt.CMD, FirmwarePkt.KEY_FIRMWARE_INFO_REQ, FirmwarePkt.KEY_FIRMWARE_INFO_RSP,
                new byte[]{0, 1, 2, 3, 1, PLATFORM >> 8, PLATFORM & 0xFF});
        // The handshake must leave MESSAGE_PUSH set; otherwise the forwarding tests below would
        // have nothing to check.
        assertTrue(MainService.MESSAGE_PUSH);
        // MainService asks the compat info too, then the AGPS data's version (none yet)
        answer(FirmwarePkt.CMD, FirmwarePkt.KEY_COMPAT_INFO_REQ, FirmwarePkt.KEY_COMPAT_INFO_RSP, new byte[]{0, 20, 0, 1, 2, 0});
        answer(FlashDataPkt.CMD, FlashDataPkt.KEY_GET_DATA_VER_REQ, FlashDataPkt.KEY_GET_DATA_VER_RSP, new byte[]{0, 0, 0, 0, 0});
        // Everything written up to here belongs to the handshake, and watchPackets starts counting
        // after it.
        read = watch.getWritten().size();
    }

    @After
    public void tearDown() {
        ESIMWrapper.getInstance(app).destroy(); // lets the LPA go while its service is still bound
        // The service is destroyed before the Bluetooth manager singleton, which outlives a single
        // test.
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
        // The ignore list is a process-wide singleton, so the entry added by the notification test
        // is removed after every test, whether or not that test ran.
        IgnoreList.getInstance().removeIgnoreItem("org.example.chat");
        if (home != null) {
            home.destroy();
        }
        // A server is present only if startOnDeviceTab ran. The property is cleared before the
        // close, so no later request is sent to a closed port.
        if (server != null) {
            System.clearProperty(BaseUrlSetting.PROPERTY);
            server.close();
        }
    }

    /**
     * A remind payload is one type byte followed by UTF-16LE text. The text therefore starts at
     * offset 1: "Ann" takes bytes 1 to 6.
     */
    private static String textOf(FunDoPkt remind) {
        byte[] payload = remind.getPayload();
        return new String(payload, 1, payload.length - 1, StandardCharsets.UTF_16LE);
    }

    private void post(String packageName, String title, String text) {
        // Only a title and a text are set; the channel "c" is needed by the builder but nothing
        // else uses it.
        Notification notification = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        // A fresh listener is built for each post, and the notification is handed straight to
        // onNotificationPosted rather than through the system.
        NotificationReceiver19 listener = Robolectric.buildService(NotificationReceiver19.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(),
                Process.myPid(), 0, notification, Process.myUserHandle(), System.currentTimeMillis()));
        ConnectedWatch.run(300);
    }

    @Test
    public void aChosenAppsNotificationAndAnSmsReachTheWatchAsRemindPackets() {
        post("org.example.chat", "Ann", "See you at 8");
        // The first remind packet written since setUp.
        FunDoPkt remind = watchPackets(RemindPkt.CMD).get(0);
        assertEquals(0x60, remind.getKey());
        assertEquals(NotificationUtils.TYPE_OTHER, remind.getPayload()[0]);
        // Title and text are joined as "title: text".
        assertEquals("Ann: See you at 8", textOf(remind));
        // The remind is acknowledged before the next post, so no request of the app is left
        // without an answer.
        answer(RemindPkt.CMD, 0x60, 0x60, new byte[0]);

        // an app left out in the app list is not forwarded
        IgnoreList.getInstance().addIgnoreItem("org.example.chat");
        post("org.example.chat", "Ann", "Again");
        assertEquals(1, watchPackets(RemindPkt.CMD).size());

        // A notification from com.android.mms is sent with the SMS type. Only containment of the
        // body is checked, which leaves the layout of the rest of the text open.
        post("com.android.mms", "+8613800000000", "Your code is 1234");
        remind = watchPackets(RemindPkt.CMD).get(1);
        assertEquals(NotificationUtils.TYPE_SMS, remind.getPayload()[0]);
        assertTrue(textOf(remind), textOf(remind).contains("Your code is 1234"));
    }

    @Test
    public void anIncomingCallReachesTheWatchWithTheCallersNumber() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the ringing state on the shadow TelephonyManager reports it to the registered
        // call state listeners, together with the number.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000000");
        ConnectedWatch.run(300);
        FunDoPkt remind = watchPackets(RemindPkt.CMD).get(0);
        assertEquals(NotificationUtils.TYPE_CALL, remind.getPayload()[0]);
        assertTrue(textOf(remind), textOf(remind).contains("13800000000"));
    }

    @Test
    public void theWatchOpensTheCameraAndFindsThePhone() {
        // The camera request carries only its key, with no value.
        watch.send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_CAMERA_OPEN).getBytes());
        ConnectedWatch.run(300);
        // The watch's camera request starts ImageCameraActivity through the application context.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageCameraActivity.class.getName(), started.getComponent().getClassName());

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A value of 1 starts the find-phone alert; the 0 sent below stops it.
        watch.send(FindMePkt.newBuilder().setKey(FindMePkt.KEY_ON_FIND_PHONE).setValue(new byte[]{1}).getBytes());
        ConnectedWatch.run(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The phone acknowledges the request with a find-phone ack.
        assertEquals(FindMePkt.KEY_FIND_PHONE_ACK, watchPackets(FindMePkt.CMD).get(0).getKey());
        watch.send(FindMePkt.newBuilder().setKey(FindMePkt.KEY_ON_FIND_PHONE).setValue(new byte[]{0}).getBytes());
        ConnectedWatch.run(300);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void theWatchsFindPhoneRequestsAreAnsweredUnderTheirSequenceNumbersAndHoldNothingUp() {
        // Distinct sequence numbers, 77 and 78, show that each ack answers its own request.
        watch.send(FindMePkt.newBuilder().setKey(FindMePkt.KEY_ON_FIND_PHONE).setSeq(77).setValue(new byte[]{1}).getBytes());
        ConnectedWatch.run(300);
        watch.send(FindMePkt.newBuilder().setKey(FindMePkt.KEY_ON_FIND_PHONE).setSeq(78).setValue(new byte[]{0}).getBytes());
        ConnectedWatch.run(300);
        List<FunDoPkt> answers = watchPackets(FindMePkt.CMD);
        assertEquals(2, answers.size()); // the stop's answer went out at once, after the first sent once
        for (int i = 0; i < 2; i++) {
            assertEquals(FindMePkt.KEY_FIND_PHONE_ACK, answers.get(i).getKey());
            // The acks come out in order under the watch's seq: 77 first, then 78.
            assertEquals(77 + i, answers.get(i).getSeq());
        }
        // Ten more seconds of looper time bring no resend of either ack.
        ConnectedWatch.run(10000);
        assertEquals(2, watchPackets(FindMePkt.CMD).size());
    }

    /** Runs the loopers until the condition holds, while the network threads do their work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus 20 ms of real sleep, about 10 s of
        // looper time in all, before the condition is asserted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ConnectedWatch.run(50);
            // The real sleep gives threads the loopers don't drive, such as network calls, time to
            // finish.
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theWeatherAndTheAgpsDataOfTheServerArePushed() throws Exception {
        // Started from the default data and kept in a local variable, so it is closed in the
        // finally block below rather than in tearDown.
        VendorServer server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
        // The default zone is saved so it can be restored however the test ends.
        TimeZone zone = TimeZone.getDefault();
        // the AGPS data is fetched from 4 o'clock on: the test's day is at noon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The weather query is posted before any location is known; the fix simulated below
            // lets it go on.
            EventBus.getDefault().post(new WeatherManager.Event.QueryRequest(true, null));
            ConnectedWatch.run(100);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(30.25);
            here.setLongitude(120.16);
            shadowOf(locationManager).simulateLocation(here);
            // Polled with await because the weather comes back from the local server on another
            // thread.
            await(() -> !watchPackets(WeatherPkt.CMD).isEmpty());
            FunDoPkt weather = watchPackets(WeatherPkt.CMD).get(0);
            assertEquals(WeatherPkt.KEY_SET_WEATHER_REQ, weather.getKey());
            // two days (code, low, high), the current temperature, the place
            byte[] payload = weather.getPayload();
            // Read as a count of 2, the two days 1,21,29 and 3,22,30, then the current 27.
            assertArrayEquals(new byte[]{2, 1, 21, 29, 3, 22, 30, 27}, Arrays.copyOf(payload, 8));
            // From offset 8 on, the payload is the place name in UTF-8, which must match the city
            // saved under weather/city.
            assertEquals(UTIL.readPre(app, "weather", "city"), new String(payload, 8, payload.length - 8, StandardCharsets.UTF_8));

            // A time tick is broadcast to set off the AGPS fetch that is checked below.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            await(() -> !watchPackets(FlashDataPkt.CMD).isEmpty());
            FunDoPkt start = watchPackets(FlashDataPkt.CMD).get(0);
            assertEquals(FlashDataPkt.KEY_START_REQ, start.getKey());
            // The first payload byte of the start request names the AGPS category.
            assertEquals(FlashDataPkt.CATEGORY_AGPS, start.getPayload()[0]);
            // The server records every request by path; the AGPS URI was asked for with the query
            // "type=1".
            assertEquals("type=1", server.received("api.vendor.example/uniapi/agps/uri").get(0).query);
        } finally {
            // The zone and base URL are restored in finally, so a failed assertion does not leak
            // them into later tests.
            TimeZone.setDefault(zone);
            System.clearProperty(BaseUrlSetting.PROPERTY);
            server.close();
        }
    }

    /** The packets of the command the app wrote since setUp. */
    private List<FunDoPkt> watchPackets(int cmd) {
        List<FunDoPkt> list = new ArrayList<>();
        for (byte[] written : watch.getWritten().subList(read, watch.getWritten().size())) {
            // Each write since read is parsed on its own; a write that doesn't look like a whole
            // FunDo packet is left out.
            if (FunDoPkt.looksLikeFunDoPkt(written) && FunDoPkt.Factory.valueOf(written).getCmd() == cmd) {
                list.add(FunDoPkt.Factory.valueOf(written));
            }
        }
        return list;
    }

    /** The phone book: twelve contacts. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 1; i <= 12; i++) {
                // When the URI ends in a number, only that row is returned: a URI ending in /3
                // gives Friend 3 alone.
                if (uri.getLastPathSegment().matches("\\d+") && Integer.parseInt(uri.getLastPathSegment()) != i) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // The number is "138 0000 00" followed by 10+i. Row 12 gives 138 0000 0022,
                    // which the tests expect without spaces as 13800000022.
                    row[c] = projection[c].equals("display_name") ? "Friend " + i : projection[c].equals("data1") ? "138 0000 00" + (10 + i) : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider can be queried; the methods that write do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The clickable view holding the text, outside the view skipped. */
    private static View clickableWithText(View view, String text, View skipped) {
        // Matches only a shown TextView whose text equals the label exactly.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view;
        }
        // The skipped subtree is not searched. This keeps a same-named text inside a page from
        // being matched before the label wanted.
        if (view instanceof ViewGroup && view != skipped) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) view).getChildAt(i), text, skipped);
                // Depth first; the first match found is returned.
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the home screen on its Device tab (the start-up requests go to the local server). */
    private HomeActivity startOnDeviceTab() throws IOException {
        // Kept in the field so tearDown clears the property and closes the server.
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Kept in the field so tearDown destroys the activity.
        this.home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity home = this.home.get();
        ConnectedWatch.run(1000);
        // Entry 2 of tab_text_array is the Device tab's label. The view pager is skipped, so the
        // tab bar's label is the one clicked.
        clickableWithText(home.getWindow().getDecorView(), home.getResources().getStringArray(R.array.tab_text_array)[2],
                home.findViewById(R.id.view_pager)).performClick();
        ConnectedWatch.run(1000);
        return home;
    }

    @Test
    public void contactsSyncSendsThePhoneBookBlockByBlock() throws Exception {
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        HomeActivity home = startOnDeviceTab();
        // Moves read past the home screen's start-up writes, so block 0 is the first contacts
        // packet.
        read = watch.getWritten().size();
        // Searches only inside the view pager, where the Device page shows the contacts entry.
        clickableWithText(home.findViewById(R.id.view_pager), home.getString(R.string.contacts), null).performClick();
        ConnectedWatch.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StringBuilder sent = new StringBuilder();
        // The twelve contacts arrive in two blocks. Each block is answered before the next is
        // awaited, since the second one only comes after the first is acknowledged.
        for (int block = 0; block < 2; block++) {
            int blockNo = block;
            await(() -> watchPackets(DevicePkt.CMD).size() > blockNo);
            FunDoPkt contacts = watchPackets(DevicePkt.CMD).get(block);
            assertEquals(DevicePkt.KEY_SYNC_CONTACTS, contacts.getKey());
            // Blocks are joined with "^", the separator used inside each block, so the split below
            // yields one "name|number" entry per contact.
            sent.append(block == 0 ? "" : "^").append(new String(contacts.getPayload(), StandardCharsets.UTF_8));
            answer(DevicePkt.CMD, DevicePkt.KEY_SYNC_CONTACTS, DevicePkt.KEY_SYNC_CONTACTS, new byte[0]);
        }
        String[] entries = sent.toString().split("\\^");
        assertEquals(12, entries.length);
        // The last entry is Friend 12 with 10+12=22 at the end of the number.
        assertEquals("Friend 12|13800000022", entries[11]);
    }

    @Test
    public void aFavouriteContactPickedIsPushedToTheWatch() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Stored favourites are cleared, so a count of 1 afterwards shows the pick was added.
        CommonContactsUtils.getContactsDataDao().deleteAll();
        CommonContactsActivity screen = Robolectric.buildActivity(CommonContactsActivity.class,
                new Intent(app, CommonContactsActivity.class)).setup().get();
        // tv_right starts the contact pick; the started intent is read back below.
        screen.findViewById(R.id.tv_right).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result URI ends in 3, so PhoneBook answers with Friend 3 alone.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 3)));
        ConnectedWatch.run(300);
        // The one picked contact is listed on the screen.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_common_contacts)).getAdapter().getCount());

        FunDoPkt start = watchPackets(FlashDataPkt.CMD).get(0);
        assertEquals(FlashDataPkt.KEY_START_REQ, start.getKey());
        // The first payload byte of the start request names the frequent contacts category.
        assertEquals(FlashDataPkt.CATEGORY_FREQUENT_CONTACTS, start.getPayload()[0]);
        // the watch takes the data from its start
        answer(FlashDataPkt.CMD, FlashDataPkt.KEY_START_REQ, FlashDataPkt.KEY_START_RSP, new byte[]{5, 0, 0, 0, 1, 1});
        StringBuilder data = new StringBuilder();
        // Only write payloads are collected, read as ISO-8859-1 at one char per byte, so the ASCII
        // name and number can be searched.
        for (FunDoPkt pkt : watchPackets(FlashDataPkt.CMD)) {
            if (pkt.getKey() == FlashDataPkt.KEY_WRITE_REQ) data.append(new String(pkt.getPayload(), StandardCharsets.ISO_8859_1));
        }
        assertTrue(data.toString(), data.toString().contains("Friend 3") && data.toString().contains("13800000013"));
    }

    private static String tlv(String tag, String value) {
        // Builds a hex tag-length-value, with the length being the value's hex length halved,
        // written as two hex digits: tlv("5A", "0102") gives "5A020102".
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    @Test
    public void theEsimScreenListsTheProfilesOfTheWatchsEuicc() throws Exception {
        // Answers each command tag with the reply registered for it below.
        FakeEuicc euicc = new FakeEuicc();
        euicc.answer(0xBF28, tlv("BF28", tlv("A0", "")) + "9000"); // no pending notifications
        euicc.answer(0xBF3E, tlv("BF3E", tlv("5A", "89049032123451234512345678901235")) + "9000");
        // The ICCID is stored nibble-swapped, and the screen must show it swapped back to plain
        // digits.
        euicc.answer(0xBF2D, tlv("BF2D", tlv("A0", tlv("E3", tlv("5A", HexExtensionKt.toHexStringNoSpace(HexExtensionKt.nibbleSwap(HexExtensionKt.hexStringToBytes("89860012345678901234")))) + tlv("9F70", "01")
                + tlv("92", HexExtensionKt.toHexStringNoSpace("Travel".getBytes(StandardCharsets.UTF_8)))))) + "9000");
        // Binding to LpaService hands back the binder of a service set up here, so the LPA runs in
        // this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LpaService.class),
                Robolectric.setupService(LpaService.class).onBind(new Intent()));
        // the adaption info now says the watch has an eSIM: the app gets the watch's eUICC ready
        WatchInfoData info = DBHelper.getInstance(app).getWatchInfoDataDao().loadAll().get(0);
        info.setESIM("1");
        DBHelper.getInstance(app).getWatchInfoDataDao().update(info);
        // The update is posted on the event bus, so the app picks up the eSIM flag without
        // reconnecting.
        EventBus.getDefault().post(new MessageEvent.AdaptionInfoDataUpdated(Arrays.asList(info)));
        ConnectedWatch.run(300);
        // Answering the prepare request with 1 is what leaves MainService reporting the eSIM
        // ready.
        answer(eSIMPkt.CMD, eSIMPkt.KEY_PREPARE_DATA_REQ, eSIMPkt.KEY_PREPARE_DATA_RSP, new byte[]{1});
        assertTrue(MainService.getInstance().isESIMReady());

        GuotongEsimActivity screen = Robolectric.buildActivity(GuotongEsimActivity.class, new Intent(app, GuotongEsimActivity.class)).setup().get();
        RecyclerView profiles = screen.findViewById(R.id.profileList);
        // the watch hands each of the LPA's frames to its eUICC and sends back the answer
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Up to 400 rounds, ending as soon as the profile list shows an item.
        for (int i = 0; i < 400 && profiles.getAdapter().getItemCount() == 0; i++) {
            ConnectedWatch.run(50);
            // Consumes every write since read and advances read, so no write is handled twice.
            for (; read < watch.getWritten().size(); read++) {
                // Writes are joined in frame until it parses as a FunDo packet, which puts back
                // together a packet split over several writes.
                frame.write(watch.getWritten().get(read));
                if (!FunDoPkt.looksLikeFunDoPkt(frame.toByteArray())) continue;
                FunDoPkt pkt = FunDoPkt.Factory.valueOf(frame.toByteArray());
                // Cleared after each whole packet, so the next one starts empty.
                frame.reset();
                if (pkt.getCmd() == eSIMPkt.CMD && pkt.getKey() == eSIMPkt.KEY_PUSH_DATA_REQ) {
                    watch.send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_PUSH_DATA_RSP).setSeq(pkt.getSeq()).setDirection(true)
                            .setValue(euicc.syncWrite(pkt.getPayload())).getBytes());
                }
            }
            // The real sleep gives the LPA's own threads time to run between rounds.
            Thread.sleep(10);
        }
        assertEquals(1, profiles.getAdapter().getItemCount());
        // The screen shows the ICCID unswapped, with the profile's name underneath.
        assertEquals("89860012345678901234", ((TextView) profiles.getChildAt(0).findViewById(R.id.tvIccid)).getText().toString());
        assertEquals("Travel", ((TextView) profiles.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }
}
