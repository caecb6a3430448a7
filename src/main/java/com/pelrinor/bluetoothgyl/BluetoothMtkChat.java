/*
 * A singleton that formats commands as comma- and pipe-separated text and hands the UTF-8 bytes to
 * KCTBluetoothManager.sendCommand_a2d, returning its boolean. Some senders build the value from
 * arguments or stored preferences. synAutoHeart, synDrink, synLongSit and synRaisingbright take
 * the pipe-separated part ready-made from the caller. The two SETNEW and SENDNEW builders only
 * return text, leaving sending to the caller.
 */
package com.pelrinor.bluetoothgyl;

import android.content.Context;

import com.obvelio.fundo.Utils;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends the app's commands to an MTK watch (watch type 3), the counterpart of L2Send for FunDo
 * watches. Each command is the text of an MTK packet, "SET,25,..." (MtkPkt's tables pair it with
 * its reply, RET,SET,25 for this one): fields are separated by ",", the parts of one setting by
 * "|" in the order of the watch's own GET,0 status reply (EXCDController.Get0). KCTBluetoothManager
 * hands the text to EXCDController, which sends it and waits for that reply. The senders return
 * false when the watch is not connected.
 * <p>
 * The code fixes SET,18 (ECG measuring on/off, as the watch itself sends it), SET,40 (find the
 * watch) and the text layouts the callers build; the other numbers are chosen as each method
 * says.
 */
public class BluetoothMtkChat {

    /**
     * Eager singleton; the class keeps no state, so the one instance only groups the senders.
     */
    private static final BluetoothMtkChat INSTANCE = new BluetoothMtkChat();

    public static BluetoothMtkChat getInstance() {
        return INSTANCE;
    }

    private BluetoothMtkChat() {
    }

    private boolean send(String text) {
        // The only place text becomes bytes, so a change of encoding or manager here affects every
        // sender.
        return KCTBluetoothManager.getInstance().sendCommand_a2d(text.getBytes(Utils.UTF_8));
    }

    /**
     * SET,23,stepGoal|sex|height|weight|distanceGoal|calorieGoal|durationGoal|birthday: the user
     * info part of GET,0 (sex 1 male, 0 female; cm, kg; birthday yyyy-MM-dd). The app keeps no
     * distance, calorie or duration goal: they go as 0, as EXCDController sends missing values.
     * 23 is chosen: FunDo's user info key (SettingPkt.KEY_SET_USER_INFO_REQ, 0x23) read as
     * decimal, as SET,25 and SET,32 are its sedentary and accurate blood pressure keys.
     */
    public boolean synUserInfo(Context context) {
        // The default passed for an unset birthday is 2000-01-01, which keeps the yyyy-MM-dd
        // shape.
        String birth = SharedPreUtil.readPre(context, "USER", "BIRTH", "2000-01-01");
        // With the defaults passed here and getSex returning true, the text is
        // SET,23,5000|1|160|60|0|0|0|2000-01-01.
        return send("SET,23," + SharedPreUtil.getParam(context, "goalstepfiles", "setgoalstepcount", 5000)
                + "|" + (SharedPreUtil.getSex(context, true) ? 1 : 0)
                + "|" + SharedPreUtil.getHeight(context, 160)
                + "|" + SharedPreUtil.getWeight(context, 60)
                + "|0|0|0|" + birth);
    }

    /**
     * SET,19,on|startHour|startMinute|endHour|endMinute|interval: 19 is chosen as the field of
     * GET,0 that carries the heart rate monitoring in this layout.
     */
    public boolean synAutoHeart(String heart) {
        // heart goes out unchecked, so the caller must give all six parts in order:
        // "1|8|0|22|0|30" turns monitoring on from 8:00 to 22:00 every 30.
        return send("SET,19," + heart);
    }

    /**
     * SET,20,interval|on|HH:mm|HH:mm: 20 is chosen as the field of GET,0 that carries the drink
     * reminder in this layout.
     */
    public boolean synDrink(String drink) {
        // Passed through unchecked; the caller owns the four-part layout and the HH:mm formatting.
        return send("SET,20," + drink);
    }

    /**
     * SET,25,interval|on|HH:mm|HH:mm: 25 is chosen as FunDo's sedentary key
     * (SettingPkt.KEY_SET_SEDENTARY_REQ, 0x25) read as decimal; GET,0's sedentary field (8) has no
     * Set packet.
     */
    public boolean synLongSit(String longSit) {
        // Passed through unchecked, with the same interval|on|HH:mm|HH:mm layout as synDrink.
        return send("SET,25," + longSit);
    }

    /**
     * SET,21,raiseToWake|muteIncomingCall|muteAlarm|...: 21 is chosen as the field of GET,0 that
     * carries these gestures in this layout.
     */
    public boolean synRaisingbright(String gestures) {
        // The caller joins the gesture flags; their count and order go out exactly as given.
        return send("SET,21," + gestures);
    }

    /**
     * GET,18 asks for the ECG records; the watch answers in GET,18 chunks. 18 is chosen as the
     * number of the ECG measuring command (SET,18).
     */
    public boolean syncEcg() {
        // A GET with no value. The boolean only reports the send, and the records arrive later as
        // chunks.
        return send("GET,18");
    }

    /**
     * SET,32,systolic|diastolic|flag, the values of FunDo's accurate blood pressure setting
     * (SettingPkt key 0x32, 50), whose key read as decimal is the number chosen.
     */
    public boolean sendBpCorrection(int systolic, int diastolic, int flag) {
        // Integers are joined in decimal: 120, 80 and 1 give SET,32,120|80|1.
        return send("SET,32," + systolic + "|" + diastolic + "|" + flag);
    }

    /**
     * SET,46,1: the watch opens its remote shutter. 46 is chosen as FunDo's camera key
     * (DevicePkt.KEY_CAMERA_OPEN, 0x46) read as decimal; on and off as SET,40 carries them.
     */
    public boolean sendOpenCamera() {
        return send("SET,46,1");
    }

    /**
     * SET,46,0: the watch leaves its remote shutter (see sendOpenCamera).
     */
    public boolean sendCloseCramer() {
        // Same number as sendOpenCamera, with 0 for off.
        return send("SET,46,0");
    }

    /**
     * SET,40,1: the watch rings (EXCDController also hands it to the find-me profile).
     */
    public boolean sendFindWatchOn() {
        // Only the on value 1 is sent; this class has no matching off sender.
        return send("SET,40,1");
    }

    /**
     * SET,18,1 when the ECG page opens, SET,18,0 when it closes: the command the watch sends when
     * its ECG measuring starts and ends.
     */
    public boolean sendHeartStatus(boolean begin) {
        // true is sent as 1 and false as 0.
        return send("SET,18," + (begin ? 1 : 0));
    }

    /**
     * SET,35,lastPeriod|daySequence|cycleLength|periodLength|remind|remindOffset: the values of
     * FunDo's menstrual setting (RequestBuilder.setMenstrualCycle), the date as yyyy-MM-dd, remind
     * 1 on, the offset in minutes. FunDo's key (0x3B) has no Set packet; 35 is chosen as the free
     * one among its neighbours.
     */
    public boolean sendMenstrualCycleCommand(Date lastPeriod, int daySequence, int cycleLength, int periodLength, boolean remind, int diffMinutes) {
        // A new SimpleDateFormat on each call, because that class is not thread-safe;
        // Locale.ENGLISH keeps the digits ASCII in every phone language. Day 3 of a 28-day cycle,
        // 5-day periods, remind on and 60 minutes add |3|28|5|1|60 after the date.
        return send("SET,35," + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(lastPeriod)
                + "|" + daySequence + "|" + cycleLength + "|" + periodLength + "|" + (remind ? 1 : 0) + "|" + diffMinutes);
    }

    /**
     * SETNEW,15,status: asks the watch to assist a workout of the phone (start, pause...; the
     * values of FunDo's SportAssistPkt.KEY_REQUIRE_ASSIST); the watch answers RET,SETNEW,15. The
     * sport assistance, added late, is chosen to be the SETNEW command that has a reply of its own.
     */
    public String makeSportAssistReqString(int status) {
        // Only builds the text, so nothing here reports whether the watch is connected.
        return "SETNEW,15," + status;
    }

    /**
     * SENDNEW,15,duration|distance|pace (seconds, metres, seconds per km): the workout's data, a
     * push that the watch does not answer, under the sport assistance's number.
     */
    public String makeSportAssistSendDataString(int duration, int distance, int pace) {
        // 600 s, 2000 m and 300 s per km give SENDNEW,15,600|2000|300.
        return "SENDNEW,15," + duration + "|" + distance + "|" + pace;
    }

    /**
     * RET,SETNEW,15,result: answers the watch's request for GPS assistance (a SETNEW,15 of the
     * watch).
     */
    public boolean retSportAssistReqGpsAssist(String result) {
        // result is appended as given; this is the one sport-assistance message sent here rather
        // than returned as text.
        return send("RET,SETNEW,15," + result);
    }
}
