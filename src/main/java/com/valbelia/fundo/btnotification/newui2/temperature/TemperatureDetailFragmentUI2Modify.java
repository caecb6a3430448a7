/*
 * Shows a detail screen with two line charts of automatically measured temperatures, plus a list
 * of manual measurements grouped by month. One chart is fed from each record's body temperature
 * and the other from its surface temperature. The TYPE_DATA argument picks the period: "0" plots
 * one averaged point per time slot of a single day, while "1", "2" and "3" plot daily or monthly
 * high and low lines. Each reload runs startQueryData on an IO thread, which queries the database,
 * aggregates the rows into a fresh TemperatureReportEntity and refreshes the latest-reading
 * fields, then hands the entity to refreshUI on the main thread. Date navigation and
 * instant-measure events both restart that query for the range the selector currently shows.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.Chart;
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
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.view.MultiMarkerView;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.fundo.view.SingleMarkerView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.TemperatureDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemperatureDetailFragmentUI2Modify extends MyLazyFragment {
    private static final String TAG = TemperatureDetailFragmentUI2Modify.class.getSimpleName();
    /**
     * Message code for the main-thread handler; receiving it plays the entrance animation once per
     * lazyLoadData call.
     */
    private static final int MSG_SHOW_CONTENT = 9;
    /**
     * Day-view slot count: 24 * 60 / 10 + 1 = 145 when readings are 10 minutes apart. initData
     * recomputes the live value from mFrequencyTime, and the x axis then runs from 0 to 144.
     */
    private static final int DEFAULT_DAY_X_MAX_VALUE = 145;
    /**
     * Default Celsius left-axis range, used until updateChart finds a derived minimum and maximum
     * that are both above zero.
     */
    private static final int DEFAULT_Y_MIN_VALUE_C = 35;
    private static final int DEFAULT_Y_MAX_VALUE_C = 38;
    /**
     * Default Fahrenheit left-axis range; 35 and 38 Celsius convert to 95 and 100.4, so this range
     * covers the Celsius defaults.
     */
    private static final int DEFAULT_Y_MIN_VALUE_F = 95;
    private static final int DEFAULT_Y_MAX_VALUE_F = 101;
    /**
     * Width in minutes of one day-view slot; a reading at 08:25 lands in slot (8 * 60 + 25) / 10 =
     * 50. It must be non-zero, because initData and dealTemperatureData both divide by it.
     */
    private static final int DEFAULT_AUTO_MEASURE_TIME_MINUTE = 10;

    /**
     * Line counts passed to setChartData: one instant line for the day view, and two lines for the
     * other periods, with low at index 0 and high at index 1.
     */
    private static final int DAY_LINE_COUNT = 1;
    private static final int OTHER_LINE_COUNT = 2;
    private static final int DEFAULT_WEEK_X_MAX_VALUE = 7;
    private static final int DEFAULT_YEAR_X_MAX_VALUE = 12;
    DBHelper mDbHelper = null;
    /**
     * Period selector read from the arguments. "0" uses dayLabels, "1" weekLabels, "2" monthLabels
     * and "3" yearLabels. Every axis, label and aggregation branch compares against these strings,
     * so any other value, including null, matches none of them.
     */
    String mDataType = "";
    int mFrequencyTime = DEFAULT_AUTO_MEASURE_TIME_MINUTE;
    int mDayMaxValueX = DEFAULT_DAY_X_MAX_VALUE;
    /**
     * True when the UNIT_TEMPERATURE preference equals "NO". In that case chart values and recent
     * readings are converted with F = C * 1.8 + 32, and the Fahrenheit axis defaults apply.
     */
    boolean mIsUnitF;

    /**
     * Minute-resolution grouping key for the day view: readings that format to the same minute are
     * averaged into one chart entry.
     */
    SimpleDateFormat sdf_yyyyMMdd_HHmm = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Formats for the latest measure time: year-first when the language contains "zh", day-first
     * otherwise.
     */
    SimpleDateFormat sdfLastData = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfLastDataForeign = Utils.setSimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Collects every query subscription so that onDestroy can dispose of pending queries before
     * their results reach views that no longer exist.
     */
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Handler on the main looper. It acts only on MSG_SHOW_CONTENT, and only while
     * mIsNeedShowAnimation is set, so a second queued message does nothing. Returning false does
     * not mark the message as handled.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_CONTENT) {
                if (mIsNeedShowAnimation) {
                    mIsNeedShowAnimation = false;
                    showAnimation(llRootContent);
                }
            }
            return false;
        }
    });
    /**
     * Set by lazyLoadData and cleared by the handler just before animating, which keeps the
     * animation to one run per load.
     */
    boolean mIsNeedShowAnimation;
    String mDeviceMac;

    /**
     * Latest reading, first seeded from the arguments and later overwritten by
     * queryLastTemperatureData on the IO thread. showRecentUI reads these values on the main
     * thread, and a value of 0 or less is shown as no_value.
     */
    double mLastTemperature;
    double mLastTemperatureSurface;
    Date mLastMeasureTime;

    LinearLayout llRootContent;
    ListView lvManual;
    LinearLayout llBottomOne,llBottomTwo,llBottomThree,llBottomFour;
    LinearLayout llChartContent,llChartContentSurface;
    TextView tvTemperatureUnit,tvTemperatureUnitSurface;
    TextView tvRecentTemperature,tvRecentTemperatureSurface;
    TextView tvRecentTemperatureTime,tvRecentTemperatureTimeSurface;
    TextView tvAvgTemperature,tvAvgTemperatureSurface;
    TextView tvHighTemperature,tvHighTemperatureSurface;
    TextView tvLowTemperature,tvLowTemperatureSurface;
    TextView tvNoData,tvNoDataSurface;
    TextView tvManualRecordTitle;
    TextView tvNoManualMeasureData;
    SelectDateView selectDateView;
    /**
     * Adapter over the monthly manual beans; updateManualContent gives it each query's new list.
     */
    TemperatureManualMeasureListAdapter mManualMeasureListAdapter;

    LineChart chartTemperature,chartTemperatureSurface;

    /**
     * Creates the fragment with no arguments, so onCreate keeps its field defaults: an empty data
     * type, zero readings and no measure time.
     */
    public static TemperatureDetailFragmentUI2Modify newInstance() {
        TemperatureDetailFragmentUI2Modify fragment = new TemperatureDetailFragmentUI2Modify();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. A missing TYPE_DATA key gives a null type, missing readings
        // become 0, and a missing time becomes null, which makes showRecentMeasureTime hide both
        // time labels.
        Bundle bundle = getArguments();
        if(bundle != null) {
            mDataType = bundle.getString("TYPE_DATA");
            mLastTemperature = bundle.getDouble("EXTRA_LAST_TEMPERATURE", 0);
            mLastTemperatureSurface = bundle.getDouble("EXTRA_LAST_TEMPERATURE_SURFACE", 0);
            mLastMeasureTime = (Date) bundle.getSerializable("EXTRA_LAST_MEASURE_TIME");
        }
    }

    /**
     * The layout must be set before initView looks up views. initData must run before initView,
     * because prepare reads mIsUnitF and the slot width that initData prepares.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.ui2_fragment_temperature);
        
        initData();
        initView();
        initEvent();
    }

    /**
     * Runs when the fragment should load its data. It arms the entrance animation, posts the
     * trigger with zero delay so it runs on a later main-loop turn, and then queries the range the
     * date selector currently shows.
     */
    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();

        mIsNeedShowAnimation = true;
        sendEmptyMessageDelayed(MSG_SHOW_CONTENT, 0);

        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }


    private void initData() {
        // With the default 10-minute frequency this is 1440 / 10 + 1 = 145; setChart then uses 144
        // as the day x maximum.
        mDayMaxValueX = (24 * 60) / mFrequencyTime + 1;
        // Any stored value other than "NO", including the "YES" default, keeps Celsius.
        mIsUnitF = SharedPreUtil.getParam(getActivity(),
                "USER", "UNIT_TEMPERATURE", "YES").equals("NO") ;
        // The database helper is fetched only once and reused on later calls.
        if (mDbHelper == null) {
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }

        // Device address that scopes the auto and manual queries. It is read once here, whereas
        // queryLastTemperatureData reads the address again on every call.
        mDeviceMac = SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance());
    }

    private void initView() {
        llRootContent = (LinearLayout) findViewById(R.id.ll_root_content);

        lvManual = (ListView) findViewById(R.id.lv_manual_measure);

        // The charts, statistics and date selector live in a header inflated into the manual
        // ListView, so they scroll together with the manual records.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.ui2_layout_temperature_header, null);
        // Adds the header only when the list has none, so repeated calls do not stack a second
        // header.
        if (lvManual.getHeaderViewsCount() == 0) {
            lvManual.addHeaderView(headerView);
        }

        /**
         * 指温
         */
        tvTemperatureUnit = headerView.findViewById(R.id.tv_temperature_unit);
        tvNoData = headerView.findViewById(R.id.tv_no_data);
        llChartContent = headerView.findViewById(R.id.ll_chart_content);
        llBottomOne = headerView.findViewById(R.id.ll_bottom_one);
        llBottomTwo = headerView.findViewById(R.id.ll_bottom_two);
        tvRecentTemperature = headerView.findViewById(R.id.tv_recent_temperature);
        tvRecentTemperatureTime = headerView.findViewById(R.id.tv_recent_temperature_time);
        tvAvgTemperature = headerView.findViewById(R.id.tv_avg_temperature);
        tvHighTemperature = headerView.findViewById(R.id.tv_high_temperature);
        tvLowTemperature = headerView.findViewById(R.id.tv_low_temperature);
        chartTemperature = headerView.findViewById(R.id.chart_temperature);

        /**
         * 表温
         */
        tvTemperatureUnitSurface = headerView.findViewById(R.id.tv_temperature_unit_surface);
        tvNoDataSurface = headerView.findViewById(R.id.tv_no_data_surface);
        llChartContentSurface = headerView.findViewById(R.id.ll_chart_content_surface);
        llBottomThree = headerView.findViewById(R.id.ll_bottom_three);
        llBottomFour = headerView.findViewById(R.id.ll_bottom_four);
        tvRecentTemperatureSurface = headerView.findViewById(R.id.tv_recent_temperature_surface);
        tvRecentTemperatureTimeSurface = headerView.findViewById(R.id.tv_recent_temperature_time_surface);
        tvAvgTemperatureSurface = headerView.findViewById(R.id.tv_avg_temperature_surface);
        tvHighTemperatureSurface = headerView.findViewById(R.id.tv_high_temperature_surface);
        tvLowTemperatureSurface = headerView.findViewById(R.id.tv_low_temperature_surface);
        chartTemperatureSurface = headerView.findViewById(R.id.chart_temperature_surface);

        selectDateView = headerView.findViewById(R.id.select_date_view);
        tvManualRecordTitle = headerView.findViewById(R.id.tv_manual_record_title);
        tvNoManualMeasureData = headerView.findViewById(R.id.tv_no_manual_measure_data);

        // Passes the period type to the date selector before prepare reads its start and end
        // dates.
        selectDateView.setDataType(mDataType);

        // Reads the arrow colour from a theme attribute, falling back to white when the theme does
        // not set it, and recycles the TypedArray after the single read.
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_temperature_detail_arrow_color});
        if (typedArray != null) {
            int arrowColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(arrowColor);
            typedArray.recycle();
        }
        // prepare writes into every header view bound above, so it has to come last.
        prepare();
    }

    /**
     * Draws an initial state before any query finishes. It sets the unit captions, builds an
     * entity that holds only axis labels for the selected range, and wires the manual list
     * adapter. It then runs refreshUI on that data-free entity, so both charts are configured and
     * the statistics show placeholders.
     */
    private void prepare() {

        //指温
        if (mIsUnitF) {
            // The unit captions for both charts follow mIsUnitF: the _2 strings are used for
            // Fahrenheit and the _1 strings for Celsius.
            tvTemperatureUnit.setText(getResources().getString(R.string.temp_unit_2));
        }else{
            tvTemperatureUnit.setText(getResources().getString(R.string.temp_unit_1));
        }
        //表温
        if (mIsUnitF) {
            tvTemperatureUnitSurface.setText(getResources().getString(R.string.temp_surface_unit_2));
        }else{
            tvTemperatureUnitSurface.setText(getResources().getString(R.string.temp_surface_unit_1));
        }

        // Placeholder entity whose value lists stay empty, so refreshUI shows no_value statistics
        // and keeps the default axis ranges.
        TemperatureReportEntity temperatureReportEntity = new TemperatureReportEntity();

        // Day labels span 00:00 to 23:59 of the selected start date, one label per mFrequencyTime
        // minutes.
        Date date = selectDateView.getStartCalendar().getTime();
        Calendar cal_start = Calendar.getInstance();
        cal_start.setTime(date);
        cal_start.set(Calendar.HOUR_OF_DAY, 0);
        cal_start.set(Calendar.MINUTE, 0);
        Calendar cal_end = Calendar.getInstance();
        cal_end.setTime(date);
        cal_end.set(Calendar.HOUR_OF_DAY, 23);
        cal_end.set(Calendar.MINUTE, 59);
        temperatureReportEntity.dayLabels = DateUtils.getMinutes(cal_start.getTime(), cal_end.getTime(), mFrequencyTime);
        // The week and month label lists are built from the same start and end dates; mDataType
        // decides which one the charts read.
        temperatureReportEntity.weekLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        temperatureReportEntity.monthLabels = DateUtils.getDays(selectDateView.getStartDate(), selectDateView.getEndDate());
        temperatureReportEntity.yearLabels = DateUtils.getMonths(selectDateView.getStartDate(), selectDateView.getEndDate());

        // Shows the reading that came with the arguments until the first query replaces it.
        showRecentUI();


        // The adapter starts on the placeholder's manualListBeans list; later results reach it
        // through updateManualContent.
        mManualMeasureListAdapter = new TemperatureManualMeasureListAdapter(getActivity(), temperatureReportEntity.manualListBeans);
        lvManual.setAdapter(mManualMeasureListAdapter);

        mManualMeasureListAdapter.setAdapterItemClickListener(new TemperatureManualMeasureListAdapter.AdapterItemClickListener() {
            @Override
            public void onItemClick(View view, TemperatureManualListBean item, int position) {
                // Ignores rapid repeated taps so that only one list screen opens.
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                // The tapped month bean is posted as a sticky EventBus event, which stays
                // available to subscribers that register later, and then the list activity is
                // started.
                EventBus.getDefault().postSticky(item);
                Intent intent = new Intent(getActivity(), TemperatureManualListActivity.class);
                startActivity(intent);
            }
        });


        // Renders the placeholder so that both charts receive their configuration before any real
        // data arrives.
        refreshUI(temperatureReportEntity);
    }

    /**
     * Refreshes the latest body value, the latest surface value and their shared measure time, all
     * read from the mLast fields.
     */
    private void showRecentUI() {
        showRecentTemperature();
        showRecentTemperatureSurface();
        showRecentMeasureTime();
    }

    /**
     * Shows mLastTemperature only when MainService reports a bound device and the value is above
     * zero; otherwise the no_value text set first remains. The same holds when connectivity is
     * null. Fahrenheit uses the float factor, so 37.0 becomes 37.0 * 1.8 + 32 = 98.6.
     */
    private void showRecentTemperature() {

        //判断是否有新最近体温数据
        tvRecentTemperature.setText(getResources().getString(R.string.no_value));
            MessageEvent.DeviceConnectivity dc = MainService.getDeviceConnectivity(BTNotificationApplication.getInstance());
            if (dc != null) {
                if(dc.bounded) {
                    if (mLastTemperature > 0){
                        if(mIsUnitF) {
                            tvRecentTemperature.setText(Utils.setformat(1, mLastTemperature * 1.800f + 32));
                        }else{
                            tvRecentTemperature.setText(Utils.setformat(1, mLastTemperature));
                        }
                    }else{
                        tvRecentTemperature.setText(getResources().getString(R.string.no_value));
                    }
                }else{
                    tvRecentTemperature.setText(getResources().getString(R.string.no_value));
                }
            }
    }

    /**
     * Same rules as showRecentTemperature, applied to mLastTemperatureSurface and the surface text
     * view.
     */
    private void showRecentTemperatureSurface() {

        //判断是否有新最近表温数据
        tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
            MessageEvent.DeviceConnectivity dc = MainService.getDeviceConnectivity(BTNotificationApplication.getInstance());
            if (dc != null) {
                if(dc.bounded) {
                    if (mLastTemperatureSurface > 0){
                        if(mIsUnitF) {
                            tvRecentTemperatureSurface.setText(Utils.setformat(1, mLastTemperatureSurface * 1.800f + 32));
                        }else{
                            tvRecentTemperatureSurface.setText(Utils.setformat(1, mLastTemperatureSurface));
                        }
                    }else{
                        tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
                    }
                }else{
                    tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
                }
            }
    }

    /**
     * Both charts share one measure time, so the two time labels are shown or hidden together. A
     * null time hides both and resets their text to no_value.
     */
    private void showRecentMeasureTime() {

        if (mLastMeasureTime != null) {
            tvRecentTemperatureTime.setVisibility(View.VISIBLE);
            tvRecentTemperatureTimeSurface.setVisibility(View.VISIBLE);

            // Language-dependent order: year first when the language contains "zh", day first
            // otherwise.
            if (Utils.getLanguage().contains("zh")) {
                tvRecentTemperatureTime.setText(sdfLastData.format(mLastMeasureTime));
                tvRecentTemperatureTimeSurface.setText(sdfLastData.format(mLastMeasureTime));
            } else {
                tvRecentTemperatureTime.setText(sdfLastDataForeign.format(mLastMeasureTime));
                tvRecentTemperatureTimeSurface.setText(sdfLastDataForeign.format(mLastMeasureTime));
            }
        } else {
            tvRecentTemperatureTime.setVisibility(View.GONE);
            tvRecentTemperatureTimeSurface.setVisibility(View.GONE);
            tvRecentTemperatureTime.setText(getResources().getString(R.string.no_value));
            tvRecentTemperatureTimeSurface.setText(getResources().getString(R.string.no_value));
        }
    }

    /**
     * Variant that takes the latest value from a report entity instead of the fragment field; the
     * display rules are the same as in the field-based version.
     */
    private void showRecentTemperature(TemperatureReportEntity temperatureReportEntity) {

        //判断是否有新最近体温数据
        tvRecentTemperature.setText(getResources().getString(R.string.no_value));
            MessageEvent.DeviceConnectivity dc = MainService.getDeviceConnectivity(BTNotificationApplication.getInstance());
            if (dc != null) {
                if(dc.bounded) {
                    if (temperatureReportEntity.lastTemperature > 0){
                         if(mIsUnitF) {
                            tvRecentTemperature.setText(Utils.setformat(1, temperatureReportEntity.lastTemperature * 1.800f + 32));
                        }else{
                            tvRecentTemperature.setText(Utils.setformat(1, temperatureReportEntity.lastTemperature));
                        }
                    }else{
                        tvRecentTemperature.setText(getResources().getString(R.string.no_value));
                    }
                }else{
                    tvRecentTemperature.setText(getResources().getString(R.string.no_value));
                }
            }
    }

    /**
     * Surface counterpart of the entity-based variant above, reading lastTemperatureSurface.
     */
    private void showRecentTemperatureSurface(TemperatureReportEntity temperatureReportEntity) {

        //判断是否有新最近表温数据
        tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
            MessageEvent.DeviceConnectivity dc = MainService.getDeviceConnectivity(BTNotificationApplication.getInstance());
            if (dc != null) {
                if(dc.bounded) {
                    if (temperatureReportEntity.lastTemperatureSurface > 0){
                        if(mIsUnitF) {
                            tvRecentTemperatureSurface.setText(Utils.setformat(1, temperatureReportEntity.lastTemperatureSurface * 1.800f + 32));
                        }else{
                            tvRecentTemperatureSurface.setText(Utils.setformat(1, temperatureReportEntity.lastTemperatureSurface));
                        }
                    }else{
                        tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
                    }
                }else{
                    tvRecentTemperatureSurface.setText(getResources().getString(R.string.no_value));
                }
            }
    }

    /**
     * Both arrows re-run the query with the range the selector reports after the click; refreshUI
     * then rebuilds both charts from the result.
     */
    private void initEvent() {
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, Calendar startDate, Calendar endDate) {
                startQueryData(startDate, endDate);
            }

            @Override
            public void onNextClick(View view, Calendar startDate, Calendar endDate) {
                startQueryData(startDate, endDate);
            }
        });
    }

    /**
     * 设置图表
     */
    private void setChart(final TemperatureReportEntity temperatureReportEntity) {

        // setup chart
        chartTemperature.setNoDataText("");
        // Configures the body chart's appearance and axes for the current period before any data
        // is attached. refreshUI calls this on every result, so the axes are reset here each time
        // and then narrowed by updateChart. Touch stays enabled so highlights can show the marker,
        // while drag and zoom stay off.
        chartTemperature.setNoDataTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        chartTemperature.setBackgroundColor(getResources().getColor(R.color.transparent));
        chartTemperature.getDescription().setEnabled(false);

        // 可以触摸
        chartTemperature.setTouchEnabled(true);
        // 是否可拖拽
        chartTemperature.setDragEnabled(false);
        // 是否可以缩放
        chartTemperature.setScaleEnabled(false);
        // 图表是否固定比例缩放
        chartTemperature.setPinchZoom(false);

        chartTemperature.setGridBackgroundColor(getResources().getColor(R.color.temperature_detail_chart_grid_background_start_color));
        chartTemperature.setDrawGridBackground(false);

        // 选择范围（单位是像素）
        chartTemperature.setMaxHighlightDistance(300);

        // X range per period: the day view runs from 0 to mDayMaxValueX - 1, "1" runs from 0 to 6,
        // "2" uses the daysBetween gap minus one, and "3" runs from 0 to 11.
        XAxis xAxis = chartTemperature.getXAxis();
        //设置显示坐标个数
        if ("0".equals(mDataType)) {
            // On a 0 to 144 range, three forced labels fall at 0, 72 and 144. These match the
            // positions the day formatter prints.
            xAxis.setLabelCount(3 , true);

            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(mDayMaxValueX - 1);


        } else if("1".equals(mDataType)) {
            xAxis.setLabelCount(6);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(6f);


        } else if(("2".equals(mDataType))) {
            // updateChart later replaces this month maximum with monthLabels.size() - 1.
            int days = DateUtils.daysBetween(selectDateView.getStartCalendar().getTime(), selectDateView.getEndCalendar().getTime()) - 1;
            xAxis.setLabelCount(days);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(days);

        } else if(("3".equals(mDataType))) {
            xAxis.setLabelCount(11);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(11f);

        }

        xAxis.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        xAxis.setAxisLineColor(getResources().getColor(R.color.common_divider_color_deep_white));
        xAxis.setAxisLineWidth(0.5F);
        // 设置是否显示x轴竖线
        xAxis.setDrawAxisLine(true);
        // 设置是否显示x轴网格竖线
        xAxis.setDrawGridLines(false);

        // The body chart does not draw x labels; setChartSurface turns them on for the surface
        // chart.
        xAxis.setDrawLabels(false);

        // 让x轴可用
        xAxis.setEnabled(true);
        // set x-axis position to bottom
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // set x-axis value formatter
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                // The label is looked up by the rounded x value. An index past the end of the
                // label list yields an empty string.
                Log.d("Temperature Report x," , "value=" + value);
                String text = "";
                int x = Math.round(value);
                // The day view prints only the first, middle and last slot. With 145 labels these
                // are x = 0, 72 and 144. The first two show the last five characters of their
                // label, and the last is forced to "24:00".
                if ("0".equals(mDataType)) {
                    if (x < temperatureReportEntity.dayLabels.size()) {
                        if (x == 0 || x == (temperatureReportEntity.dayLabels.size() / 2) || x == (temperatureReportEntity.dayLabels.size()-1)) {
                            String item = temperatureReportEntity.dayLabels.get(x);
                            text = item.substring(item.length() - 5);
                            if (x == (temperatureReportEntity.dayLabels.size()-1)) {
                                text = "24:00";
                            }
                        }
                    }
                } else if("1".equals(mDataType)) {
                    if (x < temperatureReportEntity.weekLabels.size()) {
                        text = temperatureReportEntity.weekLabels.get(x);
                    }
                } else if(("2".equals(mDataType))) {
                    // The month view likewise labels only the first, middle and last day.
                    if (x < temperatureReportEntity.monthLabels.size()) {
                        if (x == 0 || x == (temperatureReportEntity.monthLabels.size() / 2) || x == (temperatureReportEntity.monthLabels.size()-1)) {
                            text = temperatureReportEntity.monthLabels.get(x);
                        }
                    }
                } else if(("3".equals(mDataType))) {
                    if (x < temperatureReportEntity.yearLabels.size()) {
                        text = temperatureReportEntity.yearLabels.get(x);
                    }
                }
                return text;
            }
        });

        YAxis y = chartTemperature.getAxisLeft();
        y.setLabelCount(6, false);
        y.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        y.setAxisLineColor(getResources().getColor(R.color.common_divider_color_deep_white));
        y.setGridColor(getResources().getColor(R.color.common_divider_color_deep_white));


        // 设置网格是否可见
        y.setDrawGridLines(true);
        // 设置是否可见y轴竖线
        y.setDrawAxisLine(false);


        // The unit decides the default range and label count: Celsius uses 35 to 38 with 3 labels,
        // and Fahrenheit uses 95 to 101 with 6 labels. updateChart may replace both when data
        // exists.
        if (mIsUnitF) {
            y.setAxisMinimum(DEFAULT_Y_MIN_VALUE_F);
            y.setAxisMaximum(DEFAULT_Y_MAX_VALUE_F);
            y.setLabelCount(6, false);
        } else {
            y.setAxisMinimum(DEFAULT_Y_MIN_VALUE_C);
            y.setAxisMaximum(DEFAULT_Y_MAX_VALUE_C);
            y.setLabelCount(3, false);
        }

        // set y-axis value formatter
        y.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Thins labels by the axis label count. Above 8 labels only multiples of 4 print,
                // above 4 only even values print, and otherwise every value prints. With the
                // Fahrenheit default of 6 labels, a tick that rounds to 97 prints blank while one
                // that rounds to 98 prints. Negative values print nothing.
                Log.d("Temperature Report y,", "value=" + value);
                if (value < 0) {
                    return "";
                }
                int yValue = Math.round(value);
                int yLabelCount = y.getLabelCount();
                if (yLabelCount > 8) {
                    if ((yValue % 4) == 0) {
                        return String.valueOf(yValue);
                    }
                } else if (yLabelCount > 4) {
                    if ((yValue % 2) == 0) {
                        return String.valueOf(yValue);
                    }
                } else {

                    return String.valueOf(yValue);
                }
                return "";
            }
        });

        YAxis yRight = chartTemperature.getAxisRight();
        //设置图表右边的y轴禁用
        yRight.setEnabled(false);

        Legend legend = chartTemperature.getLegend();
        legend.setEnabled(false);

        // Applies the gradient shader to the grid-background paint, using the chart's content
        // rectangle at the time of the call.
        setGridBackground();

        chartTemperature.invalidate();
    }

    /**
     * 设置图表
     */
    private void setChartSurface(final TemperatureReportEntity temperatureReportEntity) {

        // setup chart
        chartTemperatureSurface.setNoDataText("");
        // Mirror of setChart for the surface chart. It differs in drawing the x labels, in its
        // colours and in an extra y-label thinning step.
        chartTemperatureSurface.setNoDataTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        chartTemperatureSurface.setBackgroundColor(getResources().getColor(R.color.transparent));
        chartTemperatureSurface.getDescription().setEnabled(false);

        // 可以触摸
        chartTemperatureSurface.setTouchEnabled(true);
        // 是否可拖拽
        chartTemperatureSurface.setDragEnabled(false);
        // 是否可以缩放
        chartTemperatureSurface.setScaleEnabled(false);
        // 图表是否固定比例缩放
        chartTemperatureSurface.setPinchZoom(false);

        chartTemperatureSurface.setGridBackgroundColor(getResources().getColor(R.color.temperature_detail_chart_grid_background_start_color));
        chartTemperatureSurface.setDrawGridBackground(false);

        // 选择范围（单位是像素）
        chartTemperatureSurface.setMaxHighlightDistance(300);

        XAxis xAxis = chartTemperatureSurface.getXAxis();
        //设置显示坐标个数
        if ("0".equals(mDataType)) {
            xAxis.setLabelCount(3 , true);

            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(mDayMaxValueX - 1);


        } else if("1".equals(mDataType)) {
            xAxis.setLabelCount(6);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(6f);


        } else if(("2".equals(mDataType))) {
            int days = DateUtils.daysBetween(selectDateView.getStartCalendar().getTime(), selectDateView.getEndCalendar().getTime()) - 1;
            xAxis.setLabelCount(days);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(days);

        } else if(("3".equals(mDataType))) {
            xAxis.setLabelCount(11);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(11f);

        }

        xAxis.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        xAxis.setAxisLineColor(getResources().getColor(R.color.common_divider_color_deep_white));
        xAxis.setAxisLineWidth(0.5F);
        // 设置是否显示x轴竖线
        xAxis.setDrawAxisLine(true);
        // 设置是否显示x轴网格竖线
        xAxis.setDrawGridLines(false);

        // The surface chart is the one that prints x labels for the pair.
        xAxis.setDrawLabels(true);

        // 让x轴可用
        xAxis.setEnabled(true);
        // set x-axis position to bottom
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // set x-axis value formatter
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                Log.d("Temperature Report x," , "value=" + value);
                String text = "";
                int x = Math.round(value);
                if ("0".equals(mDataType)) {
                    if (x < temperatureReportEntity.dayLabels.size()) {
                        if (x == 0 || x == (temperatureReportEntity.dayLabels.size() / 2) || x == (temperatureReportEntity.dayLabels.size()-1)) {
                            String item = temperatureReportEntity.dayLabels.get(x);
                            text = item.substring(item.length() - 5);
                            if (x == (temperatureReportEntity.dayLabels.size()-1)) {
                                text = "24:00";
                            }
                        }
                    }
                } else if("1".equals(mDataType)) {
                    if (x < temperatureReportEntity.weekLabels.size()) {
                        text = temperatureReportEntity.weekLabels.get(x);
                    }
                } else if(("2".equals(mDataType))) {
                    if (x < temperatureReportEntity.monthLabels.size()) {
                        if (x == 0 || x == (temperatureReportEntity.monthLabels.size() / 2) || x == (temperatureReportEntity.monthLabels.size()-1)) {
                            text = temperatureReportEntity.monthLabels.get(x);
                        }
                    }
                } else if(("3".equals(mDataType))) {
                    if (x < temperatureReportEntity.yearLabels.size()) {
                        text = temperatureReportEntity.yearLabels.get(x);
                    }
                }
                return text;
            }
        });

        YAxis y = chartTemperatureSurface.getAxisLeft();
        y.setLabelCount(6, false);
        y.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        y.setAxisLineColor(getResources().getColor(R.color.common_divider_color_deep_white));
        y.setGridColor(getResources().getColor(R.color.common_divider_color_deep_white));

        // 设置网格是否可见
        y.setDrawGridLines(true);
        // 设置是否可见y轴竖线
        y.setDrawAxisLine(false);


        if (mIsUnitF) {
            y.setAxisMinimum(DEFAULT_Y_MIN_VALUE_F);
            y.setAxisMaximum(DEFAULT_Y_MAX_VALUE_F);
            y.setLabelCount(6, false);
        } else {
            y.setAxisMinimum(DEFAULT_Y_MIN_VALUE_C);
            y.setAxisMaximum(DEFAULT_Y_MAX_VALUE_C);
            y.setLabelCount(3, false);
        }

        // set y-axis value formatter
        y.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Log.d("Temperature Report y,", "value=" + value);
                if (value < 0) {
                    return "";
                }
                int yValue = Math.round(value);
                int yLabelCount = y.getLabelCount();
                if (yLabelCount > 20) {
                    if ((yValue % 10) == 0) {
                        return String.valueOf(yValue);
                    }
                } else if (yLabelCount > 8) {
                    if ((yValue % 4) == 0) {
                        return String.valueOf(yValue);
                    }
                } else if (yLabelCount > 4) {
                    if ((yValue % 2) == 0) {
                        return String.valueOf(yValue);
                    }
                } else {

                    return String.valueOf(yValue);
                }
                return "";
            }
        });

        YAxis yRight = chartTemperatureSurface.getAxisRight();
        //设置图表右边的y轴禁用
        yRight.setEnabled(false);

        Legend legend = chartTemperatureSurface.getLegend();
        legend.setEnabled(false);

        setGridBackgroundSurface();

        chartTemperatureSurface.invalidate();
    }


    /**
     * Vertical gradient from the top of the content area (start colour) to its bottom (end
     * colour); CLAMP extends the end colours beyond that span. The rectangle is read at call time,
     * so updateChart applies the shader again after each update.
     */
    private void setGridBackground() {
        Paint p = chartTemperature.getPaint(Chart.PAINT_GRID_BACKGROUND);
        ViewPortHandler viewPortHandler = chartTemperature.getViewPortHandler();
        if(p != null && viewPortHandler != null) {
            p.setShader(new LinearGradient(
                    viewPortHandler.getContentRect().left, viewPortHandler.getContentRect().top,
                    viewPortHandler.getContentRect().left, viewPortHandler.getContentRect().bottom,
                    new int[]{getResources().getColor(R.color.temperature_detail_chart_grid_background_start_color),
                            getResources().getColor(R.color.temperature_detail_chart_grid_background_end_color)}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Same gradient for the surface chart, using the surface colour pair.
     */
    private void setGridBackgroundSurface() {
        Paint p = chartTemperatureSurface.getPaint(Chart.PAINT_GRID_BACKGROUND);
        ViewPortHandler viewPortHandler = chartTemperatureSurface.getViewPortHandler();
        if(p != null && viewPortHandler != null) {
            p.setShader(new LinearGradient(
                    viewPortHandler.getContentRect().left, viewPortHandler.getContentRect().top,
                    viewPortHandler.getContentRect().left, viewPortHandler.getContentRect().bottom,
                    new int[]{getResources().getColor(R.color.temperature_detail_chart_grid_background_start_surface_color),
                            getResources().getColor(R.color.temperature_detail_chart_grid_background_end_surface_color)}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        }
    }

    /**
     * 设置自定义标记视图
     */
    private void setMarkerView(TemperatureReportEntity temperatureReportEntity) {
        // The day view attaches a single-value marker keyed by the day labels. The other periods
        // attach a marker that receives the period labels together with the high and low entry
        // lists, which fillChartData has already filled by the time updateChart calls this.
        if ("0".equals(mDataType)) {
            //设置图表打点提示自定义视图
            SingleMarkerView markerView = new SingleMarkerView(getActivity(), R.layout.ui2_temperature_single_marker_view, temperatureReportEntity.dayLabels);
            markerView.setChartView(chartTemperature);
            chartTemperature.setMarker(markerView);

        } else if("1".equals(mDataType)) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view, temperatureReportEntity.weekLabels, temperatureReportEntity.showHighTemperatureData, temperatureReportEntity.showLowTemperatureData);
            markerView.setChartView(chartTemperature);
            chartTemperature.setMarker(markerView);

        } else if(("2".equals(mDataType))) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view, temperatureReportEntity.monthLabels, temperatureReportEntity.showHighTemperatureData, temperatureReportEntity.showLowTemperatureData);
            markerView.setChartView(chartTemperature);
            chartTemperature.setMarker(markerView);

        } else if(("3".equals(mDataType))) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view, temperatureReportEntity.yearLabels, temperatureReportEntity.showHighTemperatureData, temperatureReportEntity.showLowTemperatureData);
            markerView.setChartView(chartTemperature);
            chartTemperature.setMarker(markerView);

        }
    }


    /**
     * 设置自定义标记视图
     */
    private void setMarkerViewSurface(TemperatureReportEntity temperatureReportEntity) {
        // Surface multi-value markers use the surface layout and the surface high and low lists;
        // the day marker layout is shared with the body chart.
        if ("0".equals(mDataType)) {
            //设置图表打点提示自定义视图
            SingleMarkerView markerView = new SingleMarkerView(getActivity(), R.layout.ui2_temperature_single_marker_view, temperatureReportEntity.dayLabels);
            markerView.setChartView(chartTemperatureSurface);
            chartTemperatureSurface.setMarker(markerView);

        } else if("1".equals(mDataType)) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view_surface, temperatureReportEntity.weekLabels, temperatureReportEntity.showHighTemperatureDataSurface, temperatureReportEntity.showLowTemperatureDataSurface);
            markerView.setChartView(chartTemperatureSurface);
            chartTemperatureSurface.setMarker(markerView);

        } else if(("2".equals(mDataType))) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view_surface, temperatureReportEntity.monthLabels, temperatureReportEntity.showHighTemperatureDataSurface, temperatureReportEntity.showLowTemperatureDataSurface);
            markerView.setChartView(chartTemperatureSurface);
            chartTemperatureSurface.setMarker(markerView);

        } else if(("3".equals(mDataType))) {
            //设置图表打点提示自定义视图
            MultiMarkerView markerView = new MultiMarkerView(getActivity(), R.layout.ui2_temperature_multi_marker_view_surface, temperatureReportEntity.yearLabels, temperatureReportEntity.showHighTemperatureDataSurface, temperatureReportEntity.showLowTemperatureDataSurface);
            markerView.setChartView(chartTemperatureSurface);
            chartTemperatureSurface.setMarker(markerView);

        }
    }


    /**
     * 平均值算法
     *
     * @param values 　集合数据
     */
    private double computeAvg(List<Double> values) {
        // Returns 0 for null or empty input. The running sum is a float, so the result has float
        // precision: [36.4, 36.6] gives about 36.5. Callers store it into float Entry y values.
        if (values == null || values.size() == 0){
            return 0;
        }
        float sum = 0;
        for (double val : values) {
            sum += val;
        }

        return sum / values.size();
    }

    /**
     * 最大值算法
     *
     * @param values 　集合数据
     */
    private double computeMax(List<Double> values) {
        // Returns 0 for null or empty input; otherwise returns the largest element by unboxed
        // comparison, so [36.4, 37.1, 36.8] gives 37.1.
        if (values == null || values.size() <= 0){
            return 0;
        }
        Iterator<Double> iterator = values.iterator();
        Double max = iterator.next();
        while (iterator.hasNext()) {
            Double tmp = iterator.next();
            if (max< tmp) {
                max = tmp;
            }
        }
        return max;
    }

    /**
     * 最小值算法
     *
     * @param values 　集合数据
     */
    private double computeMin(List<Double> values) {
        // Mirror of computeMax that keeps the smallest element: [36.4, 37.1, 36.8] gives 36.4.
        if (values == null || values.size() <= 0){
            return 0;
        }
        Iterator<Double> iterator = values.iterator();
        Double min = iterator.next();
        while (iterator.hasNext()) {
            Double tmp = iterator.next();
            if (min > tmp) {
                min = tmp;
            }
        }
        return min;
    }

    /**
     * Loads manual measurements (MeasureMode 0) for the saved device that have a body value and a
     * time no later than now, newest first. dealAllManualData relies on this order, because the
     * first record of each month sets that month's time. Any exception is printed and null is
     * returned, which dealAllManualData skips.
     */
    private List<Temperature> queryAllTemperatureManualMeasureDataFromDb() {
        List<Temperature> resultList = null;
        try {
            resultList = mDbHelper.getTemperatureDao().queryBuilder()
                    .where(TemperatureDao.Properties.Mac.eq(mDeviceMac))
                    .where(TemperatureDao.Properties.Time.le(new Date()))
                    .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                    .where(TemperatureDao.Properties.MeasureMode.eq(0))
                    .orderDesc(TemperatureDao.Properties.Time)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Refreshes the mLast fields from the newest record of mode 0 or 1 that has a body value; when
     * nothing matches, the fields keep their previous values. It runs inside startQueryData before
     * the entity is emitted, so showRecentUI in refreshUI sees the new values.
     */
    private void queryLastTemperatureData() {
        try {
            String mac = SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance());
            List<Temperature> resultList = mDbHelper.getTemperatureDao().queryBuilder()
                    .where(TemperatureDao.Properties.Mac.eq(mac))
                    .where(TemperatureDao.Properties.Time.le(new Date()))
                    .where(TemperatureDao.Properties.MeasureMode.in(0, 1))
                    .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                    .orderDesc(TemperatureDao.Properties.Time)
                    .limit(1)
                    .list();
            if (resultList != null && resultList.size() > 0) {
                Temperature temperature = resultList.get(0);
                if (temperature != null){
                    mLastTemperature = temperature.getBodyTemperature();
                    mLastTemperatureSurface = temperature.getSurfaceTemperature();
                    mLastMeasureTime = temperature.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads auto measurements (MeasureMode 1) with a body value for the device. A single day
     * matches the Date column exactly and sorts by Time. A span uses between, which is inclusive
     * in SQL, and sorts by Date then Time. dealTemperatureData groups adjacent rows, so this order
     * keeps each day or month contiguous.
     */
    private List<Temperature> queryTemperatureAutoMeasureDataFromDB(String startDate, String endDate) {
        List<Temperature> resultList = null;
        try {
            // startQueryData formats both ends as yyyy-MM-dd, so equal strings mean the range is
            // one calendar day.
            if (startDate.equals(endDate)) {
                resultList = mDbHelper.getTemperatureDao().queryBuilder()
                        .where(TemperatureDao.Properties.Mac.eq(mDeviceMac))
                        .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                        .where(TemperatureDao.Properties.MeasureMode.eq(1))
                        .where(TemperatureDao.Properties.Date.eq(endDate))
                        .orderAsc(TemperatureDao.Properties.Time)
                        .build()
                        .list();
            } else {
                resultList = mDbHelper.getTemperatureDao().queryBuilder()
                        .where(TemperatureDao.Properties.Mac.eq(mDeviceMac))
                        .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                        .where(TemperatureDao.Properties.MeasureMode.eq(1))
                        .where(TemperatureDao.Properties.Date.between(startDate, endDate))
                        .orderAsc(TemperatureDao.Properties.Date, TemperatureDao.Properties.Time)
                        .build()
                        .list();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Sends a recycled Message through mHandler after delay milliseconds; a delay of zero still
     * queues it behind the current main-thread work.
     */
    private void sendEmptyMessageDelayed(int what, long delay) {
        Message message = Message.obtain();
        message.what = what;
        mHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Drops any pending animation message and disposes of running queries, so no callback writes
     * into views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mCompositeDisposable.clear();
    }

    /**
     * Delivered on the main thread. It ignores null, invalid, other-mode and body-less
     * measurements, then re-runs the query for the selector's current range so that the charts and
     * the manual list include the new record.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTemperatureInstant(MessageEvent.BodyTemperature.OnInstantMeasure onInstantMeasure) {
        if (onInstantMeasure == null || onInstantMeasure.entity == null) {
            return;
        }
        if (!onInstantMeasure.entity.isValid()) {
            return;
        }
        if (onInstantMeasure.entity.getMeasureMode() != 1 && onInstantMeasure.entity.getMeasureMode() != 0) {
            return;
        }
        if (onInstantMeasure.entity.getBodyTemperature() == null) {
            return;
        }
        startQueryData(selectDateView.getStartCalendar(), selectDateView.getEndCalendar());
    }

    /**
     * 请求数据
     *
     * @param startCalendar
     * @param endCalendar
     */
    private void startQueryData(Calendar startCalendar, Calendar endCalendar) {
        // Builds a report off the main thread. The subscribe body queries auto data, aggregates
        // it, groups the manual data and refreshes the latest reading before emitting one entity,
        // which the observer renders with refreshUI. Each call creates its own entity, so
        // overlapping calls render in whatever order they finish. Errors are only logged.
        final SimpleDateFormat sdf_yyyyMMdd = Utils.setSimpleDateFormat("yyyy-MM-dd");
        final String startDate = sdf_yyyyMMdd.format(startCalendar.getTime());
        final String endDate = sdf_yyyyMMdd.format(endCalendar.getTime());
        Observable
                .create(new ObservableOnSubscribe<TemperatureReportEntity>() {
                    @Override
                    public void subscribe(ObservableEmitter<TemperatureReportEntity> emitter) throws Exception {
                        TemperatureReportEntity temperatureReportEntity = new TemperatureReportEntity();
                        // A null query result, which happens after a failure, is replaced by an
                        // empty list inside dealTemperatureData.
                        temperatureReportEntity.temperatureList = queryTemperatureAutoMeasureDataFromDB(startDate, endDate);

                        // dealTemperatureData rebuilds the entity's period labels for this range,
                        // so the label indices match the computed x positions.
                        dealTemperatureData(temperatureReportEntity, startDate, endDate);
                        dealAllManualData(temperatureReportEntity, queryAllTemperatureManualMeasureDataFromDb());
                        queryLastTemperatureData();
                        emitter.onNext(temperatureReportEntity);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                    }
                })
                .subscribe(new Observer<TemperatureReportEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracking the disposable lets onDestroy cancel this query.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(TemperatureReportEntity value) {
                        // observeOn moves this call onto the main thread, where view updates are
                        // allowed.
                        refreshUI(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        PtrCLog.d(TAG, "onError");
                    }

                    @Override
                    public void onComplete() {
                        PtrCLog.d(TAG, "onComplete");
                    }
                });
    }

    /**
     * Order matters here. Axis setup runs first because updateChart then overrides the x and y
     * ranges. refreshHeaderContent follows updateChart so that its no_value reset wins for an
     * empty range. showRecentUI runs last so it reads the freshly queried mLast fields.
     */
    private void refreshUI(TemperatureReportEntity temperatureReportEntity) {
        setChart(temperatureReportEntity);
        setChartSurface(temperatureReportEntity);
        updateManualContent(temperatureReportEntity);
        updateChart(temperatureReportEntity);
        updateChartSurface(temperatureReportEntity);
        refreshManualMeasureContent(temperatureReportEntity);
        refreshHeaderContent(temperatureReportEntity);
        showRecentUI();
    }

    /**
     * Derives the high, low and average from allTemperatureValueList, which holds every positive
     * converted body value in the range. The y axis becomes the whole degrees around the data: a
     * minimum of 36.2 and a maximum of 37.4 give (int) 35.2 = 35 and (int) 38.4 = 38, with 3
     * labels.
     */
    private void updateChart(TemperatureReportEntity temperatureReportEntity) {
        double minValue = 0;
        double maxValue = 0;
        float avgValue = 0;

        //最大最小
        if (temperatureReportEntity.allTemperatureValueList != null && !temperatureReportEntity.allTemperatureValueList.isEmpty()) {
            minValue = Collections.min(temperatureReportEntity.allTemperatureValueList);
        }
        if (temperatureReportEntity.allTemperatureValueList != null && !temperatureReportEntity.allTemperatureValueList.isEmpty()) {
            maxValue = Collections.max(temperatureReportEntity.allTemperatureValueList);
        }
        if (temperatureReportEntity.allTemperatureValueList != null && temperatureReportEntity.allTemperatureValueList.size() > 0) {
            // The average is summed as a float; for example, 36.2, 36.8 and 37.4 give 36.8.
            float sum = 0;
            for (int i = 0; i < temperatureReportEntity.allTemperatureValueList.size(); i++) {
                sum += temperatureReportEntity.allTemperatureValueList.get(i);
            }
            avgValue = sum / temperatureReportEntity.allTemperatureValueList.size();
        }

        // The statistics use strict greater-than-zero checks, so an empty range, whose values stay
        // 0, prints no_value.
        if (maxValue > 0) {
            tvHighTemperature.setText(Utils.setformat(1, maxValue));
        } else {
            tvHighTemperature.setText(getResources().getString(R.string.no_value));
        }
        if (minValue > 0) {
            tvLowTemperature.setText(Utils.setformat(1, minValue));
        } else {
            tvLowTemperature.setText(getResources().getString(R.string.no_value));
        }
        if (avgValue > 0) {
            tvAvgTemperature.setText(Utils.setformat(1, avgValue));
        } else {
            tvAvgTemperature.setText(getResources().getString(R.string.no_value));
        }

        // The month view replaces setChart's daysBetween-based axis with one slot per month label,
        // running from 0 to size - 1.
        if ("2".equals(mDataType)) {
            XAxis xAxis = chartTemperature.getXAxis();
            int size = temperatureReportEntity.monthLabels.size();
            xAxis.setLabelCount(size - 1);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(size - 1);
        }

        YAxis yLeft = chartTemperature.getAxisLeft();

        int min = (int) (minValue - 1);
        int max = (int) (maxValue + 1);
        // Both bounds must be positive to replace the defaults. With no data the minimum is (int)
        // -1 = -1, so setChart's defaults stay. The label count is the whole-degree span, which
        // the y formatter then thins.
        if (min > 0 && max > 0) {
            yLeft.setAxisMinimum(min);
            yLeft.setAxisMaximum(max);
            yLeft.setLabelCount(max - min);
        }

        // Missing slots are left out because isHandleNull is false, so each line joins only the
        // slots that have data, and min is never used as a filler.
        fillChartData(temperatureReportEntity, min, false);
        if ("0".equals(mDataType)) {
            setChartData(temperatureReportEntity, DAY_LINE_COUNT);
        } else {
            setChartData(temperatureReportEntity, OTHER_LINE_COUNT);
        }

        // Applies the gradient and marker again after the data and axes change, then redraws.
        setGridBackground();
        setMarkerView(temperatureReportEntity);
        chartTemperature.invalidate();
    }

    /**
     * Surface counterpart of updateChart with a different y rule. A negative derived minimum, as
     * in the no-data case where it is -1, falls back to a 0 to 2 range; otherwise the derived
     * range is applied. For example, 31.5 to 33.9 gives 30 to 34 with 4 labels.
     */
    private void updateChartSurface(TemperatureReportEntity temperatureReportEntity) {
        double minValue = 0;
        double maxValue = 0;
        float avgValue = 0;

        //最大最小
        if (temperatureReportEntity.allTemperatureValueListSurface != null && !temperatureReportEntity.allTemperatureValueListSurface.isEmpty()) {
            minValue = Collections.min(temperatureReportEntity.allTemperatureValueListSurface);
        }
        if (temperatureReportEntity.allTemperatureValueListSurface != null && !temperatureReportEntity.allTemperatureValueListSurface.isEmpty()) {
            maxValue = Collections.max(temperatureReportEntity.allTemperatureValueListSurface);
        }
        if (temperatureReportEntity.allTemperatureValueListSurface != null && temperatureReportEntity.allTemperatureValueListSurface.size() > 0) {
            float sum = 0;
            for (int i = 0; i < temperatureReportEntity.allTemperatureValueListSurface.size(); i++) {
                sum += temperatureReportEntity.allTemperatureValueListSurface.get(i);
            }
            avgValue = sum / temperatureReportEntity.allTemperatureValueListSurface.size();
        }

        if (maxValue > 0) {
            tvHighTemperatureSurface.setText(Utils.setformat(1, maxValue));
        } else {
            tvHighTemperatureSurface.setText(getResources().getString(R.string.no_value));
        }
        if (minValue > 0) {
            tvLowTemperatureSurface.setText(Utils.setformat(1, minValue));
        } else {
            tvLowTemperatureSurface.setText(getResources().getString(R.string.no_value));
        }
        if (avgValue > 0) {
            tvAvgTemperatureSurface.setText(Utils.setformat(1, avgValue));
        } else {
            tvAvgTemperatureSurface.setText(getResources().getString(R.string.no_value));
        }

        if ("2".equals(mDataType)) {
            XAxis xAxis = chartTemperatureSurface.getXAxis();
            int size = temperatureReportEntity.monthLabels.size();
            xAxis.setLabelCount(size - 1);
            xAxis.setAxisMinimum(0f);
            xAxis.setAxisMaximum(size - 1);
        }

        YAxis yLeft = chartTemperatureSurface.getAxisLeft();

        int min = (int) (minValue - 1);
        int max = (int) (maxValue + 1);
        if (min < 0) {
            min = 0;
            max = 2;
        }
        yLeft.setAxisMinimum(min);
        yLeft.setAxisMaximum(max);
        yLeft.setLabelCount(max - min);

        fillChartDataSurface(temperatureReportEntity, min, false);
        if ("0".equals(mDataType)) {
            setChartDataSurface(temperatureReportEntity, DAY_LINE_COUNT);
        } else {
            setChartDataSurface(temperatureReportEntity, OTHER_LINE_COUNT);
        }

        setGridBackgroundSurface();
        setMarkerViewSurface(temperatureReportEntity);
        chartTemperatureSurface.invalidate();
    }


    /**
     * The adapter takes the entity's list, so the month beans built by dealAllManualData become
     * its rows.
     */
    private void updateManualContent(TemperatureReportEntity temperatureReportEntity){
        mManualMeasureListAdapter.setDatas(temperatureReportEntity.manualListBeans);
        mManualMeasureListAdapter.notifyDataSetChanged();
    }

    /**
     * Both branches keep the chart areas visible and the no-data texts and bottom rows hidden.
     * Only the empty branch differs: it resets the six statistics to no_value. The surface section
     * also tests temperatureList, so both sections switch together.
     */
    private void refreshHeaderContent(TemperatureReportEntity temperatureReportEntity) {
        //指温
        if (temperatureReportEntity.temperatureList != null && temperatureReportEntity.temperatureList.size() > 0) {
            llChartContent.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
            llBottomOne.setVisibility(View.GONE);
            llBottomTwo.setVisibility(View.GONE);
        } else {
            llChartContent.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
            llBottomOne.setVisibility(View.GONE);
            llBottomTwo.setVisibility(View.GONE);

            tvHighTemperature.setText(getResources().getString(R.string.no_value));
            tvLowTemperature.setText(getResources().getString(R.string.no_value));
            tvAvgTemperature.setText(getResources().getString(R.string.no_value));
        }

        //表温
        if (temperatureReportEntity.temperatureList != null && temperatureReportEntity.temperatureList.size() > 0) {
            llChartContentSurface.setVisibility(View.VISIBLE);
            tvNoDataSurface.setVisibility(View.INVISIBLE);
            llBottomThree.setVisibility(View.GONE);
            llBottomFour.setVisibility(View.GONE);
        } else {
            llChartContentSurface.setVisibility(View.VISIBLE);
            tvNoDataSurface.setVisibility(View.INVISIBLE);
            llBottomThree.setVisibility(View.GONE);
            llBottomFour.setVisibility(View.GONE);

            tvHighTemperatureSurface.setText(getResources().getString(R.string.no_value));
            tvLowTemperatureSurface.setText(getResources().getString(R.string.no_value));
            tvAvgTemperatureSurface.setText(getResources().getString(R.string.no_value));
        }


    }

    /**
     * A null list is replaced with an empty one. The title shows only when at least one month bean
     * exists, and the no-data text stays hidden in both cases.
     */
    private void refreshManualMeasureContent(TemperatureReportEntity temperatureReportEntity) {
        if (temperatureReportEntity.manualListBeans == null) {
            temperatureReportEntity.manualListBeans = new ArrayList<>();
        }
        if (temperatureReportEntity.manualListBeans != null && temperatureReportEntity.manualListBeans.size() > 0) {
            tvManualRecordTitle.setVisibility(View.VISIBLE);
            tvNoManualMeasureData.setVisibility(View.GONE);
        } else {
            tvManualRecordTitle.setVisibility(View.GONE);
            tvNoManualMeasureData.setVisibility(View.GONE);
        }
    }

    /**
     * 处理手动测量的数据
     */
    private void dealAllManualData(final TemperatureReportEntity temperatureReportEntity, List<Temperature> manualData) {
        // Groups the newest-first manual records into one bean per key, where the key is the first
        // seven characters of the Date text. Each bean holds the average of its positive values,
        // the bin time of its newest positive record, and those records. A bean is added when its
        // key first appears and completed when the next key starts.
        temperatureReportEntity.manualListBeans.clear();

        String preDate = "";
        TemperatureManualListBean manualListBean = null;
        boolean flag = false;
        final List<Double> sumValue = new ArrayList<>();
        List<Temperature> list = new ArrayList<>();
        if (manualData != null) {
            for (int i = 0; i < manualData.size(); i++) {
                Temperature temperature = manualData.get(i);
                if (temperature != null) {
                    String curDate = temperature.getDate().substring(0, 7);
                    // Manual values stay in the stored unit; unlike the chart data, no Fahrenheit
                    // conversion is applied.
                    double value = Double.parseDouble(Utils.setformat(1, temperature.getBodyTemperature()));

                    if (!preDate.equals(curDate)) {
                        flag = false;
                        if (manualListBean != null) {
                            manualListBean.avgTemperature = computeAvg(sumValue);
                            // If the month had no positive record, the bean keeps the time it was
                            // created with.
                            manualListBean.time = list.isEmpty() ? manualListBean.time : list.get(0).getBinTime();
                            manualListBean.manualList = new ArrayList<>(list);
                        }
                        sumValue.clear();
                        list.clear();
                        // A value of 0 or below still opens a month bean, but it is left out of
                        // that bean's average and record list.
                        if (value > 0) {
                            sumValue.add(value);
                            list.add(temperature);
                        }

                        manualListBean = new TemperatureManualListBean();
                        manualListBean.avgTemperature = computeAvg(sumValue);
                        // A month whose first record is not positive takes that record's bin time
                        // until a positive record is seen.
                        manualListBean.time = list.isEmpty() ? temperature.getBinTime() : list.get(0).getBinTime();
                        manualListBean.manualList = new ArrayList<>(list);

                        temperatureReportEntity.manualListBeans.add(manualListBean);
                        preDate = curDate;
                    } else {
                        flag = true;
                        if (value > 0) {
                            sumValue.add(value);
                            list.add(temperature);
                        }
                    }
                }
            }
            // flag is true only when the last month had more than one record. A one-record bean
            // already holds its final values, so it needs no completion here.
            if (flag) {
                if (manualListBean != null) {
                    manualListBean.avgTemperature = computeAvg(sumValue);
                    manualListBean.time = list.isEmpty() ? manualListBean.time : list.get(0).getBinTime();
                    manualListBean.manualList = new ArrayList<>(list);
                }
            }
        }
    }

    /**
     * 处理测量的数据
     */
    private void dealTemperatureData(final TemperatureReportEntity temperatureReportEntity, String startDate, String endDate) {

        // Turns sorted auto records into chart entries for the current period and fills the
        // all-value lists used for the statistics. All maps and lists are cleared first, so the
        // entity holds only this range. Consecutive records that share a key form one group, and
        // each group gets a single entry. That entry is completed when the next group starts, or
        // after the loop if the last group held more than one record.
        temperatureReportEntity.showInstantTemperatureData.clear();
        temperatureReportEntity.showHighTemperatureData.clear();
        temperatureReportEntity.showLowTemperatureData.clear();
        temperatureReportEntity.allTemperatureValueList.clear();
        temperatureReportEntity.instantTemperatureDataMap.clear();
        temperatureReportEntity.highTemperatureDataMap.clear();
        temperatureReportEntity.lowTemperatureDataMap.clear();
        temperatureReportEntity.showInstantTemperatureDataSurface.clear();
        temperatureReportEntity.showHighTemperatureDataSurface.clear();
        temperatureReportEntity.showLowTemperatureDataSurface.clear();
        temperatureReportEntity.allTemperatureValueListSurface.clear();
        temperatureReportEntity.instantTemperatureDataMapSurface.clear();
        temperatureReportEntity.highTemperatureDataMapSurface.clear();
        temperatureReportEntity.lowTemperatureDataMapSurface.clear();

        if (temperatureReportEntity.temperatureList == null) {
            temperatureReportEntity.temperatureList = new ArrayList<>();
        }
        List<Temperature> list = new ArrayList<>();
        // Removes records with identical millisecond timestamps. A later duplicate replaces the
        // earlier value, while LinkedHashMap keeps the first position, so the query order is
        // preserved.
        Map<Long, Temperature> map = new LinkedHashMap<>();
        for (Temperature value : temperatureReportEntity.temperatureList) {
            map.put(value.getTime().getTime(), value);
        }
        for (Map.Entry<Long, Temperature> entry : map.entrySet()) {
            list.add(entry.getValue());
        }

        String preDate = "";
        final List<Double> sumValue = new ArrayList<>();//指温
        final List<Double> sumValueSurface = new ArrayList<>();//表温
        boolean flag = false;
        // Day view: the key is the reading's minute, the entry is the group's average, and the x
        // value is the group's mFrequencyTime slot.
        if ("0".equals(mDataType)) {
            Date date = DateUtils.parseDate(selectDateView.getStartDate());
            Calendar cal_start = Calendar.getInstance();
            cal_start.setTime(date);
            cal_start.set(Calendar.HOUR_OF_DAY, 0);
            cal_start.set(Calendar.MINUTE, 0);
            Calendar cal_end = Calendar.getInstance();
            cal_end.setTime(date);
            cal_end.set(Calendar.HOUR_OF_DAY, 23);
            cal_end.set(Calendar.MINUTE, 59);
            // The day labels are rebuilt here so that the positions computed below index into a
            // list for the selected day.
            temperatureReportEntity.dayLabels = DateUtils.getMinutes(cal_start.getTime(), cal_end.getTime(), mFrequencyTime);

            Entry highEntry = null;//指温
            Entry highEntrySurface = null;//表温
            for (int i = 0; i < list.size(); i++) {
                Temperature temperature = list.get(i);
                if (temperature != null) {

                // cal_start is reused as scratch for each record's time; its start-of-day value is
                // no longer needed.
                cal_start.setTime(temperature.getTime());
                String curDate = sdf_yyyyMMdd_HHmm.format(cal_start.getTime());
                double valueHigh = 0;
                double valueHighSurface = 0;

                // Both values pass through Utils.setformat(1, ...) and back to double. In
                // Fahrenheit the round trip repeats after conversion, so 36.5 becomes 97.7.
                valueHigh = Double.parseDouble(Utils.setformat(1, temperature.getBodyTemperature()));//指温
                if(mIsUnitF) {
                    valueHigh= Double.parseDouble(Utils.setformat(1, (float) (valueHigh * 1.8 + 32)));
                }

                valueHighSurface = Double.parseDouble(Utils.setformat(1,temperature.getSurfaceTemperature()));//表温
                if(mIsUnitF) {
                    valueHighSurface= Double.parseDouble(Utils.setformat(1, (float) (valueHighSurface * 1.8 + 32)));
                }

                // A new minute closes the previous group by setting its y to the average of its
                // positive values, or 0 if it had none. It then opens a new entry that starts at
                // this record's value.
                if (!preDate.equals(curDate)) {
                    flag = false;
                    if (highEntry != null) {
                        highEntry.setY((float)computeAvg(sumValue));
                    }
                    if (highEntrySurface != null) {
                        highEntrySurface.setY((float)computeAvg(sumValueSurface));
                    }
                    sumValue.clear();
                    sumValueSurface.clear();
                    // Slot index: 13:27 gives (13 * 60 + 27) / 10 = 80. Two minutes in the same
                    // slot, such as 13:21 and 13:27, map to the same label, so the later group's
                    // entry replaces the earlier one in the map.
                    int position = (cal_start.get(Calendar.HOUR_OF_DAY) * 60 + cal_start.get(Calendar.MINUTE)) / mFrequencyTime;

                    highEntry = new Entry(position, (float)valueHigh);//指温
                    highEntrySurface = new Entry(position, (float)valueHighSurface);//表温

                    temperatureReportEntity.instantTemperatureDataMap.put(temperatureReportEntity.dayLabels.get(position), highEntry);//指温
                    temperatureReportEntity.instantTemperatureDataMapSurface.put(temperatureReportEntity.dayLabels.get(position), highEntrySurface);//表温

                    preDate = curDate;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);//指温
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);//表温
                    }

                } else {
                    flag = true;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);//指温
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);//表温
                    }
                }
                // Every positive value counts toward the high, low and average statistics, whether
                // or not its entry stays in a map.
                if (valueHigh > 0) {
                    temperatureReportEntity.allTemperatureValueList.add(valueHigh);//指温
                }
                if (valueHighSurface > 0) {
                    temperatureReportEntity.allTemperatureValueListSurface.add(valueHighSurface);//表温
                }
                }
            }
            // Example: two 08:01 readings of 36.4 and 36.6, then an 08:15 reading of 36.8. The
            // first entry becomes 36.5 when 08:15 opens a new group. The 08:15 entry keeps 36.8,
            // because flag stays false for a one-record group.
            if (flag) {
                if (highEntry != null) {
                    highEntry.setY((float)computeAvg(sumValue));//指温
                }
                if (highEntrySurface != null) {
                    highEntrySurface.setY((float)computeAvg(sumValueSurface));//表温
                }
            }
        } else if("1".equals(mDataType)) {

            // Periods "1" to "3" keep two entries per group, high and low. Both start at the first
            // value and are set to the maximum and minimum of the group's positive values when the
            // group is completed. Here the key is the first ten characters of the Date text.
            temperatureReportEntity.weekLabels = DateUtils.getDays(startDate, endDate);
            Entry highEntry = null;
            Entry lowEntry = null;
            Entry highEntrySurface = null;
            Entry lowEntrySurface = null;
            for (int i = 0; i < list.size(); i++) {
                Temperature temperature = list.get(i);
                if (temperature != null) {

                String curDate = temperature.getDate().substring(0, 10);

                double valueHigh = Double.parseDouble(Utils.setformat(1, temperature.getBodyTemperature()));
                if(mIsUnitF) {
                    valueHigh= Double.parseDouble(Utils.setformat(1, (float) (valueHigh * 1.8 + 32)));
                }

                double valueHighSurface = Double.parseDouble(Utils.setformat(1, temperature.getSurfaceTemperature()));
                if(mIsUnitF) {
                    valueHighSurface= Double.parseDouble(Utils.setformat(1, (float) (valueHighSurface * 1.8 + 32)));
                }

                if (!preDate.equals(curDate)) {
                    flag = false;
                    if (highEntry != null) {
                        highEntry.setY((float)computeMax(sumValue));
                    }
                    if (lowEntry != null) {
                        lowEntry.setY((float)computeMin(sumValue));
                    }
                    if (highEntrySurface != null) {
                        highEntrySurface.setY((float)computeMax(sumValueSurface));
                    }
                    if (lowEntrySurface != null) {
                        lowEntrySurface.setY((float)computeMin(sumValueSurface));
                    }

                    sumValue.clear();
                    sumValueSurface.clear();
                    // The x position is one less than the number of days DateUtils.getDays returns
                    // from the range start up to this record's date; the same index picks the
                    // label that serves as the map key.
                    int position = DateUtils.getDays(startDate, temperature.getDate()).size() - 1;

                    highEntry = new Entry(position, (float)valueHigh);
                    // High and low start equal, so a one-record day draws both lines at the same
                    // value.
                    lowEntry = new Entry(position, (float)valueHigh);
                    highEntrySurface = new Entry(position, (float)valueHighSurface);
                    lowEntrySurface = new Entry(position, (float)valueHighSurface);

                    temperatureReportEntity.highTemperatureDataMap.put(temperatureReportEntity.weekLabels.get(position), highEntry);
                    temperatureReportEntity.lowTemperatureDataMap.put(temperatureReportEntity.weekLabels.get(position), lowEntry);

                    temperatureReportEntity.highTemperatureDataMapSurface.put(temperatureReportEntity.weekLabels.get(position), highEntrySurface);
                    temperatureReportEntity.lowTemperatureDataMapSurface.put(temperatureReportEntity.weekLabels.get(position), lowEntrySurface);

                    preDate = curDate;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }

                } else {
                    flag = true;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }
                }
                if (valueHigh > 0) {
                    temperatureReportEntity.allTemperatureValueList.add(valueHigh);
                }
                if (valueHighSurface > 0) {
                    temperatureReportEntity.allTemperatureValueListSurface.add(valueHighSurface);
                }
                }
            }
            if (flag) {
                if (highEntry != null) {
                    highEntry.setY((float)computeMax(sumValue));
                }
                if (lowEntry != null) {
                    lowEntry.setY((float)computeMin(sumValue));
                }
                if (highEntrySurface != null) {
                    highEntrySurface.setY((float)computeMax(sumValueSurface));
                }
                if (lowEntrySurface != null) {
                    lowEntrySurface.setY((float)computeMin(sumValueSurface));
                }
            }
        } else if(("2".equals(mDataType))) {

            // Mode "2" uses the same daily grouping as mode "1", with one label for every day of
            // the selected range.
            temperatureReportEntity.monthLabels = DateUtils.getDays(startDate, endDate);
            Entry highEntry = null;
            Entry lowEntry = null;
            Entry highEntrySurface = null;
            Entry lowEntrySurface = null;
            for (int i = 0; i < list.size(); i++) {
                Temperature temperature = list.get(i);
                if (temperature != null) {

                String curDate = temperature.getDate().substring(0, 10);

                double valueHigh = Double.parseDouble(Utils.setformat(1, temperature.getBodyTemperature()));
                if(mIsUnitF) {
                    valueHigh= Double.parseDouble(Utils.setformat(1, (float) (valueHigh * 1.8 + 32)));
                }

                double valueHighSurface = Double.parseDouble(Utils.setformat(1, temperature.getSurfaceTemperature()));
                if(mIsUnitF) {
                    valueHighSurface= Double.parseDouble(Utils.setformat(1, (float) (valueHighSurface * 1.8 + 32)));
                }

                if (!preDate.equals(curDate)) {
                    flag = false;
                    if (highEntry != null) {
                        highEntry.setY((float)computeMax(sumValue));
                    }
                    if (lowEntry != null) {
                        lowEntry.setY((float)computeMin(sumValue));
                    }
                    if (highEntrySurface != null) {
                        highEntrySurface.setY((float)computeMax(sumValueSurface));
                    }
                    if (lowEntrySurface != null) {
                        lowEntrySurface.setY((float)computeMin(sumValueSurface));
                    }

                    sumValue.clear();
                    sumValueSurface.clear();
                    int position = DateUtils.getDays(startDate, temperature.getDate()).size() - 1;

                    highEntry = new Entry(position, (float)valueHigh);
                    lowEntry = new Entry(position, (float)valueHigh);
                    highEntrySurface = new Entry(position, (float)valueHighSurface);
                    lowEntrySurface = new Entry(position, (float)valueHighSurface);

                    temperatureReportEntity.highTemperatureDataMap.put(temperatureReportEntity.monthLabels.get(position), highEntry);
                    temperatureReportEntity.lowTemperatureDataMap.put(temperatureReportEntity.monthLabels.get(position), lowEntry);

                    temperatureReportEntity.highTemperatureDataMapSurface.put(temperatureReportEntity.monthLabels.get(position), highEntrySurface);
                    temperatureReportEntity.lowTemperatureDataMapSurface.put(temperatureReportEntity.monthLabels.get(position), lowEntrySurface);

                    preDate = curDate;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }

                } else {
                    flag = true;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }
                }
                if (valueHigh > 0) {
                    temperatureReportEntity.allTemperatureValueList.add(valueHigh);
                }
                if (valueHighSurface > 0) {
                    temperatureReportEntity.allTemperatureValueListSurface.add(valueHighSurface);
                }
                }
            }
            if (flag) {
                if (highEntry != null) {
                    highEntry.setY((float)computeMax(sumValue));
                }
                if (lowEntry != null) {
                    lowEntry.setY((float)computeMin(sumValue));
                }
                if (highEntrySurface != null) {
                    highEntrySurface.setY((float)computeMax(sumValueSurface));
                }
                if (lowEntrySurface != null) {
                    lowEntrySurface.setY((float)computeMin(sumValueSurface));
                }
            }
        } else if(("3".equals(mDataType))) {

            // Mode "3" groups by the first seven characters of the Date text. Each group's
            // position is the count of months DateUtils.getMonths returns from the range start,
            // minus one.
            temperatureReportEntity.yearLabels = DateUtils.getMonths(startDate, endDate);
            Entry highEntry = null;
            Entry lowEntry = null;
            Entry highEntrySurface = null;
            Entry lowEntrySurface = null;
            for (int i = 0; i < list.size(); i++) {
                Temperature temperature = list.get(i);
                if (temperature != null) {

                String curDate = temperature.getDate().substring(0, 7);
                double valueHigh = Double.parseDouble(Utils.setformat(1, temperature.getBodyTemperature()));
                if(mIsUnitF) {
                    valueHigh= Double.parseDouble(Utils.setformat(1, (float) (valueHigh * 1.8 + 32)));
                }

                double valueHighSurface = Double.parseDouble(Utils.setformat(1, temperature.getSurfaceTemperature()));
                if(mIsUnitF) {
                    valueHighSurface= Double.parseDouble(Utils.setformat(1, (float) (valueHighSurface * 1.8 + 32)));
                }

                if (!preDate.equals(curDate)) {
                    flag = false;
                    if (highEntry != null) {
                        highEntry.setY((float)computeMax(sumValue));
                    }
                    if (lowEntry != null) {
                        lowEntry.setY((float)computeMin(sumValue));
                    }
                    if (highEntrySurface != null) {
                        highEntrySurface.setY((float)computeMax(sumValueSurface));
                    }
                    if (lowEntrySurface != null) {
                        lowEntrySurface.setY((float)computeMin(sumValueSurface));
                    }

                    sumValue.clear();
                    sumValueSurface.clear();
                    int position = DateUtils.getMonths(startDate, temperature.getDate()).size() - 1;

                    highEntry = new Entry(position, (float)valueHigh);
                    lowEntry = new Entry(position, (float)valueHigh);
                    highEntrySurface = new Entry(position, (float)valueHighSurface);
                    lowEntrySurface = new Entry(position, (float)valueHighSurface);

                    temperatureReportEntity.highTemperatureDataMap.put(temperatureReportEntity.yearLabels.get(position), highEntry);
                    temperatureReportEntity.lowTemperatureDataMap.put(temperatureReportEntity.yearLabels.get(position), lowEntry);

                    temperatureReportEntity.highTemperatureDataMapSurface.put(temperatureReportEntity.yearLabels.get(position), highEntrySurface);
                    temperatureReportEntity.lowTemperatureDataMapSurface.put(temperatureReportEntity.yearLabels.get(position), lowEntrySurface);

                    preDate = curDate;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }
                } else {
                    flag = true;
                    if (valueHigh > 0) {
                        sumValue.add(valueHigh);
                    }
                    if (valueHighSurface > 0) {
                        sumValueSurface.add(valueHighSurface);
                    }
                }
                if (valueHigh > 0) {
                    temperatureReportEntity.allTemperatureValueList.add(valueHigh);
                }
                if (valueHighSurface > 0) {
                    temperatureReportEntity.allTemperatureValueListSurface.add(valueHighSurface);
                }
                }
            }
            if (flag) {
                if (highEntry != null) {
                    highEntry.setY((float)computeMax(sumValue));
                }
                if (lowEntry != null) {
                    lowEntry.setY((float)computeMin(sumValue));
                }
                if (highEntrySurface != null) {
                    highEntrySurface.setY((float)computeMax(sumValueSurface));
                }
                if (lowEntrySurface != null) {
                    lowEntrySurface.setY((float)computeMin(sumValueSurface));
                }
            }
        }

    }

    /**
     * Copies entries from the label-keyed maps into the ordered show lists. It walks the labels
     * from first to last, so x values come out ascending, as the line renderer needs. With
     * isHandleNull true, a missing label would get an entry at emptyValue; updateChart passes
     * false, so gaps are skipped. The show lists start empty, so this only appends.
     */
    private void fillChartData(final TemperatureReportEntity temperatureReportEntity, float emptyValue, boolean isHandleNull) {
        Entry emptyEntry;
        if ("0".equals(mDataType)) {
            for (int i = 0; i < temperatureReportEntity.dayLabels.size(); i++) {
                Entry entry = temperatureReportEntity.instantTemperatureDataMap.get(temperatureReportEntity.dayLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showInstantTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showInstantTemperatureData.add(entry);
                }
            }
        } else if("1".equals(mDataType)) {
            for (int i = 0; i < temperatureReportEntity.weekLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMap.get(temperatureReportEntity.weekLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureData.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMap.get(temperatureReportEntity.weekLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureData.add(entry2);
                }
            }
        } else if(("2".equals(mDataType))) {
            for (int i = 0; i < temperatureReportEntity.monthLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMap.get(temperatureReportEntity.monthLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureData.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMap.get(temperatureReportEntity.monthLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureData.add(entry2);
                }
            }
        } else if(("3".equals(mDataType))) {
            for (int i = 0; i < temperatureReportEntity.yearLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMap.get(temperatureReportEntity.yearLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureData.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMap.get(temperatureReportEntity.yearLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureData.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureData.add(entry2);
                }
            }
        }
    }

    /**
     * Surface counterpart of fillChartData: reads the Surface maps and fills the Surface show
     * lists.
     */
    private void fillChartDataSurface(final TemperatureReportEntity temperatureReportEntity, float emptyValue, boolean isHandleNull) {
        Entry emptyEntry;
        if ("0".equals(mDataType)) {
            for (int i = 0; i < temperatureReportEntity.dayLabels.size(); i++) {
                Entry entry = temperatureReportEntity.instantTemperatureDataMapSurface.get(temperatureReportEntity.dayLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showInstantTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showInstantTemperatureDataSurface.add(entry);
                }
            }
        } else if("1".equals(mDataType)) {
            for (int i = 0; i < temperatureReportEntity.weekLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMapSurface.get(temperatureReportEntity.weekLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureDataSurface.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMapSurface.get(temperatureReportEntity.weekLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureDataSurface.add(entry2);
                }
            }
        } else if(("2".equals(mDataType))) {
            for (int i = 0; i < temperatureReportEntity.monthLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMapSurface.get(temperatureReportEntity.monthLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureDataSurface.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMapSurface.get(temperatureReportEntity.monthLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureDataSurface.add(entry2);
                }
            }
        } else if(("3".equals(mDataType))) {
            for (int i = 0; i < temperatureReportEntity.yearLabels.size(); i++) {
                Entry entry = temperatureReportEntity.highTemperatureDataMapSurface.get(temperatureReportEntity.yearLabels.get(i));
                if (entry == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showHighTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showHighTemperatureDataSurface.add(entry);
                }
                Entry entry2 = temperatureReportEntity.lowTemperatureDataMapSurface.get(temperatureReportEntity.yearLabels.get(i));
                if (entry2 == null) {
                    if (isHandleNull) {
                        emptyEntry = new Entry(i, emptyValue);
                        temperatureReportEntity.showLowTemperatureDataSurface.add(emptyEntry);
                    }
                } else {
                    temperatureReportEntity.showLowTemperatureDataSurface.add(entry2);
                }
            }
        }
    }

    /**
     * If the entity already holds enough data sets, their values are replaced with the current
     * show lists and the chart is told to recompute. Otherwise new styled data sets are built and
     * installed as a fresh LineData. lineCount selects the layout: one instant line, or low at
     * index 0 and high at index 1.
     */
    private void setChartData(TemperatureReportEntity temperatureReportEntity, int lineCount) {
        if (temperatureReportEntity.dataSets != null && temperatureReportEntity.dataSets.size() >= lineCount) {
            // set the data and list of lables into chart
            for (int i = 0; i < lineCount; i++) {
                LineDataSet set = (LineDataSet) temperatureReportEntity.dataSets.get(i);
                if(set != null) {
                    if (lineCount == DAY_LINE_COUNT) {
                        if(i == 0) {
                            set.setValues(temperatureReportEntity.showInstantTemperatureData);
                        }
                    } else if (lineCount == OTHER_LINE_COUNT) {
                        if(i == 0) {
                            set.setValues(temperatureReportEntity.showLowTemperatureData);
                        } else if(i == 1) {
                            set.setValues(temperatureReportEntity.showHighTemperatureData);
                        }
                    }
                }
            }

            // Both notifications are needed: LineData recalculates its bounds, and the chart then
            // recomputes its axes from those bounds.
            chartTemperature.getData().notifyDataChanged();
            chartTemperature.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            for (int i = 0; i < lineCount; i++) {
                LineDataSet set = null;
                if (lineCount == DAY_LINE_COUNT) {
                    if(i == 0) {
                        set = new LineDataSet(temperatureReportEntity.showInstantTemperatureData, "temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_instant_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_instant_color));
                    }
                } else if(lineCount == OTHER_LINE_COUNT) {
                    if(i == 0) {
                        set = new LineDataSet(temperatureReportEntity.showLowTemperatureData, "low temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_low_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_low_color));
                    } else if(i == 1) {
                        set = new LineDataSet(temperatureReportEntity.showHighTemperatureData, "high temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_high_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_high_color));
                    }
                }

                // updateChart passes only DAY_LINE_COUNT or OTHER_LINE_COUNT, which ensures that
                // set has been assigned before it is styled here.
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setCubicIntensity(0.2f);
                set.setDrawFilled(true);
                set.setDrawCircles(true);
                set.setLineWidth(1f);
                set.setCircleRadius(2f);
                set.enableDashedHighlightLine(10f, 5f, 0f);
                set.setHighLightColor(getResources().getColor(R.color.common_divider_color_deep_white));
                // Drawable fills need API 18 or later; older devices fall back to a flat fill
                // colour.
                if (com.github.mikephil.charting.utils.Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shape_temperature_detail);
                    set.setFillDrawable(drawable);
                } else {
                    set.setFillColor(getResources().getColor(R.color.temperature_detail_chart_fill_start_color));
                }

                set.setFillAlpha(65);
                set.setDrawVerticalHighlightIndicator(true);
                set.setDrawHorizontalHighlightIndicator(false);

                // fill down to the bottom of the left axis
                set.setFillFormatter(new IFillFormatter() {
                    // The fill baseline is read at draw time from the left axis minimum, so it
                    // follows the range that updateChart sets.
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return chartTemperature.getAxisLeft().getAxisMinimum();
                    }
                });

                temperatureReportEntity.dataSets.add(set); // add the datasets
            }

            // create a data object with the datasets
            LineData data = new LineData(temperatureReportEntity.dataSets);
            // Values are not printed on the points; highlighting stays on so that touches can
            // bring up the marker.
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            data.setHighlightEnabled(true);

            // set data
            chartTemperature.setData(data);
        }
    }


    /**
     * Surface counterpart of setChartData, using dataSetsSurface, the surface show lists, and the
     * surface colours and fill drawable.
     */
    private void setChartDataSurface(TemperatureReportEntity temperatureReportEntity, int lineCount) {
        if (temperatureReportEntity.dataSetsSurface != null && temperatureReportEntity.dataSetsSurface.size() >= lineCount) {
            // set the data and list of lables into chart
            for (int i = 0; i < lineCount; i++) {
                LineDataSet set = (LineDataSet) temperatureReportEntity.dataSetsSurface.get(i);
                if(set != null) {
                    if (lineCount == DAY_LINE_COUNT) {
                        if(i == 0) {
                            set.setValues(temperatureReportEntity.showInstantTemperatureDataSurface);
                        }
                    } else if (lineCount == OTHER_LINE_COUNT) {
                        if(i == 0) {
                            set.setValues(temperatureReportEntity.showLowTemperatureDataSurface);
                        } else if(i == 1) {
                            set.setValues(temperatureReportEntity.showHighTemperatureDataSurface);
                        }
                    }
                }
            }

            chartTemperatureSurface.getData().notifyDataChanged();
            chartTemperatureSurface.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            for (int i = 0; i < lineCount; i++) {
                LineDataSet set = null;
                if (lineCount == DAY_LINE_COUNT) {
                    if(i == 0) {
                        set = new LineDataSet(temperatureReportEntity.showInstantTemperatureDataSurface, "temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_instant_surface_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_instant_surface_color));
                    }
                } else if(lineCount == OTHER_LINE_COUNT) {
                    if(i == 0) {
                        set = new LineDataSet(temperatureReportEntity.showLowTemperatureDataSurface, "low temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_low_surface_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_low_surface_color));
                    } else if(i == 1) {
                        set = new LineDataSet(temperatureReportEntity.showHighTemperatureDataSurface, "high temperature data");
                        set.setColor(getResources().getColor(R.color.temperature_detail_chart_high_surface_color));
                        set.setCircleColor(getResources().getColor(R.color.temperature_detail_chart_high_surface_color));
                    }
                }

                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setCubicIntensity(0.2f);
                set.setDrawFilled(true);
                set.setDrawCircles(true);
                set.setLineWidth(1f);
                set.setCircleRadius(2f);
                set.enableDashedHighlightLine(10f, 5f, 0f);
                set.setHighLightColor(getResources().getColor(R.color.common_divider_color_deep_white));
                if (com.github.mikephil.charting.utils.Utils.getSDKInt() >= 18) {
                    // fill drawable only supported on api level 18 and above
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shape_temperature_detail_surface);
                    set.setFillDrawable(drawable);
                } else {
                    set.setFillColor(getResources().getColor(R.color.temperature_detail_chart_fill_start_surface_color));
                }

                set.setFillAlpha(65);
                set.setDrawVerticalHighlightIndicator(true);
                set.setDrawHorizontalHighlightIndicator(false);

                // fill down to the bottom of the left axis
                set.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return chartTemperatureSurface.getAxisLeft().getAxisMinimum();
                    }
                });

                temperatureReportEntity.dataSetsSurface.add(set); // add the datasets
            }

            // create a data object with the datasets
            LineData data = new LineData(temperatureReportEntity.dataSetsSurface);
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            data.setHighlightEnabled(true);

            // set data
            chartTemperatureSurface.setData(data);
        }
    }

    /**
     * Per-query result holder, filled on the IO thread and rendered on the main thread. A new one
     * is made for the placeholder and for each query, so no values carry over between ranges. The
     * Surface fields mirror the body fields one for one.
     */
    private class TemperatureReportEntity {
        double lastTemperature;//最近一次指温测量数据
        double lastTemperatureSurface;//最近一次表温测量数据
        /**
         * Positive converted values of the whole range; these are the source of the high, low and
         * average statistics.
         */
        LinkedList<Double> allTemperatureValueList = new LinkedList<>();//指温全部数据
        LinkedList<Double> allTemperatureValueListSurface = new LinkedList<>();//表温全部数据
        /**
         * Auto records from the database; refreshHeaderContent treats an empty list as no data.
         */
        List<Temperature> temperatureList;//自动测量
        ArrayList<TemperatureManualListBean> manualListBeans;//手动历史数据
        /**
         * Period label lists. Each index serves as both an x position and, through its label, the
         * key into the data maps.
         */
        List<String> dayLabels;
        List<String> weekLabels;
        List<String> monthLabels;
        List<String> yearLabels;
        //////////////////////////////////////////////////////////以下指温
        List<ILineDataSet> dataSets;
        List<Entry> showHighTemperatureData;//指温最高
        List<Entry> showLowTemperatureData;//指温最低
        List<Entry> showInstantTemperatureData;//指温实时记录
        /**
         * Label-keyed entries built by dealTemperatureData; fillChartData turns them into the
         * ordered show lists.
         */
        Map<String, Entry> instantTemperatureDataMap;
        Map<String, Entry> highTemperatureDataMap;
        Map<String, Entry> lowTemperatureDataMap;
        //////////////////////////////////////////////////////////以下表温
        List<ILineDataSet> dataSetsSurface;
        List<Entry> showHighTemperatureDataSurface;//表温最高
        List<Entry> showLowTemperatureDataSurface;//表温最低
        List<Entry> showInstantTemperatureDataSurface;//表温实时记录
        Map<String, Entry> instantTemperatureDataMapSurface;
        Map<String, Entry> highTemperatureDataMapSurface;
        Map<String, Entry> lowTemperatureDataMapSurface;

        /**
         * Fields declared without an initialiser are still null when this constructor runs, so
         * every list and map is created here, and callers can rely on none of them being null.
         */
        public TemperatureReportEntity() {
            if (temperatureList == null) {
                temperatureList = new ArrayList<>();
            }
            if (manualListBeans == null) {
                manualListBeans = new ArrayList<>();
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
            if (dataSets == null) {
                dataSets = new ArrayList<ILineDataSet>();
            }
            if (showHighTemperatureData == null) {
                showHighTemperatureData = new ArrayList<>();
            }
            if (showLowTemperatureData == null) {
                showLowTemperatureData = new ArrayList<>();
            }
            if (showInstantTemperatureData == null) {
                showInstantTemperatureData = new ArrayList<>();
            }
            if (instantTemperatureDataMap == null) {
                instantTemperatureDataMap = new HashMap<>();
            }
            if (highTemperatureDataMap == null) {
                highTemperatureDataMap = new HashMap<>();
            }
            if (lowTemperatureDataMap == null) {
                lowTemperatureDataMap = new HashMap<>();
            }
            if (dataSetsSurface == null) {
                dataSetsSurface = new ArrayList<ILineDataSet>();
            }
            if (showHighTemperatureDataSurface == null) {
                showHighTemperatureDataSurface = new ArrayList<>();
            }
            if (showLowTemperatureDataSurface == null) {
                showLowTemperatureDataSurface = new ArrayList<>();
            }
            if (showInstantTemperatureDataSurface == null) {
                showInstantTemperatureDataSurface = new ArrayList<>();
            }
            if (instantTemperatureDataMapSurface == null) {
                instantTemperatureDataMapSurface = new HashMap<>();
            }
            if (highTemperatureDataMapSurface == null) {
                highTemperatureDataMapSurface = new HashMap<>();
            }
            if (lowTemperatureDataMapSurface == null) {
                lowTemperatureDataMapSurface = new HashMap<>();
            }
        }
    }
}
