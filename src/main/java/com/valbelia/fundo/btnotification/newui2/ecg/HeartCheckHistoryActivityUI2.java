/*
 * Shows the ECG records stored for one chosen day and asks the paired watch to sync newer ones. On
 * create it loads today's records into ecgList, hands them to the list adapter, registers for
 * sticky sync-progress events and sends a sync command chosen by watch type. Progress events spin
 * the right title icon, with a timeout that hides it if the watch goes quiet. The final event
 * hides it and reloads the list for the selector's start date. The date arrows and the calendar
 * dialog also reload through startQueryData, and tapping a row passes that Ecg to the detail
 * screen as a sticky event.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obvelio.base.HandlerMain;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.CalendarDialog;
import com.valbelia.fundo.view.SelectDateView;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HeartCheckHistoryActivityUI2 extends BaseActivity {
    private static final String TAG = HeartCheckHistoryActivityUI2.class.getSimpleName();
    /**
     * 20 * 1000 = 20000, the delay given to executeDelayed before the sync spinner is hidden for
     * lack of further progress events.
     */
    private static final int SYNC_HISTORY_TIMEOUT = 20 * 1000;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.select_date_view)
    SelectDateView selectDateView;
    @BindView(R.id.rv_history)
    RecyclerView rv_history;
    @BindView(R.id.tv_no_data)
    TextView tv_no_data;
    HeartCheckHistoryAdapterUI2 adapterUI2;
    /**
     * Holds the same list object the adapter shows, so a clicked row position indexes the matching
     * Ecg here.
     */
    List<Ecg> ecgList;
    private Animation mSyncHistoryAnimation;
    /**
     * Runs the sync timeout runnable on the main looper.
     */
    private HandlerMain<HeartCheckHistoryActivityUI2> mHandler = new HandlerMain<>(this);

    @Override
    protected boolean useEventBus() {
        // Returns false, and the activity instead registers itself from ready() and unregisters in
        // onDestroy.
        return false;
    }

    @Override
    protected void registerEventBus() {
        // The isRegistered check keeps a repeated call from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_heart_check_history);
        ButterKnife.bind(this);
        // The order matters: initData must fill ecgList and the animation before initView builds
        // the adapter, and initEvent needs that adapter.
        initData();
        initView();
        initEvent();
        ready();
    }

    private void ready() {
        // Registration comes before the sync request, so progress events from that sync reach this
        // screen, and any sticky event already posted is delivered at once.
        registerEventBus();
        synEcg();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEcgSyncMeasureHistory(MessageEvent.Ecg.SyncMeasureHistory event) {
        Log.d(TAG, "onEcgSyncMeasureHistory: " + event.stage);
        // Cancelling first leaves at most one timeout pending, so each progress event restarts the
        // 20000 delay instead of stacking timers.
        mHandler.cancel(mSyncHistoryTimer);
        switch (event.stage) {
            case START:
            case FIRST:
            case ONE_COMPLETE:
                // START, FIRST and ONE_COMPLETE all mean more data may follow, so the spinner
                // stays up and the timeout is re-armed.
                syncHistoryProgressShow();
                mHandler.executeDelayed(mSyncHistoryTimer, SYNC_HISTORY_TIMEOUT);
                break;
            case ALL_COMPLETE:
                syncHistoryProgressHide();
                // Reloads the day shown by the date selector, so freshly synced records appear
                // without the user changing the date.
                startQueryData(selectDateView.getStartCalendar());
                break;
            default: {
                //nothing
            }
            break;
        }
    }

    private Runnable mSyncHistoryTimer = new Runnable() {
        @Override
        public void run() {
            // Fires only when no progress event arrived within SYNC_HISTORY_TIMEOUT, so the
            // spinner does not turn forever if the watch stops answering.
            syncHistoryProgressHide();
        }
    };

    private void syncHistoryProgressShow() {
        // The visibility check makes repeated show calls harmless: the animation starts only on
        // the change from hidden to visible and is not restarted by each progress event.
        if (ivRight.getVisibility() != View.VISIBLE) {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.startAnimation(mSyncHistoryAnimation);
        }
    }

    private void syncHistoryProgressHide() {
        // Mirrors the show check, so hiding an already hidden icon does nothing; the animation is
        // cleared before hiding.
        if (ivRight.getVisibility() == View.VISIBLE) {
            ivRight.clearAnimation();
            ivRight.setVisibility(View.INVISIBLE);
        }
    }

    private void synEcg() {
        // Any watch type other than 3 or 2 sends no sync request, so the spinner never starts and
        // the list shows only stored data.
        int watchType = SharedPreUtil.getWatchType(this);
        // 3: MTK watch, 2: L2 watch
        if (watchType == 3) {
            BluetoothMtkChat.getInstance().syncEcg();
        } else if (watchType == 2) {
            L2Send.sendSyncEcg();
        }
    }

    private void initData() {
        mSyncHistoryAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate359_duration_800);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the rotation speed even, so the spinning refresh icon has no
        // visible ease-in at each loop.
        mSyncHistoryAnimation.setInterpolator(lin);
        Calendar calendar = Calendar.getInstance();
        ecgList = Utils.getEcgList(Utils.setSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        // A null result from Utils.getEcgList becomes an empty list, so the adapter and
        // refreshContent never see null.
        if (ecgList == null) {
            ecgList = new ArrayList<>();
        }
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.ecg_history);
        // INVISIBLE rather than GONE keeps the title layout in place and lets
        // syncHistoryProgressShow detect the hidden state.
        ivRight.setVisibility(View.INVISIBLE);
        ivRight.setImageResource(R.drawable.device_refresh_icon);
        adapterUI2 = new HeartCheckHistoryAdapterUI2(ecgList);
        rv_history.setLayoutManager(new LinearLayoutManager(this));
        rv_history.setAdapter(adapterUI2);
        selectDateView.setDataType("0");
        refreshContent();
        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.global_text_color});
        if (typedArray != null) {
            // White is the fallback when the theme attribute gives no color.
            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
            selectDateView.setArrowColor(color);
            typedArray.recycle();
        }
    }

    private void initEvent() {
        adapterUI2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ButtonUtils.isFastDoubleClick()) return;
                // The bounds check guards against a position that no longer fits ecgList after a
                // reload.
                if (ecgList != null && position >= 0 && position < ecgList.size()) {
                    Intent intent = new Intent(HeartCheckHistoryActivityUI2.this, HeartCheckDetailActivityUI2.class);
                    // The Ecg is posted sticky before the detail activity starts, so that screen
                    // can still receive it when it registers later.
                    EventBus.getDefault().postSticky(ecgList.get(position));
                    startActivity(intent);
                }
            }
        });

        selectDateView.getTvDate().setOnClickListener(clickListener);

        selectDateView.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View view, Calendar startCal, Calendar endCaleder) {
                // Both arrows reload by the start calendar alone, so each step shows one day's
                // records.
                startQueryData(startCal);
            }

            @Override
            public void onNextClick(View view, Calendar startCal, Calendar endCaleder) {
                startQueryData(startCal);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ButtonUtils.isFastDoubleClick()) return;
            if (view.getId() == R.id.tv_date) {
                showCalendarDialog();
            }
        }
    };


    @OnClick({R.id.ll_left})
    public void onClick(View view) {
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }
        if(view.getId()==R.id.ll_left){
            finish();
        }
    }

    private void startQueryData(Calendar calendar) {
        // Formats the day as yyyy-MM-dd, the same key form initData and the calendar dialog pass
        // to Utils.getEcgList.
        SimpleDateFormat simpleDateFormat = Utils.setSimpleDateFormat("yyyy-MM-dd");
        String dateStr = simpleDateFormat.format(calendar.getTime());
        startQueryData(dateStr);
    }

    private void startQueryData(String dateStr) {
        ecgList = Utils.getEcgList(dateStr);
        if (ecgList == null) {
            ecgList = new ArrayList<>();
        }
        // setDatas only swaps the adapter's backing list, so notifyDataSetChanged is needed to
        // redraw the rows.
        adapterUI2.setDatas(ecgList);
        adapterUI2.notifyDataSetChanged();
        refreshContent();
    }

    private void refreshContent() {
        // A non-empty list shows the RecyclerView; an empty or null one hides it and shows the
        // no-data text instead.
        if (ecgList != null && ecgList.size() > 0) {
            rv_history.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);
        } else {
            rv_history.setVisibility(View.GONE);
            tv_no_data.setVisibility(View.VISIBLE);
        }
    }

    private void showCalendarDialog() {
        CalendarDialog calendarDialog = new CalendarDialog();
        calendarDialog.setShowListener(new CalendarDialog.ShowListener() {
            @Override
            public void onShow(CalendarDialog dialog) {
                // The dialog takes a 1-based month, so Calendar.MONTH is raised by one; a Calendar
                // MONTH of 2 scrolls to month 3.
                dialog.scrollToCalendar(selectDateView.getStartCalendar().get(Calendar.YEAR), selectDateView.getStartCalendar().get(Calendar.MONTH) + 1, selectDateView.getStartCalendar().get(Calendar.DATE));
                // Color indices 0 to 3 follow the order of this attribute array, each falling back
                // to white when the theme does not define it.
                TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_ecg_fill_bg_color, R.attr.style_ecg_fill_text_color, R.attr.global_text_color, R.attr.style_sub_text_color});
                if (typedArray != null) {
                    int bgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
                    int textColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
                    int normalTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
                    int subTextColor = typedArray.getColor(3, Color.parseColor("#ffffff"));
                    dialog.setSelectedColor(bgColor, textColor, textColor);
                    dialog.setTextColor(bgColor, normalTextColor, subTextColor, subTextColor, subTextColor);
                    typedArray.recycle();
                }
            }
        });
        calendarDialog.setSelectListener(new CalendarDialog.SelectListener() {
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                // The month from the calendar view is 1-based, hence month - 1 for
                // java.util.Calendar: month 3, day 7 sets Calendar month 2 and builds the query
                // string ending in -03-07.
                int year = calendar.getYear();
                int month = calendar.getMonth();
                int day = calendar.getDay();
                selectDateView.getStartCalendar().set(year, month - 1, day);
                selectDateView.getEndCalendar().set(year, month - 1, day);
                String dateStr = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
                // Only the label changes with language: Chinese shows year-month-day, others
                // day-month-year, while the query always uses the year-month-day string.
                if (Utils.getLanguage().contains("zh")) {
                    selectDateView.getTvDate().setText(dateStr);
                } else {
                    String displayStr = String.format("%02d", day) + "-" + String.format("%02d", month) + "-" + year;
                    selectDateView.getTvDate().setText(displayStr);
                }
                startQueryData(dateStr);
            }
        });
        calendarDialog.show(getSupportFragmentManager(), "calendar_dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the sticky subscriber from keeping the destroyed activity
        // reachable through the default EventBus.
        unRegisterEventBus();
    }
}
