/*
 * Shows step statistics for the range chosen in a SelectDateView, in one of four views picked by
 * the TYPE_DATA argument: "0" plots hourly bars for one day, "1" and "2" plot daily bars for a
 * week or a month, and "3" plots monthly bars for a year. Each query reads RunData rows for the
 * saved device address on an RxJava io thread, folds them into a fresh StepReportEntity and hands
 * it to the main thread. A query starts on lazy load, on a date-arrow tap or on two EventBus
 * events. Watch type 3 folds hourly rows and day-summary rows together through dealStepDataMtk,
 * and other types fold hourly rows only through dealStepDataBle. Both paths end with localCompute
 * on the totals, a sort by x and filterStepData, after which refreshUI draws the chart and the
 * total, average, distance and goal figures, or a no-data state.
 */
package com.valbelia.fundo.btnotification.newui2.step;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.util.UIUtil;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.fundo.view.StepColumnViewMarkerUI2;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 步数统计
 */
public class StepCountFragmentUI2Modify extends MyLazyFragment {
    private static final String TAG = StepCountFragmentUI2Modify.class.getSimpleName();
    /**
     * Message code posted by lazyLoadData; mHandler answers it by starting the reveal animation of
     * llRootContent.
     */
    private static final int MSG_SHOW_CONTENT = 10;

    /**
     * Root layout that the reveal animation runs on.
     */
    LinearLayout llRootContent;

    SelectDateView selectDateView;
    StepColumnViewMarkerUI2 stepColumnView;
    TextView tvAllStepCount;        // 总步数
    TextView tvAverageStep;         // 平均步数
    TextView tvTotalDistance;       // 总距离
    TextView tvTotalDistanceUnit;       // 总距离 单位
    TextView tvTargetCompletion;    // 目标完成

    LinearLayout llBottomOne;
    LinearLayout llBottomTwo;
    TextView tvNoStepData;

    /**
     * View type read from the TYPE_DATA argument: "0" day, "1" week, "2" month, "3" year, matching
     * the label list and x maximum that updateChart picks. It stays empty when no arguments are
     * given. In that case none of the branches in updateChart, dealStepDataMtk or dealStepDataBle
     * runs, so the screen shows only the no-data state.
     */
    String mDataType = "";

    DBHelper mDbHelper = null;
    String mDeviceMac;
    int mWatchType;
    boolean mIsMetric;
    /**
     * Daily step goal loaded in initData, 5000 when none is stored. The day view divides the total
     * by it; the other views count how many dates reach it.
     */
    int mGoalStepCount;
    /**
     * Set by lazyLoadData and cleared by the handler on its first MSG_SHOW_CONTENT, so a repeated
     * message does not restart the animation.
     */
    boolean mIsNeedShowAnimation;
    /**
     * X-axis sizes handed to the chart for the day, week and year views; the month view passes its
     * label count instead. DEFAULT_DAY_X_MAX_VALUE also fixes the 24 default day labels built in
     * StepReportEntity.
     */
    private static final int DEFAULT_DAY_X_MAX_VALUE = 24;  // 日视图 X轴为24小时
    private static final int DEFAULT_WEEK_X_MAX_VALUE = 7;
    private static final int DEFAULT_YEAR_X_MAX_VALUE = 12;

    /**
     * Profile values read in initData, with height defaulting to 160 and weight to 60. They are
     * passed to the step-based distance and calorie estimates in localCompute and dealStepDataBle.
     */
    int mHeight;
    int mWeight;
    /**
     * Weight string stored under USER/WEIGHT. Only the large-total branch of localCompute reads
     * it, as an integer, and it uses 60 when the string is empty.
     */
    String mUserWeight;
    boolean mIsMale;
    public StepCountFragmentUI2Modify() {
    }

    /**
     * Returns false, leaving registration to the explicit registerEventBus call at the end of
     * onCreateViewLazy, after the views the subscribers use exist.
     */
    @Override
    public boolean isRegisterEventBus() {
        return false;
    }

    public static StepCountFragmentUI2Modify newInstance() {
        StepCountFragmentUI2Modify fragment = new StepCountFragmentUI2Modify();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDataType keeps its empty default when the fragment was created without arguments, as
        // newInstance does.
        if (getArguments() != null) {
            mDataType =getArguments().getString("TYPE_DATA");
        }
    }

    /**
     * The order matters. The layout must be set before initView looks up views, and initData loads
     * the profile and goal before any query runs. initEvent needs selectDateView from initView,
     * and EventBus registration comes last so the subscriber methods find selectDateView set.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        this.setContentView(R.layout.ui2_fragment_step_counting_statistics);

        this.initData();
        this.initView();
        this.initEvent();
        registerEventBus();
    }

    /**
     * Runs when the fragment is first shown: arms the one-time animation, posts MSG_SHOW_CONTENT
     * and starts a query for the range SelectDateView currently holds.
     */
    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
        mIsNeedShowAnimation = true;
        // A zero delay still goes through the main Looper. When this runs on the main thread, the
        // animation starts after this method returns and after startQueryData has subscribed.
        this.sendEmptyMessageDelayed(MSG_SHOW_CONTENT, 0);

        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());

    }

    private void initData() {
        // Created once and then reused by both query methods on the io thread.
        if (null == mDbHelper) {
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }

        // Preferences file opened with mode 0, which is private mode; the goal key falls back to
        // 5000 steps.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("goalstepfiles", 0);
        mIsMetric = SharedPreUtil.isMetric(getContext());
        mGoalStepCount = sharedPreferences.getInt("setgoalstepcount", 5000);

        mWatchType = SharedPreUtil.getWatchType(getContext());
        mDeviceMac = SharedPreUtil.getDeviceAddress(getContext());
        SharedPreUtil.isMetric(getApplicationContext());
        mUserWeight = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WEIGHT");
        mIsMale = SharedPreUtil.getSex(getContext(), true);
        // Height and weight defaults apply when nothing is stored; these values feed
        // calcDistanceBySteps and calcConsumeBySteps.
        mHeight = SharedPreUtil.getHeight(getContext(), 160);
        mWeight = SharedPreUtil.getWeight(getContext(), 60);
    }

    private void initView() {
        llRootContent = (LinearLayout) this.findViewById(R.id.ll_root_content);
        selectDateView = (SelectDateView) this.findViewById(R.id.select_date_view);
        stepColumnView = (StepColumnViewMarkerUI2) this.findViewById(R.id.chart_step_report);
        tvAllStepCount = (TextView) this.findViewById(R.id.tv_all_step_count);      // 总步数
        tvAverageStep = (TextView) this.findViewById(R.id.tv_average_step);         // 平均步数
        tvTotalDistance = (TextView) this.findViewById(R.id.tv_total_distance);     // 总距离
        tvTotalDistanceUnit = (TextView) this.findViewById(R.id.tv_total_distance_unit);     // 总距离单位
        tvTargetCompletion = (TextView) this.findViewById(R.id.tv_target_completion);// 目标完成

        llBottomOne = (LinearLayout) findViewById(R.id.ll_bottom_one);
        llBottomTwo = (LinearLayout) findViewById(R.id.ll_bottom_two);
        tvNoStepData = (TextView) findViewById(R.id.tv_no_step_data);

        // Passed on before prepare reads the start and end dates from this same view for the
        // initial labels.
        selectDateView.setDataType(mDataType);

        // 获取 日期选择按钮 的箭头颜色
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_step_detail_arrow_color});
        // The arrow colour comes from the theme attribute style_step_detail_arrow_color, with
        // white as the fallback; the TypedArray is recycled once read.
        if (null != typedArray) {
            int stepDetailArrowColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(stepDetailArrowColor);

            typedArray.recycle();
        }
        // Markers are turned on and each bar gets a fixed width of 8dp converted to pixels.
        stepColumnView.setIsShowMarker(true);
        stepColumnView.setFixedWidth(UIUtil.dip2px(getActivity(), 8));
        // 图表初始化
        prepare();
    }

    /**
     * Draws an empty chart with axis labels for the current range before any query returns. The
     * entity holds no step data, so refreshContent puts the screen in its no-data state until
     * startQueryData delivers a result.
     */
    private void prepare() {
        StepReportEntity stepReportEntity = new StepReportEntity();
        // 设置横坐标标签
        stepReportEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        stepReportEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        stepReportEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());

        refreshUI(stepReportEntity);
    }

    private void initEvent() {
        // Each arrow tap re-queries with the range SelectDateView hands back. Nothing is cached,
        // so every tap reads the database again.
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View v, Calendar lastStart, Calendar lastEnd) {
                startQueryData(lastStart, lastEnd);
            }
            @Override
            public void onNextClick(View v, Calendar nextStart, Calendar nextEnd) {
                startQueryData(nextStart, nextEnd);
            }
        });
    }

    /**
     * Pushes the bars, the matching labels and the largest bar value into the chart, then writes
     * the total, average, distance and completion figures. Only stepDatas_effective is drawn, so
     * bars with zero steps do not appear. Call it before refreshContent, which overwrites these
     * texts when there is no data.
     */
    private void updateChart(StepReportEntity stepReportEntity) {
        // 设置步数条目
        if ("0".equals(mDataType)) {
            stepColumnView.setDatas(stepReportEntity.stepDatas_effective, stepReportEntity.dayLabels, stepReportEntity.maxStepValue, DEFAULT_DAY_X_MAX_VALUE);
        } else if ("1".equals(mDataType)) {
            stepColumnView.setDatas(stepReportEntity.stepDatas_effective, stepReportEntity.weekLabels, stepReportEntity.maxStepValue, DEFAULT_WEEK_X_MAX_VALUE);
        } else if ("2".equals(mDataType)) {
            // The month view keeps only the first, middle and last day labels and blanks the rest.
            // The list keeps its full length, so label i still lines up with x = i. With 30 labels
            // the kept indices are 0, 15 and 29.
            List<String> monthLabels  = new ArrayList<>();
            if (null != stepReportEntity.monthLabels) {
                for (int i=0; i<stepReportEntity.monthLabels.size(); i++) {
                    if (i == 0
                            || i == stepReportEntity.monthLabels.size()/2
                            || i == stepReportEntity.monthLabels.size()-1) {
                        monthLabels.add(stepReportEntity.monthLabels.get(i));
                    } else {
                        monthLabels.add("");
                    }
                }
            }

            // The x maximum is the number of days in the month, taken from the full label list
            // rather than from a constant.
            stepColumnView.setDatas(stepReportEntity.stepDatas_effective, monthLabels, stepReportEntity.maxStepValue, stepReportEntity.monthLabels.size());
        } else if ("3".equals(mDataType)) {
            stepColumnView.setDatas(stepReportEntity.stepDatas_effective, stepReportEntity.yearLabels, stepReportEntity.maxStepValue, DEFAULT_YEAR_X_MAX_VALUE);
        }
        stepColumnView.invalidate();

        tvAllStepCount.setText(String.valueOf(stepReportEntity.totalStepNum));       // 总步数
        // The metric branch shows totalDistance with a Km unit. The imperial branch first converts
        // it through Utils.getUnit_km and labels the unit Mile.
        if (mIsMetric){
            tvTotalDistance.setText(Utils.setformat(2,  stepReportEntity.totalDistance));
            tvTotalDistanceUnit.setText(getResources().getString(R.string.total_distance)+"(Km)");
        } else{
            tvTotalDistance.setText(Utils.setformat(2,  ""+Utils.getUnit_km(stepReportEntity.totalDistance)));
            tvTotalDistanceUnit.setText(getResources().getString(R.string.total_distance)+"(Mile)");
        }
        tvAverageStep.setText(String.valueOf(stepReportEntity.avgStepNum));           // 平均步数

        // Completion is capped at 100 before display. The cap is written back into the entity, so
        // the value stays capped afterwards. For example, 7000 steps against a 5000 goal gives
        // 140, which is shown as 100.
        if (stepReportEntity.completionRate > 100.f) {
            stepReportEntity.completionRate = 100.f;
        }
        tvTargetCompletion.setText(Utils.setformat(2, stepReportEntity.completionRate));   // 目标完成率
    }

    /**
     * Switches between the chart and the no-data view, based only on whether any bar with steps
     * survived filterStepData.
     */
    private void refreshContent(StepReportEntity stepReportEntity) {
        if (null != stepReportEntity.stepDatas_effective && stepReportEntity.stepDatas_effective.size() > 0) {
            stepColumnView.setVisibility(View.VISIBLE);
            tvNoStepData.setVisibility(View.INVISIBLE);

            llBottomOne.setVisibility(View.VISIBLE);
            llBottomTwo.setVisibility(View.VISIBLE);
        } else {
            // No bars with steps: the chart and bottom rows are hidden, and the four figures that
            // updateChart just wrote are replaced with the no-value string. The distance unit
            // label keeps the text updateChart gave it.
            stepColumnView.setVisibility(View.INVISIBLE);
            tvNoStepData.setVisibility(View.VISIBLE);

            llBottomOne.setVisibility(View.INVISIBLE);
            llBottomTwo.setVisibility(View.INVISIBLE);

            // 总步数
            tvAllStepCount.setText(getResources().getString(R.string.no_value));
            // 平均步数
            tvAverageStep.setText(getResources().getString(R.string.no_value));
            // 总距离
            tvTotalDistance.setText(getResources().getString(R.string.no_value));
            // 目标完成率
            tvTargetCompletion.setText(getResources().getString(R.string.no_value));
        }
    }

    /** 查询数据库数据 */
    private List<RunData> queryStepDataDB(String beginDate, String endDate) {
        // Reads hourly rows for the saved device address, sorted ascending by BinTime. It uses an
        // exact date match when begin and end are the same day and an inclusive between on the
        // Date strings otherwise. Any failure is logged and null is returned, which the deal
        // methods turn into an empty list.
        List<RunData> runData = null;
        try {
            // For watch type 3, rows whose Step is "0" are left out here. queryDayStepDataDBForMtk
            // fetches exactly those rows as the day-summary list, so the two queries split the
            // rows between them.
            if (mWatchType == 3) {
                if (beginDate.equals(endDate)) { // 天
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Step.notEq("0"))
                            .where(RunDataDao.Properties.Date.eq(endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                } else {   // 周月年  如果时间段不止一天，则需要手动通过时间来排序
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Step.notEq("0"))
                            .where(RunDataDao.Properties.Date.between(beginDate, endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                }
            } else {
                // Other watch types take every row, including rows with zero steps; filterStepData
                // drops empty bars later.
                if (beginDate.equals(endDate)) { // 天
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Date.eq(endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                } else {   // 周月年  如果时间段不止一天，则需要手动通过时间来排序。
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Date.between(beginDate, endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                }
            }
        } catch (Throwable throwable) {
            // The exception is logged and runData stays null.
            Log.w(TAG, "queryStepDataDB: " + throwable, throwable);
        }

        return runData;
    }

    /** MTK手环：查询天数据 */
    private List<RunData> queryDayStepDataDBForMtk(String beginDate, String endDate) {
        // Returns the rows with Step equal to "0" for watch type 3, in the same date and BinTime
        // order as queryStepDataDB. dealStepDataMtk reads their DayStep, DayCalorie and
        // DayDistance fields as day totals. For any other watch type no query runs and null is
        // returned.
        List<RunData> runData = null;
        try {
            if (mWatchType == 3) {
                if (beginDate.equals(endDate)) { // 天
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Step.eq("0"))
                            .where(RunDataDao.Properties.Date.eq(endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                } else {   // 周月年  如果时间段不止一天，则需要手动通过时间来排序
                    runData = mDbHelper.getRunDao().queryBuilder()
                            .where(RunDataDao.Properties.Mac.eq(mDeviceMac))
                            .where(RunDataDao.Properties.Step.eq("0"))
                            .where(RunDataDao.Properties.Date.between(beginDate, endDate))
                            .orderAsc(RunDataDao.Properties.BinTime).list();
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "queryDayStepDataDBForMtk: " + throwable, throwable);
        }

        return runData;
    }

    /// MTK 手环：合并小时数据与天数据
    private void dealStepDataMtk(StepReportEntity stepReportEntity) {
        // Resets the step, distance, average, completion and maximum figures and clears both bar
        // lists, so the result is built only from the two input lists.
        stepReportEntity.maxStepValue = 0;
        stepReportEntity.totalStepNum = 0;
        stepReportEntity.totalDistance = 0;
        stepReportEntity.avgStepNum = 0;
        stepReportEntity.completionRate = 0;
        stepReportEntity.stepDatas.clear();
        stepReportEntity.stepDatas_effective.clear();

        // A failed or skipped query leaves a list null; replacing it with an empty list lets the
        // loops below run on empty input.
        if (null == stepReportEntity.stepList) {
            stepReportEntity.stepList = new ArrayList<RunData>();
        }
        if (null == stepReportEntity.dayStepList) {
            stepReportEntity.dayStepList = new ArrayList<RunData>();
        }

        // Hourly rows are de-duplicated by BinTime. A LinkedHashMap keeps the first position of
        // each BinTime but the last row stored under it. Rows A(10:00), B(11:00), C(10:00) give
        // [C, B], so a repeated record replaces the earlier one instead of being counted twice.
        List<RunData> hourStepList = new ArrayList<>();
        Map<String, RunData> hourStepMap = new LinkedHashMap<>();
        for (RunData runData : stepReportEntity.stepList) {
            hourStepMap.put(runData.getBinTime(), runData);
        }

        Set<Map.Entry<String, RunData>> entries = hourStepMap.entrySet();
        for (Map.Entry<String, RunData> hourEntry : entries) {
            hourStepList.add(hourEntry.getValue());
        }

        // Day-summary rows get the same de-duplication by BinTime.
        List<RunData> dayStepList = new ArrayList<>();
        Map<String, RunData> dayStepMap = new LinkedHashMap<>();
        for (RunData runData : stepReportEntity.dayStepList) {
            dayStepMap.put(runData.getBinTime(), runData);
        }

        Set<Map.Entry<String, RunData>> dayEntries = dayStepMap.entrySet();
        for (Map.Entry<String, RunData> dayEntry : dayEntries) {
            dayStepList.add(dayEntry.getValue());
        }

        // Day view: one bar per hour, with x set to the hour number taken from the first two
        // characters of getHour.
        if ("0".equals(mDataType)) {
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    // Only the first two characters are used, so getHour must start with a
                    // two-digit hour. Anything else makes substring or Integer.parseInt throw,
                    // which ends the query in onError.
                    String startTime_hour = runData.getHour().substring(0, 2); //yyyy.MM.dd HH:mm -> HH
                    int stepNum = Integer.parseInt(runData.getStep());
                    double startTime_calorie = Utils.toDouble(runData.getCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDistance());

                    // A new bar starts whenever the hour differs from the previous row's hour.
                    // Only adjacent rows merge, so a later row for an hour already passed starts a
                    // second bar with the same x.
                    if (!runStartTime.equals(startTime_hour)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = Integer.parseInt(startTime_hour);
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_hour;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    // The totals add every row, whether that row opened a bar or merged into one.
                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    // maxStepValue is checked after each merge, so it ends as the largest hourly
                    // sum; updateChart hands it to the chart.
                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            /// 查天数据汇总后
            double dayStepCalorie = 0;
            // The day-summary rows are summed into one day total. If no hourly bar exists, a bar
            // with zero value is created at the first summary row's hour, so the difference added
            // below has a bar to go to.
            double dayStepDistance = 0;
            int dayStepNum = 0;
            for (int i=0; i<dayStepList.size(); i++) {
                RunData runData = dayStepList.get(i);
                if (null != runData) {
                    String startTime_hour = runData.getHour().substring(0, 2); //yyyy.MM.dd HH:mm -> HH
                    int stepNum = Integer.parseInt(runData.getDayStep());
                    double startTime_calorie = Utils.toDouble(runData.getDayCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDayDistance());

                    if (stepReportEntity.stepDatas.size() <= 0) {
                        ChartViewCoordinateData chartViewCoordinateData = new ChartViewCoordinateData();
                        chartViewCoordinateData.x = Integer.parseInt(startTime_hour);
                        stepReportEntity.stepDatas.add(chartViewCoordinateData);
                    }
                    dayStepNum += stepNum;
                    dayStepDistance += startTime_distance;
                    dayStepCalorie += startTime_calorie;
                }
            }

            // When the day summary exceeds the hourly sum, the totals take the summary values and
            // the gap goes to the last hourly bar. Hourly bars of 1000 and 2000 steps with a
            // summary of 3500 give totals of 3500, and the 2000 bar becomes 2500. A summary at or
            // below the hourly sum changes nothing.
            if (dayStepNum > stepReportEntity.totalStepNum) {
                int lastDiff_step = dayStepNum - stepReportEntity.totalStepNum;
                double lastDiff_distance = dayStepDistance - stepReportEntity.totalDistance;
                double lastDiff_calorie = dayStepCalorie - stepReportEntity.totalCalorie;

                stepReportEntity.totalStepNum = dayStepNum;
                stepReportEntity.totalDistance = dayStepDistance;
                stepReportEntity.totalCalorie = dayStepCalorie;

                if (stepReportEntity.stepDatas.size() > 0) {
                    ChartViewCoordinateData chartViewCoordinateData = stepReportEntity.stepDatas.get(stepReportEntity.stepDatas.size()-1);
                    if (null != chartViewCoordinateData) {
                        chartViewCoordinateData.value += lastDiff_step;
                        chartViewCoordinateData.distance += (float) lastDiff_distance;
                        chartViewCoordinateData.calorie += (float) lastDiff_calorie;
                        if (stepReportEntity.maxStepValue < chartViewCoordinateData.value) {
                            stepReportEntity.maxStepValue = chartViewCoordinateData.value;
                        }
                    }
                }
            }

            // localCompute runs after all totals are summed and before the average and completion
            // are derived, so both use the cleaned or estimated totals.
            localCompute(stepReportEntity);

            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 1;
            // For one day the average is the total, and completion is the total as a percentage of
            // the goal: 3500 steps with a 5000 goal give 70.
            stepReportEntity.completionRate = stepReportEntity.totalStepNum /1.f * 100f / mGoalStepCount;
        } else if ("1".equals(mDataType)) {
            // 设置横坐标标签
            stepReportEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());

            // Week view: bars are built first from day-summary rows, one per date (the first ten
            // characters of getDate). Hourly rows then fill in dates that have no summary.
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            Map<String, Boolean> hasAddDayData = new LinkedHashMap<>();
            int targetDay = 0;
            for (int i=0; i<dayStepList.size(); i++) {
                RunData runData = dayStepList.get(i);
                if (null != runData) {
                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd
                    int stepNum = Integer.parseInt(runData.getDayStep());
                    double startTime_calorie = Utils.toDouble(runData.getDayCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDayDistance());

                    if (!runStartTime.equals(startTime_day)) {
                        // When a new date starts, the finished previous date is tested against the
                        // goal; the last date is tested after the loop.
                        if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                            targetDay++;
                        }
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        // x is one less than the size of the list that DateUtils.getDays returns
                        // from the range start to this row's date, so a list of three entries puts
                        // the bar at x = 2.
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_day;
                        preChartStepData = chartStepData;

                        // Dates with a summary are recorded here so that the hourly sums for those
                        // dates are skipped below.
                        hasAddDayData.put(startTime_day, true);
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                targetDay++;
            }

            // Hourly rows are summed per date into dayHourMap. Only adjacent rows of one date
            // merge, and a later run for the same date replaces its map entry. preChartStepData is
            // reused here only after its last goal test above.
            Map<String, ChartViewCoordinateData> dayHourMap = new LinkedHashMap<>();
            String preStartTime = "";
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String runDay = runData.getDate().substring(0, 10);
                    int stepNum = Integer.parseInt(runData.getStep());
                    double startTime_calorie = Utils.toDouble(runData.getCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDistance());

                    if (!preStartTime.equals(runDay)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        dayHourMap.put(runDay, chartStepData);

                        preStartTime = runDay;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }
                }
            }

            Set<Map.Entry<String, ChartViewCoordinateData>> dayHourEntries = dayHourMap.entrySet();
            for (Map.Entry<String, ChartViewCoordinateData> hourEntry : dayHourEntries) {
                // A date with hourly sums but no summary row becomes its own bar. It adds to the
                // totals and the maximum, and counts toward the goal if it reaches it. Dates with
                // a summary keep the summary bar and ignore their hourly rows.
                boolean hasData = (hasAddDayData.get(hourEntry.getKey())!=null)?true:false;
                if (!hasData) {
                    ChartViewCoordinateData chartViewCoordinateData = hourEntry.getValue();
                    stepReportEntity.stepDatas.add(chartViewCoordinateData);

                    stepReportEntity.totalStepNum += chartViewCoordinateData.value;
                    stepReportEntity.totalDistance += chartViewCoordinateData.distance;
                    stepReportEntity.totalCalorie += chartViewCoordinateData.calorie;

                    if (stepReportEntity.maxStepValue < chartViewCoordinateData.value) {
                        stepReportEntity.maxStepValue = chartViewCoordinateData.value;
                    }
                    if (chartViewCoordinateData.value >= mGoalStepCount) {
                        targetDay++;
                    }
                }
            }

            localCompute(stepReportEntity);

            // Average and completion divide by 7 regardless of how many days hold data: 49000
            // steps give an average of 7000, and 3 days at goal give about 42.86 percent.
            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 7;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / 7f;
        } else if ("2".equals(mDataType)) {
            // 设置横坐标标签
            stepReportEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());

            // Month view: built the same way as the week view, with day-summary bars first and
            // hourly sums for dates without a summary, and x counted from the range start.
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            Map<String, Boolean> hasAddDayData = new LinkedHashMap<>();
            int targetDay = 0;
            for (int i=0; i<dayStepList.size(); i++) {
                RunData runData = dayStepList.get(i);
                if (null != runData) {
                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd
                    int stepNum = Integer.parseInt(runData.getDayStep());
                    double startTime_calorie = Utils.toDouble(runData.getDayCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDayDistance());

                    if (!runStartTime.equals(startTime_day)) {
                        if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                            targetDay++;
                        }

                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_day;
                        preChartStepData = chartStepData;

                        hasAddDayData.put(startTime_day, true);
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                targetDay++;
            }

            Map<String, ChartViewCoordinateData> dayHourMap = new LinkedHashMap<>();
            String preStartTime = "";
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String runDay = runData.getDate().substring(0, 10);
                    int stepNum = Integer.parseInt(runData.getStep());
                    double startTime_calorie = Utils.toDouble(runData.getCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDistance());

                    if (!preStartTime.equals(runDay)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        dayHourMap.put(runDay, chartStepData);

                        preStartTime = runDay;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }
                }
            }

            Set<Map.Entry<String, ChartViewCoordinateData>> dayHourEntries = dayHourMap.entrySet();
            for (Map.Entry<String, ChartViewCoordinateData> hourEntry : dayHourEntries) {
                boolean hasData = (hasAddDayData.get(hourEntry.getKey())!=null)?true:false;
                if (!hasData) {
                    ChartViewCoordinateData chartViewCoordinateData = hourEntry.getValue();
                    stepReportEntity.stepDatas.add(chartViewCoordinateData);
                    stepReportEntity.totalStepNum += chartViewCoordinateData.value;
                    stepReportEntity.totalDistance += chartViewCoordinateData.distance;
                    stepReportEntity.totalCalorie += chartViewCoordinateData.calorie;
                    if (stepReportEntity.maxStepValue < chartViewCoordinateData.value) {
                        stepReportEntity.maxStepValue = chartViewCoordinateData.value;
                    }
                    if (chartViewCoordinateData.value >= mGoalStepCount) {
                        targetDay++;
                    }
                }
            }

            localCompute(stepReportEntity);

            // Average and completion divide by a fixed 30, whatever the month's length: 3 days at
            // goal give 10 percent, and 150000 steps average 5000.
            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 30;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / 30f;
        } else if ("3".equals(mDataType)) {
            // 设置横坐标标签
            stepReportEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());

            // monthNum is the number of entries DateUtils.getDays returns between the selected
            // start and end, formatted as yyyy-MM-dd. It is forced to at least 1, and the year's
            // average and completion divide by it.
            SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
            String startCalendar = sdf.format(selectDateView.getStartCalendar().getTime());
            String endCalendar = sdf.format(selectDateView.getEndCalendar().getTime());
            List<String> monthDays = DateUtils.getDays(startCalendar, endCalendar);
            int monthNum = monthDays.size();
            if (monthNum <= 0) {
                monthNum = 1;
            }

            String preStartTime = "";
            ChartViewCoordinateData preChartStepData = null;

            String runStartTime = "";
            ChartViewCoordinateData preChartStepData_day = null;

            Map<String, ChartViewCoordinateData> monthStepMap = new LinkedHashMap<>();

            Map<String, ChartViewCoordinateData> monthStepMap_day = new LinkedHashMap<>();

            int targetDay = 0;

            // Each day-summary row adds to two running groups. One is a bar per month (first seven
            // characters of getDate) stored in monthStepMap; the other is a per-date sum in
            // monthStepMap_day, used only for goal counting.
            for (int i=0; i<dayStepList.size(); i++) {
                RunData runData = dayStepList.get(i);
                if (null != runData) {
                    String startTime_month = runData.getDate().substring(0, 7);
                    int stepNum = Integer.parseInt(runData.getDayStep());
                    double startTime_calorie = Utils.toDouble(runData.getDayCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDayDistance());

                    if (!preStartTime.equals(startTime_month)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        // x is one less than the size of DateUtils.getMonths from the range start
                        // to this row's date, so a list of one entry puts the bar at x = 0.
                        chartStepData.x = DateUtils.getMonths(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;
                        stepReportEntity.stepDatas.add(chartStepData);
                        preStartTime = startTime_month;

                        monthStepMap.put(startTime_month, chartStepData);
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }

                    // The per-date sum is tracked apart from the month bar. Finishing a date that
                    // reached the goal adds one to targetDay, and the final date is tested after
                    // the loop.
                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd

                    if (!runStartTime.equals(startTime_day)) {
                        if (null != preChartStepData_day && preChartStepData_day.value >= mGoalStepCount) {
                            targetDay++;
                        }

                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.value = stepNum;
                        chartStepData.distance = (float) startTime_distance;
                        chartStepData.calorie = (float) startTime_calorie;
                        runStartTime = startTime_day;
                        preChartStepData_day = chartStepData;

                        monthStepMap_day.put(startTime_day, chartStepData);
                    } else {
                        preChartStepData_day.value += stepNum;
                        double calorie = preChartStepData_day.calorie + startTime_calorie;
                        preChartStepData_day.calorie = (float) calorie;

                        double distance = preChartStepData_day.distance + startTime_distance;
                        preChartStepData_day.distance = (float) distance;
                    }
                }
            }

            if (null != preChartStepData_day && preChartStepData_day.value >= mGoalStepCount) {
                    targetDay++;
            }

            // Hourly rows are summed per date into dayHourMap_day and per month into new month
            // bars. preChartStepData_day is reused here only after its last goal test.
            Map<String, ChartViewCoordinateData> dayHourMap_day = new LinkedHashMap<>();
            String preStartTime_day = "";
            String preStartTime_month = "";
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String runDay = runData.getDate().substring(0, 10);
                    String runDay_month = runData.getDate().substring(0, 7);
                    int stepNum = Integer.parseInt(runData.getStep());
                    double startTime_calorie = Utils.toDouble(runData.getCalorie());
                    double startTime_distance = Utils.toDouble(runData.getDistance());

                    if (!preStartTime_day.equals(runDay)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.value = stepNum;
                        chartStepData.distance = (float) startTime_distance;
                        chartStepData.calorie = (float) startTime_calorie;
                        dayHourMap_day.put(runDay, chartStepData);

                        preStartTime_day = runDay;
                        preChartStepData_day = chartStepData;
                    } else {
                        preChartStepData_day.value += stepNum;
                        double calorie = preChartStepData_day.calorie + startTime_calorie;
                        preChartStepData_day.calorie = (float) calorie;

                        double distance = preChartStepData_day.distance + startTime_distance;
                        preChartStepData_day.distance = (float) distance;
                    }

                    // A month bar built from hourly rows is added only for months that have no bar
                    // from summary rows. For a month that already has one, the new object still
                    // receives that month's later hourly rows but is not added, so those rows
                    // leave the existing bar unchanged.
                    if (!preStartTime_month.equals(runDay_month)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getMonths(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;

                        preStartTime_month = runDay_month;

                        // monthStepMap is keyed by the seven-character month, so this lookup
                        // matches months first seen in either the summary rows or earlier hourly
                        // rows.
                        boolean hasDataCheck = (monthStepMap.get(runDay_month)!=null)?true:false;
                        if (!hasDataCheck) {
                            stepReportEntity.stepDatas.add(chartStepData);

                            monthStepMap.put(runDay_month, chartStepData);
                        }
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }
                }
            }

            // Dates whose hourly sums have no summary row add to the totals when their month has a
            // bar, and count toward the goal if they reach it. The hourly loop above puts the
            // month of each hourly date into monthStepMap, so the month lookup finds a bar for
            // these dates.
            Set<Map.Entry<String, ChartViewCoordinateData>> dayHourEntries_day = dayHourMap_day.entrySet();
            ChartViewCoordinateData temp_day = null;
            for (Map.Entry<String, ChartViewCoordinateData> hourEntry : dayHourEntries_day) {
                temp_day = monthStepMap_day.get(hourEntry.getKey());
                boolean hasData = (temp_day!=null)?true:false;
                ChartViewCoordinateData chartViewCoordinateData_day = hourEntry.getValue();
                String month = hourEntry.getKey().substring(0, 7); // 日 -> 月
                if (!hasData) {
                    ChartViewCoordinateData monthData = monthStepMap.get(month);

                    if (null != monthData) {
                        stepReportEntity.totalStepNum += chartViewCoordinateData_day.value;
                        stepReportEntity.totalDistance += chartViewCoordinateData_day.distance;
                        stepReportEntity.totalCalorie += chartViewCoordinateData_day.calorie;

                        // The maximum is compared with the whole month bar, not the date's sum,
                        // since the year view's bars are months.
                        if (stepReportEntity.maxStepValue < monthData.value) {
                            stepReportEntity.maxStepValue = monthData.value;
                        }
                    }

                    if (chartViewCoordinateData_day.value >= mGoalStepCount) {
                        targetDay++;
                    }
                }
            }

            localCompute(stepReportEntity);

            // Example: a range of 365 days with 2,190,000 steps gives an average of 6000, and 73
            // days at goal give 20 percent.
            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / monthNum;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / monthNum;
        }

        // 按X轴排序
        Collections.sort(stepReportEntity.stepDatas, new ChartDataComparator());

        // The bars were sorted by x just above, so stepDatas_effective, filled from them here, is
        // also in x order.
        filterStepData(stepReportEntity);
    }

    /**
     * Cleans the summed totals and fills gaps. Only the day view has the large-total rule; any
     * view resets a negative total. A positive total whose distance or calories are below 0.0001
     * then gets that value estimated from steps and the profile, divided by 1000. Bars are not
     * touched, so the figures can differ from the sum of the bars.
     */
    private void localCompute(StepReportEntity stepReportEntity) {
        // 数据清洗
        if ("0".equals(mDataType) && stepReportEntity.totalStepNum > 200000) {       // 总步数特别大时，重新计算
            // A day total above 200000 is replaced with the fixed value 52015, and distance and
            // calories are recomputed from it. 52015 × 0.7 / 1000 gives 36.4105, stored as 36.41.
            // With the default weight of 60, the calories are 60 × 36.4105 × 1.036 ≈ 2263.28.
            stepReportEntity.totalStepNum = 52015;
            double stepLen = 0.7;   // 单步长
            double distance = stepReportEntity.totalStepNum * stepLen / 1000d;
            // Locale.ENGLISH keeps the decimal separator as '.', which Float.valueOf needs; a
            // comma separator would make the parse throw.
            stepReportEntity.totalDistance = Float.valueOf(String.format(Locale.ENGLISH, "%.2f", distance));

            int weight = 60;
            if (StringUtils.isEmpty(mUserWeight)) {
                weight = 60;
            } else {
                // A weight string that is not a whole number makes Integer.valueOf throw, which
                // ends the query in onError.
                weight = Integer.valueOf(mUserWeight);
            }
            // 1km产生的热量=1.036*体重(kg)
            double calorie = (float) weight * (float) distance * 1.036;
            stepReportEntity.totalCalorie = Float.valueOf(String.format(Locale.ENGLISH, "%1$.2f", calorie));
        } else if (stepReportEntity.totalStepNum < 0) {
            // A negative total, from negative step values or int overflow while summing, clears
            // steps, distance and calories.
            stepReportEntity.totalStepNum = 0;
            stepReportEntity.totalDistance = 0;
            stepReportEntity.totalCalorie = 0;
        }

        // 有步数但缺少距离或卡路里时，按步数估算
        if (stepReportEntity.totalStepNum > 0) {
            // The distance estimate calls calcDistanceBySteps with sex, height, weight and the
            // total, then divides by 1000; calories use calcConsumeBySteps the same way.
            if (stepReportEntity.totalDistance < 0.0001) {
                stepReportEntity.totalDistance = com.pelrinor.weloopbtsmartdevice.util.Utils.calcDistanceBySteps(mIsMale, mHeight, mWeight, stepReportEntity.totalStepNum, 0) / 1000d;
            }
            if (stepReportEntity.totalCalorie < 0.0001) {
                stepReportEntity.totalCalorie =  com.pelrinor.weloopbtsmartdevice.util.Utils.calcConsumeBySteps(mIsMale, mHeight, mWeight, stepReportEntity.totalStepNum, 0) / 1000d;
            }
        }
    }

    /// BLE 手环：处理小时数据
    private void dealStepDataBle(StepReportEntity stepReportEntity) {
        // Resets the figures and bar lists and replaces null inputs with empty lists. This path
        // uses hourly rows only and never reads dayStepList.
        stepReportEntity.maxStepValue = 0;
        stepReportEntity.totalStepNum = 0;
        stepReportEntity.totalDistance = 0;
        stepReportEntity.avgStepNum = 0;
        stepReportEntity.completionRate = 0;
        stepReportEntity.stepDatas.clear();
        stepReportEntity.stepDatas_effective.clear();

        if (null == stepReportEntity.stepList) {
            stepReportEntity.stepList = new ArrayList<>();
        }
        if (null == stepReportEntity.dayStepList) {
            stepReportEntity.dayStepList = new ArrayList<>();
        }

        // Same BinTime de-duplication as dealStepDataMtk: the last row per BinTime wins, kept in
        // first-seen order.
        List<RunData> hourStepList = new ArrayList<>();
        Map<String, RunData> hourStepMap = new LinkedHashMap<>();
        for (RunData runData : stepReportEntity.stepList) {
            hourStepMap.put(runData.getBinTime(), runData);
        }

        Set<Map.Entry<String, RunData>> entries = hourStepMap.entrySet();
        for (Map.Entry<String, RunData> hourEntry : entries) {
            hourStepList.add(hourEntry.getValue());
        }

        // Day view: hourly bars as in dealStepDataMtk, but without the day-summary reconciliation.
        if ("0".equals(mDataType)) {
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String startTime_hour = runData.getHour().substring(0, 2); //yyyy.MM.dd HH:mm -> HH
                    int stepNum = Integer.parseInt(runData.getStep());
                    String calorieStr = runData.getCalorie();
                    double startTime_calorie = 0;
                    // A calorie or distance string that fails to parse, null included, is replaced
                    // by an estimate from this row's steps and the profile, divided by 1000. One
                    // bad field therefore does not stop the query.
                    try {
                        startTime_calorie = Double.parseDouble(calorieStr);
                    } catch (Throwable e) {
                        startTime_calorie = com.pelrinor.weloopbtsmartdevice.util.Utils.calcConsumeBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    String distanceStr = runData.getDistance();
                    double startTime_distance = 0;
                    try {
                        startTime_distance = Double.parseDouble(distanceStr);
                    } catch (Throwable e) {
                        startTime_distance = com.pelrinor.weloopbtsmartdevice.util.Utils.calcDistanceBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    if (!runStartTime.equals(startTime_hour)) { // 第一次时，
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        // Unlike the grouping key, x parses the whole getHour string. That string
                        // must be an integer of at least two characters, such as "07" or "13";
                        // "13:00" would throw and end the query in onError.
                        chartStepData.x = Integer.parseInt(runData.getHour());
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;

                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_hour;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            localCompute(stepReportEntity);

            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 1;
            // Completion for one day is the total as a percentage of the goal; localCompute has
            // already filled zero distance or calories.
            stepReportEntity.completionRate = stepReportEntity.totalStepNum /1.f * 100f / mGoalStepCount;
        } else if ("1".equals(mDataType)) {
            // 设置横坐标标签
            stepReportEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());

            // Week view: hourly rows are grouped by date into one bar each, and targetDay counts
            // dates whose summed steps reach the goal. Each finished date is tested, then the last
            // one after the loop.
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            int targetDay = 0;
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd
                    int stepNum = Integer.parseInt(runData.getStep());
                    String calorieStr = runData.getCalorie();
                    double startTime_calorie = 0;
                    try {
                        startTime_calorie = Double.parseDouble(calorieStr);
                    } catch (Throwable e) {
                        startTime_calorie = com.pelrinor.weloopbtsmartdevice.util.Utils.calcConsumeBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    String distanceStr = runData.getDistance();
                    double startTime_distance = 0;
                    try {
                        startTime_distance = Double.parseDouble(distanceStr);
                    } catch (Throwable e) {
                        startTime_distance = com.pelrinor.weloopbtsmartdevice.util.Utils.calcDistanceBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    if (!runStartTime.equals(startTime_day)) {
                        if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                            targetDay++;
                        }
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        // x uses the same day offset from the range start as the dealStepDataMtk
                        // week view.
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;

                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_day;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                targetDay++;
            }

            localCompute(stepReportEntity);

            // Fixed divisor of 7, as in the other week path: 35000 steps average 5000 per day.
            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 7;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / 7f;
        } else if ("2".equals(mDataType)) {

            // 设置横坐标标签
            stepReportEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());

            // Month view: the same per-date grouping as the week view, with a fixed divisor of 30
            // below.
            String runStartTime = "";
            ChartViewCoordinateData preChartStepData = null;
            int targetDay = 0;
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd
                    int stepNum = Integer.parseInt(runData.getStep());
                    String calorieStr = runData.getCalorie();
                    double startTime_calorie = 0;
                    try {
                        startTime_calorie = Double.parseDouble(calorieStr);
                    } catch (Throwable e) {
                        startTime_calorie = com.pelrinor.weloopbtsmartdevice.util.Utils.calcConsumeBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    String distanceStr = runData.getDistance();
                    double startTime_distance = 0;
                    try {
                        startTime_distance = Double.parseDouble(distanceStr);
                    } catch (Throwable e) {
                        startTime_distance = com.pelrinor.weloopbtsmartdevice.util.Utils.calcDistanceBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    if (!runStartTime.equals(startTime_day)) {
                        if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                            targetDay++;
                        }

                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getDays(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;

                        stepReportEntity.stepDatas.add(chartStepData);
                        runStartTime = startTime_day;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }
                }
            }

            if (null != preChartStepData && preChartStepData.value >= mGoalStepCount) {
                targetDay++;
            }

            localCompute(stepReportEntity);

            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / 30;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / 30f;
        } else if ("3".equals(mDataType)) {
            // 设置横坐标标签
            stepReportEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());

            // Year view: monthNum is computed as in dealStepDataMtk. Hourly rows build one bar per
            // month and a separate per-date step sum for goal counting.
            SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
            String startCalendar = sdf.format(selectDateView.getStartCalendar().getTime());
            String endCalendar = sdf.format(selectDateView.getEndCalendar().getTime());
            List<String> monthDays = DateUtils.getDays(startCalendar, endCalendar);
            int monthNum = monthDays.size();
            if (monthNum <= 0) {
                monthNum = 1;
            }

            String preStartTime = "";
            ChartViewCoordinateData preChartStepData = null;

            String runStartTime = "";
            ChartViewCoordinateData preChartStepData_day = null;
            int targetDay = 0;
            for (int i=0; i<hourStepList.size(); i++) {
                RunData runData = hourStepList.get(i);
                if (null != runData) {
                    String startTime_month = runData.getDate().substring(0, 7);
                    int stepNum = Integer.parseInt(runData.getStep());
                    String calorieStr = runData.getCalorie();
                    double startTime_calorie = 0;
                    try {
                        startTime_calorie = Double.parseDouble(calorieStr);
                    } catch (Throwable e) {
                        startTime_calorie = com.pelrinor.weloopbtsmartdevice.util.Utils.calcConsumeBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    String distanceStr = runData.getDistance();
                    double startTime_distance = 0;
                    try {
                        startTime_distance = Double.parseDouble(distanceStr);
                    } catch (Throwable e) {
                        startTime_distance = com.pelrinor.weloopbtsmartdevice.util.Utils.calcDistanceBySteps(mIsMale, mHeight, mWeight, stepNum, 0) / 1000d;
                    }
                    if (!preStartTime.equals(startTime_month)) {
                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.x = DateUtils.getMonths(selectDateView.getStartDate(), runData.getDate()).size() - 1;
                        chartStepData.value = stepNum;
                        chartStepData.calorie = (float) startTime_calorie;
                        chartStepData.distance = (float) startTime_distance;

                        stepReportEntity.stepDatas.add(chartStepData);
                        preStartTime = startTime_month;
                        preChartStepData = chartStepData;
                    } else {
                        preChartStepData.value += stepNum;
                        double calorie = preChartStepData.calorie + startTime_calorie;
                        preChartStepData.calorie = (float) calorie;

                        double distance = preChartStepData.distance + startTime_distance;
                        preChartStepData.distance = (float) distance;
                    }

                    stepReportEntity.totalStepNum += stepNum;
                    stepReportEntity.totalDistance += startTime_distance;
                    stepReportEntity.totalCalorie += startTime_calorie;

                    if (stepReportEntity.maxStepValue < preChartStepData.value) {
                        stepReportEntity.maxStepValue = preChartStepData.value;
                    }

                    String startTime_day = runData.getDate().substring(0, 10); //yyyy.MM.dd HH:mm -> yyyy.MM.dd

                    // The per-date tracker holds only steps, since it is used just to decide
                    // whether each date reached the goal.
                    if (!runStartTime.equals(startTime_day)) {
                        if (null != preChartStepData_day && preChartStepData_day.value >= mGoalStepCount) {
                            targetDay++;
                        }

                        ChartViewCoordinateData chartStepData = new ChartViewCoordinateData();
                        chartStepData.value = stepNum;

                        runStartTime = startTime_day;
                        preChartStepData_day = chartStepData;
                    } else {
                        preChartStepData_day.value += stepNum;
                    }
                }
            }

            if (null != preChartStepData_day && preChartStepData_day.value >= mGoalStepCount) {
                targetDay++;
            }

            localCompute(stepReportEntity);

            stepReportEntity.avgStepNum = stepReportEntity.totalStepNum / monthNum;
            stepReportEntity.completionRate = targetDay * 1.0f * 100f / monthNum;
        }

        // 按X轴排序
        Collections.sort(stepReportEntity.stepDatas, new ChartDataComparator());

        filterStepData(stepReportEntity);
    }

    /**
     * Copies every non-null bar with a positive value into stepDatas_effective, keeping order.
     * Bars with zero steps stay in stepDatas but are not drawn, and refreshContent uses the
     * filtered list to choose between the chart and the no-data view.
     */
    private void filterStepData(StepReportEntity stepReportEntity) {
        if (null != stepReportEntity.stepDatas) {
            for (ChartViewCoordinateData chartViewCoordinateData : stepReportEntity.stepDatas) {
                if (null == chartViewCoordinateData) {
                    continue;
                }

                if (chartViewCoordinateData.value > 0) {
                    stepReportEntity.stepDatas_effective.add(chartViewCoordinateData);
                }
            }
        }
    }

    /**
     * Takes a recycled Message, sets only its what code and queues it on mHandler after the given
     * delay.
     */
    private void sendEmptyMessageDelayed(int what, long delayTime) {
        Message message = Message.obtain();
        message.what = what;
        mHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * Drops any pending MSG_SHOW_CONTENT and disposes running queries, so a result that arrives
     * after destruction is not delivered to refreshUI.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mCompositeDisposable.clear();
    }

    /**
     * Runs on the main Looper. MSG_SHOW_CONTENT starts showAnimation on the root layout with
     * animatorListener, but only while the flag from lazyLoadData is set. The flag is cleared
     * first, so a repeated message does nothing.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_CONTENT) {
                if (mIsNeedShowAnimation) {
                    mIsNeedShowAnimation = false;
                    showAnimation(llRootContent, animatorListener);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * Holds the Disposable of every query subscribed by startQueryData; onDestroy clears it.
     */
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /** 查询数据 */
    private void startQueryData(Calendar start, Calendar end) {
        // Dates are formatted as yyyy-MM-dd to match the Date strings the queries compare against.
        // Both strings are final because the io-thread callback captures them.
        SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
        final String startDateStr = sdf.format(start.getTime());
        final String endDateStr = sdf.format(end.getTime());

        // The database reads and all folding run in this callback on an io thread, with a new
        // entity per query. The deal methods read the range from selectDateView here. Any
        // exception thrown, such as from Integer.parseInt on a step string, reaches onError, which
        // only logs it.
        Observable<StepReportEntity> observable = Observable.create(new ObservableOnSubscribe<StepReportEntity>() {
            @Override
            public void subscribe(ObservableEmitter<StepReportEntity> emitter) throws Exception {
                StepReportEntity stepReportEntity = new StepReportEntity();

                // Both lists are fetched for every watch type; for types other than 3 the second
                // one is null and dealStepDataBle does not use it.
                List<RunData> stepList = queryStepDataDB(startDateStr, endDateStr);
                List<RunData> dayStepList = queryDayStepDataDBForMtk(startDateStr, endDateStr);

                stepReportEntity.stepList = stepList;
                stepReportEntity.dayStepList = dayStepList;

                if (mWatchType == 3) {
                    dealStepDataMtk(stepReportEntity);
                } else {
                    dealStepDataBle(stepReportEntity);
                }

                // One entity is emitted per subscription.
                emitter.onNext(stepReportEntity);
            }
        });
        Observer<StepReportEntity> observer = new Observer<StepReportEntity>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Added so that onDestroy can dispose the query.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(StepReportEntity stepReportEntity) {
                // Runs on the main thread because of observeOn, so view updates here are allowed.
                refreshUI(stepReportEntity);

                // 如果是当前日期，发送今日步数给首页
                Calendar curCalendar = Calendar.getInstance();
                SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
                String curDate = sdf.format(curCalendar.getTime());
                // The today's-steps event is posted only when the date text shown by
                // SelectDateView equals today's date as yyyy-MM-dd, ignoring case. A label in any
                // other format does not match.
                String selectCurDate = selectDateView.getTvDate().getText().toString();
                if (curDate.equalsIgnoreCase(selectCurDate)) { // 如果是当天数据
                    EventBus.getDefault().post(new MessageEvent.StepDataEvent(stepReportEntity.totalStepNum));
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; the chart keeps whatever it showed before.
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }
        };
        // subscribeOn moves the callback above to an io thread, and observeOn delivers results on
        // the main thread; the doOnSubscribe consumer does nothing.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                    }
                }).subscribe(observer);
    }

    /**
     * The order matters: updateChart writes the figures first, and refreshContent then replaces
     * them with the no-value text when no bar has steps.
     */
    private void refreshUI(StepReportEntity stepReportEntity) {
        updateChart(stepReportEntity);

        refreshContent(stepReportEntity);
    }

    /**
     * Re-runs the query for the current range on the main thread when a today-history sync event
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTodayStepHistorySynced(MessageEvent.TodayStepHistorySynced event) {
        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }

    /**
     * Same re-query for Mtk pedometer data. MAIN_ORDERED queues the call on the main thread even
     * when the event is posted there, instead of running it inside post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMtkPedometerData(MessageEvent.MtkPedometerData event) {
        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }

    /** 存放图表数据 */
    private class StepReportEntity {
        /** 总步数 */
        int totalStepNum;
        /** 总距离 */
        double totalDistance;
        /** 总卡路里 */
        double totalCalorie;
        /** 平均步数 */
        int avgStepNum;
        /** 目标完成率 */
        float completionRate;

        /**
         * stepList and dayStepList hold the raw hourly and day-summary rows from the queries; the
         * deal methods replace them with empty lists when a query returned null.
         */
        List<RunData> stepList; /**< 小时数据 */
        List<RunData> dayStepList;  /**< 天数据 */
        /**
         * stepDatas holds every bar built, in x order after sorting; stepDatas_effective holds
         * only bars with positive values and is what updateChart draws.
         */
        List<ChartViewCoordinateData> stepDatas;                /**< 全部X轴坐标数据 */
        List<ChartViewCoordinateData> stepDatas_effective;      /**< 有效X轴坐标数据，筛选掉有数据但步数为0的部分 */

        /**
         * The constructor gives dayLabels 24 entries. The week, month and year lists start empty
         * and are filled from DateUtils by prepare or the deal methods.
         */
        List<String> dayLabels;     /**< 当日坐标 0~23*/
        List<String> weekLabels;    /**< 周标签 */
        List<String> monthLabels;   /**< 月标签 */
        List<String> yearLabels;    /**< 年标签 */

        /** 最大值 */
        int maxStepValue = 0;

        /**
         * Every list starts non-null, so the deal methods and updateChart can use them without
         * null checks.
         */
        public StepReportEntity() {
            if (null == stepList) {
                stepList = new ArrayList<RunData>();
            }
            if (null == dayStepList) {
                dayStepList = new ArrayList<RunData>();
            }
            if (null == stepDatas) {
                stepDatas = new ArrayList<>();
            }
            if (null == stepDatas_effective) {
                stepDatas_effective = new ArrayList<>();
            }
            if (null == dayLabels) {
                dayLabels = new ArrayList<>();
                // Day labels show only 00:00 at index 0, 12:00 at index 12 and 23:00 at index 23.
                // The other 21 positions are blank, so each label index matches an hour x.
                for (int i=0; i<DEFAULT_DAY_X_MAX_VALUE; i++) {
                    if (i == 0) {
                        dayLabels.add("00:00");
                    } else if (i == DEFAULT_DAY_X_MAX_VALUE/2) {
                        dayLabels.add("12:00");
                    } else if (i == DEFAULT_DAY_X_MAX_VALUE-1) {
                        dayLabels.add("23:00");
                    } else {
                        dayLabels.add("");
                    }
                }
            }
            if (null == weekLabels) {
                weekLabels = new ArrayList<>();
            }
            if (null == monthLabels) {
                monthLabels = new ArrayList<>();
            }
            if (null == yearLabels) {
                yearLabels = new ArrayList<>();
            }

        }
    }

    /**
     * Disables touch on the chart while the reveal animation runs, and re-enables it when the
     * animation ends or is cancelled.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            stepColumnView.setTouchEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            stepColumnView.setTouchEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            stepColumnView.setTouchEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /// 自定义图表数据类，用于List 排序
    private class ChartDataComparator implements Comparator<ChartViewCoordinateData> {

        /**
         * Orders bars by ascending x, and equal x values compare as 0. Collections.sort is stable,
         * so bars with the same x keep their insertion order.
         */
        @Override
        public int compare(ChartViewCoordinateData o1, ChartViewCoordinateData o2) {
            float xLeft = o1.getX();
            float xRight = o2.getX();

            if (xLeft > xRight) {
                return 1;
            } else if (xLeft < xRight) {
                return -1;
            }

            return 0;
        }
    }
}
