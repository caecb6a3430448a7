/*
 * Shows sleep statistics for one period, chosen by the TYPE_DATA argument as day, week, month or
 * year, built from locally stored SleepData records for the device address kept in preferences. On
 * creation and on each previous or next click of the date selector, initSleepData runs
 * judgmentSleepData and then refreshUI. judgmentSleepData resets and refills shared fields:
 * per-type minute totals, the awake count, the count of days with data, and the bar entries with
 * their labels. refreshUI turns those fields into per-day averages and draws either the day
 * timeline or the stacked bar chart. getOneDayData supplies each day's records as a 24-hour window
 * ending at 21:00 and is reused for every day of the longer periods.
 */
package com.valbelia.fundo.btnotification.newui2.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.fundo.view.SleepChartViewUI3;
import com.valbelia.fundo.view.SleepMarkerView;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.SleepDataDao;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Relies on MyLazyFragment to call onCreateViewLazy; all data work happens there and in the date
 * selector callbacks, with the database queries running synchronously inside those calls.
 */
public class SleepStatisticsFragmentUI2 extends MyLazyFragment {

    private static final String TAG = SleepStatisticsFragmentUI2.class.getSimpleName();

    /**
     * Formats the Date column values queried in getOneDayData, and the date part used when a
     * record start is clipped to 21:00:00.
     */
    private static final SimpleDateFormat sdfWithoutTime = Utils.setSimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses and formats record start and end times; getOneDayData, getSleepMin and
     * getSleepPeriodString all depend on records stored in this exact pattern.
     */
    private static final SimpleDateFormat sdfWithTime = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat sdfHHmm = Utils.setSimpleDateFormat("HH:mm");
    private static final Random random = new Random();
    /**
     * Labels each week or month bar with month and day, without leading zeros.
     */
    private static final SimpleDateFormat sdfMd = Utils.setSimpleDateFormat("M/d");
    private static final SimpleDateFormat sdfM = Utils.setSimpleDateFormat("M");


    /**
     * The same four codes are matched against a record's sleeptype and against dataType, where 0,
     * 1, 2 and 3 select the day, week, month and year views.
     */
    public static final String SLEEP_TYPE_AWAKE = "0";
    public static final String SLEEP_TYPE_LIGHT = "1";
    public static final String SLEEP_TYPE_DEEP = "2";
    public static final String SLEEP_TYPE_RAPID_EYE_MOVEMENT = "3";

    private DBHelper db;
    /**
     * Records of the single day shown in day mode, handed to the timeline chart; cleared on every
     * recalculation.
     */
    private final ArrayList<SleepData> sleepDataForDay = new ArrayList<>();

    // 周 月 年 数据
    private final ArrayList<BarEntry> sleepBarEntryList = new ArrayList<>();
    /**
     * One label per bar, parallel by index to sleepBarEntryList; the month axis formatter indexes
     * into it directly.
     */
    private final ArrayList<String> sleepBarEntryTitleList = new ArrayList<>();
    /**
     * Arrives as TYPE_DATA; stays empty when no arguments were given, which matches no mode,
     * gathers nothing and leads to the no-data state.
     */
    private String dataType = "";// 由外面传入

    // views
    private SleepChartViewUI3 sleepChartView; // day 图表
    private RelativeLayout rlDayChartContent; // day
    private TextView tvSelect;
    private SelectDateView selectDateView;
    private ConstraintLayout mIncSleepStatistics;

    private TextView tvNoData;
    private TextView tvLightSleep;
    private TextView tvLightSleepTitle;
    private TextView tvDeepSleep;
    private TextView tvDeepSleepTitle;
    private TextView tvAwakeCount;
    private TextView tvAwakeCountTitle;
    private TextView tvTotalSleep;
    private TextView tvTotalSleepTitle;
    private TextView tvRapidEyeMovement;
    private TextView tvRapidEyeMovementTitle;
    private BarChart barChart;
    private LinearLayout llSleepTypeLegend; // 睡眠类型图例
    private LinearLayout llRapidEyeMovementIndicator; // 有效睡眠中的快速眼动指示器

    private LinearLayout llAwakeContent; // 点击清醒时间的文案内容

    /**
     * In week, month and year mode these totals are summed over the whole period, then divided by
     * validCount in refreshUI, so they hold all-day minutes until then.
     */
    private float deepSleepPerDay = 0;  // 深度睡眠分钟数
    private float lightSleepPerDay = 0; // 浅度睡眠分钟数
    private float rapidEyeMovementPerDay = 0; // 快速眼动分钟数
    /**
     * Counts awake records, not awake minutes, over the period; refreshUI divides it by validCount
     * to show an average count.
     */
    private int awakeTimePerDay = 0; // 清醒次数 day使用周月年数据使用 获取有效睡眠时间的清醒次数
    /**
     * Walks forward one day at a time from the first day of the period up to end; it is a clone,
     * so end itself stays fixed.
     */
    private Calendar iterCalendar; //循环使用的Calendar 起始、当前、结束去取决于周日年
    /**
     * Number of days with at least one record; it is the divisor for every average, so empty days
     * do not pull averages down, and zero switches refreshUI to the no-data state.
     */
    int validCount = 0; // 总共多少天能算入睡眠总时长中
    float tmp = 0;

    public static SleepStatisticsFragmentUI2 newInstance() {
        return new SleepStatisticsFragmentUI2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            dataType = bundle.getString("TYPE_DATA");
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.ui2_fragment_sleep);
        initView();
        // 初始化睡眠数据
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Copies into new Calendars so the hour and second changes made inside judgmentSleepData
        // touch only these objects.
        start.setTimeInMillis(selectDateView.getStartCalendar().getTimeInMillis());
        end.setTimeInMillis(selectDateView.getEndCalendar().getTimeInMillis());
        initSleepData(start, end);
        // Listeners are attached after the first load, so the first pass never comes from a click.
        initEvent();

    }

    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
    }


    private void initSleepData(Calendar start, Calendar end) {

        // Order matters: refreshUI only reads the fields that judgmentSleepData has just reset and
        // filled.
        judgmentSleepData(start, end);

        refreshUI();
    }

    private void initView() {
        sleepChartView = findViewById(R.id.scv_sleep);
        rlDayChartContent = findViewById(R.id.rl_day_chart_content);
        tvSelect = findViewById(R.id.tv_select);
        selectDateView = findViewById(R.id.select_date_view);
        mIncSleepStatistics = findViewById(R.id.inc_sleep_statistics);
        tvNoData = findViewById(R.id.tv_no_data);
        tvLightSleep = findViewById(R.id.tv_light_sleep);
        tvLightSleepTitle = findViewById(R.id.tv_light_sleep_title);
        tvDeepSleep = findViewById(R.id.tv_deep_sleep);
        tvDeepSleepTitle = findViewById(R.id.tv_deep_sleep_title);
        tvAwakeCount = findViewById(R.id.tv_awake_count);
        tvAwakeCountTitle = findViewById(R.id.tv_awake_count_title);
        tvTotalSleep = findViewById(R.id.tv_total_sleep);
        tvTotalSleepTitle = findViewById(R.id.tv_total_sleep_title);
        tvRapidEyeMovement = findViewById(R.id.tv_rapid_eye_movement);
        tvRapidEyeMovementTitle = findViewById(R.id.tv_rapid_eye_movement_title);
        barChart = findViewById(R.id.bc_sleep);
        llSleepTypeLegend = findViewById(R.id.sleep_type_legend);
        llRapidEyeMovementIndicator = findViewById(R.id.ll_rapid_eye_movement_indicator);
        llAwakeContent = findViewById(R.id.linearLayout5);

        selectDateView.setDataType(dataType);

        // Reads the arrow color from the current theme attribute, falling back to white when the
        // theme does not define it; the TypedArray is recycled once read.
        TypedArray ta = getActivity().obtainStyledAttributes(new int[]{R.attr.style_sleep_detail_arrow_color});
        if (ta != null) {
            int color = ta.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(color);
            ta.recycle();
        }

        // Hides both Y axes, grid, legend and description, and turns off drag and zoom while
        // keeping touch on so a tapped bar can still be highlighted and show the marker set in
        // refreshUI.
        barChart.getXAxis().setDrawAxisLine(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getAxisLeft().setDrawAxisLine(false);
        barChart.getAxisLeft().setEnabled(false);
        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.getDescription().setText("");
        barChart.getLegend().setEnabled(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        barChart.getXAxis().setTextColor(getResources().getColor(R.color.sleep_chart_x_label_color));
        barChart.getXAxis().setDrawLabels(true);
        barChart.getXAxis().setEnabled(true);
    }

    private void initEvent() {
        // Both arrows recompute the same way from the period the selector reports; fresh copies
        // are made for the same reason as in onCreateViewLazy.
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View v, Calendar start, Calendar end) {
                PtrCLog.d("onLastClick start date=" + start + ",end date=" + end);
                Calendar s = Calendar.getInstance();
                Calendar e = Calendar.getInstance();
                s.setTimeInMillis(start.getTimeInMillis());
                e.setTimeInMillis(end.getTimeInMillis());
                initSleepData(s, e);
            }

            @Override
            public void onNextClick(View v, Calendar start, Calendar end) {
                PtrCLog.d("onNextClick start date=" + start + ",end date=" + end);
                Calendar s = Calendar.getInstance();
                Calendar e = Calendar.getInstance();
                s.setTimeInMillis(start.getTimeInMillis());
                e.setTimeInMillis(end.getTimeInMillis());
                initSleepData(s, e);
            }
        });

        // Selecting a segment on the day timeline shows its clock range, type name and length in
        // whole minutes; clearing the selection hides the label.
        sleepChartView.setOnValueSelectListener(new SleepChartViewUI3.OnValueSelectListener() {
            @Override
            public void onValueSelected(SleepData sleepData) {
                int min = getSleepMin(sleepData);
                int sleepType = sleepChartView.getSleepType(sleepData);
                tvSelect.setText(formatValue(getSleepPeriodString(sleepData), getSleepTypeString(sleepType), min, false));
                tvSelect.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected() {
                tvSelect.setVisibility(View.GONE);
            }
        });
    }

    // 筛选统计数据
    private void judgmentSleepData(Calendar start, Calendar end) {
        // Fetches the database helper once; getOneDayData receives it so it need not look it up
        // again.
        if (db == null) {
            db = DBHelper.getInstance(getActivity());
        }
        String mac = SharedPreUtil.readPre(getActivity(), "USER", "SHOWMAC");

        if ("".equals(mac)) {
            mac = SharedPreUtil.readPre(getActivity(), "USER", "MAC");
        } else {
            mac = SharedPreUtil.readPre(getActivity(), "USER", "SHOWMAC");
        }

        start.set(Calendar.HOUR, 21);
        start.set(Calendar.SECOND, 00);
        end.set(Calendar.HOUR, 9);
        end.set(Calendar.SECOND, 00);
        Calendar tmpStart = (Calendar) start.clone();
        Calendar tmpEnd = (Calendar) end.clone();
        // 1 重置当日 重置周月年
        lightSleepPerDay = 0;
        // Every total and list is reset before each recalculation, so moving to another period
        // never adds onto the previous one.
        deepSleepPerDay = 0;
        awakeTimePerDay = 0;
        rapidEyeMovementPerDay = 0;
        validCount = 0;
        sleepDataForDay.clear();
        sleepBarEntryList.clear();
        sleepBarEntryTitleList.clear();
        // Maps the view code to 0 to 3; any other value, including an empty one, leaves -1, so no
        // case below runs and validCount stays 0.
        int tmp = -1;
        switch (dataType) {
            case SLEEP_TYPE_AWAKE:
                tmp = 0;
                break;
            case SLEEP_TYPE_LIGHT:
                tmp = 1;
                break;
            case SLEEP_TYPE_DEEP:
                tmp = 2;
                break;
            case SLEEP_TYPE_RAPID_EYE_MOVEMENT:
                tmp = 3;
                break;
        }

        switch (tmp) {
            case 0: // day 不存在数据为0就不统计

                // Day mode reads only the end day, the 24 hours that close at 21:00 on that date;
                // one non-empty day makes validCount 1.
                List<SleepData> listData = getOneDayData(getActivity(), db, end);
                if (listData.size() > 0) {
                    validCount = 1;
                }
                sleepDataForDay.addAll(listData);
                // In day mode the totals stay as fractional minutes in floats, and each awake
                // record adds one to the count but no minutes.
                for (SleepData sleepData : listData) {
                    try {
                        String sleeptype = sleepData.getSleeptype();
                        int tmp2 = -1;
                        // An unknown type keeps -1 and is ignored; a null type or an unparsable
                        // millisecond string throws, is logged, and only that record is skipped.
                        switch (sleeptype) {
                            case SLEEP_TYPE_AWAKE:
                                tmp2 = 0;
                                break;
                            case SLEEP_TYPE_LIGHT:
                                tmp2 = 1;
                                break;
                            case SLEEP_TYPE_DEEP:
                                tmp2 = 2;
                                break;
                            case SLEEP_TYPE_RAPID_EYE_MOVEMENT:
                                tmp2 = 3;
                                break;
                        }

                        switch (tmp2) {
                            case 0:
                                awakeTimePerDay += 1;
                                break;
                            case 1:
                                // Duration comes from the stored millisecond field, e.g. 1800000
                                // gives 30.0 minutes.
                                lightSleepPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                break;
                            case 2:
                                deepSleepPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                break;
                            case 3:
                                rapidEyeMovementPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                break;
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
                break;
            case 1:
            case 2:
                // Week covers end and the six days before it (7 bars), month covers end and the 29
                // before it (30 bars); iterCalendar keeps end's time of day, so comparing with end
                // stops right after the end day.
                iterCalendar = (Calendar) end.clone();
                if (dataType.equals(SLEEP_TYPE_LIGHT)) {
                    iterCalendar.add(Calendar.DAY_OF_MONTH, -6);
                } else {
                    iterCalendar.add(Calendar.DAY_OF_MONTH, -29);
                }
                int index = 0;
                // 周，月统计从头加到尾
                while (iterCalendar.compareTo(end) <= 0) {
                    // Per-day sums for one bar; as ints, each += with a double result is cast back
                    // to int, keeping whole minutes.
                    int tmpAwakeCount = 0;
                    int tmpLightSleep = 0;
                    int tmpDeepSleep = 0;
                    int tmpRapidEyeMovement = 0;

                    // 周月柱状图数据
                    List<SleepData> dayData = getOneDayData(getActivity(), db, iterCalendar);
                    if (dayData.size() > 0) {
                        validCount += 1;
                    }
                    for (SleepData sleepData : dayData) {
                        try {
                            String sleeptype = sleepData.getSleeptype();
                            int tmp3 = -1;
                            switch (sleeptype) {
                                case SLEEP_TYPE_AWAKE:
                                    tmp3 = 0;
                                    break;
                                case SLEEP_TYPE_LIGHT:
                                    tmp3 = 1;
                                    break;
                                case SLEEP_TYPE_DEEP:
                                    tmp3 = 2;
                                    break;
                                case SLEEP_TYPE_RAPID_EYE_MOVEMENT:
                                    tmp3 = 3;
                                    break;
                            }

                            switch (tmp3) {
                                case 0:
                                    awakeTimePerDay += 1;
                                    // Awake adds one to the period count, and adds its minutes,
                                    // taken from start and end times rather than the millisecond
                                    // field, to the bar.
                                    tmpAwakeCount += getSleepMin(sleepData);
                                    break;
                                case 1:
                                    tmpLightSleep += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                                case 2:
                                    tmpDeepSleep += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                                case 3:
                                    tmpRapidEyeMovement += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                    // 添加周数据
                    // 周月预处理
                    float markerData = (tmpLightSleep != 0 || tmpDeepSleep != 0 || tmpAwakeCount != 0) ? 0 : 10;
                    // Stack order deep, light, REM, awake, placeholder must match the five colors
                    // set on the data set in refreshUI; x is the bar index, which also indexes
                    // sleepBarEntryTitleList.
                    sleepBarEntryList.add(new BarEntry(index++, new float[]{tmpDeepSleep, tmpLightSleep, tmpRapidEyeMovement, tmpAwakeCount, markerData}));
                    if (!sleepBarEntryList.contains(sdfMd.format(iterCalendar.getTime()))) {
                        sleepBarEntryTitleList.add(sdfMd.format(iterCalendar.getTime()));
                    }
                    // Period totals grow by each day's whole-minute sums; refreshUI later divides
                    // them by validCount.
                    lightSleepPerDay += tmpLightSleep;
                    deepSleepPerDay += tmpDeepSleep;
                    rapidEyeMovementPerDay += tmpRapidEyeMovement;
                    iterCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                break;
            case 3:
                // Year mode starts on the first day of the month after end's month, one year
                // earlier, giving 12 monthly bars that finish with end's month.
                Calendar tmp2 = (Calendar) end.clone();
                tmp2.add(Calendar.YEAR, -1);
                tmp2.add(Calendar.MONTH, 1);
                iterCalendar = tmp2;
                // For an end in June, tmp2 first becomes June of the previous year, then July, and
                // day 1 here makes it the first of that July.
                iterCalendar.set(Calendar.DAY_OF_MONTH, 1);

                List<SleepData> dayData = new ArrayList<>();

                // endMonth and endDay cap the last month, so it is summed only up to the end day
                // rather than to the month's end.
                int endMonth = end.get(Calendar.MONTH);
                int endDay = end.get(Calendar.DAY_OF_MONTH);
                int index2 = 0;
                // Each outer pass sums one calendar month; the inner loop advances iterCalendar
                // through that month, so the outer loop needs no increment of its own.
                while (iterCalendar.compareTo(end) <= 0) {
                    int curMonth = iterCalendar.get(Calendar.MONTH);
                    // dayData is reused across months, so it is cleared before gathering the next
                    // month's records.
                    dayData.clear();
                    // 计算当月数据
                    while (iterCalendar.get(Calendar.MONTH) == curMonth && (endMonth != curMonth || endDay >= iterCalendar.get(Calendar.DAY_OF_MONTH))) {
                        // 月分析数据
                        List<SleepData> dayDataTmp = getOneDayData(getActivity(), db, iterCalendar);
                        // validCount counts days, not months, so yearly averages are still per
                        // recorded day.
                        if (dayDataTmp.size() != 0) {
                            validCount += 1;

                        }
                        dayData.addAll(dayDataTmp);
                        iterCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    // Month bar totals, kept in whole minutes as in week mode.
                    int tmpAwakeCount = 0;
                    int tmpLightSleep = 0;
                    int tmpDeepSleep = 0;
                    int tmpRapidEyeMovement = 0;
                    for (SleepData sleepData : dayData) {
                        try {
                            String sleeptype = sleepData.getSleeptype();
                            int tmp3 = -1;
                            switch (sleeptype) {
                                case SLEEP_TYPE_AWAKE:
                                    tmp3 = 0;
                                    break;
                                case SLEEP_TYPE_LIGHT:
                                    tmp3 = 1;
                                    break;
                                case SLEEP_TYPE_DEEP:
                                    tmp3 = 2;
                                    break;
                                case SLEEP_TYPE_RAPID_EYE_MOVEMENT:
                                    tmp3 = 3;
                                    break;
                            }

                            switch (tmp3) {
                                case 0:
                                    awakeTimePerDay += 1;
                                    tmpAwakeCount += getSleepMin(sleepData);
                                    break;
                                case 1:
                                    tmpLightSleep += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                                case 2:
                                    tmpDeepSleep += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                                case 3:
                                    tmpRapidEyeMovement += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60.0;
                                    break;
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                    // 添加月数据
                    float markerData = (tmpLightSleep != 0 || tmpDeepSleep != 0 || tmpAwakeCount != 0) ? 0 : 10;
                    sleepBarEntryList.add(new BarEntry(index2++, new float[]{tmpDeepSleep, tmpLightSleep, tmpRapidEyeMovement, tmpAwakeCount, markerData}));
                    // Calendar months run 0 to 11, so ++curMonth turns the label into the month
                    // number 1 to 12.
                    if (!sleepBarEntryList.contains(String.valueOf(++curMonth))) {
                        sleepBarEntryTitleList.add(String.valueOf(curMonth));
                    }
                    lightSleepPerDay += tmpLightSleep;
                    deepSleepPerDay += tmpDeepSleep;
                    rapidEyeMovementPerDay += tmpRapidEyeMovement;
                }

                break;
        }
    }

    /**
     * A new marker is attached on every refresh; it is the popup for a tapped bar, which works
     * because touch stays on in initView.
     */
    private void setMarkerView() {
        SleepMarkerView markerView = new SleepMarkerView(getActivity());
        markerView.setChartView(barChart);
        barChart.setMarker(markerView);
    }

    // 刷新统计数据
    private void refreshUI() {
        // All three charts are hidden first, so only the one matching dataType is shown again
        // below.
        setMarkerView();
        barChart.setVisibility(View.GONE);
        sleepChartView.setVisibility(View.GONE);
        rlDayChartContent.setVisibility(View.GONE);
        // With no recorded day in the period, the summary is zeroed and hidden and the no-data
        // text is shown; returning here also avoids dividing by zero below.
        if (validCount <= 0) {
            tvNoData.setVisibility(View.VISIBLE);
            llSleepTypeLegend.setVisibility(View.GONE);
            mIncSleepStatistics.setVisibility(View.GONE);
            tvLightSleep.setText("0h");
            tvDeepSleep.setText("0h");
            tvAwakeCount.setText("0");
            tvTotalSleep.setText("0h0m");
            tvRapidEyeMovement.setText("0h0m");
            return;
        } else {
            tvNoData.setVisibility(View.GONE);
            llSleepTypeLegend.setVisibility(View.VISIBLE);
        }
        mIncSleepStatistics.setVisibility(View.VISIBLE);
        // 1、上部
        int avgLight = validCount != 0 ? Math.round(lightSleepPerDay / validCount) : 0;
        int avgDeep = validCount != 0 ? Math.round(deepSleepPerDay / validCount) : 0;
        int avgRapidEyeMovement = validCount != 0 ? Math.round(rapidEyeMovementPerDay / validCount) : 0;
        tvLightSleep.setText(String.format("%dh%dm", avgLight / 60, avgLight % 60));
        tvDeepSleep.setText(String.format("%dh%dm", avgDeep / 60, avgDeep % 60));
        tvRapidEyeMovement.setText(String.format("%dh%dm", avgRapidEyeMovement / 60, avgRapidEyeMovement % 60));
        // The awake figure is an average count of awake records, e.g. 5 over 2 days rounds to 3.
        tvAwakeCount.setText(Math.round((double) awakeTimePerDay / validCount) + "");
        // Total leaves out awake time and truncates rather than rounds: 425.8 minutes gives 7h5m.
        float tmp2 = (deepSleepPerDay + lightSleepPerDay + rapidEyeMovementPerDay) / validCount;
        tvTotalSleep.setText(String.format("%dh%dm", (int) tmp2 / 60, (int) tmp2 % 60));

        // 3、设置图表
        if ("0".equals(dataType)) { // day
            sleepChartView.setVisibility(View.VISIBLE);
            rlDayChartContent.setVisibility(View.VISIBLE);
            tvLightSleepTitle.setText(R.string.sleep_statistics_light_sleep);
            tvDeepSleepTitle.setText(R.string.sleep_statistics_deep_sleep);
            tvTotalSleepTitle.setText(R.string.sleep_statistics_total_sleep);
            tvAwakeCountTitle.setText(R.string.sleep_statistics_awake);
            tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_rapid_eye_movement);
            sleepChartView.updateDataAndRefresh(sleepDataForDay);
            // 如果快眼睛时长为0则不显示
            if(avgRapidEyeMovement <= 0) {
                llRapidEyeMovementIndicator.setVisibility(View.GONE);
                llAwakeContent.setVisibility(View.GONE);
                tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_awake);
                tvRapidEyeMovement.setText(Math.round((double) awakeTimePerDay / validCount) + "");
            } else {
                llRapidEyeMovementIndicator.setVisibility(View.VISIBLE);
                llAwakeContent.setVisibility(View.VISIBLE);
            }
        } else { // 周月年
            tvLightSleepTitle.setText(R.string.sleep_statistics_light_sleep_daily);
            tvDeepSleepTitle.setText(R.string.sleep_statistics_deep_sleep_daily);
            tvTotalSleepTitle.setText(R.string.sleep_statistics_total_sleep_daily);
            tvAwakeCountTitle.setText(R.string.sleep_statistics_awake_daily);
            tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_rapid_eye_movement_daily);
            // One stacked data set; the colors follow the stack order built in judgmentSleepData,
            // with the fifth for the empty-day placeholder.
            BarDataSet ds = new BarDataSet(sleepBarEntryList, "");
            int color1 = getResources().getColor(R.color.color_deep_sleep);
            int color2 = getResources().getColor(R.color.color_light_sleep);
            int color3 = getResources().getColor(R.color.color_rapid_eye_movement);
            int color_awake = getResources().getColor(R.color.color_awake);
            int color4 = getResources().getColor(R.color.color_sleep_blank);
            ds.setColors(color1, color2, color3, color_awake, color4);

            BarData barData = new BarData(ds);
            barData.setDrawValues(false);
            barData.setHighlightEnabled(true);
            // Week and year label every bar from the title list.
            if ("1".equals(dataType) || "3".equals(dataType)) { // 周 年
                barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(sleepBarEntryTitleList));
            } else { // 月
                // Month labels only the first, middle and last bars: with 30 bars these are
                // indexes 0, 15 and 29.
                barChart.getXAxis().setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        int i = (int) value;
                        if (i == 0 || i == sleepBarEntryList.size() / 2 || i == sleepBarEntryList.size() - 1)
                            return sleepBarEntryTitleList.get(i);
                        return "";
                    }
                });
            }
            barChart.setVisibility(View.VISIBLE);
            // Label count follows the number of bars, so each index can get its label.
            barChart.getXAxis().setLabelCount(sleepBarEntryTitleList.size());
            barChart.setData(barData);
            barChart.invalidate();
            // Same REM fallback as in day mode, with the daily title.
            if(avgRapidEyeMovement <= 0) {
                llRapidEyeMovementIndicator.setVisibility(View.GONE);
                llAwakeContent.setVisibility(View.GONE);
                tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_awake_daily);
                tvRapidEyeMovement.setText(Math.round((double) awakeTimePerDay / validCount) + "");
            } else {
                llRapidEyeMovementIndicator.setVisibility(View.VISIBLE);
                llAwakeContent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Whole minutes between the record's start and end times, truncated: 23:10:00 to 23:40:30
     * gives 30; returns 0 if either time fails to parse.
     */
    private int getSleepMin(SleepData sleepData) {
        try {
            Date endTime = null;
            Date startTime = null;
            try {
                endTime = sdfWithTime.parse(sleepData.getEndTime());
                startTime = sdfWithTime.parse(sleepData.getStarttimes());
                return (int) ((endTime.getTime() - startTime.getTime()) / 1000 / 60);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Throwable throwable) {
        }
        return 0;
    }

    /* 获取一天的数据源  从昨天21:00 ~今天21:00 */
    public static List<SleepData> getOneDayData(Context context, DBHelper db,Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        // Window end is the calendar's date at 21:00:00 local time, whatever its own time of day;
        // the window start is exactly 24 hours earlier.
        Date end = new Date(calendar.getTimeInMillis());
        end.setHours(21);
        end.setMinutes(00);
        end.setSeconds(00);

        Date start = new Date(end.getTime() - 24 * 60 * 60 * 1000);

        if (db == null) {
            db = DBHelper.getInstance(context);
        }
        String mac = SharedPreUtil.readPre(context, "USER", "SHOWMAC");

        if ("".equals(mac)) {
            mac = SharedPreUtil.readPre(context, "USER", "MAC");
        } else {
            mac = SharedPreUtil.readPre(context, "USER", "SHOWMAC");
        }

        // Loads records for the stored device address whose Date column is either the start or the
        // end day, ordered by id; the loop below narrows them to the window.
        List<SleepData> totalData = db.getSleepDao().queryBuilder()
                .where(SleepDataDao.Properties.Mac.eq(mac))
                .where(SleepDataDao.Properties.Date.in(sdfWithoutTime.format(start), sdfWithoutTime.format(end)))
                .orderAsc(SleepDataDao.Properties.Id)
                .build()
                .list();
        // 数据处理
        List<SleepData> tempData = new ArrayList<>();
        try {
            for (SleepData sleepData : totalData) {
                // Works on a copy built from every field, so the start clip below changes only the
                // returned object.
                SleepData data = new SleepData(sleepData.getId(), sleepData.getMac(), sleepData.getMid(), sleepData.getStarttimes(), sleepData.getEndTime(), sleepData.getSleepmillisecond(),
                        sleepData.getDate(), sleepData.getDeepsleep(), sleepData.getLightsleep(), sleepData.getAutosleep(), sleepData.getSleeptype());
                // Awake records before the first kept record are dropped, so the day starts with
                // sleep rather than with wake time.
                if (tempData.isEmpty() && sleepData.getSleeptype().equals("0")) {
                    continue;
                }
                Date st = sdfWithTime.parse(data.getStarttimes());
                Date et = sdfWithTime.parse(data.getEndTime());

                // Keeps any record that overlaps the window, even partly; one starting before
                // 21:00 on the previous day is kept but clipped.
                if (et.before(start) || st.after(end)) {
                    continue;
                }
                // 修改为从21:00开始
                if(st.before(start)) {
                    // Moves the start to 21:00:00 on the record's own start date, which for a
                    // record begun earlier that evening equals the window start.
                    data.setStarttimes(sdfWithoutTime.format(st) + " 21:00:00");
                }
                tempData.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempData;
    }

    /* 获取睡眠开始时间和结束时间字符串  开始时间-结束时间*/
    private String getSleepPeriodString(SleepData sleepData) {
        // Gives the HH:mm - HH:mm range of the tapped record, or an empty string on a parse
        // failure, which makes formatValue return empty text.
        try {
            Date startTime = null;
            Date endTime = null;
            try {
                startTime = sdfWithTime.parse(sleepData.getStarttimes());
                endTime = sdfWithTime.parse(sleepData.getEndTime());
                return sdfHHmm.format(startTime) + " - " + sdfHHmm.format(endTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Throwable throwable) {
        }
        return "";
    }

    /* 获取睡眠类型字符串  */
    private String getSleepTypeString(int sleepType) {
        // Index order is not-asleep, REM, light, deep; sleepType % 4 keeps values of 4 and above
        // inside the array.
        String[] sleepTypes = new String[]{
                getResources().getString(R.string.sleep_not),
                getResources().getString(R.string.sleep_rapid_eye_movement),
                getResources().getString(R.string.lightsleep),
                getResources().getString(R.string.deep_sleep),
        };
        return sleepTypes[sleepType % 4];
    }

    /* 整合格式化数据 */
    private SpannableStringBuilder formatValue(String period, String type, int min, boolean showHour) {

        // Builds period, type, optional hours and minutes with unit words, enlarging and bolding
        // each number; an empty period or type gives empty text.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (TextUtils.isEmpty(period) || TextUtils.isEmpty(type)) {
            return spannableStringBuilder;
        }
        String hour = String.valueOf(min / 60);
        String miner = String.valueOf(min % 60);
        String hourStr = getResources().getString(R.string.hour);
        String final_minutes = getResources().getString(R.string.minute);
        // Without hours the minute figure is the whole length, so 90 shows as 90 minutes rather
        // than 30.
        if(!showHour) {
            miner = String.valueOf(min);
        }
        spannableStringBuilder.append(period);
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(type);
        spannableStringBuilder.append(" ");
        int start, end;
        if (showHour) {
            spannableStringBuilder.append(hour);
            spannableStringBuilder.append(" ");
            spannableStringBuilder.append(hourStr);
            spannableStringBuilder.append(" ");
        }
        spannableStringBuilder.append(miner);
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(final_minutes);
        // Offset of the first number, just after period, space, type and space: a 13-character
        // period such as 23:10 - 23:40 and a 4-character type give 19.
        start = period.length() + 1 + type.length() + 1;
        if (showHour) {
            end = start + hour.length();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
            StyleSpan styleSpan_numnerc = new StyleSpan(Typeface.BOLD);
            spannableStringBuilder.setSpan(relativeSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(styleSpan_numnerc, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Skips the hour digits, space, hour word and space to reach the minute digits.
            start += hour.length() + 1 + hourStr.length() + 1;
            end = start + miner.length();
            RelativeSizeSpan relativeSizeSpan2 = new RelativeSizeSpan(1.2f);
            StyleSpan styleSpan_numnerc2 = new StyleSpan(Typeface.BOLD);
            spannableStringBuilder.setSpan(relativeSizeSpan2, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(styleSpan_numnerc2, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            end = start + miner.length();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
            StyleSpan styleSpan_numnerc = new StyleSpan(Typeface.BOLD);
            spannableStringBuilder.setSpan(relativeSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableStringBuilder.setSpan(styleSpan_numnerc, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spannableStringBuilder;
    }
}
