/*
 * Reads the records of one history reply into the bean for its key. Each case walks the payload in
 * fixed steps with the bound i <= length - recordSize, so a partial tail is skipped without an
 * index error and an empty payload gives an empty bean. The time bytes go to
 * makeCalendarBySince2000; the value bytes are read unsigned.
 */
package com.obvelio.fundo;

import com.obvelio.fundo.bean.BloodOxygenHistory;
import com.obvelio.fundo.bean.BloodPressureHistory;
import com.obvelio.fundo.bean.HeartRateHistory;
import com.obvelio.fundo.bean.HistoryData;
import com.obvelio.fundo.bean.SleepHistory;
import com.obvelio.fundo.bean.StepHistory;
import com.obvelio.fundo.bean.StressHistory;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Endian;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Turns the health history packets of command 0x0A (the answers to a history sync request other
 * than sports, see SportsDataParser) into HistoryData. parse returns null for any other command or
 * key. A payload too short for one record gives a history with no records (the watch has none),
 * and bytes left over after the last full record are dropped.
 *
 * The code gives no layout for these payloads; these are the plainest ones that fit the request
 * (a sync id and a time since 2000) and the beans, and the stand-in watch of the tests sends them.
 * A time is 6 bytes since 2000 (year - 2000, month, day, hour, minute, second), a date its first 3.
 * - 0xA2 sleep: 7-byte records, time and mode (0 awake, 1 light, 2 deep, 3 REM); a mode lasts
 *   until the next record's time, so the last record only ends the one before it.
 * - 0xA3 steps: a date, then 5-byte records, hour and big-endian uint32 steps of that hour.
 * - 0xA4 heart rate: 7-byte records, time and beats per minute.
 * - 0xAD blood pressure: 8-byte records, time, systolic and diastolic mmHg.
 * - 0xAE blood oxygen: 7-byte records, time and SpO2 percent.
 * - 0xBB stress: a date, then 48 values, one per half hour (0: none).
 */
public class HistoryDataParser {

    /**
     * A stress payload needs 3 date bytes plus these values, 51 in all, or no day is read.
     */
    private static final int STRESS_VALUES = 48;

    public static HistoryData parse(FunDoPkt pkt) {
        // Checked before the payload is touched, so a packet of another command is never parsed
        // and gives null.
        if (pkt.getCmd() != 0x0A) {
            return null;
        }
        byte[] payload = pkt.getPayload();
        switch (pkt.getKey()) {
            case 0xA2: {
                SleepHistory history = new SleepHistory();
                SleepHistory.Item last = null;
                // With a 16-byte payload the bound is 9, so records start at 0 and 7 and the last
                // two bytes are dropped.
                for (int i = 0; i <= payload.length - 7; i += 7) {
                    SleepHistory.Item item = history.new Item(payload[i + 6] & 0xFF, Utils.makeCalendarBySince2000(payload, i, 6).getTime());
                    // The first record sets the history's time; each later record closes the one
                    // before it, so parse never sets the last record's end.
                    if (last != null) {
                        last.setEnd(item.time);
                    } else {
                        history.time = item.time;
                    }
                    history.items.add(item);
                    last = item;
                }
                return history;
            }
            case 0xA3: {
                // Without a full date the result is a StepHistory with no date and no hours.
                if (payload.length < 3) {
                    return new StepHistory();
                }
                StepHistory history = new StepHistory(Utils.makeCalendarBySince2000(payload, 0, 3).getTime());
                // A 13-byte payload holds the date and hour records at 3 and 8; each step count is
                // the four bytes after its hour byte.
                for (int i = 3; i <= payload.length - 5; i += 5) {
                    history.items.add(history.new Item(payload[i] & 0xFF, Endian.Big.toUint32(payload, i + 1)));
                }
                return history;
            }
            case 0xA4: {
                HeartRateHistory history = new HeartRateHistory();
                for (int i = 0; i <= payload.length - 7; i += 7) {
                    history.items.add(history.new Item(payload[i + 6] & 0xFF, Utils.makeCalendarBySince2000(payload, i, 6).getTime()));
                }
                return history;
            }
            case 0xAD: {
                BloodPressureHistory history = new BloodPressureHistory();
                for (int i = 0; i <= payload.length - 8; i += 8) {
                    // Systolic comes from byte 6 and diastolic from byte 7, both unsigned, 0 to
                    // 255.
                    history.items.add(history.new Item(payload[i + 6] & 0xFF, payload[i + 7] & 0xFF,
                            Utils.makeCalendarBySince2000(payload, i, 6).getTime()));
                }
                return history;
            }
            case 0xAE: {
                BloodOxygenHistory history = new BloodOxygenHistory();
                for (int i = 0; i <= payload.length - 7; i += 7) {
                    history.items.add(history.new Item(payload[i + 6] & 0xFF, Utils.makeCalendarBySince2000(payload, i, 6).getTime()));
                }
                return history;
            }
            case 0xBB: {
                // Under 51 bytes both the day and the values are null, rather than partly read.
                if (payload.length < 3 + STRESS_VALUES) {
                    return new StressHistory(null, null);
                }
                Calendar day = Utils.makeCalendarBySince2000(payload, 0, 3);
                // copyOfRange makes a new 48-byte array, so bytes after the 51st are dropped and
                // later changes to the payload do not reach the history.
                return new StressHistory(day.getTime(), Arrays.copyOfRange(payload, 3, 3 + STRESS_VALUES));
            }
        }
        // Reached for any key not listed above.
        return null;
    }
}
