/*
 * Drives the app's Device tab end to end under Robolectric, against a StandInWatch and the
 * LocalServer rule. start() creates MainService, opens HomeActivity and switches to the third tab.
 * bind() goes through the privacy dialog and the scan screen to connect the watch. Each test then
 * taps the tab's rows and checks the screens they open or the packets the app writes to the watch.
 * awaitWritten reads the watch's writes through the shared read cursor, so packets must be awaited
 * in write order. Watch replies echo the request's sequence number, and stop() clears process-wide
 * state before the next test.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.protobuf.CodedOutputStream;
import com.jinyichen.healthday.R;
import com.obvelio.fundo.bean.PhoneCard;
import com.obvelio.fundo.proto.series.SeriesNumberAdapt;
import com.pelrinor.weloopbtsmartdevice.activity.CalibrationActivity;
import com.pelrinor.weloopbtsmartdevice.activity.NewElectronicInvoiceActivity;
import com.pelrinor.weloopbtsmartdevice.activity.NoFazeModeActivity;
import com.pelrinor.weloopbtsmartdevice.activity.ReceivingCodeActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UnitSettingActivity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.main.AboutActivity;
import com.pelrinor.weloopbtsmartdevice.main.BtInputActivity;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.pelrinor.weloopbtsmartdevice.main.SoscallActivity;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.ClockMovementPkt;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.EcgPkt;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.ecg.HeartCheckDetailActivityUI2;
import com.valbelia.fundo.btnotification.newui2.ecg.HeartCheckHistoryActivityUI2;
import com.valbelia.fundo.btnotification.newui2.ecg.HeartEnterCheckActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.setting.TemperatureAutoCheckSettingActivity;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The Device tab from the app's start: bind the stand-in watch, see it, open its settings, unbind it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentUI2Test {
    private static final String MAC = "C0:FF:EE:00:00:14";
    /**
     * The tests' server requests reach this rule's server, including the adaption info the
     * temperature test waits for.
     */
    @Rule
    public final LocalServer local = new LocalServer();
    private StandInWatch watch;
    /**
     * Index in watch.getWritten() of the next write awaitWritten will examine. It starts at 0
     * because JUnit makes a new instance for each test, and it only grows.
     */
    private int read;
    private ServiceController<MainService> service;
    private HomeActivity home;
    private View tab;

    @Before
    public void start() throws IOException {
        // An empty saved MAC leaves no watch bound, so every test starts from the unbound tab and
        // binds through bind().
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", "");
        watch = new StandInWatch(MAC, "Watch");
        // HomeActivity starts MainService; Robolectric only records it, so it is created here
        service = Robolectric.buildService(MainService.class).create();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ConnectedWatch.run(500);
        // Index 2 of the tab titles is the Device tab; the fragment tag looked up below uses the
        // same position.
        String title = home.getResources().getStringArray(R.array.tab_text_array)[2];
        // The view pager is skipped so that text inside a page that equals the title can't be
        // taken for the tab's label.
        View tabButton = findText(home.getWindow().getDecorView(), title, home.findViewById(R.id.view_pager));
        while (!tabButton.hasOnClickListeners()) tabButton = (View) tabButton.getParent();
        // The label itself may have no click listener, so the loop above climbs to the first
        // ancestor that has one.
        tabButton.performClick();
        ConnectedWatch.run(500);
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
        // is the fragment at position 2. Its view is what text() and row() search.
        tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView();
    }

    @After
    public void stop() {
        // The service, the Bluetooth manager singleton, MainService's static watch info and
        // EventBus sticky events all outlive a test unless cleared here.
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
        MainService.clearWatchInfo();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The TextView showing the text, outside the view skipped. */
    private static TextView findText(View view, String text, View skipped) {
        // Searches depth first in child order and returns the first match. The skipped view is
        // still tested itself, but its children are never searched; a null skipped searches
        // everything.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // Matching is by exact text through contentEquals, so a TextView whose text merely
        // contains the string is passed over.
        if (view instanceof ViewGroup && view != skipped) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, skipped);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds and sets up the asserted activity from the recorded intent itself, so the screen
     * receives the same extras the app put in.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call consumes the intent, so a later call sees the next activity started from the
        // same activity.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private String text(int id) {
        // Only the Device tab's views are searched, and the cast fails if the id isn't a TextView.
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /** Bind on the tab, accept the privacy terms, pick the watch the scan found. */
    private void bind() {
        // The same toggle binds when no watch is bound and asks to unbind when one is, as the
        // unbinding test shows.
        tab.findViewById(R.id.device_bind_unbind_button).performClick();
        ConnectedWatch.run(100);
        Dialog privacy = ShadowDialog.getLatestDialog();
        // The privacy terms must be accepted before the scan screen is started from home.
        assertTrue(privacy instanceof PrivacyProtocolDialog && privacy.isShowing());
        privacy.findViewById(R.id.dialog_agree_text).performClick();
        ConnectedWatch.run(100);
        DeviceScanActivity scan = next(home, DeviceScanActivity.class);
        // Advertised only once the scan screen is up, so the advertisement reaches its running
        // scan.
        watch.advertise();
        ConnectedWatch.run(100);
        RecyclerView list = scan.findViewById(R.id.list);
        // A RecyclerView has no child views until it is measured and laid out; the 1000 by 1000
        // layout gives room for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(MAC, ((TextView) list.getChildAt(0).findViewById(R.id.device_address)).getText().toString());
        list.getChildAt(0).performClick();
        // Picking the row finishes the scan screen with RESULT_OK; the longer run that follows
        // comes before any test checks the connection.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        ConnectedWatch.run(500);
    }

    /** The packet of the command and key the app writes to the watch next, waited for. */
    private FunDoPkt awaitWritten(int cmd, int key) {
        // Up to 150 rounds of ConnectedWatch.run(100), 15000 in all. Each round first looks at
        // every write made since the last look.
        for (int waited = 0; waited < 15000; waited += 100) {
            // read moves past every write examined without a match, so a packet skipped here can't
            // be found by a later call.
            for (; read < watch.getWritten().size(); read++) {
                byte[] value = watch.getWritten().get(read);
                // Writes that aren't FunDo packets are passed over without parsing.
                if (!FunDoPkt.looksLikeFunDoPkt(value)) continue;
                FunDoPkt pkt = FunDoPkt.Factory.valueOf(value);
                if (pkt.getCmd() == cmd && pkt.getKey() == key) return pkt;
            }
            ConnectedWatch.run(100);
        }
        // Reached only after all 150 rounds found no match.
        throw new AssertionError("the app wrote no packet " + cmd + "/" + key);
    }

    /** The watch answers the firmware request the app sends on connecting: v1.2.3 on the platform given. */
    private void answerFirmwareInfo(int platformCode) {
        // The request is awaited first so that the reply can carry its sequence number.
        FunDoPkt request = awaitWritten(FirmwarePkt.CMD, FirmwarePkt.KEY_FIRMWARE_INFO_REQ);
        // Bytes 1 to 3 give the version 1.2.3, shown as v1.2.3. Bytes 5 and 6 hold the platform
        // high byte first, so 0x0101 becomes 0x01, 0x01 and 0x1234 becomes 0x12, 0x34; only the
        // low 16 bits are kept.
        byte[] info = {0, 1, 2, 3, 0, (byte) (platformCode >> 8), (byte) platformCode};
        // The reply uses KEY_FIRMWARE_INFO_RSP with the request's seq, and setDirection(true) as
        // on every packet the watch sends in these tests.
        watch.send(FirmwarePkt.newBuilder().setKey(FirmwarePkt.KEY_FIRMWARE_INFO_RSP).setSeq(request.getSeq())
                .setDirection(true).setValue(info).getBytes());
        ConnectedWatch.run(500);
    }

    /** The row of the function list showing the text, all rows laid out (the list kept below the watch's card). */
    private View row(int stringId) {
        // The list is measured exactly 20000 tall and laid out at that height, so the RecyclerView
        // binds every row at once rather than only those on screen. The width stays as the tab
        // laid it out.
        RecyclerView items = tab.findViewById(R.id.items);
        items.measure(View.MeasureSpec.makeMeasureSpec(items.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        items.layout(items.getLeft(), items.getTop(), items.getRight(), items.getTop() + 20000);
        for (int i = 0; i < items.getChildCount(); i++) {
            // The first row with a TextView whose text equals the string is returned; searching
            // starts from the row, so nothing is skipped.
            if (findText(items.getChildAt(i), home.getString(stringId), null) != null) return items.getChildAt(i);
        }
        // No laid-out row shows the string, for instance when the adaption info didn't enable that
        // function.
        throw new AssertionError("no row " + home.getString(stringId));
    }

    @Test
    public void scanningFindsTheWatchAndBindingConnectsIt() {
        bind();
        assertTrue(watch.isConnected());
        assertTrue(SharedPreUtil.alreadyBoundDevice(home));
        assertEquals("Watch", text(R.id.device_name));
        assertEquals(MAC, text(R.id.device_address));
        assertEquals(home.getString(R.string.connected), text(R.id.device_connection_status));
    }

    @Test
    public void theTabShowsTheWatchsVersionAndItsAboutScreenTheBattery() {
        bind();
        // The version from answerFirmwareInfo, v1.2.3, appears as the reminder text on the upgrade
        // row.
        answerFirmwareInfo(0x0101);
        assertEquals("v1.2.3", ((TextView) row(R.string.hardware_upgrade).findViewById(R.id.item_reminder_text)).getText().toString());

        row(R.string.about).performClick();
        AboutActivity about = next(home, AboutActivity.class);
        // The About screen asks for the battery when it opens. The single byte 80 in the reply is
        // shown as 80%.
        awaitWritten(DevicePkt.CMD, DevicePkt.KEY_BATTERY_STATUS_REQ);
        watch.send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_RSP).setDirection(true).setValue(new byte[]{80}).getBytes());
        ConnectedWatch.run(200);
        assertEquals("80%", ((TextView) about.findViewById(R.id.about_battery_text)).getText().toString());
        // The firmware version answered before About opened is shown there as well.
        assertEquals("v1.2.3", ((TextView) about.findViewById(R.id.about_firmware_version)).getText().toString());
    }

    /** Protobuf fields: number, then a string or the bytes of a message, for each. */
    private static byte[] proto(Object... fields) throws IOException {
        // Numbers and values alternate. proto(8, "4660") is field 8 holding that string, and a
        // byte[] value is written length-delimited, the way a nested message is encoded; so
        // proto(3, proto(1, item)) puts item two levels deep. An odd count of arguments, or a
        // number that isn't an Integer, throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof String) out.writeString((Integer) fields[i], (String) fields[i + 1]);
            else out.writeByteArray((Integer) fields[i], (byte[]) fields[i + 1]);
        }
        // CodedOutputStream buffers its writes, so without flush the array could lack the last
        // fields.
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    @Config(qualifiers = "zh-rCN") // the invoice and receiving-code rows are for Chinese users
    public void eachSettingsRowOpensItsScreen() throws IOException {
        // the adaption table row of the watch's platform, as the server hands it: Message.tab(3).items(1) with
        // number(8), updateTimes(27) and "1" for do-not-disturb(23), pointer calibration(30), SOS(32),
        // assistant input(33), invoice(34) and receiving code(35)
        byte[] item = proto(8, "4660", 27, "2024-06-01 12:00:00", 23, "1", 30, "1", 32, "1", 33, "1", 34, "1", 35, "1");
        // The row is parsed with the generated parser and saved before bind(), so it is already in
        // the database when the watch connects and answers with its platform.
        SeriesNumberAdapt.Message table = SeriesNumberAdapt.Message.PARSER.parseFrom(proto(3, proto(1, item)));
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).saveWatchInfoDataList(
                Collections.singletonList(WatchInfoData.from(table.getTab().getItemsList().get(0))));
        bind();
        answerFirmwareInfo(0x1234);

        // rows and screens pair by index, so the two arrays must keep the same length and order.
        int[] rows = {R.string.not_disturb, R.string.soscall, R.string.assist_input, R.string.elektronik_fatura,
                R.string.receiving_code, R.string.unit_setting, R.string.about};
        Class<?>[] screens = {NoFazeModeActivity.class, SoscallActivity.class, BtInputActivity.class,
                NewElectronicInvoiceActivity.class, ReceivingCodeActivity.class, UnitSettingActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]).performClick();
            // Each screen is finished at once, so the next row is tapped on the home activity
            // again.
            next(home, screens[i].asSubclass(Activity.class)).finish();
            ConnectedWatch.run(1000); // rows take one tap a second
        }
        // pointer calibration puts the watch's hands in calibration mode first
        row(R.string.point_calibraion).performClick();
        // Pointer calibration works differently: the app writes KEY_ENTER first, and the
        // calibration screen starts only after the watch echoes it with the same seq.
        FunDoPkt enter = awaitWritten(ClockMovementPkt.CMD, ClockMovementPkt.KEY_ENTER);
        watch.send(ClockMovementPkt.newBuilder().setKey(ClockMovementPkt.KEY_ENTER).setSeq(enter.getSeq()).setDirection(true).getBytes());
        ConnectedWatch.run(200);
        // The echo leads to CalibrationActivity being started from home.
        next(home, CalibrationActivity.class);
    }

    @Test
    public void theUnitsChangedOnTheirScreenReachTheWatch() {
        bind();
        row(R.string.unit_setting).performClick();
        UnitSettingActivity units = next(home, UnitSettingActivity.class);
        // Imperial is picked, then ll_right confirms and sends the unit setting.
        units.findViewById(R.id.unit_imperial).performClick();
        units.findViewById(R.id.ll_right).performClick();
        FunDoPkt sent = awaitWritten(SettingPkt.CMD, SettingPkt.KEY_SET_UNIT_REQ);
        assertArrayEquals(new byte[]{1, 0}, sent.getPayload()); // imperial, Celsius
        // The choice is also saved on the phone, so isMetric turns false.
        assertFalse(SharedPreUtil.isMetric(units));
    }

    @Test
    public void theTemperatureAutoCheckTurnedOnShowsItsIntervalOnItsRow() {
        // The auto check is saved off with a frequency of 30, so switching it on below should show
        // that interval on the row.
        SharedPreUtil.setParam(home, "USER", "TEMPERATURE_SWITCH", false);
        SharedPreUtil.setParam(home, "USER", "TEMPERATURE_FREQUENCY", 30);
        bind();
        answerFirmwareInfo(564); // its adaption info on the local server: body temperature
        // Waits at most 10 seconds of wall time for MainService.BODYTEMPERATURE. If it never turns
        // true, the row lookup below fails.
        for (long end = System.currentTimeMillis() + 10_000; !MainService.BODYTEMPERATURE && System.currentTimeMillis() < end; ) {
            ConnectedWatch.run(50); // the adaption info comes from the local server
        }
        ConnectedWatch.run(500);
        row(R.string.temperature_auto_check_setting).performClick();
        TemperatureAutoCheckSettingActivity setting = next(home, TemperatureAutoCheckSettingActivity.class);
        // Turns the switch from off to on; iv_right then closes the screen, which isFinishing
        // confirms.
        setting.findViewById(R.id.rl_notify_switch).performClick();
        ConnectedWatch.run(100);
        setting.findViewById(R.id.iv_right).performClick();
        assertTrue(setting.isFinishing());
        ConnectedWatch.run(200);
        // The saved frequency 30 is shown as "30 minutes" once the screen has closed.
        assertEquals("30 minutes", ((TextView) row(R.string.temperature_auto_check_setting).findViewById(R.id.item_reminder_text)).getText().toString());
    }

    @Test
    public void unbindingForgetsTheWatch() {
        bind();
        // With a watch bound the toggle asks to unbind, and the confirmation's positive button
        // goes ahead.
        tab.findViewById(R.id.device_bind_unbind_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectedWatch.run(500);
        // The bound flag clears first. The unbond request then reaches the watch, and after that
        // the connection drops and the card shows the unbound state.
        assertFalse(SharedPreUtil.alreadyBoundDevice(home));
        awaitWritten(DevicePkt.CMD, DevicePkt.KEY_UNBOND_REQ);
        ConnectedWatch.run(500);
        assertFalse(watch.isConnected());
        assertEquals(home.getString(R.string.device_not_bound), text(R.id.device_name));
        assertFalse(((ToggleButton) tab.findViewById(R.id.device_bind_unbind_button)).isChecked());
    }

    /** Contacts go to the watch with their progress shown, on a second sync as on the first. */
    @Test
    public void eachContactsSyncShowsItsProgressTillTheWatchHasTheContacts() {
        bind();
        // Two rounds, so that a second sync must show and close its dialog just as the first did.
        for (int sync = 0; sync < 2; sync++) {
            // the contacts the row's sync read from the phone
            EventBus.getDefault().post(new MessageEvent.SyncConstants.Start(Collections.singletonList(new PhoneCard("Ann", "5550100"))));
            // The Start event carries one contact and begins the sync as the row does after
            // reading the phone's contacts.
            ConnectedWatch.run(100);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog must already be showing before the watch acknowledges anything.
            assertTrue(progress instanceof LoadingDialog && progress.isShowing());
            FunDoPkt block = awaitWritten(DevicePkt.CMD, DevicePkt.KEY_SYNC_CONTACTS);
            // The watch echoes the block with its seq; after 1500 the dialog must be gone.
            watch.send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_SYNC_CONTACTS).setSeq(block.getSeq()).setDirection(true).getBytes());
            ConnectedWatch.run(1500);
            assertFalse(progress.isShowing());
        }
    }

    /** Today at the hour as the watch writes a time, then a heart rate (or error code) and the lead samples (big-endian int16). */
    private static byte[] ecgPart(int hour, int heart, int... samples) {
        // Seven header bytes come first: the year minus 2000, the month plus one because Calendar
        // counts months from 0, the day, the hour, two zero bytes and the heart value. Each sample
        // then takes two bytes.
        Calendar today = Calendar.getInstance();
        byte[] part = Arrays.copyOf(new byte[]{(byte) (today.get(Calendar.YEAR) - 2000), (byte) (today.get(Calendar.MONTH) + 1),
                (byte) today.get(Calendar.DAY_OF_MONTH), (byte) hour, 0, 0, (byte) heart}, 7 + 2 * samples.length);
        for (int i = 0; i < samples.length; i++) {
            // The high byte comes first: 300 becomes 0x01, 0x2C and -80 becomes 0xFF, 0xB0.
            part[7 + 2 * i] = (byte) (samples[i] >> 8);
            part[8 + 2 * i] = (byte) samples[i];
        }
        return part;
    }

    /** Binds a watch whose adaption lists ECG and answers its firmware; the shared database. */
    private DBHelper bindWatchWithEcg() throws IOException {
        // The DBHelper singleton; it is returned so the tests can read the stored ECGs.
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // the adaption table row of the platform with "1" for ecg(37)
        byte[] item = proto(8, "4661", 27, "2024-06-01 12:00:00", 37, "1");
        // Built like the settings test's row, but with ECG enabled, and saved before bind() for
        // the same reason.
        SeriesNumberAdapt.Message table = SeriesNumberAdapt.Message.PARSER.parseFrom(proto(3, proto(1, item)));
        db.saveWatchInfoDataList(Collections.singletonList(WatchInfoData.from(table.getTab().getItemsList().get(0))));
        bind();
        // Platform 0x1235, which differs from the settings test's 0x1234.
        answerFirmwareInfo(0x1235);
        return db;
    }

    /**
     * The ECG row of a watch that has ECG: the watch streams a measurement, the screen draws it and
     * shows its report; it is stored and listed in the history beside one the watch hands over there.
     */
    @Test
    public void anEcgMeasuredOnTheWatchIsDrawnStoredAndListed() throws IOException {
        DBHelper db = bindWatchWithEcg();
        row(R.string.ecg_check).performClick();
        HeartEnterCheckActivityUI2 check = next(home, HeartEnterCheckActivityUI2.class);
        // Opening the ECG screen makes the app write KEY_START with the single payload byte 1.
        assertArrayEquals(new byte[]{1}, awaitWritten(EcgPkt.CMD, EcgPkt.KEY_START).getPayload());

        // The start carries heart 0 and no samples. The two values give hearts 70 and 74 and the
        // samples 120, -80, 300 and 5.
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_START).setValue(ecgPart(10, 0)).getBytes());
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_VALUE).setValue(ecgPart(10, 70, 120, -80)).getBytes());
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_VALUE).setValue(ecgPart(10, 74, 300, 5)).getBytes());
        ConnectedWatch.run(200);
        // While values stream, the curve is shown, the guide is hidden and the state reads
        // heart_check_state_two.
        assertEquals(View.VISIBLE, check.findViewById(R.id.ecg_view).getVisibility());
        assertEquals(View.GONE, check.findViewById(R.id.iv_ecg_guide).getVisibility());
        assertEquals(check.getString(R.string.heart_check_state_two), ((TextView) check.findViewById(R.id.tv_state)).getText().toString());

        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_FINISH).setValue(ecgPart(10, 0)).getBytes());
        ConnectedWatch.run(200);
        assertEquals(check.getString(R.string.heart_check_state_finish), ((TextView) check.findViewById(R.id.tv_state)).getText().toString());
        // The finish stores one record for this MAC, with hearts and samples each joined by
        // semicolons in the order they arrived.
        List<Ecg> stored = db.getDaoSession().getEcgDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals(MAC, stored.get(0).getMac());
        assertEquals("70;74", stored.get(0).getHearts());
        assertEquals("120;-80;300;5", stored.get(0).getEcgs());
        LocalServer.tap(check.findViewById(R.id.tv_open_report));
        HeartCheckDetailActivityUI2 report = next(check, HeartCheckDetailActivityUI2.class);
        // 72 is the mean of 70 and 74.
        assertEquals("72", ((TextView) report.findViewById(R.id.tv_heart)).getText().toString());

        // the history asks the watch for its recordings: it hands over one of 09:00
        watch.answer(EcgPkt.CMD, EcgPkt.KEY_SYNC_HISTORY_REQ, -1, EcgPkt.KEY_SYNC_HISTORY_RSP, ecgPart(9, 60, 10, 20));
        // The answer was registered above, before the tap, so the history's request finds it as
        // soon as it is sent.
        LocalServer.tap(check.findViewById(R.id.iv_right));
        HeartCheckHistoryActivityUI2 history = next(check, HeartCheckHistoryActivityUI2.class);
        ConnectedWatch.run(500);
        RecyclerView list = history.findViewById(R.id.rv_history);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Two rows: the record just stored at 10:00 comes first, then the one handed over at 09:00
        // with heart 60.
        assertEquals(2, list.getChildCount());
        assertEquals("72", ((TextView) list.getChildAt(0).findViewById(R.id.tv_heart)).getText().toString());
        assertEquals("60", ((TextView) list.getChildAt(1).findViewById(R.id.tv_heart)).getText().toString());
        // Opening the handed-over record shows its heart, 60.
        LocalServer.tap(list.getChildAt(1));
        HeartCheckDetailActivityUI2 synced = next(history, HeartCheckDetailActivityUI2.class);
        assertEquals("60", ((TextView) synced.findViewById(R.id.tv_heart)).getText().toString());
    }

    /** An examination the ECG screen joins after its start is stored and shown with each value once. */
    @Test
    public void anEcgExaminationTheScreenJoinsLateIsStoredOnce() throws IOException {
        DBHelper db = bindWatchWithEcg();
        // The examination starts, and its first value with heart 77 and samples 1, 2, 3 arrives,
        // before the ECG screen is open.
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_START).setValue(ecgPart(11, 0)).getBytes());
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_VALUE).setValue(ecgPart(11, 77, 1, 2, 3)).getBytes());
        ConnectedWatch.run(200);
        row(R.string.ecg_check).performClick();
        HeartEnterCheckActivityUI2 check = next(home, HeartEnterCheckActivityUI2.class);
        // The remaining values and the finish arrive after the screen has joined.
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_VALUE).setValue(ecgPart(11, 79, 4, 5, 6)).getBytes());
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_VALUE).setValue(ecgPart(11, 90, 7, 8, 9)).getBytes());
        watch.send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_EXAMIN_FINISH).setValue(ecgPart(11, 0)).getBytes());
        ConnectedWatch.run(200);
        List<Ecg> stored = db.getDaoSession().getEcgDao().loadAll();
        // There is still one record, holding the values from before and after the screen opened,
        // each once.
        assertEquals(1, stored.size());
        assertEquals("77;79;90", stored.get(0).getHearts());
        assertEquals("1;2;3;4;5;6;7;8;9", stored.get(0).getEcgs());
        LocalServer.tap(check.findViewById(R.id.tv_open_report));
        HeartCheckDetailActivityUI2 report = next(check, HeartCheckDetailActivityUI2.class);
        // 82 is (77 + 79 + 90) / 3 = 246 / 3.
        assertEquals("82", ((TextView) report.findViewById(R.id.tv_heart)).getText().toString());
    }
}
