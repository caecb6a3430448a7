/*
 * Shows the blood pressure readings stored for the paired device on one chosen day, newest hour
 * first, and lets the user move between days or jump to a date. Every day change, whether from the
 * arrows, the calendar dialog or a data update event for today, calls startQueryData. That method
 * reads the database on an IO thread and hands a BloodPressureReportEntity to refreshUI on the
 * main thread. refreshUI pushes the rows into the adapter that prepare created and switches
 * between the list and the empty-state text. Subscriptions are collected in a CompositeDisposable
 * that is cleared on destroy, and the calibration button's visibility is re-read from a
 * MainService flag on every resume.
 */
package com.valbelia.fundo.btnotification.newui2.bp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.haibin.calendarview.Calendar;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.CalendarDialog;
import com.valbelia.fundo.dialog.TipsDialog;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.BloodpressureDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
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
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  血压列表页面
 */
public class BloodPressureListActivityUI2Modify extends BaseActivity {
    /**
     * Log tag for the query callbacks.
     */
    private static final String TAG = BloodPressureListActivityUI2Modify.class.getSimpleName();
    private BloodPressureListAdapterUI2 mAdapter;
    /**
     * MAC address of the paired device, read once in initData; every query filters on it.
     */
    private String mDeviceMac;
    private DBHelper mDbHelper = null;

    LinearLayout llTitleLayout;
    LinearLayout llLeft;
    TextView tvTitle;
    ImageView ivLeft;
    LinearLayout llRight;
    TextView tvLeft;
    TextView tvRight;
    ImageView ivRight;
    LinearLayout llMiddle;
    ImageView ivRightTwo;

    SelectDateView selectDateView;
    ListView lvBloodPressure;
    TextView tvNoData;
    LinearLayout llParent;

    /**
     * Holds each query subscription so that onDestroy can dispose of them.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_blood_pressure_list);

        // initView must run before startQueryData, which reads the start day from selectDateView.
        // prepare, called inside initView, also creates the adapter that the query result is
        // written into.
        initData();
        initView();
        initEvent();
        // The first query uses the start day already held by the date selector.
        startQueryData(selectDateView.getStartCalendar());
        registerEventBus();
    }

    private void initData(){
        if (mDbHelper == null){
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
        mDeviceMac = SharedPreUtil.getDeviceAddress(this);
    }

    private void initView(){
        llTitleLayout = findViewById(R.id.ll_title_layout);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);
        ivLeft = findViewById(R.id.iv_left);
        ivRight = findViewById(R.id.iv_right);
        ivRightTwo = findViewById(R.id.iv_right_two);
        llLeft = findViewById(R.id.ll_left);
        llRight = findViewById(R.id.ll_right);
        llMiddle = findViewById(R.id.ll_middle);
        selectDateView = findViewById(R.id.select_date_view);
        llParent = findViewById(R.id.ll_parent);
        tvNoData = findViewById(R.id.tv_no_data);

        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);

        tvTitle.setText(getString(R.string.bp_detail));

        if (Utils.getLanguage().contains("zh")){
            tvTitle.setTextSize(18);
        }else {
            tvTitle.setTextSize(14);
        }

        // The calibration button starts hidden; onResume shows it when the MainService flag is
        // set.
        ivRightTwo.setVisibility(View.INVISIBLE);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_tips_text);

        lvBloodPressure = findViewById(R.id.lv_blood_pressure);

        selectDateView.setDataType("0");

        // Attributes are read by index, so the order here must match indexes 0 to 5 below; white
        // is the fallback for every colour.
        int[] attrs = {
                R.attr.style_bp_detail_title_bg_color,
                R.attr.style_default_navigation_bar_color,
                R.attr.style_bp_detail_title_text_color,
                R.attr.style_bp_detail_title_return_back,
                R.attr.style_bp_calibration_setting,
                R.attr.style_bp_detail_arrow_color
        };
        TypedArray typedArray = obtainStyledAttributes(attrs);
        if (typedArray != null){
            int bgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(bgColor);
            selectDateView.setBackgroundColor(bgColor);

            int defaultNavigationBarColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
            ImmersionBar.with(this)
                    .titleBar(llTitleLayout)
                    .navigationBarColorInt(defaultNavigationBarColor)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();

            int titleTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(titleTextColor);

            int titleReturnBack = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(titleReturnBack);

            // The calibration button image comes from the theme, and a missing attribute gives
            // resource id 0.
            int bloodPressureCalibrationBtn = typedArray.getResourceId(4, 0);
            ivRightTwo.setImageResource(bloodPressureCalibrationBtn);

            int arrowColor = typedArray.getColor(5, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(arrowColor);
            selectDateView.setTextColor(arrowColor);

            typedArray.recycle();
        }

        prepare();
    }

    private void showTipsDialog(){
        TipsDialog dialog = new TipsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TIPS", R.string.health_card_bp_tips);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "oxygen tips");
    }

    /**
     * The adapter starts on an empty list so that it exists before the first asynchronous result
     * arrives.
     */
    private void prepare(){
        BloodPressureReportEntity reportEntity = new BloodPressureReportEntity();
        mAdapter = new BloodPressureListAdapterUI2(this, reportEntity.datas);
        lvBloodPressure.setAdapter(mAdapter);
    }

    private void initEvent(){
        llLeft.setOnClickListener(mClickListener);
        ivRightTwo.setOnClickListener(mClickListener);
        ivRight.setOnClickListener(mClickListener);

        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, java.util.Calendar startDate, java.util.Calendar endDate) {
                startQueryData(startDate);
            }

            @Override
            public void onNextClick(View view, java.util.Calendar startDate, java.util.Calendar endDate) {
                startQueryData(startDate);
            }
        });
        selectDateView.getTvDate().setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated taps within the utility's double-click window are dropped, so, for example,
            // the calibration screen is not opened twice.
            if (ButtonUtils.isFastDoubleClick()){
                return;
            }
            if (v.getId() == R.id.ll_left){
                finish();
            }else if(v.getId() == R.id.iv_right_two){
                Intent bloodPressureCalibrationIntent = new Intent(BloodPressureListActivityUI2Modify.this, BloodPressureCalibrationActivityUI2.class);
                startActivity(bloodPressureCalibrationIntent);
            } else if (v.getId() == R.id.tv_date){
                showCalendarDialog();
            } else if (v.getId() == R.id.iv_right){
                showTipsDialog();
            }
        }
    };

    private void showCalendarDialog(){
        CalendarDialog dialog = new CalendarDialog();
        dialog.setShowListener(new CalendarDialog.ShowListener() {
            @Override
            public void onShow(CalendarDialog dialog) {
                // The dialog takes a 1-based month while java.util.Calendar is 0-based, hence the
                // +1; for example, MONTH 2 is passed as 3.
                dialog.scrollToCalendar(selectDateView.getStartCalendar().get(java.util.Calendar.YEAR), selectDateView.getStartCalendar().get(java.util.Calendar.MONTH) + 1, selectDateView.getStartCalendar().get(java.util.Calendar.DAY_OF_MONTH));

                // Dialog colours come from the theme by index, with white as the fallback.
                int[] attrs = {
                        R.attr.style_bp_detail_calendar_theme_color,
                        R.attr.style_bp_detail_title_text_color,
                        R.attr.global_text_color,
                        R.attr.style_sub_text_color,
                };
                TypedArray typedArray = obtainStyledAttributes(attrs);

                if (typedArray != null){
                    int themeColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
                    int selectedTextColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
                    int textColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
                    int notCurrentMonthTextColor = typedArray.getColor(3, Color.parseColor("#ffffff"));

                    dialog.setSelectedColor(themeColor, selectedTextColor, selectedTextColor);
                    dialog.setTextColor(themeColor, textColor, notCurrentMonthTextColor, notCurrentMonthTextColor, notCurrentMonthTextColor);

                    typedArray.recycle();
                }
            }
        });
        dialog.setSelectListener(new CalendarDialog.SelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // The picked Calendar is the calendar library's type, whose month is 1-based, so
                // it is shifted back by one before the java.util calendars are set.
                int year = calendar.getYear();
                int month = calendar.getMonth();
                int day = calendar.getDay();

                // Start and end are set to the same day, so after a pick the selector spans a
                // single day.
                selectDateView.getStartCalendar().set(year, month-1, day);
                selectDateView.getEndCalendar().set(year, month-1, day);

                // Chinese locales show year-month-day and others show day-month-year; for example,
                // day 5 of month 3 becomes 05-03 followed by the year.
                String date = String.format("%d", year) +
                        "-" + String.format("%02d", month) +
                        "-" + String.format("%02d", day);

                if (Utils.getLanguage().contains("zh")){
                    selectDateView.getTvDate().setText(date);
                }else {
                    date = String.format("%02d", day) +
                            "-" + String.format("%02d", month) +
                            "-" + String.format("%d", year);
                    selectDateView.getTvDate().setText(date);
                }

                // The query reuses the start calendar that was just updated above.
                startQueryData(selectDateView.getStartCalendar());
            }
        });
        dialog.show(getSupportFragmentManager(), "calendar_dialog");
    }

    /**
     * Returns the readings whose Mac and Date columns equal the device address and the yyyy-MM-dd
     * string, ordered by Hour descending. Any exception is printed and null is returned, which
     * refreshContent treats as having no data.
     */
    private List<Bloodpressure> queryBloodPressure(String date){
        List<Bloodpressure> list = null;
        try {
            list = mDbHelper.getBloodpressureDao().queryBuilder()
                    .where(BloodpressureDao.Properties.Mac.eq(mDeviceMac))
                    .where(BloodpressureDao.Properties.Date.eq(date))
                    .orderDesc(BloodpressureDao.Properties.Hour)
                    .build()
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBloodPressureCalibrationBtn();
    }

    private void refreshBloodPressureCalibrationBtn(){
        if (MainService.BPCORRECTION){
            ivRightTwo.setVisibility(View.VISIBLE);
        }else {
            ivRightTwo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes of pending subscriptions, so a query still running on the IO thread
        // does not reach refreshUI after the views are gone.
        mCompositeDisposable.clear();
    }

    /**
     * Runs on the main thread in posting order. The list is queried again only when the selector's
     * start day equals today in yyyy-MM-dd form; while the user is viewing any other day the event
     * changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBloodPressureDataUpdate(MessageEvent.OnBloodPressureDataUpdate event) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        String queryDate = Utils.setSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        String startDate = selectDateView.getStartDate();
        if (queryDate.equalsIgnoreCase(startDate)){
            startQueryData(calendar);
        }
    }

    private void startQueryData(java.util.Calendar calendar){
        // The day is formatted as yyyy-MM-dd, the same form that queryBloodPressure matches
        // against the Date column.
        final String choiceDateStr = Utils.setSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        // The database read happens inside subscribe, so it runs on the IO scheduler chosen below,
        // and the result is emitted as a single entity.
        Observable observable = Observable.create(new ObservableOnSubscribe<BloodPressureReportEntity>() {
            @Override
            public void subscribe(ObservableEmitter<BloodPressureReportEntity> emitter) throws Exception {
                BloodPressureReportEntity reportEntity = new BloodPressureReportEntity();
                reportEntity.datas = queryBloodPressure(choiceDateStr);
                emitter.onNext(reportEntity);
            }
        });

        Observer observer = new Observer<BloodPressureReportEntity>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Adding the Disposable here lets onDestroy cancel delivery.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(BloodPressureReportEntity reportEntity) {
                refreshUI(reportEntity);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, so the list keeps whatever it showed before.
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }
        };

        // The database read runs on an IO thread and onNext runs on the main thread, where views
        // may be touched.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Both steps read the same entity: the adapter gets the rows first, then visibility is chosen
     * from how many there are.
     */
    private void refreshUI(BloodPressureReportEntity reportEntity){
        updateContent(reportEntity);
        refreshContent(reportEntity);
    }

    private void updateContent(BloodPressureReportEntity reportEntity){
        mAdapter.setDatas(reportEntity.datas);
        mAdapter.notifyDataSetChanged();
    }

    private void refreshContent(BloodPressureReportEntity reportEntity){
        // A null or empty list hides the ListView and shows the no-data text.
        if (reportEntity.datas != null && reportEntity.datas.size()>0){
            lvBloodPressure.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        }else {
            lvBloodPressure.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries one day's rows from the IO thread to the main thread.
     */
    private class BloodPressureReportEntity{
        public List<Bloodpressure> datas;

        public BloodPressureReportEntity(){
            // datas has no initializer, so this check is always true and every new entity starts
            // with an empty list.
            if (datas == null){
                datas = new ArrayList<>();
            }
        }
    }
}
