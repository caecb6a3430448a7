/*
 * Shows one day's stored blood-oxygen readings for the device address saved in preferences, as a
 * list with an empty-state text. onCreate prepares the database helper and address, builds the
 * views and an empty adapter, then runs the first query for the date the SelectDateView starts on.
 * Each query reads the database on an RxJava io thread and hands an OxygenReportEntity to
 * refreshUI on the main thread, which swaps the adapter data and picks list or no-data view. The
 * prev/next arrows, a calendar dialog and a blood-oxygen update event for today all re-run that
 * same query, and onDestroy clears the pending subscriptions.
 */
package com.valbelia.fundo.btnotification.newui2.oxygen;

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
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.OxygenDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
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

public class OxygenListActivityUI2Modify extends BaseActivity {
    private static final String TAG = OxygenListActivityUI2Modify.class.getSimpleName();
    /**
     * Fetched once in initData; queryOxygen reads the Oxygen table through it.
     */
    private DBHelper mDbHelper = null;
    private OxygenListAdapterUI2 mAdapter;
    /**
     * Device address read in initData; every query filters rows to this value.
     */
    private String mDeviceMac;
    /**
     * Collects the subscription of every query so onDestroy can dispose them together, keeping
     * late results from reaching the views.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    LinearLayout llTitleLayout;
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
            ListView lvOxygen;
            TextView tvNoData;
    SelectDateView selectDateView;
    LinearLayout llMiddle;

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_oxygen_list);
        // initData must run before the first query because queryOxygen reads mDbHelper and
        // mDeviceMac, and initView must run before it because refreshUI uses the adapter and views
        // it sets up.
        initData();
        initView();
        initEvent();
        startQueryData(selectDateView.getStartCalendar());
        registerEventBus();
    }

    /**
     * The null check keeps one helper instance if this runs more than once.
     */
    private void initData() {
        if (mDbHelper == null) {
            mDbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
        mDeviceMac = SharedPreUtil.getDeviceAddress(this);
    }

    private void initView() {
        llTitleLayout = findViewById(R.id.ll_title_layout);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);
        ivLeft = findViewById(R.id.iv_left);
        ivRight = findViewById(R.id.iv_right);
        llLeft = findViewById(R.id.ll_left);
        llRight = findViewById(R.id.ll_right);
        tvNoData = findViewById(R.id.tv_no_data);
        lvOxygen = findViewById(R.id.lv_oxygen);
        llMiddle = findViewById(R.id.ll_middle);
        selectDateView = findViewById(R.id.select_date_view);

        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.oxygen_detail));
        llRight.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_tips_text);
        selectDateView.setDataType("0");
        // Indices 0 to 4 used below follow the order of this attribute array, so reordering it
        // changes which color goes where; each color falls back to white when the theme lacks it.
        TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.style_oxygen_detail_title_bg_color,
                R.attr.style_default_navigation_bar_color,
                R.attr.style_oxygen_detail_title_text_color,
                R.attr.style_oxygen_detail_title_return_back,
                R.attr.style_oxygen_detail_arrow_color,
        });
        if (typedArray != null) {
            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(color);
            selectDateView.setBackgroundColor(color);

            int naviBarColor = typedArray.getColor(1, Color.parseColor("#ffffff"));

            // ImmersionBar adjusts the title layout for the status bar and applies the themed
            // navigation bar color.
            ImmersionBar.with(this).titleBar(llTitleLayout)
                    .navigationBarColorInt(naviBarColor)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();

            int titleColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(titleColor);

            // Falls back to resource id 0 when the theme has no back icon.
            int backResId = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(backResId);

            int arrowColor = typedArray.getColor(4, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(arrowColor);
            selectDateView.setTextColor(arrowColor);

            // The array is returned to the system pool here and must not be read afterwards.
            typedArray.recycle();
        }

        // Runs after findViewById because it attaches the adapter to lvOxygen.
        prepare();
    }

    /**
     * The adapter starts on an empty list, so the list shows no rows until the first query
     * returns; the same adapter is reused and only its data is swapped later.
     */
    private void prepare() {
        OxygenReportEntity entity = new OxygenReportEntity();
        mAdapter = new OxygenListAdapterUI2(this, entity.datas);
        lvOxygen.setAdapter(mAdapter);
    }

    private void showTipsDialog() {
        TipsDialog tipsDialog = new TipsDialog();
        Bundle bundle = new Bundle();
        // TipsDialog takes the text resource to show through the KEY_TIPS argument.
        bundle.putInt("KEY_TIPS", R.string.health_card_oxygen_tips);
        tipsDialog.setArguments(bundle);
        tipsDialog.show(getSupportFragmentManager(), "oxygen tips");
    }

    /**
     * Both date arrows re-query with the new start calendar; the back button, tips icon and date
     * text share mClickListener, which tells them apart by view id.
     */
    private void initEvent() {
        llLeft.setOnClickListener(mClickListener);
        ivRight.setOnClickListener(mClickListener);
        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, java.util.Calendar startCalendar, java.util.Calendar endCalendar) {
                startQueryData(startCalendar);
            }

            @Override
            public void onNextClick(View view, java.util.Calendar startCalendar, java.util.Calendar endCalendar) {
                startQueryData(startCalendar);
            }
        });
        selectDateView.getTvDate().setOnClickListener(mClickListener);
    }

    private void showCalendarDialog() {
        final CalendarDialog calendarDialog = new CalendarDialog();
        calendarDialog.setShowListener(new CalendarDialog.ShowListener() {
            @Override
            public void onShow(CalendarDialog dialog) {
                // java.util.Calendar months run from 0, so 1 is added for the dialog, which takes
                // months from 1; month index 2 scrolls to month 3.
                dialog.scrollToCalendar(selectDateView.getStartCalendar().get(java.util.Calendar.YEAR), selectDateView.getStartCalendar().get(java.util.Calendar.MONTH) + 1, selectDateView.getStartCalendar().get(java.util.Calendar.DAY_OF_MONTH));
                TypedArray typedArray = obtainStyledAttributes(new int[]{
                        R.attr.style_oxygen_detail_calendar_theme_color,
                        R.attr.style_oxygen_detail_title_text_color,
                        R.attr.global_text_color,
                        R.attr.style_sub_text_color
                });
                if (typedArray != null) {
                    int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                    int titleColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
                    int dayColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
                    int subTextColor = typedArray.getColor(3, Color.parseColor("#ffffff"));
                    // Colors come from four theme attributes, each defaulting to white when
                    // missing.
                    dialog.setSelectedColor(color, titleColor, titleColor);
                    dialog.setTextColor(color, dayColor, subTextColor, subTextColor, subTextColor);
                    typedArray.recycle();
                }
            }
        });
        calendarDialog.setSelectListener(new CalendarDialog.SelectListener() {
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // The picked date has months from 1, hence month - 1 below when writing to
                // java.util.Calendar; picking month 3 stores index 2.
                int year = calendar.getYear();
                int month = calendar.getMonth();
                int day = calendar.getDay();
                // Start and end are set to the same day so the date view covers a single day.
                selectDateView.getStartCalendar().set(year, month - 1, day);
                selectDateView.getEndCalendar().set(year, month - 1, day);
                // Chinese locales show year-month-day; others show day-month-year, so day 5 of
                // month 3 reads 05-03-<year>.
                String dateStr = String.format("%d", year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
                if (Utils.getLanguage().contains("zh")) {
                    selectDateView.getTvDate().setText(dateStr);
                } else {
                    dateStr = String.format("%02d", day) + "-" + String.format("%02d", month) + "-" + String.format("%d", year);
                    selectDateView.getTvDate().setText(dateStr);
                }
                // The list reloads at once for the picked day.
                startQueryData(selectDateView.getStartCalendar());
            }
        });
        calendarDialog.show(getSupportFragmentManager(), "calendar_dialog");
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that come too quickly after the previous one are ignored, so one double tap
            // cannot open two dialogs.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            if (v.getId() == R.id.ll_left) {
                finish();
            } else if (v.getId() == R.id.tv_date) {
                showCalendarDialog();
            } else if (v.getId() == R.id.iv_right) {
                showTipsDialog();
            }
        }
    };

    /**
     * Matches rows by device address and the yyyy-MM-dd date string, sorted by the Hour column in
     * descending order; any exception is printed and null is returned, which refreshContent shows
     * as no data.
     */
    private List<Oxygen> queryOxygen(String date) {
        List<Oxygen> list = null;
        try {
            list = mDbHelper.getOxygenDao().queryBuilder()
                    .where(OxygenDao.Properties.Mac.eq(mDeviceMac))
                    .where(OxygenDao.Properties.Date.eq(date))
                    .orderDesc(OxygenDao.Properties.Hour)
                    .build().list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes every query still running so its result is not delivered to a destroyed
        // activity.
        mCompositeDisposable.clear();
    }

    /**
     * Delivered on the main thread in posting order; the list is reloaded only when the shown day
     * is today, since new readings belong to the current date.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBloodOxygenDataUpdate(MessageEvent.OnBloodOxygenDataUpdate event) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        String today = Utils.setSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        if (today.equalsIgnoreCase(selectDateView.getStartDate())) {
            startQueryData(calendar);
        }
    }

    private void startQueryData(java.util.Calendar calendar) {
        // The date string must use the same yyyy-MM-dd format as the stored Date column, or the
        // equality match in queryOxygen finds nothing.
        final String choiceDateStr = Utils.setSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        // The database read runs inside subscribe, so it happens on the io scheduler set below,
        // not on the caller's thread.
        Observable observable = Observable.create(new ObservableOnSubscribe<OxygenReportEntity>() {
            @Override
            public void subscribe(ObservableEmitter<OxygenReportEntity> emitter) throws Exception {
                OxygenReportEntity entity = new OxygenReportEntity();
                entity.datas = queryOxygen(choiceDateStr);
                emitter.onNext(entity);
            }
        });
        Observer observer = new Observer<OxygenReportEntity>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Each query's subscription is registered so onDestroy can cancel it.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(OxygenReportEntity o) {
                refreshUI(o);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; the list keeps showing the previous day's rows.
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }
        };
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void refreshUI(OxygenReportEntity entity) {
        // The adapter gets the new rows first, then the list or no-data view is chosen from the
        // same entity.
        updateContent(entity);
        refreshContent(entity);
    }

    private void updateContent(OxygenReportEntity entity) {
        mAdapter.setDatas(entity.datas);
        mAdapter.notifyDataSetChanged();
    }

    private void refreshContent(OxygenReportEntity entity) {
        // Null or empty data hides the list and shows the no-data text.
        if (entity.datas != null && entity.datas.size() > 0) {
            lvOxygen.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        } else {
            lvOxygen.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries one query result from the io thread to the UI; the constructor starts datas as an
     * empty list, which queryOxygen may later replace with null.
     */
    private class OxygenReportEntity {
        public List<Oxygen> datas;

        public OxygenReportEntity() {
            if (datas == null) {
                datas = new ArrayList<>();
            }
        }
    }
}
