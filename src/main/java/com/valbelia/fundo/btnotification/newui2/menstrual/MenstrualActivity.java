/*
 * Drives a menstrual calendar screen where the user marks period start and end days, intercourse
 * and body temperature on a month calendar, and past and future days are coloured by predicted
 * phase. Recorded periods live in periodMap (start key to its days), and periodCouldAwayMap holds
 * the five days after each period; both maps, along with the love and temperature maps, are read
 * from and written to SPUtils under NAME_PERIOD. Period changes go through updatePeriod, which
 * rebuilds schemeMap from scratch via getPeriodSchemeMap, overlays love and temperature, pushes
 * the result to the CalendarView and sends a reminder to the watch. getPeriodSchemeMap fills three
 * ranges: updateStart before the first period, updateMiddle between recorded periods, and
 * updateEnd forward to MAX_YEAR. calendarSelect then reads the selected day's SchemeData back into
 * the switches and text, and initData must run before initView because the view setup uses the
 * loaded maps and settings.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.view.menstrual.CustomSwitchView;
import com.valbelia.fundo.view.menstrual.SchemeData;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.SPUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenstrualActivity extends BaseActivity {
    private static final String TAG = MenstrualActivity.class.getSimpleName();

    @BindView(R.id.calendarView)
    CalendarView calendarView;
    @BindView(R.id.tb_period)
    CustomSwitchView tbPeriod;
    @BindView(R.id.tb_love)
    CustomSwitchView tbLove;
    @BindView(R.id.calendarLayout)
    CalendarLayout calendarLayout;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.tv_select_date)
    TextView tvSelectDate;
    @BindView(R.id.ll_period_content)
    LinearLayout llPeriodContent;
    @BindView(R.id.ll_period_future)
    LinearLayout llPeriodFuture;
    @BindView(R.id.tv_temperature)
    TextView tvTemperature;
    @BindView(R.id.tv_period_status)
    TextView tvPeriodStatus;
    @BindView(R.id.ll_temperature)
    LinearLayout llTemperature;
    @BindView(R.id.tv_period_future)
    TextView tvPeriodFuture;
    @BindView(R.id.nested_scroll_view)
    NestedScrollView nestedScrollView;
    @BindView(R.id.iv_left)
    ImageView ivLeft;

    /**
     * Maps a date key to the Calendar shown for that day, carrying its SchemeData. updatePeriod
     * replaces this map wholesale each time, so edits made only here are lost on the next rebuild.
     */
    private Map<String, Calendar> schemeMap;
    /**
     * Start day of the first period, built by restorePeriodSetting only on the first-setup launch.
     * initView records it as a period and then clears it, so it is added once.
     */
    private Calendar mLastPeriodStartCalendar;
    /**
     * Per-user phase lengths in days. Period and cycle come from storage, where 0 means unset and
     * is replaced by PERIOD and PERIOD_CYCLE. updatePeriodLength derives the pregnant, security
     * and ovulation values from them. updateEnd lays out each cycle as cycle minus security minus
     * pregnant days, then the pregnant days, then the security days.
     */
    private int mPeriodLength = 5;
    private int mPeriodCycleLength = 28;
    private int mPregnantLength = 10;
    private int mSecurityLength = 9;
    private int mOvulationIndex = 5;
    /**
     * Recorded periods. The key is the start day's toString, and the value is that period's
     * consecutive days in date order with the start at index 0. firstEntry, lastEntry and
     * descendingKeySet are used as earliest and latest by the key order of this TreeMap.
     */
    private TreeMap<String, List<Calendar>> periodMap;
    /**
     * For each key of periodMap, holds up to MIN_PERIOD_INTERVAL days right after that period.
     * isPeriodAway checks these to tag days PERIOD_AWAY, which in turn sends a tap on such a day
     * down the period-end path of addPeriod.
     */
    private TreeMap<String, List<Calendar>> periodCouldAwayMap;
    /**
     * Marked days keyed by toString, storing the Calendar objects taken from the view.
     * restoreLoveTemperature uses only the date of love entries and only the temperature values of
     * temperature entries.
     */
    private TreeMap<String, Calendar> loveMap;
    private TreeMap<String, Calendar> temperatureMap;

    /**
     * Defaults and fixed phase sizes. PERIOD and PERIOD_CYCLE stand in for unset settings.
     * SECURITY, PREGNANT and OVULATION_INDEX cap the derived lengths and also size the fixed
     * backward fill in updateStart and updateMiddle, which does not use the per-user values.
     */
    private static final int PERIOD_CYCLE = 28;
    private static final int PERIOD = 5;
    private static final int PREGNANT = 10;
    private static final int SECURITY = 9;
    private static final int OVULATION_INDEX = 5;
    /**
     * Bounds of the year picker and of the forward forecast in getPeriodSchemeMap.
     */
    private static final int MIN_YEAR = 2000;
    private static final int MAX_YEAR = 2099;
    /**
     * Length of each away list. It is also the minimum gap in addPeriod: a new start must lie at
     * least the period length plus this many days before the next recorded start to be added
     * without a prompt.
     */
    private static final int MIN_PERIOD_INTERVAL = 5;
    /**
     * Millisecond margin for comparing java.util.Calendar instances that share a date but were
     * created a moment apart, so their clock times differ slightly. Shifting one side by 100 ms
     * makes same-date comparisons fall the intended way, as traced in calendarSelect and
     * appendPeriod.
     */
    private static final int DIFF_TIME = 100;

    private OptionsPickerView pvCustomOptions;
    private TimePickerView mSelectDatePicker;
    /**
     * Temperature state of the selected day, refreshed by calendarSelect and by the picker.
     * mTemperature holds Celsius text and mTemperatureF holds Fahrenheit text; both are empty when
     * no temperature is set.
     */
    private boolean mIsHaveTemperature;
    /**
     * True when the stored unit setting is NO, which selects Fahrenheit for the picker and the
     * label.
     */
    private boolean mIsUnitF;
    private String mTemperature, mTemperatureF;
    /**
     * Option columns for the temperature picker, refilled on each showTemperaturePicker call; the
     * selection callback indexes them directly.
     */
    private List<String> temperatureIntegerParts = new ArrayList<>();
    private List<String> temperatureDecimalParts = new ArrayList<>();
    /**
     * Re-entry guard for the two switches. It is set while a switch click is handled, and
     * onTouchEvent consumes ACTION_DOWN while it is true.
     */
    private boolean mIsCheckedOption = false;
    /**
     * Whether the selected day was today when the period switch was clicked, captured before
     * addPeriod changes anything.
     */
    private boolean mIsTodayOption;
    private boolean mIsPeriodFirstSet = false;    // 是否初次设置月经

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first-setup flag is read once and then removed from the intent, so a later getIntent
        // call does not see it. It is also cleared in storage, so the next launch is not treated
        // as first setup either.
        Intent intent = getIntent();
        if (intent != null) {
            mIsPeriodFirstSet = intent.getBooleanExtra("IS_PERIOD_FIRST_SET", false);
            intent.removeExtra("IS_PERIOD_FIRST_SET");
            if (mIsPeriodFirstSet) {
                SPUtils.putBoolean(this, "NAME_PERIOD", "IS_PERIOD_FIRST_SET", false);
            }
        }
        // initData must run before initView, because initView reads mLastPeriodStartCalendar and
        // the loaded maps, and calendarSelect needs the bound views.
        setContentView(R.layout.ui2_activity_menstrual);
        ButterKnife.bind(this);

        initData();
        initView();
        initEvent();
    }

    /**
     * Handles a content event on the main thread. Settings are reloaded and the phase lengths
     * recomputed before updateLastPeriodData, so an ongoing period is rebuilt with the new length.
     * The calendar's current date is then refreshed, the period maps are saved and synced, and the
     * selected day's panel is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent.MenstrualEvent.OnContentEvent event) {
        updatePeriodSetting();
        updatePeriodLength();
        updateLastPeriodData(event.isModifyPeriodLength);
        calendarView.updateCurrentDate();
        updatePeriod(event.isModifyPeriodLength, true);
        calendarSelect(calendarView.getSelectedCalendar());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes today in the calendar view, since the date can change while the screen is
        // stopped. It then rebuilds the schemes, resends the reminder and reselects the day to
        // redraw the panel.
        calendarView.updateCurrentDate();
        updatePeriod(false, true);
        calendarSelect(calendarView.getSelectedCalendar());
    }

    /**
     * Runs only when the period length changed. If today falls inside the latest recorded period
     * and today's day is not flagged as its end, that period is rebuilt from its start with
     * addNewPeriod. Example: period Mar 1 to Mar 5, today Mar 3, length changed to 7, gives Mar 1
     * to Mar 7 with away days Mar 8 to Mar 12.
     */
    private void updateLastPeriodData(boolean isModifyPeriodLength) {
        if (!isModifyPeriodLength) {
            return;
        }
        Map.Entry<String, List<Calendar>> lastEntry = periodMap.lastEntry();
        if (lastEntry != null) {
            List<Calendar> list = lastEntry.getValue();
            Calendar today = getTodayCalendar(list);
            if (today != null) {
                // The end flag is read from the stored day object itself, with false as the
                // default when it carries no SchemeData.
                boolean isPeriodEnd = readPeriodEndStatus(today, false);
                if (isPeriodEnd) {
                    return;
                }
                if (list == null || list.size() <= 0) {
                    return;
                }
                Calendar calendar = list.get(0);
                // The old entry is removed first. addNewPeriod then puts a fresh list under the
                // same key and also replaces its away list.
                periodMap.remove(calendar.toString());
                addNewPeriod(calendar);
            }
        }
    }

    /**
     * A stored 0 counts as unset and falls back to 5 and 28 days.
     */
    private void updatePeriodSetting() {
        mPeriodLength = SPUtils.getInt(this, "NAME_PERIOD", "PERIOD_LENGTH");
        mPeriodCycleLength = SPUtils.getInt(this, "NAME_PERIOD", "CYCLE_LENGTH");
        if (mPeriodLength == 0) {
            mPeriodLength = PERIOD;
        }
        if (mPeriodCycleLength == 0) {
            mPeriodCycleLength = PERIOD_CYCLE;
        }
    }

    /**
     * Splits the part of the cycle after the period into a pregnant window and a security window.
     * Example with cycle 28 and period 5: 28-5-9 = 14 > 0, so security is 9 and pregnant is 14
     * capped to 10, and updateEnd then uses 28-9-10 = 9 leading days. With cycle 20, pregnant is
     * 6. With cycle 12, 12-5-9 < 0, so pregnant is 0 and security is 12-5 = 7.
     */
    private void updatePeriodLength() {
        int security = mPeriodCycleLength - mPeriodLength - SECURITY;
        if (security > 0) {
            mSecurityLength = SECURITY;
            mPregnantLength = mPeriodCycleLength - mPeriodLength - SECURITY;
            if (mPregnantLength > PREGNANT) {
                mPregnantLength = PREGNANT;
            } else if (mPregnantLength < 0) {
                mPregnantLength = 0;
            }
        } else {
            mPregnantLength = 0;
            mSecurityLength = mPeriodCycleLength - mPeriodLength;
        }
        // Places ovulation OVULATION_INDEX days before the end of the pregnant window; with
        // defaults 10-5 = 5. A pregnant window shorter than 5 days gives a negative index, and
        // updateEnd then marks no ovulation day.
        mOvulationIndex = mPregnantLength - OVULATION_INDEX;
    }

    /**
     * Loads the settings plus the stored last period start, kept as epoch milliseconds in text. A
     * missing or unparsable value leaves 0, which falls back to the current time, so a first setup
     * without a stored date starts the period today.
     */
    private void restorePeriodSetting() {
        mPeriodLength = SPUtils.getInt(this, "NAME_PERIOD", "PERIOD_LENGTH");
        mPeriodCycleLength = SPUtils.getInt(this, "NAME_PERIOD", "CYCLE_LENGTH");
        String lastPeriod = SPUtils.getString(this, "NAME_PERIOD", "LAST_PERIOD");
        String birthDate = SPUtils.getString(this, "NAME_PERIOD", "BIRTH_DATE");
        if (mPeriodLength == 0) {
            mPeriodLength = PERIOD;
        }
        if (mPeriodCycleLength == 0) {
            mPeriodCycleLength = PERIOD_CYCLE;
        }

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        long lastPickerTimes = 0, birthTimes = 0;
        try {
            if (!TextUtils.isEmpty(lastPeriod)) {
                lastPickerTimes = Long.parseLong(lastPeriod);
            }
            if (!TextUtils.isEmpty(birthDate)) {
                birthTimes = Long.parseLong(birthDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lastPickerTimes == 0) {
            lastPickerTimes = System.currentTimeMillis();
        }
        if (birthTimes == 0) {
            birthTimes = System.currentTimeMillis();
        }
        calendar.setTimeInMillis(lastPickerTimes);
        // Runs only on the first-setup launch. The flag is cleared so this happens once, and the
        // start day is converted to the calendar library's one-based month.
        if (mIsPeriodFirstSet) {
            mIsPeriodFirstSet = false;
            mLastPeriodStartCalendar = new Calendar();
            mLastPeriodStartCalendar.setYear(calendar.get(java.util.Calendar.YEAR));
            mLastPeriodStartCalendar.setMonth(calendar.get(java.util.Calendar.MONTH) + 1);
            mLastPeriodStartCalendar.setDay(calendar.get(java.util.Calendar.DAY_OF_MONTH));
        }
    }

    private void initData() {
        String unit = SharedPreUtil.getParam(this, "USER", "UNIT_TEMPERATURE", "YES");
        // The unit is stored as YES or NO with YES as the default; only NO selects Fahrenheit.
        mIsUnitF = unit.equals("NO");
        // Stored maps are read back with unchecked casts. Any map that reads as null is replaced
        // by an empty one, so later code can use all four without null checks.
        periodMap = (TreeMap<String, List<Calendar>>) SPUtils.readObject(this, "NAME_PERIOD", "PERIOD_MAP");
        periodCouldAwayMap = (TreeMap<String, List<Calendar>>) SPUtils.readObject(this, "NAME_PERIOD", "PERIOD_AWAY_MAP");
        loveMap = (TreeMap<String, Calendar>) SPUtils.readObject(this, "NAME_PERIOD", "LOVE_MAP");
        temperatureMap = (TreeMap<String, Calendar>) SPUtils.readObject(this, "NAME_PERIOD", "TEMPERATURE_MAP");
        if (periodMap == null) {
            periodMap = new TreeMap<>();
        }
        if (periodCouldAwayMap == null) {
            periodCouldAwayMap = new TreeMap<>();
        }
        if (loveMap == null) {
            loveMap = new TreeMap<>();
        }
        if (temperatureMap == null) {
            temperatureMap = new TreeMap<>();
        }
        if (schemeMap == null) {
            schemeMap = new HashMap<>();
        }

        // Settings are restored before the phase lengths are derived from them.
        restorePeriodSetting();
        updatePeriodLength();
    }

    /**
     * Shows the back icon and the settings entry and records the first-setup period if one was
     * built. It then draws all schemes and the panel for the selected day.
     */
    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.set);
        if (mLastPeriodStartCalendar != null) {
            addPeriod(mLastPeriodStartCalendar);
            // Both maps are saved here because updatePeriod(false, ...) below does not save the
            // period maps itself.
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_MAP", periodMap);
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_AWAY_MAP", periodCouldAwayMap);
            mLastPeriodStartCalendar = null;
        }
        updatePeriod(false, true);
        calendarSelect(calendarView.getSelectedCalendar());
    }

    // 初始化事件监听
    private void initEvent() {
        // Selecting a day redraws the lower panel; out-of-range selections are ignored.
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                calendarSelect(calendar);
            }
        });
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // Day 1 is set before year and month. Without it, a current day such as the 31st
                // would roll the lenient java.util.Calendar into the following month whenever the
                // target month is shorter.
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
                calendar.set(java.util.Calendar.YEAR, year);
                calendar.set(java.util.Calendar.MONTH, month - 1);
                tvSelectDate.setText(DateUtils.formateDate_YearMonth(calendar.getTime()));
            }
        });
        calendarView.setOnYearChangeListener(new CalendarView.OnYearChangeListener() {
            @Override
            public void onYearChange(int year) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                // Only the year changes; month and day stay as today's, so the heading shows
                // today's month in the new year.
                calendar.set(java.util.Calendar.YEAR, year);
                tvSelectDate.setText(DateUtils.formateDate_YearMonth(calendar.getTime()));
            }
        });
    }

    @OnTouch({R.id.tb_period, R.id.tb_love})
    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.tb_period:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return mIsCheckedOption;
                }
                break;
            case R.id.tb_love:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return mIsCheckedOption;
                }
                break;
        }
        return false;
    }

    @OnClick({R.id.ll_temperature, R.id.tv_right, R.id.ll_left, R.id.ll_title, R.id.tb_period, R.id.tb_love})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_right:
                // Each navigation action drops a second tap that ButtonUtils reports as a fast
                // double click.
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                startActivity(new Intent(this, MenstrualSettingActivity.class));
                break;
            case R.id.ll_left:
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                finish();
                break;
            case R.id.ll_title:
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                showSelectDate();
                break;
            case R.id.ll_temperature:
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                showTemperaturePicker();
                break;
            // Period switch click: addPeriod decides from the day's scheme what the click means.
            // It returns false only when the advance dialog was shown, because that dialog's OK
            // button applies and saves the change itself. Otherwise today's end status is stored
            // and updatePeriod saves the maps, redraws and syncs the watch.
            case R.id.tb_period:
                if (!mIsCheckedOption) {
                    mIsCheckedOption = true;
                    mIsTodayOption = isTodaySelect();
                    boolean addSuccessful = addPeriod(calendarView.getSelectedCalendar());
                    if (addSuccessful) {
                        if (mIsTodayOption) {
                            // Only for today: the switch state is kept as the end flag of today's
                            // recorded day, which updatePeriodContent later reads back.
                            setTodayCalendar(calendarView.getSelectedCalendar());
                        }
                        updatePeriod(true, true);
                    }
                    mIsCheckedOption = false;
                }
                break;
            case R.id.tb_love:
                if (!mIsCheckedOption) {
                    mIsCheckedOption = true;
                    Calendar calendar = calendarView.getSelectedCalendar();
                    // The love flag follows the switch state read at click time and is saved at
                    // once; period data is left as it is.
                    boolean isChecked = tbLove.isChecked();
                    updateLoveContent(calendar, isChecked, true, true);
                    mIsCheckedOption = false;
                }
                break;
        }
    }

    /**
     * Finds the given day inside the recorded periods and, unless it is a period's first day,
     * stores the period switch state as its end flag. The break leaves only the inner loop, so
     * every period's list is searched.
     */
    private void setTodayCalendar(Calendar calendar) {
        if (periodMap != null) {
            Set<Map.Entry<String, List<Calendar>>> entrySet = periodMap.entrySet();
            for (Map.Entry<String, List<Calendar>> entry : entrySet) {
                if (entry != null) {
                    List<Calendar> list = entry.getValue();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            Calendar c = list.get(i);
                            if (calendar.equals(c)) {
                                if (i != 0) {
                                    boolean isChecked = tbPeriod.isChecked();
                                    savePeriodEndStatus(c, isChecked);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the latest period to the watch: its start date and recorded day count, the cycle and
     * period lengths, the reminder flag and the minute offset. All values are read from storage
     * under NAME_PERIOD, with 5 and 28 as defaults. Nothing is sent when no period is recorded.
     */
    private void periodRemindSetting() {
        if (periodMap != null && periodMap.size() > 0) {
            int diffMin = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "DIFF_MINUTES");
            boolean isRemind = SPUtils.getBoolean(BTNotificationApplication.getInstance(), "NAME_PERIOD", "IS_PERIOD_REMIND");
            int periodLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "PERIOD_LENGTH", PERIOD);
            int cycleLength = SPUtils.getInt(BTNotificationApplication.getInstance(), "NAME_PERIOD", "CYCLE_LENGTH", PERIOD_CYCLE);
            int boolIndex = 0;
            java.util.Calendar lastPeriod = java.util.Calendar.getInstance();
            Map.Entry<String, List<Calendar>> lastEntry = periodMap.lastEntry();
            if (lastEntry != null) {
                List<Calendar> list = lastEntry.getValue();
                if (list != null && list.size() > 0) {
                    boolIndex = list.size();
                    Calendar first = list.get(0);
                    // set keeps the current time of day; only the date part comes from the start
                    // day.
                    lastPeriod.set(first.getYear(), first.getMonth() - 1, first.getDay());
                }
            }
            // The reminder is sent as off whenever the service-wide MENSTRUAL_REMIND switch is
            // off, whatever the stored setting says.
            if (!MainService.MENSTRUAL_REMIND) {
                isRemind = false;
            }
            int watchType = SharedPreUtil.getWatchType(this);
            // Watch type 3 goes through BluetoothMtkChat and type 2 through FunDo; other watch
            // types get no command.
            if (watchType == 3) {
                BluetoothMtkChat.getInstance().sendMenstrualCycleCommand(lastPeriod.getTime(), boolIndex,
                        cycleLength, periodLength, isRemind, diffMin);
            } else if (watchType == 2) {
                // The command is queued without waiting for a reply, and all three callbacks are
                // empty, so the outcome is not acted on.
                FunDo.with(this).setMenstrualCycle(lastPeriod.getTime(), boolIndex, cycleLength, periodLength, isRemind, diffMin)
                        .waitResponse(false)
                        .doParseOnDone(false)
                        .enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                            @Override
                            public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> notify) {

                            }

                            @Override
                            public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> notify, Boolean rst) {

                            }

                            @Override
                            public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable throwable) {

                            }
                        });
            }
        } else {
            Log.d(TAG, "periodRemindSetting : periodMap is empty");
        }
    }

    /**
     * Builds today from the calendar view's current date and compares it with the selected day
     * using Calendar.equals.
     */
    private boolean isTodaySelect() {
        Calendar calendar = new Calendar();
        calendar.setYear(calendarView.getCurYear());
        calendar.setMonth(calendarView.getCurMonth());
        calendar.setDay(calendarView.getCurDay());
        return calendar.equals(calendarView.getSelectedCalendar());
    }

    // 日期选择，变化
    private void calendarSelect(Calendar calendar) {
        // Redraws the lower panel for the chosen day. Today and past days show the period and love
        // switches, the temperature and the status from the day's SchemeData. Future days collapse
        // to month mode and show only the predicted phase text.
        boolean showPeriod;
        java.util.Calendar currentCalendar = java.util.Calendar.getInstance();
        // The 100 ms margin keeps today on the past side. selectedCalendar is made a moment later
        // with the same clock time, so for today currentCalendar (now plus 100 ms) is still after
        // it, while any later date is not.
        currentCalendar.add(java.util.Calendar.MILLISECOND, DIFF_TIME);
        java.util.Calendar selectedCalendar = java.util.Calendar.getInstance();
        // Converts the library's one-based month to java.util.Calendar's zero-based month.
        selectedCalendar.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        tvSelectDate.setText(DateUtils.formateDate_YearMonth(selectedCalendar.getTime()));
        showPeriod = currentCalendar.after(selectedCalendar);
        if (showPeriod) {
            llPeriodContent.setVisibility(View.VISIBLE);
            llPeriodFuture.setVisibility(View.GONE);
            calendarLayout.setModeBothMonthWeekView();
            // Defaults are reset first, so a day without SchemeData shows unchecked switches, no
            // temperature and the coming status.
            tbLove.setChecked(false);
            mIsHaveTemperature = false;
            mTemperature = "";
            mTemperatureF = "";
            tvPeriodStatus.setText(getResources().getString(R.string.period_coming));
            tbPeriod.setChecked(false);
            List<Calendar.Scheme> schemes = calendar.getSchemes();
            if (schemes != null && schemes.size() > 0) {
                for (int i = 0; i < schemes.size(); i++) {
                    Calendar.Scheme scheme = schemes.get(i);
                    // Every SchemeData is applied in turn with no break, so when a day carries
                    // several, the last one decides the switches and text.
                    if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                        SchemeData schemeData = (SchemeData) scheme.getObj();
                        tbLove.setChecked(schemeData.isLove());
                        mIsHaveTemperature = schemeData.isTemperature();
                        mTemperature = schemeData.getTemperatureValue();
                        mTemperatureF = schemeData.getTemperatureValueF();
                        // Type 1 is a recorded period day. The start shows as coming and checked,
                        // a day flagged as end shows as away and checked, and any other recorded
                        // day shows as away and unchecked.
                        if (schemeData.getSchemeType() == 1) {
                            if (schemeData.isPeriodStart()) {
                                tvPeriodStatus.setText(getResources().getString(R.string.period_coming));
                                tbPeriod.setChecked(true);
                            } else if (schemeData.isPeriodEnd()) {
                                tvPeriodStatus.setText(getResources().getString(R.string.period_away));
                                tbPeriod.setChecked(true);
                            } else {
                                tvPeriodStatus.setText(getResources().getString(R.string.period_away));
                                tbPeriod.setChecked(false);
                            }
                        } else {
                            // Other days take their status from periodType, with empty meaning
                            // coming. Any other value leaves the coming status set by the reset
                            // above.
                            if ("PERIOD_COMING".equals(schemeData.getPeriodType()) || TextUtils.isEmpty(schemeData.getPeriodType())) {
                                tvPeriodStatus.setText(getResources().getString(R.string.period_coming));
                                tbPeriod.setChecked(false);
                            } else if ("PERIOD_AWAY".equals(schemeData.getPeriodType())){
                                tvPeriodStatus.setText(getResources().getString(R.string.period_away));
                                tbPeriod.setChecked(false);
                            }
                        }
                    }
                }
            }
            if (mIsHaveTemperature) {
                // The level word is always judged from the Celsius text, even when the Fahrenheit
                // value is shown.
                String level = getTemperatureStatus(mTemperature);
                if (mIsUnitF) {
                    tvTemperature.setText(mTemperatureF + "℉" + level);
                } else {
                    tvTemperature.setText(mTemperature + "℃" + level);
                }
            } else {
                tvTemperature.setText("");
            }
        } else {
            // Future days switch the calendar to month-only mode and expand it.
            llPeriodContent.setVisibility(View.GONE);
            llPeriodFuture.setVisibility(View.VISIBLE);
            calendarLayout.setModeOnlyMonthView();
            calendarLayout.expand();
            List<Calendar.Scheme> schemes = calendar.getSchemes();
            tvPeriodFuture.setVisibility(View.GONE);
            // The future text is shown only when the day has schemes: type 2 reads as predicted
            // period, 4 as security, and 3 as ovulation or pregnant. A day whose schemes carry
            // none of these types leaves the text view visible with its earlier text.
            if (schemes != null && schemes.size() > 0) {
                tvPeriodFuture.setVisibility(View.VISIBLE);
                for (int i = 0; i < schemes.size(); i++) {
                    Calendar.Scheme scheme = schemes.get(i);
                    if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                        SchemeData schemeData = (SchemeData) scheme.getObj();
                        if (schemeData.getSchemeType() == 2) {
                            tvPeriodFuture.setText(getResources().getString(R.string.period_future_is_period));
                        } else if (schemeData.getSchemeType() == 4) {
                            tvPeriodFuture.setText(getResources().getString(R.string.period_future_is_security));
                        } else if (schemeData.getSchemeType() == 3) {
                            if (schemeData.isOvulation()) {
                                tvPeriodFuture.setText(getResources().getString(R.string.period_future_is_ovulation));
                            } else {
                                tvPeriodFuture.setText(getResources().getString(R.string.period_future_is_pregnant));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the chosen date in milliseconds and returns it formatted with date and time.
     */
    private String getTime(Date date) {
        android.util.Log.d("getTime()", "choice date millis: " + date.getTime());
        return Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Year-and-month picker limited to MIN_YEAR through MAX_YEAR and opened at the current date;
     * confirming scrolls the calendar to the chosen month.
     */
    private void showSelectDate() {
        java.util.Calendar selectedDate = java.util.Calendar.getInstance();
        // 起始时间
        java.util.Calendar startDate = java.util.Calendar.getInstance();
        // set leaves the current time of day in place, so both bounds carry today's clock time.
        startDate.set(MIN_YEAR, 0, 1);
        // 结束时间
        final java.util.Calendar endDate = java.util.Calendar.getInstance();
        endDate.set(MAX_YEAR, 11, 31);
        mSelectDatePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                android.util.Log.i("pvTime", "onTimeSelect=" + getTime(date));
                // A chosen date beyond the end bound is pulled back to it before use.
                if (date.after(endDate.getTime())) {
                    date = endDate.getTime();
                }
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTime(date);
                Calendar nowCalendar = calendarView.getSelectedCalendar();
                tvSelectDate.setText(DateUtils.formateDate_YearMonth(date));
                // The day of the month from the previous selection is kept when jumping to the
                // chosen year and month.
                calendarView.scrollToCalendar(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1, nowCalendar.getDay());
            }
        }).setLayoutRes(R.layout.ui2_common_pickerview_time, new CustomListener() {
            @Override
            public void customLayout(final View v) {
                final Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
                final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
                final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                btnSubmit.setText(getResources().getString(R.string.sure));
                btnCancel.setText(getResources().getString(R.string.cancel));
                tvTitle.setText(getResources().getString(R.string.please_select_jump_year_and_month));
                btnCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                btnSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData fires onTimeSelect above, and the picker is then dismissed;
                        // cancel only dismisses.
                        mSelectDatePicker.returnData();
                        mSelectDatePicker.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectDatePicker.dismiss();
                    }
                });
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                android.util.Log.i("pvTime", "onTimeSelectChanged");
            }
        }).setLabel(getResources().getString(R.string.year), getResources().getString(R.string.month), "", "", "", "")
                .setType(new boolean[]{true, true, false, false, false, false}).isDialog(false)
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.util.Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setRangDate(startDate, endDate).setDate(selectedDate).setLineSpacingMultiplier(2.0F).build();
        mSelectDatePicker.show();
    }

    /**
     * Asks whether to move the next recorded period earlier, to start on the tapped day. The
     * message takes the next start date first and the tapped date second. OK merges the days with
     * advancePeriodComing and saves through updatePeriod. The left button and cancelling flip the
     * period switch back, because addPeriod left the data unchanged.
     */
    private void showAdvancePeriodDialog(final Calendar currentSelectCalendar, final Calendar nextPeriodStartCalendar,
                                         final List<Calendar> nextCalendarList) {
        MyDialogUI2 myDialogUI = new MyDialogUI2(this);
        myDialogUI.setShowBottom(false);
        myDialogUI.show();
        myDialogUI.setTitle(getString(R.string.warm_reminder_title));
        java.util.Calendar cl = java.util.Calendar.getInstance();
        cl.set(currentSelectCalendar.getYear(), currentSelectCalendar.getMonth() - 1, currentSelectCalendar.getDay());
        String lastPeriod = DateUtils.formateDate_MonthDay(cl.getTime());
        cl.set(nextPeriodStartCalendar.getYear(), nextPeriodStartCalendar.getMonth() - 1, nextPeriodStartCalendar.getDay());
        String currentPeriod = DateUtils.formateDate_MonthDay(cl.getTime());
        // Locale.ENGLISH fixes the formatting of the placeholders regardless of device language.
        myDialogUI.setMessage(String.format(Locale.ENGLISH, getResources().getString(R.string.reminder_period_advance), currentPeriod, lastPeriod));
        myDialogUI.getTvTitle().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvMessage().setTextSize(14);
        myDialogUI.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvLeft().setVisibility(View.VISIBLE);
        myDialogUI.getIvVerDivider().setVisibility(View.VISIBLE);
        myDialogUI.getTvRight().setText(R.string.ok);
        myDialogUI.getTvLeft().setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        myDialogUI.getTvRight().setTextColor(getResources().getColor(R.color.menstrual_text_color));
        myDialogUI.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }

            @Override
            public void rightClick(View view) {
                advancePeriodComing(currentSelectCalendar, nextPeriodStartCalendar, nextCalendarList);
                updatePeriod(true, true);
            }
        });
        myDialogUI.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
    }

    /**
     * Shown when the tapped last day cannot be changed, because the period already spans a full
     * cycle or a later period exists. Both OK and cancelling flip the switch back, since nothing
     * was recorded.
     */
    private void showPeriodCannotEndDialog() {
        MyDialogUI2 myDialogUI = new MyDialogUI2(this);
        myDialogUI.setShowBottom(false);
        myDialogUI.show();
        myDialogUI.setTitle(getString(R.string.warm_reminder_title));
        myDialogUI.setMessage(getString(R.string.reminder_can_not_end_period));
        myDialogUI.getTvTitle().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvMessage().setTextSize(14);
        myDialogUI.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvLeft().setVisibility(View.GONE);
        myDialogUI.getIvVerDivider().setVisibility(View.GONE);
        myDialogUI.getTvRight().setText(R.string.ok);
        myDialogUI.getTvLeft().setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        myDialogUI.getTvRight().setTextColor(getResources().getColor(R.color.menstrual_text_color));
        myDialogUI.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
        myDialogUI.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
    }

    /**
     * Shown when accepting the tap would make a period longer than the cycle; OK and cancel both
     * undo the switch change.
     */
    private void showPeriodTooLongDialog() {
        MyDialogUI2 myDialogUI = new MyDialogUI2(this);
        myDialogUI.setShowBottom(false);
        myDialogUI.show();
        myDialogUI.setTitle(getString(R.string.warm_reminder_title));
        myDialogUI.setMessage(getString(R.string.reminder_period_is_too_long));
        myDialogUI.getTvTitle().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvMessage().setTextSize(14);
        myDialogUI.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvLeft().setVisibility(View.GONE);
        myDialogUI.getIvVerDivider().setVisibility(View.GONE);
        myDialogUI.getTvRight().setText(R.string.ok);
        myDialogUI.getTvLeft().setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        myDialogUI.getTvRight().setTextColor(getResources().getColor(R.color.menstrual_text_color));
        myDialogUI.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
        myDialogUI.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
    }

    /**
     * Shown when a period end would fall within MIN_PERIOD_INTERVAL days of the next recorded
     * start; the switch is flipped back on OK or cancel.
     */
    private void showPeriodOftenDialog() {
        MyDialogUI2 myDialogUI = new MyDialogUI2(this);
        myDialogUI.setShowBottom(false);
        myDialogUI.show();
        myDialogUI.setTitle(getString(R.string.warm_reminder_title));
        myDialogUI.setMessage(getString(R.string.reminder_period_is_often));
        myDialogUI.getTvTitle().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvMessage().setTextSize(14);
        myDialogUI.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialogUI.getTvLeft().setVisibility(View.GONE);
        myDialogUI.getIvVerDivider().setVisibility(View.GONE);
        myDialogUI.getTvRight().setText(R.string.ok);
        myDialogUI.getTvLeft().setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        myDialogUI.getTvRight().setTextColor(getResources().getColor(R.color.menstrual_text_color));
        myDialogUI.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
        myDialogUI.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tbPeriod.setChecked(!tbPeriod.isChecked());
            }
        });
    }

    /**
     * Records a new period starting on the given day: mPeriodLength consecutive days, then the
     * next MIN_PERIOD_INTERVAL days as its away list. Example with length 5 from Jan 30: period
     * Jan 30, Jan 31, Feb 1, Feb 2, Feb 3, and away days Feb 4 to Feb 8. An existing entry with
     * the same key is overwritten.
     */
    private void addNewPeriod(Calendar calendar) {
        java.util.Calendar currentCalendar = java.util.Calendar.getInstance();
        currentCalendar.set(java.util.Calendar.YEAR, calendar.getYear());
        currentCalendar.set(java.util.Calendar.MONTH, calendar.getMonth() - 1);
        currentCalendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getDay());
        List<Calendar> calendarList = new ArrayList<>();
        List<Calendar> calendarCouldAwayList = new ArrayList<>();
        // add rolls across month and year ends, so each list stays consecutive.
        for (int i = 0; i < mPeriodLength; i++) {
            Calendar c = new Calendar();
            c.setYear(currentCalendar.get(java.util.Calendar.YEAR));
            c.setMonth(currentCalendar.get(java.util.Calendar.MONTH) + 1);
            c.setDay(currentCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            calendarList.add(c);
            currentCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        // The same cursor continues, so the away days start the day after the last period day.
        for (int i = 0; i < MIN_PERIOD_INTERVAL; i++) {
            Calendar c = new Calendar();
            c.setYear(currentCalendar.get(java.util.Calendar.YEAR));
            c.setMonth(currentCalendar.get(java.util.Calendar.MONTH) + 1);
            c.setDay(currentCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            calendarCouldAwayList.add(c);
            currentCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        periodMap.put(calendar.toString(), calendarList);
        periodCouldAwayMap.put(calendar.toString(), calendarCouldAwayList);
    }

    /**
     * Moves the next recorded period's start back to the given earlier day. The days from the
     * given day up to the day before the old start are put in front of the old list. The entry is
     * then re-keyed under the new start, and the away list moves with it. Example: a tap on Mar 3
     * with next start Mar 6 gives new days Mar 3, 4 and 5.
     */
    private void advancePeriodComing(Calendar calendar, Calendar nextStartCalendar, List<Calendar> list) {
        java.util.Calendar lastCalendar = java.util.Calendar.getInstance();
        lastCalendar.set(java.util.Calendar.YEAR, calendar.getYear());
        lastCalendar.set(java.util.Calendar.MONTH, calendar.getMonth() - 1);
        lastCalendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getDay());
        java.util.Calendar nextCalendar = java.util.Calendar.getInstance();
        nextCalendar.set(java.util.Calendar.YEAR, nextStartCalendar.getYear());
        nextCalendar.set(java.util.Calendar.MONTH, nextStartCalendar.getMonth() - 1);
        nextCalendar.set(java.util.Calendar.DAY_OF_MONTH, nextStartCalendar.getDay());
        // The 100 ms step back stops the loop on the old start's date. lastCalendar was made a
        // moment earlier with the same clock time, so without the step it would still count as
        // before nextCalendar on that date.
        nextCalendar.add(java.util.Calendar.MILLISECOND, -DIFF_TIME);
        List<Calendar> newTime = new ArrayList<>();
        while (lastCalendar.before(nextCalendar)) {
            Calendar newDay = new Calendar();
            newDay.setYear(lastCalendar.get(java.util.Calendar.YEAR));
            newDay.setMonth(lastCalendar.get(java.util.Calendar.MONTH) + 1);
            newDay.setDay(lastCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            newTime.add(newDay);
            lastCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        // When the old period runs past today, days from tomorrow on are dropped, except as many
        // as are needed to keep mPeriodLength days. Example with today Mar 5, length 5 and merged
        // list Mar 3 to Mar 10: the days before tomorrow are Mar 3, 4 and 5, and Mar 6 and 7 are
        // added back, giving five days.
        if (isContainTomorrow(list)) {
            List<Calendar> startList = new ArrayList<>();
            list.addAll(0, newTime);
            int listSize = list.size();
            int startIndex = -1;
            java.util.Calendar tomorrowCalendar = java.util.Calendar.getInstance();
            tomorrowCalendar.add(java.util.Calendar.DATE, 1);
            Calendar tomorrowContent = new Calendar();
            tomorrowContent.setYear(tomorrowCalendar.get(java.util.Calendar.YEAR));
            tomorrowContent.setMonth(tomorrowCalendar.get(java.util.Calendar.MONTH) + 1);
            tomorrowContent.setDay(tomorrowCalendar.get(java.util.Calendar.DAY_OF_MONTH));
            for (int i = 0; i < listSize; i++) {
                Calendar content = list.get(i);
                if (content.equals(tomorrowContent)) {
                    startIndex = i;
                    break;
                }
                startList.add(content);
            }
            int startListSize = startList.size();
            if (startListSize < mPeriodLength) {
                for (int i = 0; i < mPeriodLength - startListSize; i++) {
                    if (startIndex != -1) {
                        startList.add(list.get(startIndex));
                        startIndex++;
                    }
                }
            }
            periodMap.put(calendar.toString(), startList);
        } else {
            list.addAll(0, newTime);
            periodMap.put(calendar.toString(), list);
        }
        // The old start's away list is copied to the new key before the old key is removed. The
        // two keys differ because the tapped day lies before the old start.
        periodMap.remove(nextStartCalendar.toString());
        periodCouldAwayMap.put(calendar.toString(), periodCouldAwayMap.get(nextStartCalendar.toString()));
        periodCouldAwayMap.remove(nextStartCalendar.toString());
    }

    // 列表是否包含 明天
    private boolean isContainTomorrow(List<Calendar> list) {
        // Matches tomorrow's date against each entry with Calendar.equals; a null list gives
        // false.
        java.util.Calendar tomorrowCalendar = java.util.Calendar.getInstance();
        tomorrowCalendar.add(java.util.Calendar.DATE, 1);
        Calendar tomorrowContent = new Calendar();
        tomorrowContent.setYear(tomorrowCalendar.get(java.util.Calendar.YEAR));
        tomorrowContent.setMonth(tomorrowCalendar.get(java.util.Calendar.MONTH) + 1);
        tomorrowContent.setDay(tomorrowCalendar.get(java.util.Calendar.DAY_OF_MONTH));
        if (list != null) {
            for (Calendar content : list) {
                if (content.equals(tomorrowContent)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 列表中的 今天
    private Calendar getTodayCalendar(List<Calendar> list) {
        // Returns the list's own element for today rather than a new object, so flags read from it
        // are the stored ones. Returns null when the list is null or lacks today.
        java.util.Calendar todayCalendar = java.util.Calendar.getInstance();
        Calendar todayContent = new Calendar();
        todayContent.setYear(todayCalendar.get(java.util.Calendar.YEAR));
        todayContent.setMonth(todayCalendar.get(java.util.Calendar.MONTH) + 1);
        todayContent.setDay(todayCalendar.get(java.util.Calendar.DAY_OF_MONTH));
        if (list != null) {
            for (Calendar content : list) {
                if (content.equals(todayContent)) {
                    return content;
                }
            }
        }
        return null;
    }

    // 经期时间+awayList
    private void advancePeriodAway(List<Calendar> list, int index) {
        // Ends a recorded period early at index: the period keeps days 0 to index. Its away list
        // becomes the next up to MIN_PERIOD_INTERVAL days, taken first from the dropped period
        // days and then from the front of the old away list. Example: period Mar 1 to Mar 5 with
        // away Mar 6 to Mar 10, index 1, gives period Mar 1 and 2 and away Mar 3 to Mar 7. The
        // caller passes an index below the last.
        List<Calendar> currentList = new ArrayList<>();
        for (int i = 0; i < index + 1; i++) {
            currentList.add(list.get(i));
        }
        periodMap.put(list.get(0).toString(), currentList);

        List<Calendar> awayList = new ArrayList<>();
        for (int i = index + 1; i < list.size(); i++) {
            if (awayList.size() >= MIN_PERIOD_INTERVAL) {
                break;
            }
            awayList.add(list.get(i));
        }
        if (awayList.size() < MIN_PERIOD_INTERVAL) {
            List<Calendar> periodCouldAway = periodCouldAwayMap.get(list.get(0).toString());
            int minSafe = Math.min(MIN_PERIOD_INTERVAL - awayList.size(), periodCouldAway.size());
            for (int i = 0; i < minSafe; i++) {
                awayList.add(periodCouldAway.get(i));
            }
        }
        periodCouldAwayMap.put(list.get(0).toString(), awayList);
    }

    /**
     * Extends the period stored under previousDate so it ends on currentCalendar, then rebuilds
     * its away list as the MIN_PERIOD_INTERVAL days after the new end. Example: a period ending
     * Mar 5 extended to Mar 8 gains Mar 6, 7 and 8, with away days Mar 9 to Mar 13. A target on or
     * before the current last day adds no days but still rebuilds the away list from the current
     * end.
     */
    private void appendPeriod(String previousDate, Calendar currentCalendar) {
        List<Calendar> list = periodMap.get(previousDate);
        if (list != null && list.size() > 0) {
            Calendar lastContent = list.get(list.size() - 1);
            if (lastContent != null) {
                java.util.Calendar lastCalendar = java.util.Calendar.getInstance();
                lastCalendar.set(java.util.Calendar.YEAR, lastContent.getYear());
                lastCalendar.set(java.util.Calendar.MONTH, lastContent.getMonth() - 1);
                lastCalendar.set(java.util.Calendar.DAY_OF_MONTH, lastContent.getDay());
                java.util.Calendar nextCalendar = java.util.Calendar.getInstance();
                nextCalendar.set(java.util.Calendar.YEAR, currentCalendar.getYear());
                nextCalendar.set(java.util.Calendar.MONTH, currentCalendar.getMonth() - 1);
                nextCalendar.set(java.util.Calendar.DAY_OF_MONTH, currentCalendar.getDay());
                // The 100 ms step back ends the loop once the target date is reached. lastCalendar
                // was made earlier with the same clock time, so on the target date nextCalendar is
                // no longer after it.
                nextCalendar.add(java.util.Calendar.MILLISECOND, -DIFF_TIME);
                List<Calendar> newTime = new ArrayList<>();
                while (nextCalendar.after(lastCalendar)) {
                    lastCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
                    Calendar newDay = new Calendar();
                    newDay.setYear(lastCalendar.get(java.util.Calendar.YEAR));
                    newDay.setMonth(lastCalendar.get(java.util.Calendar.MONTH) + 1);
                    newDay.setDay(lastCalendar.get(java.util.Calendar.DAY_OF_MONTH));
                    newTime.add(newDay);
                }
                list.addAll(newTime);
                periodMap.put(previousDate, list);

                // The stored away list object is cleared and refilled, or a new one is made when
                // none is stored.
                List<Calendar> awayCalendarList = periodCouldAwayMap.get(previousDate);
                if (awayCalendarList != null) {
                    awayCalendarList.clear();
                } else {
                    awayCalendarList = new ArrayList<>();
                }
                for (int i = 0; i < MIN_PERIOD_INTERVAL; i++) {
                    lastCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
                    Calendar newDay = new Calendar();
                    newDay.setYear(lastCalendar.get(java.util.Calendar.YEAR));
                    newDay.setMonth(lastCalendar.get(java.util.Calendar.MONTH) + 1);
                    newDay.setDay(lastCalendar.get(java.util.Calendar.DAY_OF_MONTH));
                    awayCalendarList.add(newDay);
                }
                periodCouldAwayMap.put(previousDate, awayCalendarList);
            }
        }
    }

    // 添加经期后执行
    private boolean addPeriod(Calendar calendar) {
        // Applies a period switch click on the given day and returns false only when the advance
        // dialog was shown. The day's periodType picks the path: PERIOD_COMING starts or removes a
        // period, and PERIOD_AWAY ends or extends one. Conflicting taps open a dialog and leave
        // the maps unchanged.
        Calendar currentCalendar = new Calendar();
        currentCalendar.setYear(calendarView.getCurYear());
        currentCalendar.setMonth(calendarView.getCurMonth());
        currentCalendar.setDay(calendarView.getCurDay());
        // The last SchemeData on the day decides the type; days with none, or with an empty type,
        // count as PERIOD_COMING.
        List<Calendar.Scheme> schemes = calendar.getSchemes();
        String periodType = "PERIOD_COMING";
        if (schemes != null && schemes.size() > 0) {
            for (int i = 0; i < schemes.size(); i++) {
                Calendar.Scheme scheme = schemes.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    periodType = schemeData.getPeriodType();
                }
            }
        }
        if (TextUtils.isEmpty(periodType)) {
            periodType = "PERIOD_COMING";
        }
        boolean addSuccessful = true;
        if ("PERIOD_COMING".equals(periodType)) {
            // With no recorded period, any day simply starts one.
            if (periodMap.isEmpty()) {
                addNewPeriod(calendar);
            } else {
                // Clicking a recorded start day removes that whole period and its away days when
                // the switch reads unchecked.
                List<Calendar> list = periodMap.get(calendar.toString());
                if (list != null && list.size() > 0) {
                    boolean isShowPeriod = tbPeriod.isChecked();
                    if (!isShowPeriod) {
                        // 删除点
                        periodMap.remove(calendar.toString());
                        periodCouldAwayMap.remove(calendar.toString());
                    }
                } else {
                    // Otherwise the nearest recorded starts before and after the day decide what
                    // happens; with no later start, the day becomes a new period.
                    Range currentRange = getRange(calendar.toString());
                    if (currentRange != null) {
                        if (!TextUtils.isEmpty(currentRange.nextDate)) {
                            List<Calendar> currentList = periodMap.get(currentRange.nextDate);
                            if (currentList != null && currentList.size() > 0) {
                                Calendar lastStart = currentList.get(0);
                                if (lastStart != null) {
                                    // diff is the gap in days from the tapped day to the next
                                    // recorded start. Example with length 5 and next start Mar 20:
                                    // a tap on Mar 10 gives 10, which is at least 5+5, so a new
                                    // period is added. A tap on Mar 15 gives 5; with a 5-day next
                                    // period, 5+5 = 10 fits in a 28-day cycle, so the advance
                                    // dialog offers to move that period earlier.
                                    int diff = lastStart.differ(calendar);
                                    if (diff >= mPeriodLength + MIN_PERIOD_INTERVAL) {
                                        addNewPeriod(calendar);
                                    } else {
                                        // 经期提前 提醒，由对话框确认后更新
                                        if (diff + currentList.size() <= mPeriodCycleLength) {
                                            // The maps are left unchanged here because the
                                            // dialog's OK applies the change, which is why false
                                            // is returned.
                                            showAdvancePeriodDialog(calendar, lastStart, currentList);
                                            addSuccessful = false;
                                        } else {
                                            // 经期过长
                                            showPeriodTooLongDialog();
                                        }
                                    }
                                }
                            }
                        } else {
                            addNewPeriod(calendar);
                        }
                    }
                }
            }

        } else if ("PERIOD_AWAY".equals(periodType)) {
            // A PERIOD_AWAY tap on a day that is itself a recorded start, or made while no period
            // exists, changes nothing.
            if (!periodMap.isEmpty()) {
                List<Calendar> list = periodMap.get(calendar.toString());
                if (list == null || list.size() <= 0) {
                    boolean isMatch = false;
                    // Looks for the tapped day inside each recorded period; a match handles it and
                    // ends that period's inner search.
                    Set<Map.Entry<String, List<Calendar>>> entrySet = periodMap.entrySet();
                    for (Map.Entry<String, List<Calendar>> entry : entrySet) {
                        if (entry != null) {
                            List<Calendar> contentList = entry.getValue();
                            if (contentList != null && contentList.size() > 0) {
                                Calendar first = contentList.get(0);
                                for (int i = 0; i < contentList.size(); i++) {
                                    Calendar select = contentList.get(i);
                                    if (select != null && select.equals(calendar)) {
                                        isMatch = true;
                                        // A day before the period's last day ends the period there
                                        // when the switch reads checked.
                                        if (i != contentList.size() - 1) {
                                            boolean isShowPeriod = tbPeriod.isChecked();
                                            if (isShowPeriod) {
                                                advancePeriodAway(contentList, i);
                                            }
                                        } else {
                                            // For the last recorded day, internal is the number of
                                            // days from the period start to today; at a full cycle
                                            // or more, the period cannot be changed.
                                            int internal = currentCalendar.differ(first);
                                            if (internal >= mPeriodCycleLength) {
                                                // 若经期天数 等于经期周期 不结束
                                                showPeriodCannotEndDialog();
                                            } else {
                                                Range currentRange = getRange(calendar.toString());
                                                if (currentRange != null) {
                                                    // A later recorded period also blocks the change.
                                                    // Otherwise appendPeriod extends the period to at
                                                    // least mPeriodLength days counted from its start,
                                                    // or to today if that is later. Example with length
                                                    // 5, start Mar 1 and today Mar 2: internal is 1 and
                                                    // 5-(1+1) = 3, so the end moves to Mar 5.
                                                    if (!TextUtils.isEmpty(currentRange.nextDate)) {
                                                        showPeriodCannotEndDialog();
                                                    } else if (!TextUtils.isEmpty(currentRange.previousDate)) {
                                                        Calendar newCalendar = new Calendar();
                                                        java.util.Calendar cl = java.util.Calendar.getInstance();
                                                        int currentInterval = mPeriodLength - (internal + 1);
                                                        if (currentInterval > 0) {
                                                            cl.add(java.util.Calendar.DATE, currentInterval);
                                                        }
                                                        newCalendar.setYear(cl.get(java.util.Calendar.YEAR));
                                                        newCalendar.setMonth(cl.get(java.util.Calendar.MONTH) + 1);
                                                        newCalendar.setDay(cl.get(java.util.Calendar.DAY_OF_MONTH));
                                                        appendPeriod(currentRange.previousDate, newCalendar);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The day lies in no recorded period and is handled as extending the previous
                    // period up to this day.
                    if (!isMatch) {
                        // 查找首尾 进行填充
                        Range currentRange = getRange(calendar.toString());
                        if (currentRange != null) {
                            if (!TextUtils.isEmpty(currentRange.previousDate)) {
                                List<Calendar> previousList = periodMap.get(currentRange.previousDate);
                                if (previousList != null) {
                                    // internal is the gap from the previous period's last day to
                                    // the tapped day, and the period's size plus that gap must
                                    // stay within the cycle. Example: a 5-day period ending Mar 5
                                    // and a tap on Mar 8 give 5+3 = 8, within 28, so the period
                                    // extends to Mar 8 when the switch reads checked.
                                    int internal = 0;
                                    if (previousList.size() > 0) {
                                        Calendar lastContent = previousList.get(previousList.size() - 1);
                                        internal = calendar.differ(lastContent);
                                    }
                                    if (previousList.size() + internal <= mPeriodCycleLength) {
                                        if (TextUtils.isEmpty(currentRange.nextDate)) {
                                            // 需要添加到最后的内容中
                                            boolean isShowPeriod = tbPeriod.isChecked();
                                            if (isShowPeriod) {
                                                appendPeriod(currentRange.previousDate, calendar);
                                            }
                                        } else {
                                            // 扣除掉 最小安全期后的日期，与当前点击日期一样的不需要提醒直接添加到前面去
                                            List<Calendar> nextList = periodMap.get(currentRange.nextDate);
                                            if (nextList != null && nextList.size() > 0) {
                                                Calendar nextStart = nextList.get(0);
                                                // With a later period present, extension is allowed
                                                // only when the tapped day lies more than
                                                // MIN_PERIOD_INTERVAL days before that period's
                                                // start; otherwise the too-often dialog is shown.
                                                if (nextStart.differ(calendar) > MIN_PERIOD_INTERVAL) {
                                                    boolean isShowPeriod = tbPeriod.isChecked();
                                                    if (isShowPeriod) {
                                                        appendPeriod(currentRange.previousDate, calendar);
                                                    }
                                                } else {
                                                    showPeriodOftenDialog();
                                                }
                                            }
                                        }
                                    } else {
                                        // 经期过长
                                        showPeriodTooLongDialog();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // true also covers cases that only showed a warning dialog or changed nothing; the caller
        // still saves and redraws.
        return addSuccessful;
    }

    // 获取上一次经期 和 距离最近的一次经期
    private Range getRange(String currentDate) {
        // Finds the recorded start keys just before and just after currentDate. It adds
        // currentDate to a copy of the keys sorted with String.compareTo and reads its neighbours,
        // using an empty string for a missing side. It needs at least one key besides currentDate;
        // callers use it only while periodMap is not empty and currentDate is not one of its keys.
        Set<String> set = periodMap.keySet();
        Set<String> treeSet = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        treeSet.addAll(set);
        treeSet.add(currentDate);
        List<String> allDate = new ArrayList<>(treeSet);
        Range range = new Range();
        for (int i = 0; i < allDate.size(); i++) {
            String current = allDate.get(i);
            if (current.equals(currentDate)) {
                if (i == 0) {
                    range.previousDate = "";
                    range.nextDate = allDate.get(i + 1);
                } else if (i == allDate.size() - 1) {
                    range.previousDate = allDate.get(i - 1);
                    range.nextDate = "";
                } else {
                    range.previousDate = allDate.get(i - 1);
                    range.nextDate = allDate.get(i + 1);
                }
                break;
            }
        }
        return range;
    }

    // 恢复love和temperature
    private void restoreLoveTemperature(Map<String, Calendar> map) {
        // Overlays the stored love and temperature marks onto a freshly built scheme map. For a
        // day already in the map, the flag goes on its first SchemeData, or a new SchemeData is
        // added when the day has no schemes. A day not in the map gets a new Calendar with just
        // that mark, and a day whose schemes hold no SchemeData gets nothing.
        Set<Map.Entry<String, Calendar>> entrySet = loveMap.entrySet();
        for (Map.Entry<String, Calendar> entry : entrySet) {
            if (entry != null) {
                Calendar loveCalendar = map.get(entry.getKey());
                if (loveCalendar != null) {
                    List<Calendar.Scheme> schemes = loveCalendar.getSchemes();
                    if (schemes != null && schemes.size() > 0) {
                        for (int i = 0; i < schemes.size(); i++) {
                            Calendar.Scheme scheme = schemes.get(i);
                            if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                                SchemeData schemeData = (SchemeData) scheme.getObj();
                                schemeData.setLove(true);
                                break;
                            }
                        }
                    } else {
                        Calendar.Scheme scheme = new Calendar.Scheme();
                        SchemeData schemeData = new SchemeData();
                        schemeData.setLove(true);
                        scheme.setObj(schemeData);
                        loveCalendar.addScheme(scheme);
                    }
                } else {
                    // A new Calendar with the same date is put in the map instead of the stored
                    // object, so the view's map and loveMap do not share that instance.
                    Calendar calendar = entry.getValue();
                    Calendar currentCalendar = new Calendar();
                    currentCalendar.setYear(calendar.getYear());
                    currentCalendar.setMonth(calendar.getMonth());
                    currentCalendar.setDay(calendar.getDay());
                    Calendar.Scheme scheme = new Calendar.Scheme();
                    SchemeData schemeData = new SchemeData();
                    schemeData.setLove(true);
                    scheme.setObj(schemeData);
                    currentCalendar.addScheme(scheme);
                    map.put(calendar.toString(), currentCalendar);
                }
            }
        }
        // Temperature values come from the first SchemeData of the stored entry; an entry with
        // none applies empty strings.
        Set<Map.Entry<String, Calendar>> temperatureEntrySet = temperatureMap.entrySet();
        for (Map.Entry<String, Calendar> entry : temperatureEntrySet) {
            if (entry != null) {
                Calendar loveCalendar = entry.getValue();
                List<Calendar.Scheme> schemes = loveCalendar.getSchemes();
                String value = "";
                String valueF = "";
                if (schemes != null) {
                    for (int i = 0; i < schemes.size(); i++) {
                        Calendar.Scheme scheme = schemes.get(i);
                        if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                            SchemeData schemeData = (SchemeData) scheme.getObj();
                            value = schemeData.getTemperatureValue();
                            valueF = schemeData.getTemperatureValueF();
                            break;
                        }
                    }
                }
                Calendar calendar = map.get(entry.getKey());
                if (calendar != null) {
                    List<Calendar.Scheme> effectiveSchemes = calendar.getSchemes();
                    if (effectiveSchemes != null && effectiveSchemes.size() > 0) {
                        for (int i = 0; i < effectiveSchemes.size(); i++) {
                            Calendar.Scheme scheme = effectiveSchemes.get(i);
                            if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                                SchemeData schemeData = (SchemeData) scheme.getObj();
                                schemeData.setTemperature(true);
                                schemeData.setTemperatureValue(value);
                                schemeData.setTemperatureValueF(valueF);
                                break;
                            }
                        }
                    } else {
                        Calendar.Scheme scheme = new Calendar.Scheme();
                        SchemeData schemeData = new SchemeData();
                        schemeData.setTemperature(true);
                        schemeData.setTemperatureValue(value);
                        schemeData.setTemperatureValueF(valueF);
                        scheme.setObj(schemeData);
                        calendar.addScheme(scheme);
                    }
                } else {
                    Calendar currentCalendar = new Calendar();
                    currentCalendar.setYear(loveCalendar.getYear());
                    currentCalendar.setMonth(loveCalendar.getMonth());
                    currentCalendar.setDay(loveCalendar.getDay());
                    Calendar.Scheme scheme = new Calendar.Scheme();
                    SchemeData schemeData = new SchemeData();
                    schemeData.setTemperature(true);
                    schemeData.setTemperatureValue(value);
                    schemeData.setTemperatureValueF(valueF);
                    scheme.setObj(schemeData);
                    currentCalendar.addScheme(scheme);
                    map.put(loveCalendar.toString(), currentCalendar);
                }
            }
        }
    }

    // 更新love 内容
    private void updateLoveContent(Calendar calendar, boolean isChecked, boolean isShowMonthColor, boolean isSavePref) {
        // Sets the love flag on every SchemeData of the day, or adds one when the day has no
        // schemes. It then adds or removes the day in loveMap, refreshes the view and saves.
        // loveMap keeps the same Calendar object the view handed over.
        List<Calendar.Scheme> schemeList = calendar.getSchemes();
        if (schemeList != null && schemeList.size() > 0) {
            for (int i = 0; i < schemeList.size(); i++) {
                Calendar.Scheme scheme = schemeList.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    schemeData.setLove(isChecked);
                }
            }
        } else {
            Calendar.Scheme scheme = new Calendar.Scheme();
            SchemeData schemeData = new SchemeData();
            schemeData.setLove(isChecked);
            scheme.setObj(schemeData);
            calendar.addScheme(scheme);
        }
        if (isChecked) {
            loveMap.put(calendar.toString(), calendar);
        } else {
            loveMap.remove(calendar.toString());
        }
        // addSchemeDate pushes the changed day to the view, so its mark redraws without a full
        // rebuild.
        if (isShowMonthColor) {
            calendarView.addSchemeDate(calendar);
        }
        if (isSavePref) {
            SPUtils.saveObject(this, "NAME_PERIOD", "LOVE_MAP", loveMap);
        }
    }

    // 更新体温 内容
    private void updateTemperatureContent(Calendar calendar, boolean isChecked, String value, String valueF,
                                          boolean isShowMonthColor, boolean isSavePref) {
        // Same flow as updateLoveContent, for temperature. Every SchemeData gets the flag and both
        // values, the day is added to or removed from temperatureMap, and the map is saved;
        // clearing passes false with empty values.
        List<Calendar.Scheme> schemeList = calendar.getSchemes();
        if (schemeList != null && schemeList.size() > 0) {
            for (int i = 0; i < schemeList.size(); i++) {
                Calendar.Scheme scheme = schemeList.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    schemeData.setTemperature(isChecked);
                    schemeData.setTemperatureValue(value);
                    schemeData.setTemperatureValueF(valueF);
                }
            }
        } else {
            Calendar.Scheme scheme = new Calendar.Scheme();
            SchemeData schemeData = new SchemeData();
            schemeData.setTemperature(isChecked);
            schemeData.setTemperatureValue(value);
            schemeData.setTemperatureValueF(valueF);
            scheme.setObj(schemeData);
            calendar.addScheme(scheme);
        }
        if (isChecked) {
            temperatureMap.put(calendar.toString(), calendar);
        } else {
            temperatureMap.remove(calendar.toString());
        }
        if (isShowMonthColor) {
            calendarView.addSchemeDate(calendar);
        }
        if (isSavePref) {
            SPUtils.saveObject(this, "NAME_PERIOD", "TEMPERATURE_MAP", temperatureMap);
        }
    }

    // 更新经期
    private void updatePeriod(boolean isShowColor, boolean isSetReminder) {
        // Rebuilds all day schemes from periodMap, then overlays love and temperature so those
        // marks survive the rebuild, and hands the result to the view. isShowColor also controls
        // whether both period maps are saved, and isSetReminder resends the watch reminder. The
        // home screen is told to refresh in every case.
        schemeMap = getPeriodSchemeMap();
        restoreLoveTemperature(schemeMap);
        calendarView.setSchemeDate(schemeMap);
        if (isShowColor) {
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_MAP", periodMap);
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_AWAY_MAP", periodCouldAwayMap);
        }
        if (isSetReminder) {
            periodRemindSetting();
        }
        EventBus.getDefault().post(new MessageEvent.MenstrualEvent.OnHomeEvent());
    }

    // 检测 periodMap中 是否有 往后添加的
    private void checkPeriodMap(Calendar calendar) {
        // Drops each recorded period whose start lies after the given day, shown by a negative day
        // difference, together with its away list. It saves only if something was removed. Keys
        // are collected first and removed after the loop, because removing while iterating the
        // entry set would break the iteration.
        List<Calendar> removeList = new ArrayList<>();
        Set<Map.Entry<String, List<Calendar>>> entrySet = periodMap.entrySet();
        for (Map.Entry<String, List<Calendar>> entry : entrySet) {
            List<Calendar> list = entry.getValue();
            if (list != null && list.size() > 0) {
                Calendar lastScheme = list.get(0);
                int diff = calendar.differ(lastScheme);
                if (diff < 0) {  // 如果在当前时间之后，需要重新判断 此时的经期
                    removeList.add(lastScheme);  // 需要重新计算
                }
            }
        }
        for (Calendar content : removeList) {
            periodMap.remove(content.toString());
            periodCouldAwayMap.remove(content.toString());
        }
        if (removeList.size() > 0) {
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_MAP", periodMap);
            SPUtils.saveObject(this, "NAME_PERIOD", "PERIOD_AWAY_MAP", periodCouldAwayMap);
        }
    }

    /**
     * Builds the scheme map for every shown day, starting by pruning starts that lie in the
     * future. It fills backwards before the first period with updateStart, forwards to the end of
     * MAX_YEAR with updateEnd, and backwards between recorded periods with updateMiddle, which
     * also writes recorded days. Example with latest start Mar 1 and cycle 28: if today is Mar 10,
     * interval is 9, forecasts start Mar 29, and updateMiddle fills Mar 1 to Mar 28. If today is
     * Apr 5, interval 35 exceeds the cycle and forecasts start today.
     */
    private Map<String, Calendar> getPeriodSchemeMap() {
        Map<String, Calendar> map = new HashMap<>();
        java.util.Calendar currentCalendar = java.util.Calendar.getInstance();
        Calendar calendar = new Calendar();
        calendar.setYear(currentCalendar.get(java.util.Calendar.YEAR));
        calendar.setMonth(currentCalendar.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(currentCalendar.get(java.util.Calendar.DAY_OF_MONTH));
        // 检测 periodMap中 是否有 往后添加的
        checkPeriodMap(calendar);
        if (periodMap != null && periodMap.size() > 0) {
            // The end bound is Dec 31 of MAX_YEAR plus 100 ms, so that last day still lies before
            // it; getMaximum gives 31, the largest day any month has.
            java.util.Calendar maxCalendarToYear = java.util.Calendar.getInstance();
            maxCalendarToYear.set(java.util.Calendar.YEAR, MAX_YEAR);
            maxCalendarToYear.set(java.util.Calendar.MONTH, java.util.Calendar.DECEMBER);
            maxCalendarToYear.set(java.util.Calendar.DAY_OF_MONTH, maxCalendarToYear.getMaximum(java.util.Calendar.DAY_OF_MONTH));
            maxCalendarToYear.add(java.util.Calendar.MILLISECOND, DIFF_TIME);
            java.util.Calendar endCalendar = java.util.Calendar.getInstance();
            java.util.Calendar startCalendar = java.util.Calendar.getInstance();
            startCalendar.set(java.util.Calendar.YEAR, MIN_YEAR);
            startCalendar.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
            startCalendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
            // The earliest and latest periods are taken from TreeMap's first and last keys.
            Map.Entry<String, List<Calendar>> firstEntry = periodMap.firstEntry();
            Calendar firstScheme = null;
            if (firstEntry != null) {
                List<Calendar> list = firstEntry.getValue();
                if (list != null && list.size() > 0) {
                    firstScheme = list.get(0);
                }
            }
            Calendar latestScheme = null;
            Map.Entry<String, List<Calendar>> lastEntry = periodMap.lastEntry();
            if (lastEntry != null) {
                List<Calendar> list = lastEntry.getValue();
                if (list != null && list.size() > 0) {
                    latestScheme = list.get(0);
                }
            }
            // interval is the number of days from the latest start to today. It stays -1, and
            // nothing is drawn, when the latest entry has no days.
            int interval = -1;
            if (latestScheme != null) {
                interval = calendar.differ(latestScheme);
            }
            if (interval >= 0) {
                if (firstScheme != null) {
                    updateStart(map, firstScheme);
                }
                // More than a full cycle since the latest start: forecasts run from today instead
                // of from an expected next start, and updateMiddle covers the gap back to the
                // latest start.
                if (interval > mPeriodCycleLength) {    // 大于整个周期
                    endCalendar.set(java.util.Calendar.YEAR, calendar.getYear());
                    endCalendar.set(java.util.Calendar.MONTH, calendar.getMonth() - 1);
                    endCalendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getDay());
                    updateEnd(map, endCalendar, maxCalendarToYear);
                    updateMiddle(map, calendar, endCalendar);
                } else if (latestScheme != null) {
                    endCalendar.set(java.util.Calendar.YEAR, latestScheme.getYear());
                    endCalendar.set(java.util.Calendar.MONTH, latestScheme.getMonth() - 1);
                    endCalendar.set(java.util.Calendar.DAY_OF_MONTH, latestScheme.getDay());
                    endCalendar.add(java.util.Calendar.DAY_OF_MONTH, mPeriodCycleLength);
                    updateEnd(map, endCalendar, maxCalendarToYear);
                    updateMiddle(map, calendar, endCalendar);
                }
            }
        }
        return map;
    }

    // 预测 Start
    private void updateStart(Map<String, Calendar> map, Calendar startCalendar) {
        // Fills the days before the first recorded period, stepping backwards from the day before
        // its start down to the first day of the previous month. It uses fixed sizes: 9 security
        // days, then 10 pregnant days with ovulation on the 14th day back, then security days down
        // to the bound. Example in a non-leap year with first start Mar 15: security Mar 6 to 14,
        // pregnant Feb 24 to Mar 5 with ovulation Mar 1, and security Feb 1 to 23.
        java.util.Calendar cl = java.util.Calendar.getInstance();
        cl.set(java.util.Calendar.YEAR, startCalendar.getYear());
        cl.set(java.util.Calendar.MONTH, startCalendar.getMonth() - 1);
        cl.set(java.util.Calendar.DAY_OF_MONTH, startCalendar.getDay());
        // The bound is the first of the previous month at today's clock time, less 100 ms. cl was
        // made a moment earlier with the same clock time, so lastYear.before(cl) still holds on
        // that first day and fails on the day before.
        java.util.Calendar lastYear = java.util.Calendar.getInstance();
        lastYear.set(java.util.Calendar.YEAR, startCalendar.getYear());
        lastYear.set(java.util.Calendar.MONTH, startCalendar.getMonth() - 1);
        lastYear.add(java.util.Calendar.MONTH, -1);
        lastYear.set(java.util.Calendar.DAY_OF_MONTH, lastYear.getMinimum(java.util.Calendar.DAY_OF_MONTH));
        lastYear.add(java.util.Calendar.MILLISECOND, -DIFF_TIME);
        // Each loop stops at the bound. The next loop then also stops at once, because the cursor
        // has already passed the bound.
        for (int i = 0; i < SECURITY; i++) {
            cl.add(java.util.Calendar.DATE, -1);
            if (lastYear.before(cl)) {
                Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                        cl.get(java.util.Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                map.put(calendar.toString(), calendar);
            } else {
                break;
            }
        }
        // i runs from 9 down to 0, ten days in all, and the day where i equals OVULATION_INDEX is
        // marked as ovulation.
        for (int i = SECURITY; i >= 0; i--) {
            cl.add(java.util.Calendar.DATE, -1);
            if (lastYear.before(cl)) {
                if (i == OVULATION_INDEX) {
                    Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                            cl.get(java.util.Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING", false, false, true);
                    map.put(calendar.toString(), calendar);
                } else {
                    Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                            cl.get(java.util.Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING");
                    map.put(calendar.toString(), calendar);
                }
            } else {
                break;
            }
        }
        while (lastYear.before(cl)) {
            cl.add(java.util.Calendar.DATE, -1);
            if (lastYear.before(cl)) {
                Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                        cl.get(java.util.Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                map.put(calendar.toString(), calendar);
            } else {
                break;
            }
        }
    }

    // periodMap 中间日期

    private void updateMiddle(Map<String, Calendar> map, Calendar calendar, java.util.Calendar endCalendar) {
        // Fills the days between recorded periods, walking starts from latest to earliest. For
        // each start it steps backwards from the day before cl down to and including that start: 9
        // security days, then 10 pregnant days with ovulation on the 14th day back, then security
        // days. Each day is tagged PERIOD_AWAY if it is in an away list, and updatePeriodContent
        // overwrites recorded period days. Example with end Mar 29 and start Mar 1: security Mar
        // 20 to 28, pregnant Mar 10 to 19 with ovulation Mar 15, and security Mar 1 to 9.
        java.util.Calendar cl = java.util.Calendar.getInstance();
        cl.set(java.util.Calendar.YEAR, endCalendar.get(java.util.Calendar.YEAR));
        cl.set(java.util.Calendar.MONTH, endCalendar.get(java.util.Calendar.MONTH));
        cl.set(java.util.Calendar.DAY_OF_MONTH, endCalendar.get(java.util.Calendar.DAY_OF_MONTH));
        // descendingKeySet gives the latest start first, so cl can move back one period at a time.
        Iterator<String> iterator = periodMap.descendingKeySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            List<Calendar> calendarList = periodMap.get(key);
            if (calendarList != null && calendarList.size() > 0) {
                Calendar content = calendarList.get(0);
                if (content == null) {
                    continue;
                }
                java.util.Calendar currentMiddleCalendar = java.util.Calendar.getInstance();
                currentMiddleCalendar.set(java.util.Calendar.YEAR, content.getYear());
                currentMiddleCalendar.set(java.util.Calendar.MONTH, content.getMonth() - 1);
                currentMiddleCalendar.set(java.util.Calendar.DAY_OF_MONTH, content.getDay());
                // This is 100 ms before the start date, and it has a later clock time than cl, so
                // before(cl) holds on the start date itself and fails on the day before.
                currentMiddleCalendar.add(java.util.Calendar.MILLISECOND, -DIFF_TIME);
                for (int i = 0; i < SECURITY; i++) {
                    cl.add(java.util.Calendar.DATE, -1);
                    if (currentMiddleCalendar.before(cl)) {
                        // Days in an away list are tagged PERIOD_AWAY, which makes a later tap on
                        // them take the period-end path in addPeriod.
                        String status = isPeriodAway(cl) ? "PERIOD_AWAY" : "PERIOD_COMING";
                        Calendar schemeCalendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 4, status);
                        map.put(schemeCalendar.toString(), schemeCalendar);
                        updatePeriodContent(calendarList, map, calendar, cl);
                    } else {
                        break;
                    }
                }
                for (int i = SECURITY; i >= 0; i--) {
                    cl.add(java.util.Calendar.DATE, -1);
                    if (currentMiddleCalendar.before(cl)) {
                        String status = isPeriodAway(cl) ? "PERIOD_AWAY" : "PERIOD_COMING";
                        if (i == OVULATION_INDEX) {
                            Calendar schemeCalendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                    cl.get(java.util.Calendar.DAY_OF_MONTH), 3, status, false, false, true);
                            map.put(schemeCalendar.toString(), schemeCalendar);
                        } else {
                            Calendar schemeCalendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                    cl.get(java.util.Calendar.DAY_OF_MONTH), 3, status);
                            map.put(schemeCalendar.toString(), schemeCalendar);
                        }
                        updatePeriodContent(calendarList, map, calendar, cl);
                    } else {
                        break;
                    }
                }
                while (currentMiddleCalendar.before(cl)) {
                    cl.add(java.util.Calendar.DATE, -1);
                    if (currentMiddleCalendar.before(cl)) {
                        String status = isPeriodAway(cl) ? "PERIOD_AWAY" : "PERIOD_COMING";
                        Calendar schemeCalendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 4, status);
                        map.put(schemeCalendar.toString(), schemeCalendar);
                        updatePeriodContent(calendarList, map, calendar, cl);
                    } else {
                        break;
                    }
                }
                // cl is reset to this start, so the next, earlier period fills back from the day
                // before it.
                cl.set(java.util.Calendar.YEAR, content.getYear());
                cl.set(java.util.Calendar.MONTH, content.getMonth() - 1);
                cl.set(java.util.Calendar.DAY_OF_MONTH, content.getDay());
            }
        }
    }

    /**
     * Scans every away list for the date and returns true if any list contains it.
     */
    private boolean isPeriodAway(java.util.Calendar calendar) {
        Calendar checkCalendar = new Calendar();
        checkCalendar.setYear(calendar.get(java.util.Calendar.YEAR));
        checkCalendar.setMonth(calendar.get(java.util.Calendar.MONTH) + 1);
        checkCalendar.setDay(calendar.get(java.util.Calendar.DAY_OF_MONTH));
        boolean isAway = false;
        Set<Map.Entry<String, List<Calendar>>> entrySet = periodCouldAwayMap.entrySet();
        for (Map.Entry<String, List<Calendar>> entry : entrySet) {
            if (entry != null) {
                List<Calendar> list = entry.getValue();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        boolean isEquals = checkCalendar.equals(list.get(i));
                        if (isEquals) {
                            isAway = true;
                            break;
                        }
                    }
                }
            }
        }
        return isAway;
    }

    /**
     * Writes recorded-period marks for one day, judged against contentCalendar, which the callers
     * pass as today. A recorded day after today becomes type 2, a predicted period day, and the
     * start becomes type 1 with the start flag. Today becomes type 1 away with the end flag stored
     * on the recorded day, and an earlier day becomes type 1 away, flagged as end only if it is
     * the list's last day. Example: period Mar 1 to 5 with today Mar 3 gives Mar 1 as start, Mar 2
     * plain, Mar 3 with its stored end flag, and Mar 4 and 5 as predicted.
     */
    private void updatePeriodContent(List<Calendar> calendarList, Map<String, Calendar> map, Calendar contentCalendar, java.util.Calendar cl) {
        Calendar currentDay = new Calendar();
        currentDay.setYear(cl.get(java.util.Calendar.YEAR));
        currentDay.setMonth(cl.get(java.util.Calendar.MONTH) + 1);
        currentDay.setDay(cl.get(java.util.Calendar.DAY_OF_MONTH));
        for (int m = 0; m < calendarList.size(); m++) {
            Calendar periodDay = calendarList.get(m);
            if (currentDay.equals(periodDay)) {
                int diff = contentCalendar.differ(periodDay);
                if (diff < 0) {
                    Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                            cl.get(java.util.Calendar.DAY_OF_MONTH), 2);
                    map.put(other.toString(), other);
                } else {
                    if (m == 0) {
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 1, "PERIOD_COMING", true, false, false);
                        map.put(other.toString(), other);
                    } else if (periodDay.equals(contentCalendar)) {
                        // Reading the flag and writing the same value back makes sure the recorded
                        // day carries a SchemeData, adding one with false when it has none.
                        boolean periodEnd = readPeriodEndStatus(periodDay, false);
                        savePeriodEndStatus(periodDay, periodEnd);
                        // 最后一个状态
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 1, "PERIOD_AWAY", false, periodEnd, false);
                        map.put(other.toString(), other);
                    } else if (diff > 0) {
                        // 最后一个状态
                        boolean periodEnd;
                        periodEnd = m == calendarList.size() - 1;
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 1, "PERIOD_AWAY", false, periodEnd, false);
                        map.put(other.toString(), other);
                    }
                }
            }
        }
    }

    /**
     * Returns the end flag of the day's last SchemeData, or isEnd unchanged when there is none.
     */
    private boolean readPeriodEndStatus(Calendar calendar, boolean isEnd) {
        List<Calendar.Scheme> schemes = calendar.getSchemes();
        if (schemes != null && schemes.size() > 0) {
            for (int i = 0; i < schemes.size(); i++) {
                Calendar.Scheme scheme = schemes.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    isEnd = schemeData.isPeriodEnd();
                }
            }
        }
        return isEnd;
    }

    /**
     * Sets the end flag on every SchemeData of the day, or gives the day a new one-element scheme
     * list when it had none. A day whose schemes hold no SchemeData keeps them as they are.
     */
    private void savePeriodEndStatus(Calendar calendar, boolean isEnd) {
        List<Calendar.Scheme> schemes = calendar.getSchemes();
        if (schemes != null && schemes.size() > 0) {
            for (int i = 0; i < schemes.size(); i++) {
                Calendar.Scheme scheme = schemes.get(i);
                if (scheme != null && scheme.getObj() != null && scheme.getObj() instanceof SchemeData) {
                    SchemeData schemeData = (SchemeData) scheme.getObj();
                    schemeData.setPeriodEnd(isEnd);
                }
            }
        } else {
            schemes = new ArrayList<>();
            Calendar.Scheme scheme = new Calendar.Scheme();
            SchemeData schemeData = new SchemeData();
            schemeData.setPeriodEnd(isEnd);
            scheme.setObj(schemeData);
            schemes.add(scheme);
        }
        calendar.setSchemes(schemes);
    }

    /**
     * Forecasts forward from startCalendar to the MAX_YEAR bound, repeating the cycle. Each cycle
     * starts with cycle minus security minus pregnant security days, the first mPeriodLength of
     * which are also marked type 2 (predicted period) when not in the past. The pregnant days
     * follow, with ovulation at mOvulationIndex, and then the security days. Example with defaults
     * from Mar 29: period Mar 29 to Apr 2 within security Mar 29 to Apr 6, pregnant Apr 7 to 16
     * with ovulation Apr 12, security Apr 17 to 25, and the next cycle starting Apr 26.
     */
    private void updateEnd(Map<String, Calendar> map, java.util.Calendar startCalendar, java.util.Calendar maxCalendarToYear) {
        java.util.Calendar cl = java.util.Calendar.getInstance();
        cl.set(java.util.Calendar.YEAR, startCalendar.get(java.util.Calendar.YEAR));
        cl.set(java.util.Calendar.MONTH, startCalendar.get(java.util.Calendar.MONTH));
        cl.set(java.util.Calendar.DAY_OF_MONTH, startCalendar.get(java.util.Calendar.DAY_OF_MONTH));
        java.util.Calendar start = java.util.Calendar.getInstance();
        // Lower limit of now minus 100 ms, so predicted period marks go only on today and later
        // days.
        start.add(java.util.Calendar.MILLISECOND, -DIFF_TIME);
        while (maxCalendarToYear.after(cl)) {
            // Each inner step checks the bound, so once it is reached the cursor stops moving and
            // the outer loop ends.
            for (int i = 0; i < (mPeriodCycleLength - mSecurityLength - mPregnantLength); i++) {
                if (maxCalendarToYear.after(cl)) {
                    Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                            cl.get(java.util.Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                    map.put(calendar.toString(), calendar);
                    if (i < mPeriodLength && cl.after(start)) {
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 2);
                        map.put(other.toString(), other);
                    }
                    cl.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
            }
            for (int i = 0; i < mPregnantLength; i++) {
                if (maxCalendarToYear.after(cl)) {
                    // mOvulationIndex is below 0 when the pregnant window is shorter than 5 days,
                    // and then no day is marked as ovulation.
                    if (i == mOvulationIndex) {
                        Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING", false, false, true);
                        map.put(calendar.toString(), calendar);
                    } else {
                        Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 3, "PERIOD_COMING");
                        map.put(calendar.toString(), calendar);
                    }
                    if (i < mPeriodLength - mPeriodCycleLength - mSecurityLength - mPregnantLength && cl.after(start)) {
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 2);
                        map.put(other.toString(), other);
                    }
                    cl.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
            }
            for (int i = 0; i < mSecurityLength; i++) {
                if (maxCalendarToYear.after(cl)) {
                    Calendar calendar = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                            cl.get(java.util.Calendar.DAY_OF_MONTH), 4, "PERIOD_COMING");
                    map.put(calendar.toString(), calendar);
                    if (i < mPeriodLength - mPeriodCycleLength - mSecurityLength - mPregnantLength - mPregnantLength && cl.after(start)) {
                        Calendar other = getSchemeCalendar(cl.get(java.util.Calendar.YEAR), cl.get(java.util.Calendar.MONTH) + 1,
                                cl.get(java.util.Calendar.DAY_OF_MONTH), 2);
                        map.put(other.toString(), other);
                    }
                    cl.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }

    /**
     * Shorthand with no period type and all flags false, used for type 2 predicted period days.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int schemeType) {
        return getSchemeCalendar(year, month, day, schemeType, null, false, false, false);
    }

    /**
     * Builds a new Calendar for the date carrying one SchemeData with the given type, period type,
     * and start, end and ovulation flags; the month is one-based.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int schemeType, String periodType, boolean isStart, boolean isEnd, boolean isOvulation) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        Calendar.Scheme scheme = new Calendar.Scheme();
        SchemeData schemeData = new SchemeData();
        schemeData.setSchemeType(schemeType);
        schemeData.setPeriodType(periodType);
        schemeData.setPeriodStart(isStart);
        schemeData.setPeriodEnd(isEnd);
        schemeData.setOvulation(isOvulation);
        scheme.setObj(schemeData);
        calendar.addScheme(scheme);
        return calendar;
    }

    /**
     * Shorthand with all flags false.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int schemeType, String periodType) {
        return getSchemeCalendar(year, month, day, schemeType, periodType, false, false, false);
    }

    /**
     * Shows a two-column picker for whole degrees and tenths: 95 to 108 in Fahrenheit or 35 to 42
     * in Celsius, with tenths 0 to 9. It opens at the day's current value, or at 95.0 or 36.0 when
     * none is set. Confirming stores both the Celsius and the Fahrenheit text on the selected day;
     * the cancel button is labelled clear and removes the day's temperature.
     */
    private void showTemperaturePicker() {
        temperatureIntegerParts.clear();
        temperatureDecimalParts.clear();
        String integer = "";
        String decimal = "";
        if (mIsUnitF) {
            for (int i = 95; i <= 108; i++) {
                temperatureIntegerParts.add(String.format(Locale.ENGLISH, "%d", i));
            }
            for (int i = 0; i <= 9; i++) {
                temperatureDecimalParts.add(String.format(Locale.ENGLISH, "%d", i));
            }
            integer = "95";
            decimal = "0";
            if (!TextUtils.isEmpty(mTemperatureF)) {
                // The value is split at the dot; a value without a fractional part keeps the
                // default position.
                String[] values = mTemperatureF.split("\\.");
                if (values != null && values.length >= 2) {
                    integer = values[0];
                    decimal = values[1];
                }
            }
        } else {
            for (int i = 35; i <= 42; i++) {
                temperatureIntegerParts.add(String.format(Locale.ENGLISH, "%d", i));
            }
            for (int i = 0; i <= 9; i++) {
                temperatureDecimalParts.add(String.format(Locale.ENGLISH, "%d", i));
            }
            integer = "36";
            decimal = "0";
            if (!TextUtils.isEmpty(mTemperature)) {
                String[] values = mTemperature.split("\\.");
                if (values != null && values.length >= 2) {
                    integer = values[0];
                    decimal = values[1];
                }
            }
        }
        // indexOf gives -1 for a stored value outside the column range.
        int firstIndex = temperatureIntegerParts.indexOf(integer);
        int DecimalIndex = temperatureDecimalParts.indexOf(decimal);

        pvCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                mIsHaveTemperature = true;
                String optionsStr = temperatureIntegerParts.get(options1) + "." + temperatureDecimalParts.get(option2);
                if (mIsUnitF) {
                    try {
                        BigDecimal decimalF = new BigDecimal(optionsStr);
                        BigDecimal fahrenheitOffset = new BigDecimal("32");
                        BigDecimal fahrenheitFactor = new BigDecimal("1.8");
                        // Converts Fahrenheit to Celsius as (F - 32) / 1.8, rounded half up to 2
                        // places before formatting. Example: 98.6 gives 66.6 / 1.8 = 37.00.
                        mTemperature = Utils.setformat(1, decimalF.subtract(fahrenheitOffset).divide(fahrenheitFactor, 2, BigDecimal.ROUND_HALF_UP).doubleValue());
                        mTemperatureF = optionsStr;

                        String level = getTemperatureStatus(mTemperature);
                        tvTemperature.setText(mTemperatureF + "℉" + level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        BigDecimal decimalC = new BigDecimal(optionsStr);
                        BigDecimal fahrenheitOffset = new BigDecimal("32");
                        BigDecimal fahrenheitFactor = new BigDecimal("1.8");
                        mTemperature = optionsStr;
                        // Converts Celsius to Fahrenheit as C * 1.8 + 32. Example: 37.0 gives
                        // 98.60.
                        mTemperatureF = Utils.setformat(1, decimalC.multiply(fahrenheitFactor).add(fahrenheitOffset).doubleValue());

                        String level = getTemperatureStatus(mTemperature);
                        tvTemperature.setText(mTemperature + "℃" + level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when the conversion threw, saving the values held before this
                // selection.
                updateTemperatureContent(calendarView.getSelectedCalendar(), mIsHaveTemperature, mTemperature, mTemperatureF, true, true);
            }
        }).setLayoutRes(R.layout.ui2_layout_temperature_picker, new CustomListener() {
            @Override
            public void customLayout(final View v) {
                final Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
                final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
                final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                final TextView tvUnit = (TextView) v.findViewById(R.id.tv_temperature_unit);
                btnSubmit.setText(getResources().getString(R.string.sure));
                btnCancel.setText(getResources().getString(R.string.clear_text));
                tvTitle.setText(getResources().getString(R.string.body_temperature));
                btnCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                btnSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));
                if (mIsUnitF) {
                    tvUnit.setText("℉");
                } else {
                    tvUnit.setText("℃");
                }
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvCustomOptions.returnData();
                        pvCustomOptions.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear sets the day's temperature to none and saves that, which removes
                        // the day from temperatureMap.
                        mIsHaveTemperature = false;
                        pvCustomOptions.dismiss();
                        mTemperature = "";
                        mTemperatureF = "";
                        tvTemperature.setText(mTemperature);
                        updateTemperatureContent(calendarView.getSelectedCalendar(), mIsHaveTemperature, mTemperature, mTemperatureF, true, true);
                    }
                });
            }
        }).setDividerColor(getResources().getColor(R.color.transparent)).isDialog(false)
                .setCyclic(true, true, true).setTextColorCenter(getResources().getColor(R.color.common_text_color_white))
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .setOutSideCancelable(true).setSelectOptions(firstIndex, DecimalIndex).build();
        // Touches on the dialog container are consumed and go no further.
        pvCustomOptions.getDialogContainerLayout()
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //设置不可触摸
                        return true;
                    }
                });
        // The two columns are independent, so the tenths list does not change with the
        // whole-degree choice.
        pvCustomOptions.setNPicker(temperatureIntegerParts, temperatureDecimalParts, null);
        pvCustomOptions.show();
    }

    /**
     * Classifies a Celsius value by its whole part: 35 is low, 36 is normal, 37 is normal below
     * tenths 3 and high from 3 on, and any other whole part is too high. The text after the dot is
     * compared as an integer, so 37.3 gives high. Values without a dot, or that fail to parse,
     * give an empty string.
     */
    private String getTemperatureStatus(String temperatureCurrent) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(temperatureCurrent)) {
                String[] values = temperatureCurrent.split("\\.");
                if (values != null && values.length >= 2) {
                    int integer = Integer.parseInt(values[0]);
                    int decimal = Integer.parseInt(values[1]);
                    if (integer == 35) {
                        result = getResources().getString(R.string.temperature_low);
                    } else if (integer == 36) {
                        result = getResources().getString(R.string.temperature_normal);
                    } else if (integer == 37) {
                        if (decimal < 3) {
                            result = getResources().getString(R.string.temperature_normal);
                        } else {
                            result = getResources().getString(R.string.temperature_high);
                        }
                    } else {
                        result = getResources().getString(R.string.temperature_too_high);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Neighbouring start keys found by getRange; an empty string means there is none on that side.
     */
    private class Range {
        public String previousDate;
        public String nextDate;
    }

}
