/*
 * Shows one device's stored heart-rate history for a day, week, month or year period. The screen
 * has a column chart of per-bucket averages with their min and max, overall mean/max/min figures,
 * the latest reading, and a list of watch-side realtime measurements grouped by minute.
 * startQueryData runs the greenDAO queries and the grouping (dealHeartData,
 * dealRealtimeManualData) on the RxJava single scheduler, packs the results into a
 * HeartReportEntity, and hands that to refreshUI on the main thread. The period kind arrives as
 * the "TYPE_DATA" argument and picks both the grouping key and the chart labels. Reloads come from
 * the date selector's arrows, from lazy loading, and from an instant-measure bus event routed
 * through the main-looper Handler.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.view.HeartColumnViewMarkerUI2;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.HearDataDao;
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.Query;

/**
 * Call order the code relies on: onCreate reads arguments, then onCreateViewLazy builds the views
 * and calls prepare, which creates the list adapter that every later refreshUI uses. lazyLoadData
 * and the Handler both read selectDateView, so they need onCreateViewLazy to have run first.
 */
public class HeartReportFragmentUI2Modify extends MyLazyFragment {

    private static final String TAG = HeartReportFragmentUI2Modify.class.getSimpleName();
    /**
     * Message codes for mHandler: one reloads the period currently shown, the other plays the
     * entry animation once.
     */
    private static final int MSG_REFRESH_LAST_HEART = 0x08;
    private static final int MSG_SHOW_CONTENT = 0x0D;
    /**
     * The day value is both the number of hourly labels and the day chart's x-axis span. The week
     * and year values are passed as the x maximum, while the month chart uses its label count
     * instead.
     */
    private static final int DEFAULT_DAY_X_MAX_VALUE = 24;
    private static final int DEFAULT_WEEK_X_MAX_VALUE = 7;
    private static final int DEFAULT_YEAR_X_MAX_VALUE = 12;
    /**
     * Set in initView. Only llRootContent and lvManual come from the fragment layout; the rest are
     * found inside the list header view.
     */
    LinearLayout llRootContent, llBottomOne, llBottomTwo, llChartContent;
    ListView lvManual;
    SelectDateView selectDateView;
    TextView tvNoData, tvMeasureRecordTitle, tvNoManualMeasureData, tvLastHeartRate, tvLastHeartRateTime;
    TextView tvMeanHeartRate, tvMaxHeartRate, tvMinHeartRate;
    HeartColumnViewMarkerUI2 heartColumnViewUI2;
    /**
     * Any value other than these four strings matches no branch in prepare, dealHeartData or
     * updateChart, so the chart gets neither labels nor points. That includes null when the
     * argument key is absent.
     */
    String mDataType = "";//0-day,1-week,2-month,3-year
    /**
     * Seeded from the fragment arguments and overwritten by queryLastHeartRateData on the query
     * thread. refreshLastHeartUI reads both fields on the main thread after each result.
     */
    String mLastHeartRate = "";
    Date mLastHeartRateTime;
    HeartManualMeasureListAdapterUI2 mManualMeasureListAdapterUI2;

    /**
     * Set lazily in initData from the application-wide DBHelper instance.
     */
    DBHelper mDbHelper = null;
    /**
     * Read once in initData and used by both range queries, so a changed device address only takes
     * effect when initData runs again.
     */
    String mDeviceMac;

    /**
     * mSimpleDateFormat formats realtime record times so the seconds can be cut off to form a
     * minute key. The other two format the latest-reading time, and the choice between them
     * depends on language.
     */
    SimpleDateFormat mSimpleDateFormat = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat mSdfLastData = Utils.setSimpleDateFormat("MM/dd HH:mm");
    SimpleDateFormat mSdfLastDataForeign = Utils.setSimpleDateFormat("dd/MM HH:mm");
    /**
     * Collects every query subscription so onDestroy can dispose them and keep late results from
     * reaching refreshUI.
     */
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Set by lazyLoadData and cleared when the Handler plays the animation, so each lazy load
     * animates at most once.
     */
    boolean mIsNeedShowAnimation;
    /**
     * Runs on the main looper. MSG_REFRESH_LAST_HEART re-queries the range the selector currently
     * shows, and MSG_SHOW_CONTENT animates llRootContent only while mIsNeedShowAnimation is still
     * set.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LAST_HEART:
                    startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
                    break;
                case MSG_SHOW_CONTENT:
                    if (mIsNeedShowAnimation) {
                        mIsNeedShowAnimation = false;
                        showAnimation(llRootContent, animatorListener);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Turns chart touch off while the root content animates. End and cancel both turn it back on,
     * so a cancelled animation does not leave the chart unresponsive.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            heartColumnViewUI2.setTouchEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            heartColumnViewUI2.setTouchEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            heartColumnViewUI2.setTouchEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    public static HeartReportFragmentUI2Modify newInstance() {
        return new HeartReportFragmentUI2Modify();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them mDataType stays "" and the last-reading fields stay
        // empty or null, which refreshLastHeartUI shows as the no_value text.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDataType = arguments.getString("TYPE_DATA");
            mLastHeartRate = arguments.getString("EXTRA_LAST_HEART_RATE");
            mLastHeartRateTime = (Date) arguments.getSerializable("EXTRA_LAST_HEART_RATE_TIME");
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // Order matters here. initData sets mDbHelper and mDeviceMac before any query, initView
        // finds the widgets and calls prepare, and initEvent then attaches a listener to
        // selectDateView, which only exists after initView.
        setContentView(R.layout.ui2_fragment_heart_rate);
        initData();
        initView();
        initEvent();
    }

    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();
        // Posting with zero delay queues the animation behind work already waiting on the main
        // thread instead of running it inline. The query below starts on the background scheduler
        // right away.
        mIsNeedShowAnimation = true;
        sendEmptyMessageDelayed(MSG_SHOW_CONTENT, 0);
        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }

    private void initData() {
        // Keeps an existing helper if initData runs again.
        if (mDbHelper == null) {
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
        mDeviceMac = SharedPreUtil.getDeviceAddress(getContext());
    }

    private void initView() {
        llRootContent = (LinearLayout) findViewById(R.id.ll_root_content);
        lvManual = (ListView) findViewById(R.id.lv_manual_measure);
        // The header holds the date selector, chart and summary texts and is inflated without a
        // parent. The header-count check keeps the list from receiving a second header.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.ui2_layout_heart_rate_header, null);
        if (lvManual.getHeaderViewsCount() == 0) {
            lvManual.addHeaderView(view);
        }
        selectDateView = view.findViewById(R.id.select_date_view);
        tvNoData = view.findViewById(R.id.tv_no_data);
        tvMeasureRecordTitle = view.findViewById(R.id.tv_measure_record_title);
        tvNoManualMeasureData = view.findViewById(R.id.tv_no_manual_measure_data);
        llChartContent = view.findViewById(R.id.ll_chart_content);
        llBottomOne = view.findViewById(R.id.ll_bottom_one);
        llBottomTwo = view.findViewById(R.id.ll_bottom_two);
        tvLastHeartRate = view.findViewById(R.id.tv_last_heart_rate);
        tvLastHeartRateTime = view.findViewById(R.id.tv_last_heart_rate_time);
        tvMeanHeartRate = view.findViewById(R.id.tv_mean_heart_rate);
        tvMaxHeartRate = view.findViewById(R.id.tv_max_heart_rate);
        tvMinHeartRate = view.findViewById(R.id.tv_min_heart_rate);
        heartColumnViewUI2 = (HeartColumnViewMarkerUI2) view.findViewById(R.id.chart_heart);

        // Tells the selector which kind of period to page through. Its start and end then define
        // the range used by prepare and by every query.
        selectDateView.setDataType(mDataType);

        // Shows the argument values before any database read has finished.
        refreshLastHeartUI();

        // Reads the arrow color from the current theme attribute and falls back to white when the
        // theme leaves it undefined. recycle hands the TypedArray back once the color is read.
        TypedArray ta = getActivity().obtainStyledAttributes(new int[]{R.attr.style_heart_rate_detail_arrow_color});
        if (ta != null) {
            int arrowColor = ta.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(arrowColor);
            ta.recycle();
        }
        // Draws an empty chart with the period's labels so the screen has content before the first
        // query returns.
        prepare(selectDateView.getStartDate(), selectDateView.getEndDate());
    }

    private void refreshLastHeartUI() {
        // Both null and an empty string show the no_value placeholder.
        if (!TextUtils.isEmpty(mLastHeartRate)) {
            tvLastHeartRate.setText(mLastHeartRate);
        } else {
            tvLastHeartRate.setText(getResources().getString(R.string.no_value));
        }
        if (mLastHeartRateTime != null) {
            // Chinese locales get the month-first MM/dd HH:mm form; every other language gets the
            // day-first dd/MM HH:mm form.
            if (Utils.getLanguage().contains("zh")) {
                tvLastHeartRateTime.setText(mSdfLastData.format(mLastHeartRateTime));
            } else {
                tvLastHeartRateTime.setText(mSdfLastDataForeign.format(mLastHeartRateTime));
            }
        } else {
            tvLastHeartRateTime.setText(getResources().getString(R.string.no_value));
        }
    }

    private void initEvent() {
        // Each arrow passes the already-shifted period bounds and starts its own query. All
        // queries share one scheduler thread, so results are applied in the order the clicks
        // happened.
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, Calendar startCalendar, Calendar endCalendar) {
                // 加载上一周期数据
                startQueryData(startCalendar, endCalendar);
            }

            @Override
            public void onNextClick(View view, Calendar startCalendar, Calendar endCalendar) {
                // 加载下一周期数据
                startQueryData(startCalendar, endCalendar);
            }
        });
    }

    /**
     * 获取最新的心率数据
     */
    private void queryLastHeartRateData() {
        try {
            // Picks the newest row for the device whose time is not in the future. The limit is 6
            // but only element 0 is used. The device address is read from preferences again here
            // rather than taken from mDeviceMac. With no rows, or on an exception (which is only
            // printed), the previous last-reading values stay.
            List list = mDbHelper.getHearDao().queryBuilder().where(HearDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(HearDataDao.Properties.Time.le(new Date())).orderDesc(HearDataDao.Properties.Time).limit(6).build().list();
            if (list != null && list.size() > 0) {
                HearData hearData = (HearData) list.get(0);
                if (hearData != null) {
                    mLastHeartRate = hearData.getHeartbeat();
                    mLastHeartRateTime = hearData.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询心率数据
     *
     * @param start:开始时间——yyyy-MM-dd形式
     * @param end:结束时间——yyyy-MM-dd形式
     * @return 返回查询心率数据
     */
    private List<HearData> queryHeartDataFromDB(String start, String end) {
        Query<HearData> build = null;
        List<HearData> hearDatas = null;
        try {
            // A single-day period matches Date exactly; a longer one uses between, which includes
            // both ends. Both sort newest first, and the consecutive-run grouping in dealHeartData
            // depends on that. A throwing query returns null, which dealHeartData treats as an
            // empty list.
            if (start.equals(end)) {
                build = mDbHelper.getHearDao().queryBuilder()
                        .where(HearDataDao.Properties.Date.eq(end))
                        .orderDesc(HearDataDao.Properties.Time).where(HearDataDao.Properties.Mac.eq(mDeviceMac)).build();
            } else {
                build = mDbHelper.getHearDao().queryBuilder()
                        .where(HearDataDao.Properties.Date.between(start, end))
                        .orderDesc(HearDataDao.Properties.Time).where(HearDataDao.Properties.Mac.eq(mDeviceMac)).build();
            }
            hearDatas = build.list();
        } catch (Exception e) {
            Log.w(TAG, "queryHeartDataFromDB: " + e, e);
        }
        return hearDatas;
    }

    /**
     * 查询手表端通过实时测量获取的数据
     */
    private List<HearData> queryRealtimeMeasureRecordHeartDataFromDB(String start, String end) {
        Query<HearData> build = null;
        List<HearData> hearDatas = null;
        try {
            // Same range logic as queryHeartDataFromDB, limited to rows with MeasureMode 0. A null
            // result makes dealRealtimeManualData return with no groups.
            if (start.equals(end)) {
                build = mDbHelper.getHearDao().queryBuilder()
                        .where(HearDataDao.Properties.Date.eq(end), HearDataDao.Properties.MeasureMode.eq(0))
                        .orderDesc(HearDataDao.Properties.Time).where(HearDataDao.Properties.Mac.eq(mDeviceMac)).build();
            } else {
                build = mDbHelper.getHearDao().queryBuilder()
                        .where(HearDataDao.Properties.Date.between(start, end),
                                HearDataDao.Properties.MeasureMode.eq(0))
                        .orderDesc(HearDataDao.Properties.Time).where(HearDataDao.Properties.Mac.eq(mDeviceMac)).build();
            }
            hearDatas = build.list();
        } catch (Exception e) {
            Log.w(TAG, "queryRealtimeMeasureRecordHeartDataFromDB: " + e, e);
        }
        return hearDatas;
    }

    /**
     * 求平均值
     *
     * @param nums:数据集合
     * @return 返回平均值
     */
    private int computeAvg(List<Integer> nums) {
        // Integer mean that truncates: [72, 81] gives 153 / 2 = 76. Null or empty input gives 0.
        int avg = 0;
        if (nums == null || nums.size() == 0) {
            return avg;
        }

        for (int n : nums) {
            avg += n;
        }

        return avg / nums.size();
    }

    /**
     * 求最大值
     *
     * @param nums 数据集合
     * @return 返回最大值
     */
    private int computeMax(List<Integer> nums) {
        // Starts from the first element. It returns 0 for null or empty input, so 0 also marks a
        // chart bucket that has no positive reading.
        if (nums != null && nums.size() > 0) {
            Integer max = nums.iterator().next();
            for (Integer n : nums) {
                if (max < n) {
                    max = n;
                }
            }
            return max;
        } else {
            return 0;
        }
    }

    /**
     * 求最小值
     *
     * @param nums 数据集合
     * @return 返回最小值
     */
    private int computeMin(List<Integer> nums) {
        // Mirrors computeMax. A bucket whose rows were all non-positive gets 0 here, not a real
        // minimum.
        if (nums != null && nums.size() > 0) {
            Integer min = nums.iterator().next();
            for (Integer n : nums) {
                if (min > n) {
                    min = n;
                }
            }
            return min;
        } else {
            return 0;
        }
    }

    /**
     * 数据处理
     *
     * @param data:心率数据封装类
     * @param start:开始时间
     * @param end:结束时间
     */
    private void dealHeartData(HeartReportEntity data, String start, String end) {
        // Clears the derived lists before rebuilding them. A listHeart left null by a failed query
        // becomes an empty list, so the loops below simply do nothing.
        data.hearValueList.clear();
        data.chartDatas.clear();
        if (data.listHeart == null) {
            data.listHeart = new ArrayList<>();
        }
        Log.d(TAG, "one start=" + System.currentTimeMillis());
        List<HearData> listHeartData = new ArrayList<>();
        // Removes duplicate bin times. The LinkedHashMap keeps the first position of a key but the
        // value of the last row with that key, so duplicates collapse into one entry and the
        // newest-first order is kept.
        Map<String, HearData> longHearDataMap = new LinkedHashMap<>();
        for (HearData hearData : data.listHeart) {
            longHearDataMap.put(hearData.getBinTime(), hearData);
        }
        for (Map.Entry<String, HearData> entry : longHearDataMap.entrySet()) {
            listHeartData.add(entry.getValue());
        }
        Log.d(TAG, "one end=" + System.currentTimeMillis());

        // Shared grouping state: the key of the open bucket (hour, day or month), tempValueList
        // holding its positive readings, chartData as its point, and flag, which is true once the
        // bucket has received more than its first row.
        int tempVal = 0;
        String hour = "";
        List<Integer> tempValueList = new ArrayList<>();
        ChartViewCoordinateData chartData = null;
        // Each branch walks the rows newest first and opens a bucket whenever the key differs from
        // the previous row's. A new bucket's stats are computed from its first row right away. If
        // more rows join it, the stats are recomputed when the next bucket opens or after the
        // loop. Only consecutive rows with equal keys merge. Readings at or below 0 stay out of
        // the stats, yet a bucket whose first row is non-positive still gets a point with value 0.
        if (("0").equals(mDataType)) {
            //0:天
            data.dayLabels.clear();
            for (int i = 0; i < DEFAULT_DAY_X_MAX_VALUE; i++) {
                data.dayLabels.add(String.format("%02d:00", i));
            }
            boolean flag = false;
            for (int i = 0; i < listHeartData.size(); i++) {
                HearData hearData = listHeartData.get(i);
                if (hearData != null) {
                    // Example with hours "10:50" (72), "10:20" (80) and "09:40" (0). The first row
                    // opens x=10 as 72/72/72, and the second joins it, setting flag. The third has
                    // a new key, so x=10 becomes avg 76, min 72, max 80. Then x=9 opens with no
                    // positive reading and gets 0/0/0. hearValueList ends as [72, 80].
                    String timeStr = hearData.getHour().substring(0, 2);
                    // parseInt throws on a non-numeric heartbeat. Inside the Observable that error
                    // goes to onError, which only logs, so the screen keeps its earlier content.
                    int heartRate = Integer.parseInt(hearData.getHeartbeat());
                    if (!hour.equals(timeStr)) {
                        if (chartData != null && flag) {
                            chartData.value = computeAvg(tempValueList);
                            chartData.minValue = computeMin(tempValueList);
                            chartData.maxValue = computeMax(tempValueList);
                        }
                        tempValueList.clear();
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        chartData = new ChartViewCoordinateData();
                        chartData.x = Integer.parseInt(timeStr);
                        chartData.value = computeAvg(tempValueList);
                        chartData.minValue = computeMin(tempValueList);
                        chartData.maxValue = computeMax(tempValueList);
                        data.chartDatas.add(chartData);
                        hour = timeStr;
                        flag = false;
                    } else {
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        flag = true;
                    }
                    // Every positive reading in the range lands here, and updateChart uses this
                    // list for the overall mean, min and max.
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        data.hearValueList.add(tempVal);
                    }
                }
            }
            // Finishes the last bucket when it received more than one row.
            if (flag) {
                if (chartData != null) {
                    chartData.value = computeAvg(tempValueList);
                    chartData.minValue = computeMin(tempValueList);
                    chartData.maxValue = computeMax(tempValueList);
                }
            }
        } else if (("1").equals(mDataType)) {
            //1:一周
            data.weekLabels = DateUtils.getDays(start, end);
            boolean flag = false;
            String day = "";
            for (int i = 0; i < listHeartData.size(); i++) {
                HearData hearData = listHeartData.get(i);
                if (hearData != null) {
                    // The key is the first ten characters of Date, the same yyyy-MM-dd day part
                    // the queries compare against.
                    String timeStr = hearData.getDate().substring(0, 10);
                    int heartRate = Integer.parseInt(hearData.getHeartbeat());
                    if (!day.equals(timeStr)) {
                        if (chartData != null && flag) {
                            chartData.value = computeAvg(tempValueList);
                            chartData.minValue = computeMin(tempValueList);
                            chartData.maxValue = computeMax(tempValueList);
                        }

                        tempValueList.clear();
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        chartData = new ChartViewCoordinateData();
                        chartData.x = DateUtils.getDays(start, hearData.getDate()).size() - 1;
                        chartData.value = computeAvg(tempValueList);
                        chartData.minValue = computeMin(tempValueList);
                        chartData.maxValue = computeMax(tempValueList);
                        data.chartDatas.add(chartData);
                        day = timeStr;
                        flag = false;
                    } else {
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        flag = true;
                    }
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        data.hearValueList.add(tempVal);
                    }
                }
            }
            if (flag) {
                if (chartData != null) {
                    chartData.value = computeAvg(tempValueList);
                    chartData.minValue = computeMin(tempValueList);
                    chartData.maxValue = computeMax(tempValueList);
                }
            }
        } else if (("2").equals(mDataType)) {
            //2:一个月
            data.monthLabels = DateUtils.getDays(start, end);
            boolean flag = false;
            String day = "";
            for (int i = 0; i < listHeartData.size(); i++) {
                HearData hearData = listHeartData.get(i);
                if (hearData != null) {
                    String dateTime = hearData.getDate();
                    String timeStr = dateTime.substring(0, 10);
                    int heartRate = Integer.parseInt(hearData.getHeartbeat());
                    if (!day.equals(timeStr)) {
                        if (chartData != null && flag) {
                            chartData.value = computeAvg(tempValueList);
                            chartData.minValue = computeMin(tempValueList);
                            chartData.maxValue = computeMax(tempValueList);
                        }

                        tempValueList.clear();
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        chartData = new ChartViewCoordinateData();
                        chartData.x = DateUtils.getDays(start, hearData.getDate()).size() - 1;
                        chartData.value = computeAvg(tempValueList);
                        chartData.minValue = computeMin(tempValueList);
                        chartData.maxValue = computeMax(tempValueList);
                        data.chartDatas.add(chartData);
                        day = timeStr;
                        flag = false;
                    } else {
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        flag = true;
                    }
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        data.hearValueList.add(tempVal);
                    }
                }
            }
            if (flag) {
                if (chartData != null) {
                    chartData.value = computeAvg(tempValueList);
                    chartData.minValue = computeMin(tempValueList);
                    chartData.maxValue = computeMax(tempValueList);
                }
            }
        } else if (("3").equals(mDataType)) {
            //3:一年
            data.yearLabels = DateUtils.getMonths(start, end);
            String month = "";
            boolean flag = false;
            for (int i = 0; i < listHeartData.size(); i++) {
                HearData hearData = listHeartData.get(i);
                if (hearData != null) {
                    // The key is the first seven characters of Date (year and month), so all rows
                    // of a month merge. x comes from DateUtils.getMonths the same way the week
                    // branch uses getDays.
                    String timeStr = hearData.getDate().substring(0, 7);
                    int heartRate = Integer.parseInt(hearData.getHeartbeat());
                    if (!month.equals(timeStr)) {
                        if (chartData != null && flag) {
                            chartData.value = computeAvg(tempValueList);
                            chartData.minValue = computeMin(tempValueList);
                            chartData.maxValue = computeMax(tempValueList);
                        }

                        tempValueList.clear();
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        chartData = new ChartViewCoordinateData();
                        chartData.x = DateUtils.getMonths(start, hearData.getDate()).size() - 1;
                        chartData.value = computeAvg(tempValueList);
                        chartData.minValue = computeMin(tempValueList);
                        chartData.maxValue = computeMax(tempValueList);
                        data.chartDatas.add(chartData);
                        month = timeStr;
                        flag = false;
                    } else {
                        if (heartRate > 0) {
                            tempValueList.add(heartRate);
                        }
                        flag = true;
                    }
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        data.hearValueList.add(tempVal);
                    }
                }
            }
            if (flag) {
                if (chartData != null) {
                    chartData.value = computeAvg(tempValueList);
                    chartData.minValue = computeMin(tempValueList);
                    chartData.maxValue = computeMax(tempValueList);
                }
            }
        }
    }

    private void dealRealtimeManualData(HeartReportEntity data) {
        // Groups realtime rows, newest first, by minute using the same run-based scheme as
        // dealHeartData. Each bean holds its first row's full timestamp, the truncated mean of its
        // positive readings, and those rows. A group whose first row is non-positive still
        // appears, with avg 0 and an empty row list.
        data.manualList.clear();
        if (data.originRealtimeManualList == null || data.originRealtimeManualList.size() <= 0) {
            return;
        }

        int tempVal = 0;
        String minute = "";
        List<Integer> tempValueList = new ArrayList<>();
        List<HearData> tempList = null;
        HeartManualListBean heartManualListBean = null;
        boolean flag = false;
        for (int i = 0; i < data.originRealtimeManualList.size(); i++) {
            HearData hearData = data.originRealtimeManualList.get(i);
            if (hearData != null) {
                String date = "";
                String timeStr = "";
                Date time = hearData.getTime();
                if (time != null) {
                    // Dropping the last two characters of yyyy-MM-dd HH:mm:ss leaves yyyy-MM-dd
                    // HH:mm:, so rows that differ only in seconds share a key.
                    date = mSimpleDateFormat.format(time);//yyyy-MM-dd HH:mm:ss
                    timeStr = date.substring(0, date.length() - 2);//yyyy-MM-dd HH:mm:
                }
                int heartRate = hearData.getHeartRate();
                if (!minute.equals(timeStr)) {
                    // tempList is created fresh for each group and stays referenced by its bean,
                    // so rows added later go straight into that bean. tempValueList is reused and
                    // only feeds the averages.
                    if (heartManualListBean != null && flag) {
                        heartManualListBean.avgHeart = computeAvg(tempValueList);
                        heartManualListBean.manualList = tempList;
                    }
                    tempValueList.clear();
                    tempList = new ArrayList<>();
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        tempValueList.add(tempVal);
                        tempList.add(hearData);
                    }
                    heartManualListBean = new HeartManualListBean();
                    heartManualListBean.time = date;
                    heartManualListBean.avgHeart = computeAvg(tempValueList);
                    heartManualListBean.manualList = tempList;
                    data.manualList.add(heartManualListBean);
                    minute = timeStr;
                    flag = false;
                } else {
                    if (heartRate > 0) {
                        tempVal = heartRate;
                        tempValueList.add(tempVal);
                        tempList.add(hearData);
                    }
                    flag = true;
                }
            }
        }
        // Finishes the last group when it received more than one row.
        if (flag) {
            if (heartManualListBean != null) {
                heartManualListBean.avgHeart = computeAvg(tempValueList);
                heartManualListBean.manualList = tempList;
            }
        }
    }


    private void sendEmptyMessage(int what) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message message = Message.obtain();
        message.what = what;
        mHandler.sendMessage(message);
    }

    private void sendEmptyMessageDelayed(int what, long duration) {
        Message message = Message.obtain();
        message.what = what;
        mHandler.sendMessageDelayed(message, duration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops a queued reload or animation from touching views
        // after destruction. clear disposes the active query subscriptions so their results are
        // dropped.
        mHandler.removeCallbacksAndMessages(null);
        mCompositeDisposable.clear();
    }

    private void startQueryData(Calendar startCalendar, Calendar endCalendar) {
        // Formats the bounds to yyyy-MM-dd on the calling thread; the worker then captures the
        // final strings.
        SimpleDateFormat simpleDateFormat = Utils.setSimpleDateFormat("yyyy-MM-dd");
        final String startDateStr = simpleDateFormat.format(startCalendar.getTime());
        final String endDateStr = simpleDateFormat.format(endCalendar.getTime());
        Observable<HeartReportEntity> observable = Observable.create(new ObservableOnSubscribe<HeartReportEntity>() {
            @Override
            public void subscribe(ObservableEmitter<HeartReportEntity> emitter) throws Exception {
                HeartReportEntity heartReportEntity = new HeartReportEntity();
                heartReportEntity.listHeart = queryHeartDataFromDB(startDateStr, endDateStr);
                dealHeartData(heartReportEntity, startDateStr, endDateStr);
                heartReportEntity.originRealtimeManualList = queryRealtimeMeasureRecordHeartDataFromDB(startDateStr, endDateStr);
                dealRealtimeManualData(heartReportEntity);
                queryLastHeartRateData();

                emitter.onNext(heartReportEntity);
            }
        });
        Observer<HeartReportEntity> observer = new Observer<HeartReportEntity>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(HeartReportEntity result) {
                refreshUI(result);
            }

            @Override
            public void onError(Throwable e) {
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }
        };
        // Schedulers.single runs every subscription on one shared worker thread, so queries from
        // quick arrow clicks run one after another and reach refreshUI in the same order.
        // observeOn moves delivery to the main thread, where the views may be changed.
        observable.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                    }
                })
                .subscribe(observer);
    }

    /**
     * Order: adapter data, chart and stats, record-title visibility, header (which resets the
     * stats to no_value when there are no rows), then the latest reading. The adapter must already
     * exist, which prepare ensures.
     */
    private void refreshUI(HeartReportEntity result) {

        updateManualContent(result);
        updateChart(result);

        refreshManualMeasureContent(result);
        //处理视图的显示
        refreshHeaderContent(result);
        refreshLastHeartUI();
    }

    private void updateManualContent(HeartReportEntity result) {
        // Swaps in the new minute groups and redraws the ListView.
        mManualMeasureListAdapterUI2.setDatas(result.manualList);
        mManualMeasureListAdapterUI2.notifyDataSetChanged();
    }

    private void updateChart(HeartReportEntity result) {
        // Overall figures over every positive reading in the range. An empty list gives 0 for all
        // three, and the mean truncates like computeAvg.
        int minHeartRate = result.hearValueList == null || result.hearValueList.isEmpty() ? 0 : Collections.min(result.hearValueList);
        int maxHeartRate = result.hearValueList == null || result.hearValueList.isEmpty() ? 0 : Collections.max(result.hearValueList);
        int meanHeartRate = 0;
        if (result.hearValueList != null && result.hearValueList.size() > 0) {
            for (int i = 0; i < result.hearValueList.size(); i++) {
                meanHeartRate += result.hearValueList.get(i).intValue();
            }
            meanHeartRate = meanHeartRate / result.hearValueList.size();
        }

        // Only positive figures are shown; 0 means no data and shows the no_value text.
        if (maxHeartRate > 0) {
            tvMaxHeartRate.setText(String.valueOf(maxHeartRate));
        } else {
            tvMaxHeartRate.setText(getResources().getString(R.string.no_value));
        }
        if (minHeartRate > 0) {
            tvMinHeartRate.setText(String.valueOf(minHeartRate));
        } else {
            tvMinHeartRate.setText(getResources().getString(R.string.no_value));
        }
        if (meanHeartRate > 0) {
            tvMeanHeartRate.setText(String.valueOf(meanHeartRate));
        } else {
            tvMeanHeartRate.setText(getResources().getString(R.string.no_value));
        }

        //update chartView
        if (("0").equals(mDataType)) {
            //日显示
            List<String> showDayLabels = new ArrayList<>();
            // All 24 hourly labels are passed for positioning, but only indices 0, 12 and 23
            // ("00:00", "12:00", "23:00") carry visible text. The y maximum is the range's highest
            // reading and x spans 24.
            if (result.dayLabels != null) {
                for (int i = 0; i < result.dayLabels.size(); i++) {
                    if (i == 0 || i == result.dayLabels.size() / 2 || i == result.dayLabels.size() - 1) {
                        showDayLabels.add(result.dayLabels.get(i));
                    } else {
                        showDayLabels.add("");
                    }
                }
            }
            heartColumnViewUI2.setDatas(result.chartDatas, result.dayLabels, showDayLabels, maxHeartRate, 0, DEFAULT_DAY_X_MAX_VALUE);
        } else if (("1").equals(mDataType)) {
            //周显示
            heartColumnViewUI2.setDatas(result.chartDatas, result.weekLabels, result.weekLabels, maxHeartRate, 0, DEFAULT_WEEK_X_MAX_VALUE);
        } else if (("2").equals(mDataType)) {
            //月显示
            List<String> showMonthLabels = new ArrayList<>();
            // With 30 labels, indices 0, 15 and 29 keep their text and the rest are blank. The x
            // maximum is the label count, so months of different lengths fill the chart.
            if (result.monthLabels != null) {
                for (int i = 0; i < result.monthLabels.size(); i++) {
                    if (i == 0 || i == result.monthLabels.size() / 2 || i == result.monthLabels.size() - 1) {
                        showMonthLabels.add(result.monthLabels.get(i));
                    } else {
                        showMonthLabels.add("");
                    }
                }
            }
            heartColumnViewUI2.setDatas(result.chartDatas, result.monthLabels, showMonthLabels, maxHeartRate, 0, result.monthLabels.size());
        } else if (("3").equals(mDataType)) {
            //年显示
            heartColumnViewUI2.setDatas(result.chartDatas, result.yearLabels, result.yearLabels, maxHeartRate, 0, DEFAULT_YEAR_X_MAX_VALUE);
        }
        // Requests a redraw with the data just set.
        heartColumnViewUI2.invalidate();
    }

    private void prepare(String start, String end) {
        // A throwaway entity that holds only the period labels, so the first refreshUI draws an
        // empty chart and an empty manual list.
        HeartReportEntity data = new HeartReportEntity();
        if (("0").equals(mDataType)) {
            //日显示
            data.dayLabels.clear();
            for (int i = 0; i < DEFAULT_DAY_X_MAX_VALUE; i++) {
                data.dayLabels.add(String.format("%02d:00", i));
            }
        } else if (("1").equals(mDataType)) {
            //周显示
            data.weekLabels.clear();
            data.weekLabels = DateUtils.getDays(start, end);
        } else if (("2").equals(mDataType)) {
            //月显示
            data.monthLabels.clear();
            data.monthLabels = DateUtils.getDays(start, end);
        } else if (("3").equals(mDataType)) {
            //年显示
            data.yearLabels.clear();
            data.yearLabels = DateUtils.getMonths(start, end);
        }

        // The adapter is created only here, and later results replace its data through setDatas.
        mManualMeasureListAdapterUI2 = new HeartManualMeasureListAdapterUI2(getActivity(), data.manualList);
        lvManual.setAdapter(mManualMeasureListAdapterUI2);
        mManualMeasureListAdapterUI2.setAdapterItemClickListener(new HeartManualMeasureListAdapterUI2.AdapterItemClickListener() {
            @Override
            public void onItemClick(View view, HeartManualListBean manualListBean, int position) {
                // Ignores taps that follow too quickly, so the detail screen opens once.
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }

                // A sticky post stays on the bus, so a subscriber that registers after this call
                // still receives the tapped group. The detail activity starts right after.
                EventBus.getDefault().postSticky(manualListBean);
                startActivity(new Intent(getActivity(), HeartManualMeasureDetailActivity.class));
            }
        });

        refreshUI(data);
    }

    /**
     * 根据是否有心率数据刷新头部视图
     *
     * @param result 心率数据封装类
     */
    private void refreshHeaderContent(HeartReportEntity result) {
        // The view visibilities come out the same either way. When the range has no rows, the
        // three summary figures are also set to the no_value text.
        if (result.listHeart != null && result.listHeart.size() > 0) {
            llChartContent.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
            tvNoManualMeasureData.setVisibility(View.GONE);
            llBottomOne.setVisibility(View.GONE);
            llBottomTwo.setVisibility(View.GONE);
        } else {
            llChartContent.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
            tvNoManualMeasureData.setVisibility(View.GONE);
            llBottomOne.setVisibility(View.GONE);
            llBottomTwo.setVisibility(View.GONE);
            tvMaxHeartRate.setText(getResources().getString(R.string.no_value));
            tvMinHeartRate.setText(getResources().getString(R.string.no_value));
            tvMeanHeartRate.setText(getResources().getString(R.string.no_value));
        }
    }

    private void refreshManualMeasureContent(HeartReportEntity result) {
        // A null list becomes empty so the size check works. The record title shows only when at
        // least one minute group exists, and the no-data text stays hidden in both cases.
        if (result.manualList == null) {
            result.manualList = new CopyOnWriteArrayList<>();
        }
        if (result.manualList != null && result.manualList.size() > 0) {
            tvMeasureRecordTitle.setVisibility(View.VISIBLE);
            tvNoManualMeasureData.setVisibility(View.GONE);
        } else {
            tvMeasureRecordTitle.setVisibility(View.GONE);
            tvNoManualMeasureData.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartMeasureInstant(MessageEvent.HeartMeasure.OnHeartMeasureInstant onHeartMeasureInstant) {
        if (onHeartMeasureInstant != null) {
            String heartData = onHeartMeasureInstant.heart;
            if (!StringUtils.isEmpty(heartData)) {
                int heartRate = Integer.valueOf(heartData);
                if (heartRate > 0) {
                    sendEmptyMessage(MSG_REFRESH_LAST_HEART);
                }
            }
        }
    }

    /**
     * Per-query holder for the raw rows (listHeart, originRealtimeManualList) and everything
     * derived from them. It is built by prepare on the main thread or inside a query on the
     * worker, then handed to refreshUI. The constructor leaves every list non-null and empty.
     */
    private class HeartReportEntity {
        public List<ChartViewCoordinateData> chartDatas;
        public List<HearData> listHeart;
        public List<String> dayLabels, weekLabels, monthLabels, yearLabels;
        public List<Integer> hearValueList;//心率集合
        /**
         * refreshManualMeasureContent recreates this as an empty CopyOnWriteArrayList if it is
         * ever null.
         */
        public CopyOnWriteArrayList<HeartManualListBean> manualList;
        public List<HearData> originRealtimeManualList;//由手表端直接测量而来的未组合前的数据

        public HeartReportEntity() {
            if (listHeart == null) {
                listHeart = new ArrayList<>();
            }
            if (dayLabels == null) {
                dayLabels = new ArrayList<>();
            }
            if (weekLabels == null) {
                weekLabels = new ArrayList<>();
            }
            if (monthLabels == null) {
                monthLabels = new ArrayList<>();
            }
            if (yearLabels == null) {
                yearLabels = new ArrayList<>();
            }
            if (hearValueList == null) {
                hearValueList = new ArrayList<>();
            }
            if (originRealtimeManualList == null) {
                originRealtimeManualList = new ArrayList<>();
            }
            if (manualList == null) {
                manualList = new CopyOnWriteArrayList<>();
            }
            if (chartDatas == null) {
                chartDatas = new ArrayList<>();
            }
        }
    }
}
