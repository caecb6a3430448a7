/*
 * Shows the stress report for the paired device over a chosen day, week, month or year range: a
 * column chart of stress values, a four-band pie chart, and recent, highest, lowest and average
 * figures. Each range change, from the lazy load or a date arrow, calls startQueryData. On an IO
 * thread it reads Stress rows through queryStressDataDB and condenses them into a new
 * StressReportEntity with dealStressData. It then hands the entity to refreshUI on the main
 * thread, which runs updateChart before refreshContent. The string mDataType picks the branch in
 * each of these steps, and dealStressData also reads the SelectDateView range while off the main
 * thread.
 */
package com.valbelia.fundo.btnotification.newui2.stress;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.fundo.view.SleepColumnViewUI2;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.StressDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Views are looked up in initView, so onCreateViewLazy has to run before lazyLoadData or any query
 * touches selectDateView or the charts.
 */
public class StressFragmentUI2Modify extends MyLazyFragment {

    private static final String TAG = StressFragmentUI2Modify.class.getSimpleName();

    /**
     * 显示内容动画的消息
     */
    private static final int MSG_SHOW_CONTENT = 10;


    /**
     * Y轴显示的最小值.
     */
    private static final int MIN_VALUE_Y = 0;

    /**
     * Y轴显示的最大值.
     */
    private static final int MAX_VALUE_Y = 100;

    /**
     * 高等压力值.
     */
    private static final int HIGH_VALUE = 80;

    /**
     * 中等压力值.
     */
    private static final int MIDDLE_VALUE = 60;

    /**
     * 正常压力值.
     */
    private static final int NORMAL_VALUE = 30;

    /**
     * 日Ｘ轴刻度数.
     */
    private static final int DEFAULT_DAY_X_MAX_VALUE = 48;

    /**
     * 周Ｘ轴刻度数.
     */
    private static final int DEFAULT_WEEK_X_MAX_VALUE = 7;

    /**
     * 年Ｘ轴刻度数.
     */
    private static final int DEFAULT_YEAR_X_MAX_VALUE = 12;

    /**
     * Device address read in initData; every query filters rows on it, so only this device's
     * records are shown.
     */
    String mDeviceMac;
    /**
     * View type code from the "TYPE_DATA" argument. Judging by the label lists and axis sizes each
     * branch uses, "0" is day, "1" week, "2" month and "3" year. Any other value, null included,
     * matches no branch, so no chart data is set and dealStressData leaves every figure at its
     * reset value.
     */
    String mDataType;
    /**
     * Created once in initData from the application-wide instance; queryStressDataDB uses it from
     * the IO thread.
     */
    DBHelper mDbHelper = null;
    /**
     * Holds each query subscription; onDestroy clears it so a query finishing after the fragment
     * is gone does not reach refreshUI.
     */
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    LinearLayout llRootContent; //内容显示隐藏动画的视图
    SelectDateView selectDateView; //日期视图
    SleepColumnViewUI2 stressColumnView; //压力趋势视图
    PieChart stressPieChart; //饼状图视图

    TextView tvRecentStress; //最近压力值
    TextView tvHighestStress; //最高压力值
    TextView tvLowestStress; //最低压力值
    TextView tvAvgStress; //平均压力值

    LinearLayout llBottomOne;
    LinearLayout llBottomTwo;
    LinearLayout llBottomThree;

    TextView tvNoData;//无数据
    TextView tvNoPercentData;//饼状图无数据

    TextView tvHighPercent;//高压力百分比
    TextView tvMiddlePercent;//中等压力百分比
    TextView tvNormalPercent;//正常压力百分比
    TextView tvRelaxPercent;//放松百分比

    /**
     * Set by lazyLoadData and reset by the handler, so the content animation runs once per lazy
     * load even if more MSG_SHOW_CONTENT messages arrive.
     */
    boolean mIsNeedShowAnimation;

    /**
     * Attaches no arguments, so mDataType stays null unless the caller sets a "TYPE_DATA" argument
     * on the fragment before onCreate.
     */
    public static StressFragmentUI2Modify newInstance() {
        StressFragmentUI2Modify fragment = new StressFragmentUI2Modify();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDataType = bundle.getString("TYPE_DATA");
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // initData runs first so mDbHelper and mDeviceMac are ready for the later query; initView
        // must precede initEvent because the listener is set on the selectDateView found there.
        setContentView(R.layout.ui2_fragment_stress);
        initData();
        initView();
        initEvent();
    }


    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
        // Armed before the message is sent, and the handler checks and clears it. With zero delay
        // the message still passes through the main looper queue, so the animation starts after
        // this method returns, while the query for the current SelectDateView range runs on an IO
        // thread.
        mIsNeedShowAnimation = true;
        //发送动画
        sendEmptyMessageDelayed(MSG_SHOW_CONTENT, 0);
        //请求数据
        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }

    private void initData() {
        // The null check keeps an existing helper if the view is recreated; the device address, by
        // contrast, is re-read on every view creation.
        if (mDbHelper == null) {
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
        mDeviceMac = SharedPreUtil.getDeviceAddress(getContext());
    }

    /**
     * 初始化视图.
     */
    private void initView() {
        llRootContent = (LinearLayout) findViewById(R.id.ll_root_content);
        selectDateView = (SelectDateView) findViewById(R.id.select_date_view);
        stressColumnView = (SleepColumnViewUI2) findViewById(R.id.chart_stress_report);
        stressPieChart = (PieChart) findViewById(R.id.stress_pie_chart);
        tvRecentStress = (TextView) findViewById(R.id.tv_recent_stress);
        tvHighestStress = (TextView) findViewById(R.id.tv_highest_stress);
        tvLowestStress = (TextView) findViewById(R.id.tv_lowest_stress);
        tvAvgStress = (TextView) findViewById(R.id.tv_avg_stress);
        llBottomOne = (LinearLayout) findViewById(R.id.ll_bottom_one);
        llBottomTwo = (LinearLayout) findViewById(R.id.ll_bottom_two);
        llBottomThree = (LinearLayout) findViewById(R.id.ll_bottom_three);
        tvNoData = (TextView) findViewById(R.id.tv_no_data);
        tvNoPercentData = (TextView) findViewById(R.id.tv_no_percent_data);
        tvHighPercent = (TextView) findViewById(R.id.tv_high_percent);
        tvMiddlePercent = (TextView) findViewById(R.id.tv_middle_percent);
        tvNormalPercent = (TextView) findViewById(R.id.tv_normal_percent);
        tvRelaxPercent = (TextView) findViewById(R.id.tv_relax_percent);
        // Set before prepare, which reads the view's start and end dates to build the first label
        // lists.
        selectDateView.setDataType(mDataType);
        // Theme attribute lookup for the arrow color, with white as the fallback when the theme
        // leaves it unset; the TypedArray is recycled after use.
        TypedArray arrowDrawableA = getActivity().obtainStyledAttributes(new int[]{
                R.attr.style_stress_detail_arrow_color});
        if(null != arrowDrawableA) {
            int resourceId = arrowDrawableA.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(resourceId);
            arrowDrawableA.recycle();
        }
        // The pie chart is configured before prepare because prepare's refreshUI already feeds
        // data to it.
        initPieChart();
        // Draws the empty state at once, so the axes and placeholders show before the first query
        // returns.
        prepare();
    }

    private void prepare() {
        // The entity has no stress rows, so refreshContent takes the no-data path and only these
        // axis labels take effect; dayLabels come from the entity constructor.
        StressReportEntity stressEntity = new StressReportEntity();
        stressEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        stressEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        stressEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());
        refreshUI(stressEntity);
    }


    /**
     * 初始化事件.
     */
    private void initEvent() {
        // Both arrows rerun the query with the range the view passes in; each call adds its own
        // subscription to mCompositeDisposable.
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View v, Calendar startCalendar, Calendar endCalendar) {
                startQueryData(startCalendar, endCalendar);
            }

            @Override
            public void onNextClick(View v, Calendar startCalendar, Calendar endCalendar) {
                startQueryData(startCalendar, endCalendar);
            }
        });
    }


    private void updateChart(StressReportEntity stressEntity) {
        // Each branch pairs the chart points with the label list and x-axis size of its view type,
        // and passes 100 as the y maximum.
        if("0".equals(mDataType)) {
            stressColumnView.setDatas(stressEntity.stressChartDatas, stressEntity.dayLabels, MAX_VALUE_Y, DEFAULT_DAY_X_MAX_VALUE);
        } else if("1".equals(mDataType)) {
            stressColumnView.setDatas(stressEntity.stressChartDatas, stressEntity.weekLabels, MAX_VALUE_Y, DEFAULT_WEEK_X_MAX_VALUE);
        } else if("2".equals(mDataType)) {
            // Month view thins its labels to the first, middle and last day. For a 30-day range,
            // indices 0, 15 and 29 keep their text and the rest are blank; for 31 days the kept
            // ones are 0, 15 and 30.
            List<String> monthLabels = new ArrayList<>();
            if(stressEntity.monthLabels != null) {
                for(int i=0; i<stressEntity.monthLabels.size(); i++) {
                    if(i == 0 || i == (stressEntity.monthLabels.size()/2) || i == stressEntity.monthLabels.size() - 1) {
                        monthLabels.add(stressEntity.monthLabels.get(i));
                    } else {
                        monthLabels.add("");
                    }
                }
            }
            // The x-axis size is the number of days in the range rather than a fixed count, since
            // months differ in length.
            stressColumnView.setDatas(stressEntity.stressChartDatas, monthLabels, MAX_VALUE_Y, stressEntity.monthLabels.size());
        } else if("3".equals(mDataType)) {
            stressColumnView.setDatas(stressEntity.stressChartDatas, stressEntity.yearLabels, MAX_VALUE_Y, DEFAULT_YEAR_X_MAX_VALUE);
        }
        stressColumnView.invalidate();

        // showStressByDataType defaults to true and nothing here sets it false, so the per-period
        // figures are shown; the average comes from the same field on both paths.
        if(stressEntity.showStressByDataType) {
            tvRecentStress.setText(String.valueOf(stressEntity.recentStressByDataType));
            tvHighestStress.setText(String.valueOf(stressEntity.highStressByDataType));
            tvLowestStress.setText(String.valueOf(stressEntity.lowStressByDataType));
            tvAvgStress.setText(String.valueOf(stressEntity.avgStress));
        }else{
            tvRecentStress.setText(String.valueOf(stressEntity.recentStress));
            tvHighestStress.setText(String.valueOf(stressEntity.highStress));
            tvLowestStress.setText(String.valueOf(stressEntity.lowStress));
            tvAvgStress.setText(String.valueOf(stressEntity.avgStress));
        }
        // Each band share is a float from 0 to 100, and all four stay 0 when there are no valid
        // readings. refreshContent later replaces these texts when no rows came back.
        tvHighPercent.setText(Utils.setformat(0,stressEntity.highPercent) + "%");
        tvMiddlePercent.setText(Utils.setformat(0,stressEntity.middlePercent) + "%");
        tvNormalPercent.setText(Utils.setformat(0,stressEntity.normalPercent) + "%");
        tvRelaxPercent.setText(Utils.setformat(0,stressEntity.relaxPercent) + "%");

        setPieData(stressEntity);
    }

    private void setPieData(StressReportEntity stressEntity) {
        // Slice order is relax, normal, middle, high, and the colors below are matched by
        // position, so both lists must change together.
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(stressEntity.relaxPercent));
        entries.add(new PieEntry(stressEntity.normalPercent));
        entries.add(new PieEntry(stressEntity.middlePercent));
        entries.add(new PieEntry(stressEntity.highPercent));

        // The data set label is never drawn because initPieChart disables the legend.
        PieDataSet dataSet = new PieDataSet(entries, "Election Results");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(0);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(1f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.stress_start_color_1));
        colors.add(getResources().getColor(R.color.stress_start_color_2));
        colors.add(getResources().getColor(R.color.stress_start_color_3));
        colors.add(getResources().getColor(R.color.stress_start_color_4));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter(stressPieChart));
        data.setValueTextSize(8);
        data.setValueTextColor(Color.WHITE);
        // Slice values are not drawn on the chart; the percentages appear in the text views
        // instead.
        data.setDrawValues(false);
        stressPieChart.setData(data);

        // Clearing highlights drops any selection left over from earlier data.
        stressPieChart.highlightValues(null);
        stressPieChart.invalidate();
    }

    private void initPieChart() {
        // Percent mode sizes the slices by their share of the four band values. With data, those
        // values already add up to 100 apart from float rounding.
        stressPieChart.setUsePercentValues(true);
        stressPieChart.getDescription().setEnabled(false);
        stressPieChart.setExtraOffsets(0, 0, 0, 0);
        stressPieChart.setDragDecelerationFrictionCoef(0.95f);
        stressPieChart.setCenterTextSize(9f);
        stressPieChart.setCenterText(getResources().getString(R.string.stress_percent));
        TypedArray arrowDrawableA = getActivity().obtainStyledAttributes(new int[]{
            R.attr.style_sub_text_color});
        if(null != arrowDrawableA) {
            int subTextColor = arrowDrawableA.getColor(0, Color.parseColor("#ffffff"));
            stressPieChart.setCenterTextColor(subTextColor);
            arrowDrawableA.recycle();
        }
        stressPieChart.setDrawCenterText(true);
        stressPieChart.setDrawHoleEnabled(true);
        stressPieChart.setHoleColor(Color.WHITE);

        stressPieChart.setHoleRadius(60f);
        stressPieChart.setTransparentCircleColor(Color.WHITE);
        stressPieChart.setTransparentCircleAlpha(110);
        stressPieChart.setTransparentCircleRadius(60f);

        stressPieChart.setRotationAngle(0);
        // Rotation and tap highlighting are off, so the chart only displays data.
        stressPieChart.setRotationEnabled(false);
        stressPieChart.setHighlightPerTapEnabled(false);

        // The 1400 ms reveal animation starts here, once at setup, not on each data refresh.
        stressPieChart.animateY(1400, Easing.EaseInOutQuad);
        // The legend layout is set, but the legend is then disabled, so none is shown.
        Legend l = stressPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setEnabled(false);
        stressPieChart.setEntryLabelColor(Color.WHITE);
        stressPieChart.setEntryLabelTextSize(8f);
    }

    private void refreshContent(StressReportEntity stressEntity) {
        // The choice rests on whether any rows came back, not on valid readings. Rows whose raw
        // bytes are all 0 or outside 1..100 still show the charts, with zero percentages and a
        // lowest value of 0.
        if(null != stressEntity.stressDatas && stressEntity.stressDatas.size() > 0) {
            stressColumnView.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
            llBottomOne.setVisibility(View.VISIBLE);
            llBottomTwo.setVisibility(View.VISIBLE);
            llBottomThree.setVisibility(View.VISIBLE);
            stressPieChart.setVisibility(View.VISIBLE);
            tvNoPercentData.setVisibility(View.INVISIBLE);
        } else {
            stressColumnView.setVisibility(View.INVISIBLE);
            tvNoData.setVisibility(View.VISIBLE);
            llBottomOne.setVisibility(View.INVISIBLE);
            llBottomTwo.setVisibility(View.INVISIBLE);
            llBottomThree.setVisibility(View.INVISIBLE);
            stressPieChart.setVisibility(View.INVISIBLE);
            tvNoPercentData.setVisibility(View.VISIBLE);
            // These placeholders overwrite the numbers updateChart wrote just before, which is why
            // refreshUI calls this method second.
            tvRecentStress.setText(getResources().getString(R.string.no_value));
            tvHighestStress.setText(getResources().getString(R.string.no_value));
            tvLowestStress.setText(getResources().getString(R.string.no_value));
            tvAvgStress.setText(getResources().getString(R.string.no_value));

            tvHighPercent.setText(getResources().getString(R.string.no_value));
            tvMiddlePercent.setText(getResources().getString(R.string.no_value));
            tvNormalPercent.setText(getResources().getString(R.string.no_value));
            tvRelaxPercent.setText(getResources().getString(R.string.no_value));
        }
    }

    /**
     * 按日期范围查询当前设备的压力数据，查询失败时返回null.
     */
    private List<Stress> queryStressDataDB(String startDate, String endDate) {
        // Stays null if the query throws; dealStressData replaces null with an empty list.
        List<Stress> stressList = null;
        try {
            // A one-day range uses equality. Otherwise greenDAO's between compares the
            // "yyyy-MM-dd" strings inclusively, and these sort like dates because the format is
            // fixed-width.
            if (startDate.equals(endDate)) {
                // Rows come newest first by TimeMillis. dealStressData relies on this order to
                // take index 0 as the day's row and to treat the first valid value found as the
                // most recent.
                stressList = mDbHelper.getStressDao().queryBuilder()
                    .where(StressDao.Properties.StressDate.eq(endDate))
                    .where(StressDao.Properties.Mac.eq(mDeviceMac))
                    .orderDesc(StressDao.Properties.TimeMillis)
                    .build().list();
            } else {
                stressList = mDbHelper.getStressDao().queryBuilder()
                    .where(StressDao.Properties.StressDate.between(startDate, endDate))
                    .where(StressDao.Properties.Mac.eq(mDeviceMac))
                    .orderDesc(StressDao.Properties.TimeMillis)
                    .build().list();
            }
        } catch (Exception e) {
            Log.d(TAG, "query error");
        }
        return stressList;
    }

    /**
     * 处理压力数据.
     *
     * @param stressEntity
     */
    private void dealStressData(StressReportEntity stressEntity) {
        // Every result is reset first. lowStress and lowStressByDataType start at
        // Integer.MAX_VALUE so the first valid value replaces them; if none comes, the clamp at
        // the end turns them into 0.
        stressEntity.highPercent = 0;
        stressEntity.middlePercent = 0;
        stressEntity.normalPercent = 0;
        stressEntity.relaxPercent = 0;
        stressEntity.highStress = 0;
        stressEntity.lowStress = Integer.MAX_VALUE;
        stressEntity.avgStress = 0;
        stressEntity.recentStress = 0;
        stressEntity.totalStress = 0;

        stressEntity.highStressByDataType = 0;
        stressEntity.lowStressByDataType = Integer.MAX_VALUE;
        stressEntity.recentStressByDataType = 0;

        // Chart points are rebuilt from scratch on each call.
        stressEntity.stressChartDatas.clear();
        if (stressEntity.stressDatas == null) {
            stressEntity.stressDatas = new ArrayList<Stress>();
        }
        // With no rows the method returns here and skips the clamp, so both low values stay at
        // Integer.MAX_VALUE. updateChart still writes them, then refreshContent covers them with
        // placeholders.
        if (stressEntity.stressDatas.size() <= 0) {
            return;
        }

        // Collects the record averages of the column group being built; caculateStressValue turns
        // them into that column's value.
        List<Integer> values = new ArrayList<>();
        ChartViewCoordinateData columnViewData = null;
        // Day view reads only the newest row's raw bytes and makes one chart point per byte index.
        if("0".equals(mDataType)) {
            Stress stressD = null;
            byte[] stressValues = null;
            int highCount = 0, middleCount = 0, normalCount = 0, relaxCount = 0;
            int validCount = 0;
            if(stressEntity.stressDatas != null && stressEntity.stressDatas.size()>0) {
                stressD = stressEntity.stressDatas.get(0);
            }
            if(stressD != null) {
                stressValues = stressD.getStressRaw();
            }
            if(stressValues != null && stressValues.length > 0) {
                byte value;
                boolean hasRecentStress = false;
                // Scanning from the last index down makes the first valid byte met, the one with
                // the highest index, the recent value; it also adds points in descending x order.
                for(int i=stressValues.length - 1; i >= 0; i--) {
                    value = stressValues[i];
                    columnViewData = new ChartViewCoordinateData();
                    columnViewData.x = i;
                    // Bytes are signed, so only 1..100 count as readings. A 0 or negative byte
                    // still gets a point, but its value is not set here.
                    if(value > 0 && value <= 100) {
                        if(stressEntity.highStress<value){
                            stressEntity.highStress = value;
                        }
                        if (stressEntity.lowStress > value) {
                            stressEntity.lowStress = value;
                        }
                        stressEntity.totalStress += value;
                        if(!hasRecentStress) {
                            stressEntity.recentStress = value;
                            hasRecentStress = true;
                        }
                        columnViewData.value = value;
                        validCount++;
                        // Bands: 80 and up is high, 60..79 middle, 30..59 normal and 1..29 relax.
                        if(value >= HIGH_VALUE) {
                            highCount++;
                        }else if(value >= MIDDLE_VALUE) {
                            middleCount++;
                        }else if(value >= NORMAL_VALUE) {
                            normalCount++;
                        }else {
                            relaxCount++;
                        }
                    }
                    stressEntity.stressChartDatas.add(columnViewData);
                }
                // In day view the per-period figures are the same as the raw-reading figures.
                stressEntity.highStressByDataType = stressEntity.highStress;
                stressEntity.lowStressByDataType = stressEntity.lowStress;
                stressEntity.recentStressByDataType = stressEntity.recentStress;
            }
            if (validCount > 0) {
                // Integer mean and float shares. Example: readings 85, 70, 40 and 10 give
                // avgStress 205 / 4 = 51 and 25% in each band.
                stressEntity.avgStress = stressEntity.totalStress / validCount;
                stressEntity.highPercent = highCount * 100 * 1.0f / validCount;
                stressEntity.middlePercent = middleCount * 100 * 1.0f / validCount;
                stressEntity.normalPercent = normalCount * 100 * 1.0f / validCount;
                stressEntity.relaxPercent = relaxCount * 100 * 1.0f / validCount;
            }
        }else {
            // Labels are recomputed from the SelectDateView range, which is read here on the query
            // thread.
            if("1".equals(mDataType)) {
                stressEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
            } else if("2".equals(mDataType)) {
                stressEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
            } else if("3".equals(mDataType)) {
                stressEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());
            }
            int highCount = 0;
            int middleCount = 0;
            int normalCount = 0;
            int relaxCount = 0;
            // stepCalendarCount counts records with a valid average, and stepValuesCount counts
            // the readings in those records. They are the divisors for the two percentage modes
            // and for avgStress.
            int stepCalendarCount = 0;
            int stepValuesCount = 0;
            int heights = 0;
            // Tells whether the last valid record started a new column, which decides the final
            // step after the loop.
            boolean timeIsNew = false;
            boolean hasValueByDay = false;
            boolean hasRecentStress = false;
            boolean hasRecentStressByDataType = false;
            // Year view keeps a snapshot of the per-period figures, taken when a month's first
            // record arrives. It is used to undo that record's provisional effect if the month has
            // more records.
            int savedHighByDataType = 0;
            int savedLowByDataType = Integer.MAX_VALUE;
            int savedRecentByDataType = 0;
            boolean savedHasRecentByDataType = false;
            // Date key of the current column; the empty start makes the first valid record always
            // open a column.
            String oldTime = "";
            Stress stress = null;
            for(int i=0; i<stressEntity.stressDatas.size(); i++) {
                stress = stressEntity.stressDatas.get(i);
                if (stress == null) {
                    continue;
                }
                heights = 0;
                // Week and month views get one heights value per record, the integer mean of its
                // valid bytes. Example: bytes 40, 0, 60 and 50 give (40 + 60 + 50) / 3 = 50.
                if("1".equals(mDataType) || "2".equals(mDataType)) {
                    hasValueByDay = false;
                    byte[] stressValues = stress.getStressRaw();
                    int dayTotalValues = 0;
                    int dayValidCount = 0;
                    if(stressValues != null && stressValues.length > 0) {
                        byte value;
                        for(int j=stressValues.length - 1; j >= 0; j--) {
                            value = stressValues[j];
                            if(value > 0 && value <= 100) {
                                if (stressEntity.highStress < value) {
                                    stressEntity.highStress = value;
                                }
                                if (stressEntity.lowStress > value) {
                                    stressEntity.lowStress = value;
                                }
                                if (!hasRecentStress) {
                                    stressEntity.recentStress = value;
                                    hasRecentStress = true;
                                }
                                dayValidCount++;
                                dayTotalValues += value;
                                stressEntity.totalStress += value;
                                // Per-reading band counting is used only when the per-period
                                // switch is off; otherwise the record average is banded further
                                // down.
                                if(!stressEntity.showStressByDataType) {
                                    if(value >= HIGH_VALUE) {
                                        highCount++;
                                    }else if(value >= MIDDLE_VALUE) {
                                        middleCount++;
                                    }else if(value >= NORMAL_VALUE) {
                                        normalCount++;
                                    }else {
                                        relaxCount++;
                                    }
                                }
                                hasValueByDay = true;
                            }
                        }
                        if (dayValidCount > 0) {
                            heights = dayTotalValues / dayValidCount;
                        }
                    }
                    // heights is 0 when a record has no valid byte, so such a record adds nothing
                    // to the counts, extremes or columns.
                    if(heights > 0 && heights <= 100) {
                        if(stressEntity.showStressByDataType) {
                            if(heights >= HIGH_VALUE) {
                                highCount++;
                            }else if(heights >= MIDDLE_VALUE) {
                                middleCount++;
                            }else if(heights >= NORMAL_VALUE) {
                                normalCount++;
                            }else {
                                relaxCount++;
                            }
                        }
                        // In week and month views the per-period extremes and recent value come
                        // from record averages. Given the query order, recent is the newest record
                        // with a valid average.
                        if(stressEntity.highStressByDataType<heights){
                            stressEntity.highStressByDataType = heights;
                        }
                        if (stressEntity.lowStressByDataType > heights) {
                            stressEntity.lowStressByDataType = heights;
                        }
                        if(!hasRecentStressByDataType) {
                            stressEntity.recentStressByDataType = heights;
                            hasRecentStressByDataType = true;
                        }
                        // A heights value above 0 needs at least one valid byte, so every record
                        // counted here adds its readings to stepValuesCount.
                        if(hasValueByDay) {
                            stepValuesCount += dayValidCount;
                            stepCalendarCount ++;
                        }
                    }
                }else if("3".equals(mDataType)) {
                    hasValueByDay = false;
                    byte[] stressValues = stress.getStressRaw();
                    int mbTotalValues = 0;
                    int mbValidCount = 0;
                    if(stressValues != null && stressValues.length > 0) {
                        byte value;
                        for(int j=stressValues.length - 1; j >= 0; j--) {
                            value = stressValues[j];
                            if(value > 0 && value <= 100) {
                                if (stressEntity.highStress < value) {
                                    stressEntity.highStress = value;
                                }
                                if (stressEntity.lowStress > value) {
                                    stressEntity.lowStress = value;
                                }
                                if (!hasRecentStress) {
                                    stressEntity.recentStress = value;
                                    hasRecentStress = true;
                                }
                                mbValidCount++;
                                mbTotalValues += value;
                                stressEntity.totalStress += value;
                                if (!stressEntity.showStressByDataType) {
                                    if (value >= HIGH_VALUE) {
                                        highCount++;
                                    } else if (value >= MIDDLE_VALUE) {
                                        middleCount++;
                                    } else if (value >= NORMAL_VALUE) {
                                        normalCount++;
                                    } else {
                                        relaxCount++;
                                    }
                                }
                                hasValueByDay = true;
                            }
                        }
                        if (mbValidCount > 0) {
                            heights = mbTotalValues / mbValidCount;
                        }
                    }
                    if(heights > 0 && heights <= 100) {
                        if (stressEntity.showStressByDataType) {
                            if (heights >= HIGH_VALUE) {
                                highCount++;
                            } else if (heights >= MIDDLE_VALUE) {
                                middleCount++;
                            } else if (heights >= NORMAL_VALUE) {
                                normalCount++;
                            } else {
                                relaxCount++;
                            }
                        }
                        if(hasValueByDay) {
                            stepValuesCount += mbValidCount;
                            stepCalendarCount ++;
                        }
                    }
                }
                // Consecutive valid records with the same key share one column; the key is the
                // date or, in year view, its "yyyy-MM" prefix. Only adjacent records merge, so
                // records sharing a key must sit next to each other in the query order.
                if(heights > 0 && heights <= 100) {
                    String itemTime = stress.getStressDate();
                    if ("3".equals(mDataType)) {
                        itemTime = itemTime.substring(0, 7);
                    }

                    if(!oldTime.equals(itemTime)) {
                        //如果和之前的时间不一样，新增加一条数据，否则更新数据
                        timeIsNew = true;
                    } else {
                        timeIsNew = false;
                    }
                    // A new key closes the previous column, whose value becomes the integer mean
                    // of the record averages gathered in values.
                    if(timeIsNew) {
                        //给上个columnView的值赋值
                        if (columnViewData != null) {
                            int avgValue = caculateStressValue(values);
                            columnViewData.value = avgValue;
                            //年数据按月平均值取最高、最低和最近值
                            if ("3".equals(mDataType) && avgValue > 0 && avgValue <= 100) {
                                if (stressEntity.highStressByDataType < avgValue) {
                                    stressEntity.highStressByDataType = avgValue;
                                }
                                if (stressEntity.lowStressByDataType > avgValue) {
                                    stressEntity.lowStressByDataType = avgValue;
                                }
                                if(!hasRecentStressByDataType) {
                                    stressEntity.recentStressByDataType = avgValue;
                                    hasRecentStressByDataType = true;
                                }
                            }
                        }
                        //清空所有的压力值，不用建新集合的方式了，防止过多
                        values.clear();

                        // x is the size, minus one, of the list DateUtils returns from the range
                        // start to this record's date. This places the column on the slot of that
                        // day or month.
                        columnViewData = new ChartViewCoordinateData();
                        if ("1".equals(mDataType)) {
                            columnViewData.x = DateUtils.getDays(selectDateView.getStartDate(),
                                    stress.getStressDate()).size() - 1;
                        } else if ("2".equals(mDataType)) {
                            columnViewData.x = DateUtils.getDays(selectDateView.getStartDate(),
                                    stress.getStressDate()).size() - 1;
                        } else if ("3".equals(mDataType)) {
                            columnViewData.x = DateUtils.getMonths(selectDateView.getStartDate(),
                                    stress.getStressDate()).size() - 1;
                        }
                        // Provisional value, correct when the group holds only this record; a
                        // larger group is averaged when it closes.
                        columnViewData.value = heights;
                        values.add(heights);

                        stressEntity.stressChartDatas.add(columnViewData);
                        oldTime = itemTime;

                        //年数据按月平均值取最高、最低和最近值
                        if ("3".equals(mDataType)) {
                            savedHighByDataType = stressEntity.highStressByDataType;
                            savedLowByDataType = stressEntity.lowStressByDataType;
                            savedRecentByDataType = stressEntity.recentStressByDataType;
                            savedHasRecentByDataType = hasRecentStressByDataType;
                            if (stressEntity.highStressByDataType < heights) {
                                stressEntity.highStressByDataType = heights;
                            }
                            if (stressEntity.lowStressByDataType > heights) {
                                stressEntity.lowStressByDataType = heights;
                            }
                            if(!hasRecentStressByDataType) {
                                stressEntity.recentStressByDataType = heights;
                                hasRecentStressByDataType = true;
                            }
                        }
                    } else {
                        //当前所在的item和上一个item时间一致，把压力数据添加到集合中
                        values.add(heights);

                        // In year view a second record in the same month restores the per-period
                        // values kept from earlier months; the month averages at the next group
                        // change and at the end then rebuild them.
                        if ("3".equals(mDataType)) {
                            // Example: for a month with record averages 40 then 60, the first
                            // record sets high to 40. The second restores the earlier high, and
                            // the month's mean of 50 is folded in when the month closes.
                            stressEntity.recentStressByDataType = savedRecentByDataType;
                            stressEntity.highStressByDataType = savedHighByDataType;
                            stressEntity.lowStressByDataType = savedLowByDataType;
                            hasRecentStressByDataType = savedHasRecentByDataType;
                        }
                    }
                }
            }
            // After the loop, the last column still needs its mean only if its final valid record
            // joined an existing group. A single-record last group already holds its value and, in
            // year view, was folded in when it opened.
            if(!timeIsNew) {
                if(columnViewData != null) {
                    heights = caculateStressValue(values);
                    columnViewData.value = heights;
                    //年数据按月平均值取最高、最低和最近值
                    if ("3".equals(mDataType)) {
                        if (stressEntity.highStressByDataType < heights) {
                            stressEntity.highStressByDataType = heights;
                        }
                        if (stressEntity.lowStressByDataType > heights) {
                            stressEntity.lowStressByDataType = heights;
                        }
                        if(!hasRecentStressByDataType) {
                            stressEntity.recentStressByDataType = heights;
                            hasRecentStressByDataType = true;
                        }
                    }
                }
            }
            if (stepValuesCount > 0) {
                // Integer mean over the readings of records that had a valid average, the same
                // readings that fed totalStress.
                stressEntity.avgStress = stressEntity.totalStress / stepValuesCount;
            }
            //按配置区分以每条记录的平均压力或以单次压力值统计占比
            if(stressEntity.showStressByDataType) {
                // Per-record shares: record averages 85, 65 and 20 give about 33.3% each for high,
                // middle and relax. Records are counted, not columns, so in year view a month with
                // more records weighs more.
                if(stepCalendarCount > 0) {
                    stressEntity.highPercent = highCount*100*1.0f / stepCalendarCount;
                    stressEntity.middlePercent = middleCount*100*1.0f / stepCalendarCount;
                    stressEntity.normalPercent = normalCount *100*1.0f / stepCalendarCount;
                    stressEntity.relaxPercent = relaxCount*100*1.0f / stepCalendarCount;
                }
            }else {
                if(stepValuesCount > 0) {
                    stressEntity.highPercent = highCount*100*1.0f / stepValuesCount;
                    stressEntity.middlePercent = middleCount*100*1.0f / stepValuesCount;
                    stressEntity.normalPercent = normalCount *100*1.0f / stepValuesCount;
                    stressEntity.relaxPercent = relaxCount*100*1.0f / stepValuesCount;
                }
            }
        }

        // Covers the case with no valid reading: a low still at Integer.MAX_VALUE becomes the high
        // value, which is 0.
        if(stressEntity.lowStress > stressEntity.highStress) {
            stressEntity.lowStress = stressEntity.highStress;
        }
        if(stressEntity.lowStressByDataType > stressEntity.highStressByDataType) {
            stressEntity.lowStressByDataType = stressEntity.highStressByDataType;
        }
    }

    /**
     * Integer mean of the list, and 0 when the list is empty or null. Example: 40, 60 and 55 give
     * 155 / 3 = 51.
     */
    private int caculateStressValue(List<Integer> values) {
        int totalStressOfDay = 0;
        if (values != null && values.size() != 0) {
            for (int value : values) {
                totalStressOfDay += value;
            }
            totalStressOfDay = totalStressOfDay / values.size();
        }
        return totalStressOfDay;
    }


    private void sendEmptyMessageDelayed(int what, long delay) {
        // Message.obtain takes a pooled message rather than allocating a new one.
        Message stepMsg = Message.obtain();
        stepMsg.what = what;
        mHandler.sendMessageDelayed(stepMsg, delay);
    }

    /**
     * Bound to the main looper so showAnimation runs on the UI thread; as an inner class it refers
     * to the fragment, hence the cleanup in onDestroy.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_CONTENT && mIsNeedShowAnimation) {
                mIsNeedShowAnimation = false;
                showAnimation(llRootContent);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and callback on this handler.
        mHandler.removeCallbacksAndMessages(null); //解决内存泄漏
        mCompositeDisposable.clear();
    }

    /**
     * 开始查询数据.
     */
    private void startQueryData(Calendar startCalendar, Calendar endCalendar) {
        //根据日期去取数据库的值
        SimpleDateFormat format = Utils.setSimpleDateFormat("yyyy-MM-dd");
        // Uses the same "yyyy-MM-dd" form as the StressDate values that queryStressDataDB compares
        // against.
        final String startDateStr = format.format(startCalendar.getTime());
        final String endDateStr = format.format(endCalendar.getTime());

        // Emits one entity and never completes. An exception thrown inside reaches onError through
        // RxJava's create, and the query and dealStressData both run on the IO scheduler.
        Observable<StressReportEntity> observable = Observable.create(new ObservableOnSubscribe<StressReportEntity>() {
            @Override
            public void subscribe(ObservableEmitter<StressReportEntity> e) throws Exception {
                StressReportEntity stressEntity = new StressReportEntity();
                //1. 查询数据库的数据
                stressEntity.stressDatas = queryStressDataDB(startDateStr, endDateStr);
                //2.处理数据
                dealStressData(stressEntity);
                e.onNext(stressEntity);
            }
        });
        Observer<StressReportEntity> observer = new Observer<StressReportEntity>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Registered so that onDestroy can dispose it.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(StressReportEntity stressReportEntity) {
                refreshUI(stressReportEntity);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, and the screen keeps whatever it showed before.
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }

        };
        // subscribeOn moves the work to an IO thread, and observeOn delivers onNext on the main
        // thread, where views may be touched.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                    }
                }).subscribe(observer);
    }

    /**
     * 刷新界面.
     */
    private void refreshUI(StressReportEntity stressEntity) {
        // updateChart always writes values; refreshContent then sets visibility and, when no rows
        // came back, overwrites the texts, so this order must stay.
        updateChart(stressEntity);
        refreshContent(stressEntity);
    }

    /**
     * Result holder built fresh for each query on the IO thread and handed to the main thread; it
     * is not reused between queries.
     */
    private class StressReportEntity  {

        List<Stress> stressDatas; //当前查询时间段内的全部数据
        List<String> dayLabels; //日数据期望显示的数据
        List<String> weekLabels; //周数据期望显示的数据
        List<String> monthLabels; //月数据期望显示的数据
        List<String> yearLabels; //年数据期望显示的数据
        List<ChartViewCoordinateData> stressChartDatas; //期望显示的数据
        int totalStress ; //测试期间总共的压力值
        int highStress; //测试期间最高的压力值
        /**
         * The Integer.MAX_VALUE start lets the first valid reading replace it.
         */
        int lowStress = Integer.MAX_VALUE; //测试期间最低的压力值
        int avgStress; //测试期间平均的压力值
        int recentStress; //测试期间最近的压力值

        //可根据日、周、月、年变化的压力值
        int highStressByDataType; //测试期间最高的压力值
        int lowStressByDataType = Integer.MAX_VALUE; //测试期间最低的压力值
        int recentStressByDataType; //测试期间最近的压力值
        /**
         * Defaults to true and no code here assigns it, so the per-period figures and per-record
         * band counting are in effect.
         */
        boolean showStressByDataType = true; //是否显示可根据日、周、月、年变化的压力值的配置开关

        //高、中、小、平静压力值
        float highPercent; //高值占比
        float middlePercent; //中值占比
        float normalPercent; //正常占比
        float relaxPercent; //安静占比

        /**
         * Every list starts empty so callers never see null. dayLabels is filled here because the
         * day axis is fixed, while the other label lists are set by prepare or dealStressData.
         */
        public StressReportEntity() {
            if(stressDatas == null) {
                stressDatas = new ArrayList<>();
            }
            if(dayLabels == null) {
                dayLabels = new ArrayList<>();
            }
            if(weekLabels == null) {
                weekLabels = new ArrayList<>();
            }
            if(monthLabels == null) {
                monthLabels = new ArrayList<>();
            }
            if(yearLabels == null) {
                yearLabels = new ArrayList<>();
            }
            if(stressChartDatas == null) {
                stressChartDatas = new ArrayList<>();
            }
            //48个刻度，仅首、中、尾显示时间.
            for(int i=0; i<DEFAULT_DAY_X_MAX_VALUE; i++) {
                if(i == 0) {
                    dayLabels.add("00:00");
                }else if(i == 24){
                    dayLabels.add("12:00");
                }else if(i == 47){
                    dayLabels.add("23:00");
                }else {
                    dayLabels.add("");
                }
            }
        }
    }
}
