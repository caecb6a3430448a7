/*
 * Every command goes through send(). It encodes a FunDoPkt builder (the generic one, or
 * SettingPkt, RemindPkt, eSIMPkt, EcgPkt, DevicePkt, ClockMovementPkt, ClockDialPkt) and passes
 * the bytes to sendCommand_a2d, whose boolean comes straight back. Values are laid out here byte
 * by byte, with multi-byte numbers written through Endian.Big. No state is kept, so the methods
 * may be called in any order. Replies from the watch never come back through these calls, only the
 * send result.
 */
package com.pelrinor.bluetoothgyl;

import android.content.Context;

import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.pkt.FunDo.ClockDialPkt;
import com.valbelia.bluetooth.pkt.FunDo.ClockMovementPkt;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.EcgPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.RemindPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.bluetooth.pkt.FunDo.eSIMPkt;
import com.valbelia.bluetooth.utils.Endian;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sends the app's commands to a FunDo watch (watch type 2, and the Android watch, type 1, which
 * takes FunDo packets too) over KCTBluetoothManager. Each returns false when the watch is not connected.
 */
public class L2Send {

    /**
     * The single path to the manager: getBytes gives the full packet, L1 head included, and the
     * result is whatever sendCommand_a2d returns.
     */
    private static boolean send(FunDoPkt.Builder builder) {
        return KCTBluetoothManager.getInstance().sendCommand_a2d(builder.getBytes());
    }

    /**
     * Free-form packet with any command and key; the & 0xFF keeps bytes above 0x7F positive when
     * widened to the builder's int setters.
     */
    public static boolean sendNotify(byte cmd, byte key, byte[] value) {
        return send(FunDoPkt.newBuilder().setCmd(cmd & 0xFF).setKey(key & 0xFF).setValue(value));
    }

    /** A setting (command 2) of the given key. */
    public static boolean sendNotify(byte key, byte[] value) {
        return send(SettingPkt.newBuilder().setKey(key & 0xFF).setValue(value));
    }

    /**
     * A notification message (RemindPkt.KEY_NOTIFICATION): value is the message as the callers lay
     * it out, its type (1 SMS, 10 other...) first.
     */
    public static boolean sendNotifyMsg(byte[] value) {
        return send(RemindPkt.newBuilder().setKey(RemindPkt.KEY_NOTIFICATION).setValue(value));
    }

    /**
     * Sends the user's profile: the user info (height in cm, weight in kg, sex 1 male or 0
     * female, age in years, a byte each) and the sport goal (the step goal, 4 bytes big-endian).
     */
    public static boolean getUserInfoData(Context context) {
        // Each value is cast to one byte, so only 0 to 255 arrive as stored; the defaults 160 cm,
        // 60 kg and male apply when nothing was saved.
        byte[] info = new byte[]{(byte) SharedPreUtil.getHeight(context, 160), (byte) SharedPreUtil.getWeight(context, 60),
            (byte) (SharedPreUtil.getSex(context, true) ? 1 : 0), (byte) age(SharedPreUtil.readPre(context, "USER", "BIRTH"))};
        boolean ok = send(SettingPkt.newBuilder().setKey(SettingPkt.KEY_SET_USER_INFO_REQ).setValue(info));
        int stepGoal = SharedPreUtil.getParam(context, "goalstepfiles", "setgoalstepcount", 5000);
        // send(...) stands left of && so the goal is sent even when ok is false; the result is
        // true only when both sends succeeded.
        return send(SettingPkt.newBuilder().setKey(SettingPkt.KEY_SET_SPORT_GOAL_REQ).setValue(int32(stepGoal))) && ok;
    }

    /** Years since the birthday (yyyy-MM-dd; 2000-01-01 when unset, as the user info screen saves it). */
    private static int age(String birth) {
        Calendar born = Calendar.getInstance();
        try {
            // A fixed locale makes the pattern parse the same way on every phone.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(birth));
        } catch (ParseException e) {
            born.set(2000, Calendar.JANUARY, 1);
        }
        Calendar now = Calendar.getInstance();
        // Whole years: the year difference, less one while this year's birthday is still ahead,
        // that is when the birth month is later than now, or it is the same month with a later
        // day; born in June with now in March, month is negative and one year comes off.
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        return (month < 0 || month == 0 && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) ? age - 1 : age;
    }

    /** Asks the watch whether its eSIM page can take data (it answers with its prepare state). */
    public static boolean sendESIMInPageRequest() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_PREPARE_DATA_REQ));
    }

    public static boolean sendESIMStartOperateSIM() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_START_OPERATE_SIM));
    }

    public static boolean sendESIMStopOperateSIM() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_STOP_OPERATE_SIM));
    }

    /** Data of the eSIM profile server for the watch's eUICC (phone to watch). */
    public static boolean sendESIMDataPtoW(byte[] data) {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_PUSH_DATA_REQ).setValue(data));
    }

    /** Asks the watch for the ECG measurements it keeps. */
    public static boolean sendSyncEcg() {
        return send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_SYNC_HISTORY_REQ));
    }

    /** Puts the watch into remote shutter mode. */
    public static boolean sendTakephoto() {
        return send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_CAMERA_OPEN));
    }

    /** Puts the watch's hands into calibration mode. */
    public static boolean getCalibration() {
        return send(ClockMovementPkt.newBuilder().setKey(ClockMovementPkt.KEY_ENTER));
    }

    // <-- custom clock dials: the request layouts of RequestBuilder's customClockDial requests -->

    /** Asks the dial status (reply: custom dials supported, current dial id...). */
    public static boolean sendCustomClockDialGetStatusInfo() {
        // The value is a single byte naming what is asked, here the status data id.
        return send(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_INQUIRE_INFO_REQ)
            .setValue(new byte[]{ClockDialPkt.KEY_INQUIRE_INFO_DATA_ID_STATUS}));
    }

    /** An operation on the dials: payload 0x00, the operation, its arguments. */
    private static boolean sendClockDialOperation(int operation, byte[] args) {
        // Two header bytes plus the arguments; value[0] keeps the 0 Java fills arrays with, giving
        // the leading 0x00, so switching to dial 3 sends 00, the switch id, 00 00 00 03.
        byte[] value = new byte[2 + args.length];
        value[1] = (byte) operation;
        System.arraycopy(args, 0, value, 2, args.length);
        return send(ClockDialPkt.newBuilder().setKey(ClockDialPkt.KEY_OPT_REQ).setValue(value));
    }

    /**
     * Four bytes, most significant first: 5000 becomes 00 00 13 88.
     */
    private static byte[] int32(int value) {
        byte[] bytes = new byte[4];
        Endian.Big.putInt32(bytes, 0, value);
        return bytes;
    }

    public static boolean sendCustomClockDialSwitch(int dialId) {
        return sendClockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_SWITCH_TO, int32(dialId));
    }

    public static boolean sendCustomClockDialDel(int dialId) {
        return sendClockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_DELETE, int32(dialId));
    }

    public static boolean sendCustomClockDialDelBackground() {
        // Deleting the background takes no arguments, so the value is just the two header bytes.
        return sendClockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_DELETE_BACKGROUND, new byte[0]);
    }

    /** Asks to push a dial of size bytes into the position (dial id): dialId[4], size[4]. */
    public static boolean sendCustomClockDialPushDial(int dialId, long size) {
        byte[] args = new byte[8];
        Endian.Big.putInt32(args, 0, dialId);
        // size is a long so values up to 4294967295 fit the unsigned 32-bit field; bytes 0 to 3
        // hold the id, 4 to 7 the size.
        Endian.Big.putUint32(args, 4, size);
        return sendClockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_PUSH_DIAL, args);
    }

    /**
     * Asks to push a background image: size[4], width[2], height[2]. x and y (the callers pass 0)
     * have no field in the request.
     */
    public static boolean sendCustomClockDialSetBackground(long size, int width, int height, int x, int y) {
        byte[] args = new byte[8];
        Endian.Big.putUint32(args, 0, size);
        Endian.Big.putUint16(args, 4, width);
        Endian.Big.putUint16(args, 6, height);
        return sendClockDialOperation(ClockDialPkt.KEY_OPT_DATA_ID_PUSH_BACKGROUND, args);
    }

    /** 0 when the phone's language is Chinese, else 1. */
    public static int getLanguageMode() {
        // Only the language is compared, so every Chinese locale, whatever its country, gives 0.
        return "zh".equals(Locale.getDefault().getLanguage()) ? 0 : 1;
    }
}
