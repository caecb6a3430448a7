/*
 * Computes and shows sleep statistics for one day, a week, a month or a year from per-device sleep
 * records stored with greenDAO. The dataType argument reuses the sleep-type codes as a period
 * selector: "0" day, "1" week, "2" month, "3" year. Each range change runs judgmentSleepData and
 * then refreshUI; it comes either from the first layout or from the date selector's previous/next
 * clicks. judgmentSleepData fills the period totals, the count of days with data and the bar
 * entries. refreshUI reads those fields to print averages and to draw either the per-record day
 * chart or a stacked bar chart. getOneDayData supplies each day's records as the 21:00-to-09:00
 * night that ends on that day.
 */
package com.valbelia.fundo.btnotification.newui.sleep;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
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
 * The state fields below are written by judgmentSleepData and read by refreshUI, so the two must
 * run in that order.
 */
public class SleepStatisticsFragment extends MyLazyFragment {
    private static final String TAG = SleepStatisticsFragment.class.getSimpleName();

    private static final SimpleDateFormat sdfWithoutTime = Utils.setSimpleDateFormat("yyyy-MM-dd"); // 格式化db中的日期
    private static final SimpleDateFormat sdfWithTime = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Random random = new Random();
    /**
     * Raw records of the single night shown in day mode; they are handed as they are to the sleep
     * chart view.
     */
    private final ArrayList<SleepData> sleepDataForDay = new ArrayList<>();
    /**
     * One stacked bar per day (week/month) or per month (year), with x equal to its index. The
     * stack order is deep, light, REM, awake, blank, and it must match the colour order in
     * refreshUI.
     */
    private final ArrayList<BarEntry> sleepBarEntryList = new ArrayList<>();
    /**
     * Axis labels kept in the same order as the bars: "M/d" for days or the month number in the
     * year view, so index-based formatters can find a label from the bar's x.
     */
    private final ArrayList<String> sleepBarEntryTitleList = new ArrayList<>();
    /**
     * Period selector from the TYPE_DATA argument; while it stays empty no switch branch matches
     * and only the no-data state is shown.
     */
    private String dataType = "";
    private TextView tvNoData;
    private BarChart barChart;
    private SleepChartViewUI3 sleepChartView;
    private SelectDateView selectDateView;
    private ConstraintLayout mIncSleepStatistics;
    private TextView tvLightSleep, tvLightSleepTitle;
    private TextView tvDeepSleep, tvDeepSleepTitle;
    private TextView tvTotalSleep, tvTotalSleepTitle;
    private TextView tvAwakeCount, tvAwakeCountTitle;
    private TextView tvRapidEyeMovement, tvRapidEyeMovementTitle;
    private DBHelper db;
    /**
     * Despite the PerDay names, these four hold totals over the whole period, and refreshUI
     * divides them by validCount to get daily averages. Sleep values are minutes; awakeTimePerDay
     * is a count of awake records.
     */
    private float deepSleepPerDay = 0;
    private float lightSleepPerDay = 0;
    private float rapidEyeMovementPerDay = 0;
    private int awakeTimePerDay = 0;
    /**
     * Day cursor for the week, month and year loops; only judgmentSleepData moves it.
     */
    private Calendar iterCalendar;
    private final static SimpleDateFormat sdfMd = Utils.setSimpleDateFormat("M/d");
    private final static SimpleDateFormat sdfM = Utils.setSimpleDateFormat("M");
    // 有睡眠数据的天数
    int validCount = 0;

    /**
     * These codes serve both as a record's sleep type and as the dataType period code (0 day, 1
     * week, 2 month, 3 year).
     */
    public static final String SLEEP_TYPE_AWAKE = "0";
    public static final String SLEEP_TYPE_LIGHT = "1";
    public static final String SLEEP_TYPE_DEEP = "2";
    public static final String SLEEP_TYPE_RAPID_EYE_MOVEMENT = "3";

    float tmp = 0;

    public static SleepStatisticsFragment newInstance() {
        return new SleepStatisticsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Expected to be one of the SLEEP_TYPE codes, used here as the period to display.
            dataType = arguments.getString("TYPE_DATA");
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_sleep);

        // Views must be bound before the selector's calendars are read and before initSleepData
        // touches the charts.
        initView();
        Calendar curCalStart = Calendar.getInstance();
        Calendar curCalEnd = Calendar.getInstance();
        // Copies are passed because judgmentSleepData sets the hour and seconds on the calendars
        // it receives.
        curCalStart.setTimeInMillis(selectDateView.getStartCalendar().getTimeInMillis());
        curCalEnd.setTimeInMillis(selectDateView.getEndCalendar().getTimeInMillis());
        initSleepData(curCalStart, curCalEnd);
        initEvent();
    }

    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
    }

    private void initSleepData(Calendar curCalStart, Calendar curCalEnd) {
        // Order matters: refreshUI only reads the fields that judgmentSleepData has just reset and
        // refilled.
        judgmentSleepData(curCalStart, curCalEnd);
        refreshUI();
    }

    private void initView() {
        sleepChartView = findViewById(R.id.scv_sleep);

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

        selectDateView.setDataType(dataType);

        // 关闭x轴和y轴
        barChart.getXAxis().setDrawAxisLine(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.getAxisLeft().setDrawAxisLine(false);
        barChart.getAxisLeft().setEnabled(false);
        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setEnabled(false);

        // 关闭描述
        barChart.getDescription().setEnabled(false);
        barChart.getDescription().setText("");
        // 关闭图例
        barChart.getLegend().setEnabled(false);
        // 关闭触摸、拖动和缩放
        barChart.setTouchEnabled(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);

        // 禁用双击放大
        barChart.setDoubleTapToZoomEnabled(false);

        // 设置X轴标签显示在图表内部
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        barChart.getXAxis().setTextColor(getResources().getColor(R.color.sleep_chart_x_label_color));
        barChart.getXAxis().setDrawLabels(true);
        barChart.getXAxis().setEnabled(true);
    }

    private void initEvent() {
        // Both directions do the same work: the selector already supplies the new range, and the
        // fragment only copies the calendars and recomputes.
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, Calendar calendarStart, Calendar calendarEnd) {
                PtrCLog.d("onLastClick start date="+calendarStart+",end date="+calendarEnd);
                Calendar curCalStart = Calendar.getInstance();
                Calendar curCalEnd = Calendar.getInstance();
                curCalStart.setTimeInMillis(calendarStart.getTimeInMillis());
                curCalEnd.setTimeInMillis(calendarEnd.getTimeInMillis());
                initSleepData(curCalStart, curCalEnd);
            }

            @Override
            public void onNextClick(View view, Calendar calendarStart, Calendar calendarEnd) {
                PtrCLog.d("onNextClick start date="+calendarStart+",end date="+calendarEnd);
                Calendar curCalStart = Calendar.getInstance();
                Calendar curCalEnd = Calendar.getInstance();
                curCalStart.setTimeInMillis(calendarStart.getTimeInMillis());
                curCalEnd.setTimeInMillis(calendarEnd.getTimeInMillis());
                initSleepData(curCalStart, curCalEnd);
            }
        });

    }

    /**
     * Rebuilds all period state for the range that ends on curCalEnd; the aggregation counts back
     * from the end date only. The week view covers 7 days, the month view 30 days and the year
     * view 12 calendar months.
     */
    private void judgmentSleepData(Calendar curCalStart, Calendar curCalEnd) {
        if (db == null) {
            db = DBHelper.getInstance(getActivity());
        }
        String band_mac = SharedPreUtil.readPre(getActivity(), "USER", "SHOWMAC").equals("") ? SharedPreUtil.readPre(getActivity(), "USER", "MAC") : SharedPreUtil.readPre(getActivity(), "USER", "SHOWMAC");

        // 21:00:00
        curCalStart.set(Calendar.HOUR, 9 + 12);
        // getOneDayData later sets the time to 09:00 on its own, so only the date of the calendar
        // it receives matters there.
        curCalStart.set(Calendar.SECOND, 0);
        // 09:00:00
        curCalEnd.set(Calendar.HOUR, 9);
        curCalEnd.set(Calendar.SECOND, 0);

        Calendar calendarStart2 = (Calendar) curCalStart.clone();
        Calendar calendarEnd2 = (Calendar) curCalEnd.clone();

        // Totals, counters and lists are reset on every call so that stepping to another range
        // never adds onto the previous one.
        lightSleepPerDay = 0;
        deepSleepPerDay = 0;
        awakeTimePerDay = 0;
        rapidEyeMovementPerDay = 0;
        validCount = 0;

        sleepDataForDay.clear();
        sleepBarEntryList.clear();
        sleepBarEntryTitleList.clear();

        switch (dataType) {
            case SLEEP_TYPE_AWAKE: {
                // day
                List<SleepData> lists = getOneDayData(getActivity(), db, curCalEnd);
                if (lists.size() > 0) {
                    validCount = 1;
                }
                sleepDataForDay.addAll(lists);

                // Sleep types add fractional minutes from the stored millisecond string (5400000
                // ms gives 90.0), while awake records are only counted, not timed. A record whose
                // value fails to parse is skipped by the catch and the loop goes on.
                for (SleepData sleepData : lists) {
                    try {
                        switch (sleepData.getSleeptype()) {
                            case SLEEP_TYPE_RAPID_EYE_MOVEMENT: {
                                rapidEyeMovementPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                break;
                            }
                            case SLEEP_TYPE_LIGHT: {
                                lightSleepPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                break;
                            }
                            case SLEEP_TYPE_DEEP: {
                                deepSleepPerDay += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                break;
                            }
                            case SLEEP_TYPE_AWAKE: {
                                awakeTimePerDay++;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
            case SLEEP_TYPE_LIGHT:
            case SLEEP_TYPE_DEEP: {
                // week、month
                iterCalendar = (Calendar) curCalEnd.clone();
                // 前6天
                if (dataType.equals(SLEEP_TYPE_LIGHT)) {
                    iterCalendar.add(Calendar.DAY_OF_MONTH, -6);
                } else {
                    iterCalendar.add(Calendar.DAY_OF_MONTH, -29);
                }
                int count = 0;
                do {
                    List<SleepData> lists = getOneDayData(getActivity(), db, iterCalendar);
                    if (lists.size() > 0) {
                        validCount++;
                    }
                    // Per-day totals are ints, so each compound += truncates: a record of 90500 ms
                    // is 1.508 minutes and adds 1. Awake minutes come from the record's start and
                    // end times, not from its millisecond field.
                    int deepSleepMinute = 0;
                    int lightSleepMinute = 0;
                    int awakeSleepMinute = 0;
                    int rapidEyeSleepMinute = 0;
                    for (SleepData sleepData : lists) {
                        try {
                            switch (sleepData.getSleeptype()) {
                                case SLEEP_TYPE_LIGHT: {
                                    lightSleepMinute += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                    break;
                                }
                                case SLEEP_TYPE_DEEP: {
                                    deepSleepMinute += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                    break;
                                }
                                case SLEEP_TYPE_AWAKE: {
                                    awakeTimePerDay++;
                                    awakeSleepMinute += getSleepMin(sleepData);
                                    break;
                                }
                                case SLEEP_TYPE_RAPID_EYE_MOVEMENT: {
                                    rapidEyeSleepMinute += (Long.parseLong(sleepData.getSleepmillisecond())) / 1000.0 / 60;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A day with no deep, light or awake minutes gets a fifth stack segment of 10,
                    // drawn in the blank colour, so an empty day still shows a small bar.
                    int abc = 0;
                    if (deepSleepMinute == 0 && lightSleepMinute == 0 && awakeSleepMinute == 0) {
                        abc = 10;
                    }
                    // x is the day's index counted from 0, which matches the position of its label
                    // in sleepBarEntryTitleList.
                    sleepBarEntryList.add(new BarEntry(count, new float[]{
                            deepSleepMinute, lightSleepMinute, rapidEyeSleepMinute, awakeSleepMinute, abc
                    }));
                    if (!sleepBarEntryList.contains(sdfMd.format(iterCalendar.getTime()))) {
                        sleepBarEntryTitleList.add(sdfMd.format(iterCalendar.getTime()));
                    }
                    // Daily values are added to the period totals. validCount counts only days
                    // that have records, so refreshUI averages over those days, not over all 7 or
                    // 30.
                    lightSleepPerDay += lightSleepMinute;
                    deepSleepPerDay += deepSleepMinute;
                    rapidEyeMovementPerDay += rapidEyeSleepMinute;
                    iterCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    count++;
                } while (iterCalendar.compareTo(curCalEnd) <= 0);
                break;
            }
            case SLEEP_TYPE_RAPID_EYE_MOVEMENT: {
                // year
                iterCalendar = (Calendar) curCalEnd.clone();
                iterCalendar.add(Calendar.YEAR, -1);
                iterCalendar.add(Calendar.MONTH, 1);
                iterCalendar.set(Calendar.DAY_OF_MONTH, 1);
                List<SleepData> lists = new ArrayList<>();
                int count = 0;
                do {
                    int markMonth = iterCalendar.get(Calendar.MONTH);
                    lists.clear();
                    // Walks every day of the current month, including days after the end date in
                    // the last month, and gathers all their records into lists. validCount here
                    // counts days with records, not months.
                    while (iterCalendar.get(Calendar.MONTH) == markMonth) {
                        List<SleepData> lists2 = getOneDayData(getActivity(), db, iterCalendar);
                        if (lists2.size() != 0) {
                            validCount++;
                        }
                        lists.addAll(lists2);
                        iterCalendar.add(Calendar.DATE, 1);
                    }
                    int deepSleepMinute = 0;
                    int lightSleepMinute = 0;
                    int awakeSleepMinute = 0;
                    int rapidEyeSleepMinute = 0;
                    for (SleepData sleepData : lists) {
                        try {
                            switch (sleepData.getSleeptype()) {
                                case SLEEP_TYPE_RAPID_EYE_MOVEMENT: {
                                    rapidEyeSleepMinute += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                    break;
                                }
                                case SLEEP_TYPE_LIGHT: {
                                    lightSleepMinute += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                    break;
                                }
                                case SLEEP_TYPE_DEEP: {
                                    deepSleepMinute += Long.parseLong(sleepData.getSleepmillisecond()) / 1000.0 / 60;
                                    break;
                                }
                                case SLEEP_TYPE_AWAKE: {
                                    awakeTimePerDay++;
                                    awakeSleepMinute += getSleepMin(sleepData);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Same blank-bar placeholder rule as in the week/month branch.
                    int abc = 0;
                    if (deepSleepMinute == 0 && lightSleepMinute == 0 && awakeSleepMinute == 0) {
                        abc = 10;
                    }
                    sleepBarEntryList.add(new BarEntry(count, new float[]{deepSleepMinute, lightSleepMinute, rapidEyeSleepMinute, awakeSleepMinute, abc}));
                    // Calendar months are 0-based, so the label adds 1: month index 4 is labelled
                    // 5.
                    if (!sleepBarEntryList.contains(String.valueOf(markMonth + 1))) {
                        sleepBarEntryTitleList.add(String.valueOf(markMonth + 1));
                    }

                    lightSleepPerDay += lightSleepMinute;
                    deepSleepPerDay += deepSleepMinute;
                    rapidEyeMovementPerDay += rapidEyeSleepMinute;
                    count++;
                } while (iterCalendar.compareTo(curCalEnd) <= 0);
                break;
            }
        }
    }

    private void refreshUI() {
        // Both charts are hidden first; at most one of them is shown again below, depending on the
        // period.
        barChart.setVisibility(View.GONE);
        sleepChartView.setVisibility(View.GONE);
        if (validCount <= 0) {
            tvNoData.setVisibility(View.VISIBLE);
            mIncSleepStatistics.setVisibility(View.GONE);
            // 显示无数据
            tvLightSleep.setText("0h");
            tvDeepSleep.setText("0h");
            tvAwakeCount.setText(String.format("0%s", getString(R.string.detailed_second)));
            tvTotalSleep.setText("0h0m");
            tvRapidEyeMovement.setText("0h0m");
        } else {
            // 显示数据
            tvNoData.setVisibility(View.GONE);
            mIncSleepStatistics.setVisibility(View.VISIBLE);
            // Averages divide period totals by the days with data and round: 840 light minutes
            // over 3 days gives 280, shown as 4h40m.
            int avgLightMinute = validCount != 0 ? Math.round(lightSleepPerDay / validCount) : 0;
            int avgDeepMinute = validCount != 0 ? Math.round(deepSleepPerDay / validCount) : 0;
            int avgRapidEyeMovement = validCount != 0 ? Math.round(rapidEyeMovementPerDay / validCount) : 0;
            tvLightSleep.setText(String.format("%dh%dm", avgLightMinute / 60, avgLightMinute % 60));
            tvDeepSleep.setText(String.format("%dh%dm", avgDeepMinute / 60, avgDeepMinute % 60));
            tvRapidEyeMovement.setText(String.format("%dh%dm", avgRapidEyeMovement / 60, avgRapidEyeMovement % 60));

            // Average number of awake records per valid day, rounded to the nearest whole number.
            tvAwakeCount.setText(String.format("%d%s", Math.round(awakeTimePerDay / (double) validCount), getString(R.string.detailed_second)));
            // The total sums the deep, light and REM averages and is truncated rather than rounded
            // by the int casts: 479.7 minutes shows as 7h59m.
            float totalMinute = ((deepSleepPerDay + lightSleepPerDay + rapidEyeMovementPerDay) / validCount);
            tvTotalSleep.setText(String.format("%dh%dm", ((int) totalMinute) / 60, ((int) totalMinute) % 60));

            // Day mode shows the per-record chart and titles for one night; other periods use the
            // daily-average titles and the bar chart.
            if (SLEEP_TYPE_AWAKE.equals(dataType)) {
                sleepChartView.setVisibility(View.VISIBLE);

                tvLightSleepTitle.setText(R.string.sleep_statistics_light_sleep);
                tvDeepSleepTitle.setText(R.string.sleep_statistics_deep_sleep);
                tvTotalSleepTitle.setText(R.string.sleep_statistics_total_sleep);
                tvAwakeCountTitle.setText(R.string.sleep_statistics_awake);
                tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_rapid_eye_movement);
                sleepChartView.updateDataAndRefresh(sleepDataForDay);
            } else {
                // 图表展示 周/月/年
                tvLightSleepTitle.setText(R.string.sleep_statistics_light_sleep_daily);
                tvDeepSleepTitle.setText(R.string.sleep_statistics_deep_sleep_daily);
                tvTotalSleepTitle.setText(R.string.sleep_statistics_total_sleep_daily);
                tvAwakeCountTitle.setText(R.string.sleep_statistics_awake_daily);
                tvRapidEyeMovementTitle.setText(R.string.sleep_statistics_rapid_eye_movement_daily);

                BarDataSet barDataSet = new BarDataSet(sleepBarEntryList, "");

                // The colour order must match the stack order in each BarEntry: deep, light, REM,
                // awake, blank.
                barDataSet.setColors(getResources().getColor(R.color.color_deep_sleep),
                        getResources().getColor(R.color.color_light_sleep),
                        getResources().getColor(R.color.color_rapid_eye_movement),
                        getResources().getColor(R.color.color_awake),
                        getResources().getColor(R.color.color_sleep_blank));

                BarData barData = new BarData(barDataSet);
                barData.setDrawValues(false);

                // Week (7 bars) and year (12 bars) label every bar; month uses a formatter that
                // shows only three of its 30 labels.
                if (SLEEP_TYPE_LIGHT.equals(dataType) || SLEEP_TYPE_RAPID_EYE_MOVEMENT.equals(dataType)) {
                    // 设置值格式化器
                    barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(sleepBarEntryTitleList));
                } else {
                    // 设置自定义的值格式化器
                    barChart.getXAxis().setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // With 30 bars, the labels shown are at indices 0, 15 and 29; every
                            // other position returns an empty string.
                            int index = (int) value; // 将value转为int，用于索引
                            // 仅显示首、中、尾三个标签
                            if (index == 0 || index == sleepBarEntryList.size() / 2 || index == sleepBarEntryList.size() - 1) {
                                return sleepBarEntryTitleList.get(index);
                            } else {
                                return "";
                            }
                        }
                    });
                }

                barChart.setVisibility(View.VISIBLE);
                // Asks for as many axis labels as there are bars.
                barChart.getXAxis().setLabelCount(sleepBarEntryTitleList.size());
                barChart.setData(barData);
                barChart.invalidate();
            }
        }
    }

    /**
     * Minutes between a record's start and end timestamps, truncated: 23:10:00 to 23:25:30 gives
     * 15. Any parse failure, including a missing timestamp, returns 0.
     */
    private int getSleepMin(SleepData sleepData) {
        try {
            long deepTime;
            try {
                Date endTime = sdfWithTime.parse(sleepData.getEndTime());
                Date startTime = sdfWithTime.parse(sleepData.getStarttimes());
                long time3 = (endTime.getTime() - startTime.getTime()) / 1000 / 60;
                deepTime = time3;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            return (int) deepTime;
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Returns the records of the night that ends on calendar's date: from 21:00:00 the previous
     * day to 09:00:00 that day, in the default time zone. Records are looked up by the device
     * address from preferences (SHOWMAC when it is non-empty, otherwise MAC) and by a date column
     * equal to either of the two days.
     */
    public static List<SleepData> getOneDayData(Context context, DBHelper db, Calendar calendar) {
        String band_mac;
        List<SleepData> resultList = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date dTime = new Date(calendar.getTimeInMillis());
        dTime.setHours(9);
        dTime.setMinutes(0);
        dTime.setSeconds(0);

        // 12 hours before 09:00 is 21:00 on the previous day; the two dates formatted from these
        // times are the query's date keys.
        Date dTime2 = new Date(dTime.getTime() - 12 * 60 * 60 * 1000);
        if (db == null) {
            db = DBHelper.getInstance(context);
        }
        band_mac = SharedPreUtil.readPre(context, "USER", "SHOWMAC").equals("") ? SharedPreUtil.readPre(context, "USER", "MAC") : SharedPreUtil.readPre(context, "USER", "SHOWMAC");

        // Ordered by id, so "first" in the leading-awake rule below means the lowest id.
        List<SleepData> alist = db.getSleepDao().queryBuilder()
                .where(SleepDataDao.Properties.Mac.eq(band_mac))
                .where(SleepDataDao.Properties.Date.in(sdfWithoutTime.format(dTime2), sdfWithoutTime.format(dTime))) // 查询昨天和今天的睡眠数据
                .orderAsc(SleepDataDao.Properties.Id)
                .build().list();

        // The try wraps the whole loop, so a single parse failure stops it: records already
        // collected are returned and the rest are dropped.
        try {
            try {
                for (SleepData sleepData : alist) {
                    // Each record is copied before its start time may be rewritten, so the
                    // entities returned by the query stay unchanged.
                    SleepData sleepData2 = new SleepData(sleepData.getId(), sleepData.getMac(), sleepData.getMid(), sleepData.getStarttimes(), sleepData.getEndTime(), sleepData.getSleepmillisecond(), sleepData.getDate(), sleepData.getDeepsleep(), sleepData.getLightsleep(), sleepData.getAutosleep(), sleepData.getSleeptype());
                    // Awake records are dropped until a non-awake record has been kept, so the
                    // result never starts with an awake period.
                    if (!resultList.isEmpty() || !sleepData.getSleeptype().equals("0")) {
                        // Records that end before 21:00 or start after 09:00 lie outside the night
                        // and are skipped; any overlap keeps the record.
                        if (sdfWithTime.parse(sleepData2.getEndTime()).before(dTime2) || sdfWithTime.parse(sleepData2.getStarttimes()).after(dTime)) {
                            continue;
                        }
                        Date startTime = sdfWithTime.parse(sleepData2.getStarttimes());
                        // A record that began before 21:00 is clipped to start at 21:00:00 on its
                        // own start date; its end time and millisecond value stay as they are.
                        if (startTime.before(dTime2)) {
                            sleepData2.setStarttimes(sdfWithoutTime.format(startTime) + " 21:00:00");
                        }
                        resultList.add(sleepData2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
        }
        return resultList;
    }

}
