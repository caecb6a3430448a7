/*
 * Sends the stored menstrual-cycle settings to the connected watch. The one-argument entry reads
 * the saved period map from shared preferences and hands it to the overload. The overload returns
 * early on a null or empty map. Otherwise it reads the reminder offset, the reminder flag and the
 * period and cycle lengths, takes the start date and day count of the entry with the greatest key,
 * and sends them over one of two Bluetooth paths chosen by the stored watch type.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.content.Context;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.utils.Log;
import com.haibin.calendarview.Calendar;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.utils.SPUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MenstrualUtils {
    private static final String TAG = MenstrualUtils.class.getSimpleName();

    /**
     * The object from readObject is cast unchecked, so the stored value must be a TreeMap; the
     * overload relies on its key order.
     */
    public static void periodRemindSetting(Context context) {
        TreeMap<String, List<Calendar>> periodMap =
                (TreeMap<String, List<Calendar>>) SPUtils.readObject(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_MAP");

        periodRemindSetting(context, periodMap);
    }

    /**
     * TreeMap orders the String keys, and lastEntry takes the greatest one, so the list under the
     * greatest key is what gets sent.
     */
    public static void periodRemindSetting(Context context, TreeMap<String, List<Calendar>> periodMap) {
        if (null == periodMap || periodMap.size() <= 0) {
            Log.d(TAG, "periodRemindSetting : periodMap is empty");
            return;
        }

        // These two values use SPUtils' own defaults when absent, unlike the period and cycle
        // lengths below, which pass 5 and 28.
        int diffMinutes = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "DIFF_MINUTES");
        boolean isPeriodRemind = SPUtils.getBoolean(BTNotificationApplication.getInstance(), "NAME_PERIOD", "IS_PERIOD_REMIND");
        //默认5天
        int periodLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_LENGTH", 5);
        //默认28天
        int cycleLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "CYCLE_LENGTH", 28);

        // Starts as the current date and time. It is replaced only when the last entry has at
        // least one day, so an empty last list sends today with a length of 0.
        java.util.Calendar lastPeriod = java.util.Calendar.getInstance();
        int lastPeriodLength = 0;
        Map.Entry<String, List<Calendar>> lastEntry = periodMap.lastEntry();
        List<Calendar> lastPeriodList;
        if (null != lastEntry && null != (lastPeriodList = lastEntry.getValue()) && lastPeriodList.size() > 0) {
            lastPeriodLength = lastPeriodList.size();
            // The list's first day is taken as the period start. Its month is one-based, hence the
            // minus one for java.util.Calendar: month 3 becomes index 2. set leaves the current
            // time of day in place.
            Calendar calendar = lastPeriodList.get(0);
            lastPeriod.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        }

        // the remind flag is sent as off while MainService has menstrual reminders disabled
        if(!MainService.MENSTRUAL_REMIND) {
            isPeriodRemind = false;
        }
        // Only watch types 3 and 2 are handled, and any other type sends nothing. Both paths pass
        // the same six values in the same order.
        int watchType = SharedPreUtil.getWatchType(context);
        if(watchType == 3){
            BluetoothMtkChat bluetoothMtkChat = BluetoothMtkChat.getInstance();
            bluetoothMtkChat.sendMenstrualCycleCommand(lastPeriod.getTime(), lastPeriodLength, cycleLength, periodLength, isPeriodRemind, diffMinutes);
        }else if(watchType == 2){
            // On this path the values go out as a queued FunDo command; type 3 uses the
            // BluetoothMtkChat singleton instead.
            FunDo.with(context).setMenstrualCycle(lastPeriod.getTime(), lastPeriodLength, cycleLength, periodLength, isPeriodRemind, diffMinutes).waitResponse(false).doParseOnDone(false).enqueue(new Callback<Boolean>() {
                @Override
                public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd request, List<Pkt> response, Boolean val) {

                }

                @Override
                public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> requestPkts) {

                }

                @Override
                public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable e) {

                }
            });
        }


    }
}
