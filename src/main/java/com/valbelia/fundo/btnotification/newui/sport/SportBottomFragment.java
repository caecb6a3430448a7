/*
 * Shows the lower half of a workout detail screen for a GpsPointDetailData record read from the
 * host activity's intent: average and maximum heart rate, a heart-rate line chart, a five-zone
 * time-in-zone breakdown and a list of split paces. onCreate reads the record and the metric
 * preference. onCreateView then calls initData, which parses the '&'-separated heart-rate and pace
 * strings into fields, before initView, which binds views, sizes the chart axes and fills the
 * adapters from those fields. Heart samples become HeartRateInfo objects, then chart Entries with
 * x offsets in seconds, and separately per-zone second totals rounded to minutes.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NumberUtils;
import com.obvelio.utils.PaceUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.view.HeartRateDistributeView;
import com.valbelia.fundo.view.NoScrollGridView;
import com.valbelia.fundo.view.NoScrollListView;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SportBottomFragment extends MyLazyFragment {
    NoScrollGridView gvHeartDistribute;
    NoScrollListView lvPace;
    /**
     * True when the USER/METRIC preference equals "YES", which is also its default; it only picks
     * the kilometre or mile label for the pace unit.
     */
    boolean isMetric;
    TextView tvPeisuUnit;
    SportHeartDistributeAdapter heartDistributeAdapter;
    SportSpeedAdapter sportPaceAdapter;
    HeartRateDistributeView heartRateDistributeView;
    GpsPointDetailData gpsPointDetailData;
    List<HeartDistributeBean> distributeBeans;
    List<SpeedBean> speedBeans;
    /**
     * Split paces in seconds parsed from arrTotalSpeed; it stays empty when only an average can be
     * derived, and an empty list hides the pace list view.
     */
    List<Long> paceList;
    /**
     * Pace figures in seconds per distance unit; -1 means initPaceData could not derive them, and
     * the pace adapter receives max and min as they stand.
     */
    long minPace = -1;
    long maxPace = -1;
    long avgPace = -1;
    TextView tvAvgHeartRate, tvMaxHeartRate, tvNoPaceData, tvNoHeartData;
    LineChart chartHeart;
    LinearLayout llHeartRate;
    //用于心率折线图
    List<Entry> showNormalHeartData;
    /**
     * Datasets handed to LineData; index 0 is the heart-rate line, whose values are
     * showNormalHeartData.
     */
    List<ILineDataSet> heartDataSets;
    /**
     * -1 marks a value absent from the record; initHeartRateData then derives it from the samples.
     */
    private int maxHeart = -1, minHeart = -1, avgHeart = -1;
    /**
     * Samples as parsed, sorted by timestamp; the average and the zone distribution read this
     * list, so inserted max or min points never affect them.
     */
    private List<HeartRateInfo> heartListOrigin = new ArrayList<>();
    /**
     * Chart list: the same HeartRateInfo objects as heartListOrigin plus any point inserted for
     * the record's max or min, kept in timestamp order.
     */
    private List<HeartRateInfo> heartListToShow = new ArrayList<>();
    /**
     * Chart x-axis maximum in seconds from the start; stays 0 when fewer than two samples exist.
     */
    private int heartRateXAxisMaxToShow;
    long mSportDuration; // unit: second
    /**
     * Workout start in epoch seconds, from getStartTime() milliseconds divided by 1000; 0 when no
     * record is present.
     */
    long mSportTimestamp;

    public static SportBottomFragment newInstance() {
        return new SportBottomFragment();
    }

    /**
     * The record arrives as the "Vo" intent extra; without it gpsPointDetailData stays null, every
     * init method returns early and the screen shows its no-data states. getActivity() is
     * dereferenced unconditionally, so the fragment must be attached here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getIntent() != null) {
            gpsPointDetailData = (GpsPointDetailData) getActivity().getIntent().getSerializableExtra("Vo");
        }
        isMetric = "YES".equals(SharedPreUtil.getParam(getActivity(), "USER", "METRIC", "YES"));
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        setContentView(R.layout.fragment_sport_bottom);

        // initData must run before initView: the view step reads paceList, the heart min/max/avg,
        // the chart entries and the x-axis maximum that the data step computes.
        initData();
        initView();
        initEvent();
    }


    private void initData() {
        distributeBeans = new ArrayList<>();
        speedBeans = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            SpeedBean bean = new SpeedBean();
            bean.speed = 100f;
            speedBeans.add(bean);
        }
        if (heartDataSets == null) {
            heartDataSets = new ArrayList<>();
        }
        if (showNormalHeartData == null) {
            showNormalHeartData = new ArrayList<>();
        }

        // Start time and duration must be set before initHeartRateData, because synthetic sample
        // timestamps, chart x offsets and zone intervals are all measured from mSportTimestamp and
        // mSportDuration.
        if (gpsPointDetailData != null) {
            mSportTimestamp = gpsPointDetailData.getStartTime().getTime()/1000;
            mSportDuration = NumberUtils.parseLong(gpsPointDetailData.getDuration());
        }

        initHeartRateData();
        initPaceData();
    }

    private void initView() {
        tvAvgHeartRate = (TextView) findViewById(R.id.tv_avg_heart_rate);
        tvMaxHeartRate = (TextView) findViewById(R.id.tv_max_heart_rate);
        tvNoPaceData = (TextView) findViewById(R.id.tv_no_pace_data);
        tvNoHeartData = (TextView) findViewById(R.id.tv_no_heart_data);
        tvPeisuUnit = (TextView) findViewById(R.id.tv_peisu_unit);
        chartHeart = (LineChart) findViewById(R.id.chart_heart);
        llHeartRate = (LinearLayout) findViewById(R.id.ll_heart_rate);
        heartRateDistributeView = (HeartRateDistributeView) findViewById(R.id.heart_rate_distribute_view);
        gvHeartDistribute = (NoScrollGridView) findViewById(R.id.gv_distribute);
        lvPace = (NoScrollListView) findViewById(R.id.lv_pace);

        // The grid adapter gets the still-empty distributeBeans list; getHeartDistributeData fills
        // it at the end of this method.
        heartDistributeAdapter = new SportHeartDistributeAdapter(getActivity(), distributeBeans);
        gvHeartDistribute.setAdapter(heartDistributeAdapter);

        // The adapter receives the pace list with max before min; when no record exists paceList
        // is empty and both are -1.
        sportPaceAdapter = new SportSpeedAdapter(getActivity(), paceList, maxPace, minPace);
        lvPace.setAdapter(sportPaceAdapter);
        if(isMetric){
            tvPeisuUnit.setText(getResources().getString(R.string.kilometer));
        }else{
            tvPeisuUnit.setText(getResources().getString(R.string.unit_mi));
        }

        // Only a positive average is printed; 0 (no non-zero sample) and -1 (unknown) both show
        // the no_value string.
        if(avgHeart>0){
            tvAvgHeartRate.setText(Utils.setformat(0,avgHeart));
        }else{
            tvAvgHeartRate.setText(getResources().getString(R.string.no_value));
        }

        if(maxHeart>0) {
            tvMaxHeartRate.setText(Utils.setformat(0,maxHeart));
        }else{
            tvMaxHeartRate.setText(getResources().getString(R.string.no_value));
        }

        if(paceList!=null && paceList.size()>0){
            lvPace.setVisibility(View.VISIBLE);
            tvNoPaceData.setVisibility(View.INVISIBLE);
        }else{
            lvPace.setVisibility(View.INVISIBLE);
            tvNoPaceData.setVisibility(View.VISIBLE);
        }


        // setHeartChart sets default axes (x 0 to 15, y -20 to 60); the lines below replace them
        // with ranges derived from the data.
        setHeartChart();
        XAxis xl = chartHeart.getXAxis();
        // The x axis spans seconds from the start, e.g. 0 to 1800 for a 30-minute workout; the
        // formatter in setHeartChart prints a label only at whole minutes.
        xl.setLabelCount(heartRateXAxisMaxToShow);
        xl.setAxisMinimum(0);
        xl.setAxisMaximum(heartRateXAxisMaxToShow);

        YAxis y = chartHeart.getAxisLeft();
        // Covers an unknown maximum (-1) and low maxima with a fixed -20 to 60 range.
        if(maxHeart<60){
            y.setAxisMinimum(-20);
            y.setAxisMaximum(60);
        }else{
            y.setAxisMinimum(-20);
            // Float division gives 20 bpm of headroom above the maximum rather than a rounded
            // step: maxHeart 150 gives (7.5 + 1) * 20 = 170, maxHeart 160 gives 180. The -20 floor
            // leaves a band below zero whose labels the formatter blanks.
            y.setAxisMaximum((maxHeart/20f + 1)*20);
        }

        // One dataset; on this first call the chart has no data yet, so setHeartChartData takes
        // its creation branch.
        setHeartChartData(1);
        chartHeart.invalidate();

        // Must follow the adapter creation above, because getHeartDistributeData calls setDatas on
        // heartDistributeAdapter.
        getHeartDistributeData();
        refreshHeartRateUI();
    }

    private void refreshHeartRateUI() {
        // heartListToShow is empty when the record has no samples; with a single sample the
        // container still shows, but the chart holds no entries because getHeartChartData needs at
        // least two.
        if (heartListToShow.isEmpty()) {
            llHeartRate.setVisibility(View.INVISIBLE);
            tvNoHeartData.setVisibility(View.VISIBLE);
        } else {
            llHeartRate.setVisibility(View.VISIBLE);
            tvNoHeartData.setVisibility(View.INVISIBLE);
        }
    }

    private void initPaceData() {
        // Always a fresh list, even without a record, so the size check in initView never sees
        // null.
        paceList = new ArrayList<>();
        if (gpsPointDetailData == null) {
            return;
        }
        String arrTotalSpeed = gpsPointDetailData.getArrTotalSpeed();
        // An empty string or "0" means no split data; a single average pace is derived instead and
        // paceList stays empty.
        if(TextUtils.isEmpty(arrTotalSpeed) || arrTotalSpeed.equals("0")){
            //通过距离和时长，计算出配速
            double distance =  gpsPointDetailData.getDistance();
            //单位是m
            if (distance > 0.001) {
                // Seconds per kilometre from total seconds over kilometres: 1800 s over 5000 m
                // gives 1800 / 5 = 360. The distance guard above prevents division by zero, and
                // the duration must be a plain integer string here since Long.parseLong throws
                // otherwise.
                long avg_pace_sec = (long) (Long.parseLong(gpsPointDetailData.getDuration()) / (distance / 1000));
                // With only an average known, min, max and average share one value.
                minPace = maxPace = avgPace = avg_pace_sec;
            }
        }else{
            // Any segment containing '-' is skipped, so skipped splits shorten the list rather
            // than leaving gaps.
            String[] speedArray = arrTotalSpeed.split("&");

            for (String speed : speedArray) {
                if(speed.contains("-")){
                    continue;
                }
                long pace_sec = PaceUtils.string2Seconds(speed);
                paceList.add(pace_sec);
            }

            if (paceList.size() > 0) {
                minPace = Collections.min(paceList);
                maxPace = Collections.max(paceList);
                long paceSum = 0;
                for(long pace:paceList){
                    paceSum += pace;
                }
                // Integer division truncates: splits of 300, 310 and 325 give 935 / 3 = 311.
                avgPace = paceSum/paceList.size();
            }
        }
    }

    //初始化数据
    private void initHeartRateData() {
        //  [心率]相关数据
        if (gpsPointDetailData == null) {
            return;
        }
        // Missing or unparsable record values become -1, which the code below treats as "derive
        // from samples".
        maxHeart = NumberUtils.parseInt(gpsPointDetailData.getMaxHeart(), -1);
        minHeart = NumberUtils.parseInt(gpsPointDetailData.getMinHeart(), -1);
        avgHeart = NumberUtils.parseInt(gpsPointDetailData.getAvgHeart(), -1);

        String arrheartRate = gpsPointDetailData.getArrheartRate();
        if (!TextUtils.isEmpty(arrheartRate)) {
            // "0" means no samples; returning here also skips getHeartChartData, leaving the chart
            // empty.
            if (arrheartRate.equals("0")) {
                return;
            }
            String[] heartRateArray = arrheartRate.split("&");
            String[] heartTimeStampArray = null;
            if (heartRateArray.length > 0) {
                // Timestamps are a parallel '&'-separated list; if its count differs from the rate
                // count it is discarded and timestamps are synthesised. getArrHeartTimestamp must
                // not return null here.
                heartTimeStampArray = gpsPointDetailData.getArrHeartTimestamp().split("&");
                if (heartTimeStampArray.length != heartRateArray.length) {
                    heartTimeStampArray = null;
                }
            }

            // Synthetic timestamps space samples evenly and place the first one interval after the
            // start: 600 s with 10 samples gives an interval of 60, so samples land at start+60,
            // start+120 and so on up to start+600.
            long tmpTimeInterval = mSportDuration / heartRateArray.length;
            for (int i = 0; i < heartRateArray.length; i++) {
                int tmpHeartRate = NumberUtils.parseInt(heartRateArray[i]);
                long tmpTimestamp = mSportTimestamp + tmpTimeInterval+ tmpTimeInterval * i;
                if (heartTimeStampArray != null) {
                    // A single unparsable timestamp falls back to its synthetic value rather than
                    // dropping the sample.
                    tmpTimestamp = NumberUtils.parseLong(heartTimeStampArray[i],tmpTimestamp);
                }
                heartListOrigin.add(new HeartRateInfo(tmpHeartRate, tmpTimestamp));
            }
            // Timestamp order is required by the binary searches below and by the offset walk in
            // getHeartChartData.
            Collections.sort(heartListOrigin, (o1, o2) -> (int) (o1.timestamp - o2.timestamp));

            // One pass finds the highest sample, the lowest sample (zeros included) and the lowest
            // positive sample.
            HeartRateInfo maxHeartRateInfo = null, minHeartRateInfo = null, minZeroHeartRateInfo = null;
            for (HeartRateInfo tmpHeartRateInfo : heartListOrigin) {
                if (maxHeartRateInfo == null || tmpHeartRateInfo.heartRate > maxHeartRateInfo.heartRate) {
                    maxHeartRateInfo = tmpHeartRateInfo;
                }
                if (minHeartRateInfo == null || tmpHeartRateInfo.heartRate < minHeartRateInfo.heartRate) {
                    minHeartRateInfo = tmpHeartRateInfo;
                }
                if (tmpHeartRateInfo.heartRate > 0 && (minZeroHeartRateInfo == null || tmpHeartRateInfo.heartRate < minZeroHeartRateInfo.heartRate)) {
                    minZeroHeartRateInfo = tmpHeartRateInfo;
                }
            }
            // Both lists hold the same objects, so xAxis values set later on chart points are
            // visible through heartListOrigin too.
            heartListToShow.addAll(heartListOrigin);
            if (maxHeart < 0) {
                if (maxHeartRateInfo != null) {
                    maxHeart = maxHeartRateInfo.heartRate;
                }
            } else if (maxHeartRateInfo != null && maxHeartRateInfo.heartRate != maxHeart) {
                long tmpTime = NumberUtils.parseLong(gpsPointDetailData.getMaxHeartTimeSec(), -1L);
                if (tmpTime > 0) {
                    maxHeartRateInfo = new HeartRateInfo(maxHeart, tmpTime);
                } else {
                    maxHeartRateInfo = new HeartRateInfo(maxHeart, maxHeartRateInfo.timestamp);
                }
                // Binary search on timestamp keeps the order: an exact timestamp match is
                // replaced, otherwise -i - 1 is the insertion point that keeps the list sorted.
                int i = Collections.binarySearch(heartListToShow, maxHeartRateInfo, (o1, o2) -> (int) (o1.timestamp - o2.timestamp));
                if (i < 0) {
                    heartListToShow.add(-i - 1, maxHeartRateInfo);
                } else {
                    heartListToShow.set(i, maxHeartRateInfo);
                }
            }
            // An unknown minimum falls back to the lowest sample, which may be 0.
            if (minHeart < 0) {
                if (minHeartRateInfo != null) {
                    minHeart = minHeartRateInfo.heartRate;
                }
            } else {
                long tmpTime = NumberUtils.parseLong(gpsPointDetailData.getMinHeartTimeSec(), -1L);
                // If the record minimum is 0 and no sample is 0, a 0 point is added; in the next
                // branch a record minimum that differs from the lowest positive sample is added,
                // e.g. a record of 58 against samples bottoming at 62 adds a 58 point at
                // MinHeartTimeSec or at the 62 sample's time.
                if (minHeart == 0 && minHeartRateInfo != null && minHeartRateInfo.heartRate != minHeart) {
                    if (tmpTime > 0) {
                        minHeartRateInfo = new HeartRateInfo(minHeart, tmpTime);
                    } else {
                        minHeartRateInfo = new HeartRateInfo(minHeart, minHeartRateInfo.timestamp);
                    }
                } else if (minZeroHeartRateInfo != null && minZeroHeartRateInfo.heartRate != minHeart) {
                    if (tmpTime > 0) {
                        minHeartRateInfo = new HeartRateInfo(minHeart, tmpTime);
                    } else {
                        minHeartRateInfo = new HeartRateInfo(minHeart, minZeroHeartRateInfo.timestamp);
                    }
                } else {
                    // Null means the samples already agree with the record, so nothing is
                    // inserted.
                    minHeartRateInfo = null;
                }
                if (minHeartRateInfo != null) {
                    int i = Collections.binarySearch(heartListToShow, minHeartRateInfo,
                            (o1, o2) -> (int) (o1.timestamp - o2.timestamp));
                    if (i < 0) {
                        heartListToShow.add(-i - 1, minHeartRateInfo);
                    } else {
                        heartListToShow.set(i, minHeartRateInfo);
                    }
                }
            }
            // Only positive samples count and the result truncates: samples of 0, 120 and 131 give
            // 251 / 2 = 125. With no positive sample the average is 0, which initView shows as
            // no_value.
            if (avgHeart < 0) {
                long heartTotal = 0;
                int count = 0;
                for (HeartRateInfo heartRateInfo : heartListOrigin) {
                    if (heartRateInfo.heartRate > 0) {
                        heartTotal += heartRateInfo.heartRate;
                        count++;
                    }
                }
                if (count == 0) {
                    avgHeart = 0;
                } else {
                    avgHeart = (int) (heartTotal / count);
                }
            }
        }

        // Also reached when the rate string is empty; getHeartChartData then finds an empty list
        // and returns.
        getHeartChartData();
    }

    private void getHeartChartData() {
        // With fewer than two points showNormalHeartData stays empty and heartRateXAxisMaxToShow
        // stays 0.
        if (heartListToShow.size() < 2) {
            //两个数据点才能输出
            return;
        }
        // Average gap, used for points whose timestamp does not lie after the base time.
        long tmpTimeInterval = mSportDuration / heartListToShow.size();
        // Offsets are measured from the start time; without one (0) the base is five seconds
        // before the first sample, so that sample sits at x = 5.
        long currentTmp = mSportTimestamp > 0 ? mSportTimestamp :  heartListToShow.get(0).timestamp - 5;
        long xAxis = 0;
        for (HeartRateInfo heartRateInfo : heartListToShow) {
            long offset = heartRateInfo.timestamp - currentTmp;
            // A point at or before the base advances the previous x by the average gap instead:
            // with base 1000, points at 990, 1060 and 1120, and a 180 s duration over 3 points, x
            // runs 60, 60, 120.
            if (offset <= 0) {
                // no usable timestamp: advance by the average interval
                xAxis = xAxis + tmpTimeInterval;
            } else {
                xAxis = offset;
            }
            heartRateInfo.xAxis = (int) xAxis;
        }
        // The last point has the largest timestamp, so its x is the furthest offset.
        xAxis = heartListToShow.get(heartListToShow.size() - 1).xAxis;

        // Rounds the duration up to a multiple of 30 seconds: 1801 gives (1830 / 30) * 30 = 1830,
        // while 1800 stays 1800.
        heartRateXAxisMaxToShow = (int) (((mSportDuration + 29) / 30) * 30);
        // Widens the axis when the last point lies beyond the rounded duration.
        heartRateXAxisMaxToShow = heartRateXAxisMaxToShow < xAxis ? (int) xAxis : heartRateXAxisMaxToShow;

        for (int i = 0; i < heartListToShow.size(); i++) {
            HeartRateInfo heartRateInfo = heartListToShow.get(i);
            // Zero readings get no entry, so the line joins their neighbours directly.
            if (heartRateInfo.heartRate > 0) {
                Entry entry = new Entry();
                entry.setX(heartRateInfo.xAxis);
                entry.setY(heartRateInfo.heartRate);
                showNormalHeartData.add(entry);
            }
        }
    }

    /**
     * 求最大公约数
     */
    private long calcGCD(List<Long> x) {
        // Folds NumberUtils.calcGCD over the list pairwise, left to right; the list must be
        // non-empty, since get(0) throws on an empty one.
        long divisor = x.get(0);
        for (int i = 1; i < x.size(); i++) {
            divisor = NumberUtils.calcGCD(divisor, x.get(i));
        }
        return divisor;
    }


    private void setHeartChart() {
        // An empty no-data text keeps the chart blank when it has no entries; the tv_no_heart_data
        // view carries that message instead.
        chartHeart.setNoDataText("");
        chartHeart.setNoDataTextColor(getResources().getColor(R.color.device_status_text_color));
        chartHeart.setBackgroundColor(getResources().getColor(R.color.transparent));
        // no description text
        chartHeart.getDescription().setEnabled(false);
        // Touch, drag and zoom are all off, so the chart is display-only.
        chartHeart.setTouchEnabled(false);
        chartHeart.setDragEnabled(false);
        chartHeart.setScaleEnabled(false);
        chartHeart.setPinchZoom(false);
        chartHeart.setDrawGridBackground(false);
        chartHeart.setMaxHighlightDistance(300);

        XAxis xl = chartHeart.getXAxis();
        // These x limits are placeholders that initView replaces once the data range is known.
        xl.setLabelCount(16);
        xl.setAxisMinimum(0);
        xl.setAxisMaximum(15);
        xl.setTextColor(getResources().getColor(R.color.home_table_text_color));
        xl.setAxisLineColor(getResources().getColor(R.color.sub_text_color));
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        xl.setDrawLabels(true);
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                String xLabel = "";
                int valueInt = (int) value;
                // X values are seconds, and only whole minutes get a label: 120 prints "2", 90
                // prints "".
                if (valueInt % 60 == 0) {
                    xLabel = String.valueOf(valueInt / 60);
                }
                Log.v("HeartReport", "x value=" + value + ", label=" + xLabel);
                return xLabel;
            }
        });

        YAxis y = chartHeart.getAxisLeft();
        // With six labels the count exceeds 4, so the formatter below prints only multiples of 20.
        y.setLabelCount(6, false);
        y.setTextColor(getResources().getColor(R.color.home_table_text_color));
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        y.setAxisLineColor(getResources().getColor(R.color.sub_text_color));
        y.setGridColor(getResources().getColor(R.color.home_table_text_color));
        y.setDrawGridLines(true);
        y.setDrawAxisLine(false);
        y.setAxisMinimum(-20);
        y.setAxisMaximum(60);
        y.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Log.d("HeartReport", "value=" + value);
                // The band below zero, created by the -20 minimum, gets no labels.
                if (value <= 0f) {
                    return "";
                }
                // Rounding first keeps float noise from hiding a label: 79.99 becomes 80 and
                // passes the multiple-of-20 test.
                int valueInt = Math.round(value);
                if (y.getLabelCount() > 4) {
                    return valueInt % 20 == 0 ? String.valueOf(valueInt) : "";
                } else {
                    return String.valueOf(valueInt);
                }
            }
        });


        YAxis y1 = chartHeart.getAxisRight();
        y1.setEnabled(false);

        Legend l = chartHeart.getLegend();
        l.setEnabled(false);
    }

    private void setHeartChartData(int type) {
        // type is the number of datasets, and only index 0 gets a LineDataSet built, so callers
        // pass 1. When the chart already holds data, the existing set takes the current entries
        // and the chart recomputes instead of being rebuilt.
        if (chartHeart.getData() != null &&
                chartHeart.getData().getDataSetCount() >= type) {
            for (int i = 0; i < type; i++) {
                LineDataSet set = (LineDataSet) heartDataSets.get(i);
                if (set != null) {
                    if (i == 0) {
                        set.setValues(showNormalHeartData);
                    }
                    set.setDrawCircles(false);
                    List values = set.getValues();
                    // Circles are drawn only for a set of 0 or 1 point, so a lone reading stays
                    // visible without a line.
                    if (values != null && values.size() <= 1) {
                        set.setDrawCircles(true);
                    }
                }
            }
            chartHeart.getData().notifyDataChanged();
            chartHeart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            for (int i = 0; i < type; i++) {
                LineDataSet set = null;
                if (i == 0) {
                    set = new LineDataSet(showNormalHeartData, "normal heart");
                    set.setColor(getResources().getColor(R.color.home_heart_text_color));
                    set.setCircleColor(getResources().getColor(R.color.home_heart_text_color));
                }
                // Horizontal bezier smooths the line between points with intensity 0.2.
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setCubicIntensity(0.2f);
                set.setDrawFilled(false);
                set.setDrawCircles(false);
                List values = set.getValues();
                if (values != null && values.size() <= 1) {
                    set.setDrawCircles(true);
                }
                set.setLineWidth(1f);
                set.setCircleRadius(1f);
                //点击后，高亮显示需要设置的颜色
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setFillColor(Color.WHITE);
                set.setFillAlpha(100);
                // setColors replaces the color list set through setColor above, so the line colors
                // come from these five distribute colors.
                set.setColors(getResources().getColor(R.color.distribute_color_1),
                        getResources().getColor(R.color.distribute_color_2),
                        getResources().getColor(R.color.distribute_color_3),
                        getResources().getColor(R.color.distribute_color_4),
                        getResources().getColor(R.color.distribute_color_5));
                set.setDrawVerticalHighlightIndicator(false);
                set.setDrawHorizontalHighlightIndicator(false);
                // If filling were turned on, the fill would reach down to the left axis minimum,
                // which is -20 with the ranges set in initView.
                set.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return chartHeart.getAxisLeft().getAxisMinimum();
                    }
                });

                heartDataSets.add(set);
            }


            // create a data object with the data sets
            LineData data = new LineData(heartDataSets);
            data.setValueTextSize(9f);
            // Point values are not printed on the chart.
            data.setDrawValues(false);
            // set data
            chartHeart.setData(data);
        }

    }

    private void getHeartDistributeData() {
        // Cursor holding the previous positive sample's timestamp, starting at the workout start.
        long oneMinuteRateTotal = mSportTimestamp;
        int A = 0;

        int B = 0, C = 0, D = 0, E = 0;


        // Each positive sample credits the seconds since the previous positive sample to its own
        // zone; zero samples are skipped, so their time goes to the next positive one. For
        // example, start 1000 and samples (1060, 110), (1120, 150), (1180, 0), (1240, 130) give A
        // 60, C 60 and B 120.
        for (int j = 0; j < heartListOrigin.size(); j++) {
            HeartRateInfo heartRateInfo = heartListOrigin.get(j);
            if (heartRateInfo.heartRate > 0) {
                long tmpTimeInterval = heartRateInfo.timestamp - oneMinuteRateTotal;
                oneMinuteRateTotal = heartRateInfo.timestamp;

                // Zones: up to 120, 121 to 140, 141 to 160, 161 to 180 and above 180 bpm.
                if (heartRateInfo.heartRate <= 120) {
                    A += tmpTimeInterval;
                } else if (heartRateInfo.heartRate <= 140) {
                    B += tmpTimeInterval;
                } else if (heartRateInfo.heartRate <= 160) {
                    C += tmpTimeInterval;
                } else if (heartRateInfo.heartRate <= 180) {
                    D += tmpTimeInterval;
                } else {
                    E += tmpTimeInterval;
                }
            }
        }
        // A negative total, possible when a timestamp precedes the cursor, is replaced by the
        // duration minus the other four: a duration of 600 with A -30, B 200, C 100, D and E 0
        // gives A 300.
        if (A < 0) {
            A = (int) (mSportDuration - B - C - D - E);
        }
        if (B < 0) {
            B = (int) (mSportDuration - A - C - D - E);
        }
        if (C < 0) {
            C = (int) (mSportDuration - A - B - D - E);
        }
        if (D < 0) {
            D = (int) (mSportDuration - A - B - C - E);
        }
        if (E < 0) {
            E = (int) (mSportDuration - A - B - C - D);
        }

        // Seconds round to the nearest minute: 90 gives 2, 89 gives 1.
        int Amin = Math.round(A * 1.0f / 60);
        int Bmin = Math.round(B * 1.0f / 60);
        int Cmin = Math.round(C * 1.0f / 60);
        int Dmin = Math.round(D * 1.0f / 60);
        int Emin = Math.round(E * 1.0f / 60);

        // The bar view and the grid get the same five minute counts, in zone order.
        heartRateDistributeView.setValue(new int[]{Amin, Bmin, Cmin, Dmin, Emin});
        //[0-120] [120-140] [140-160] [160-180] [180-...]
        if (distributeBeans != null) {
            // Cleared first so the list holds five beans, one per zone; their name field is left
            // unset.
            distributeBeans.clear();
            HeartDistributeBean heartDistributeBeanA = new HeartDistributeBean();
            heartDistributeBeanA.minute = Amin;

            HeartDistributeBean heartDistributeBeanB = new HeartDistributeBean();
            heartDistributeBeanB.minute = Bmin;

            HeartDistributeBean heartDistributeBeanC = new HeartDistributeBean();
            heartDistributeBeanC.minute = Cmin;

            HeartDistributeBean heartDistributeBeanD = new HeartDistributeBean();
            heartDistributeBeanD.minute = Dmin;

            HeartDistributeBean heartDistributeBeanE = new HeartDistributeBean();
            heartDistributeBeanE.minute = Emin;

            distributeBeans.add(heartDistributeBeanA);
            distributeBeans.add(heartDistributeBeanB);
            distributeBeans.add(heartDistributeBeanC);
            distributeBeans.add(heartDistributeBeanD);
            distributeBeans.add(heartDistributeBeanE);
            heartDistributeAdapter.setDatas(distributeBeans);
            heartDistributeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * One heart-rate sample: bpm, an epoch-second timestamp (real or synthetic) and its x offset
     * in seconds, which getHeartChartData fills.
     */
    private class HeartRateInfo {
        final int heartRate;
        final long timestamp;
        int xAxis;

        HeartRateInfo(int heartRate, long timestamp) {
            this.heartRate = heartRate;
            this.timestamp = timestamp;
        }
    }

    /**
     * Registers nothing; onCreateView still calls it after initView.
     */
    private void initEvent() {


    }
}
