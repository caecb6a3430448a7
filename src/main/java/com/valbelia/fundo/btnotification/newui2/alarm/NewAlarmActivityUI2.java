/*
 * Screen for adding a new alarm, or editing the one passed in under the "AlarmClock" extra.
 * onCreate binds the views, then initData fills the hour/minute array pv_selector and the weekday
 * bitmask weeksave along with its mirror array select. initView then builds an embedded
 * hour-and-minute wheel picker that writes back into pv_selector whenever a wheel stops. The
 * repeat row opens a dialog, and the array it confirms is folded back into weeksave. The save icon
 * writes a new AlarmClockData or updates the existing one through DBHelper, stores the time as the
 * next default, sets a result code and finishes.
 */
package com.valbelia.fundo.btnotification.newui2.alarm;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.AlarmColockRepeatDialog;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class NewAlarmActivityUI2 extends BaseActivity {

    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.fl_picker_content)
    FrameLayout flPickerContent;

    @BindView(R.id.rl_repeat_setting)
    RelativeLayout rlRepeatSetting;
    @BindView(R.id.tv_repeat_setting_week)
    TextView tvRepeatResult;

    /** 当前选择的时间 */
    int[] pv_selector = new int[2];
    /** 当前选择的星期 */
    int weeksave = 0x00;

    /**
     * Built once in initCustomTimePicker, and its wheel listeners call returnData on it. It is
     * assigned by the time build() returns, which is before any wheel can scroll.
     */
    TimePickerView pvCustomTime;
    /**
     * Null in add mode; otherwise it holds the alarm being edited, which is changed in place on
     * save.
     */
    AlarmClockData alarmClockData;
    /**
     * Fetched in initData through the application context, only if it is still null.
     */
    DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_newalarm);

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, alarmClockData stays null, and that selects add mode
            // everywhere below.
            alarmClockData = (AlarmClockData) intent.getSerializableExtra("AlarmClock");
        }

        // bind has to come before initData because modifyAlarm and setNewAlarm write to
        // tvRepeatResult.
        ButterKnife.bind(this);

        // initData has to run before initView because the picker built there opens at
        // pv_selector's time.
        initData();
        initView();

        initEvent();

    }

    private void initData() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance().getApplicationContext());
        }
        // Edit mode takes its starting hour and minute from the stored alarm's time point.
        if (alarmClockData != null) {//修改
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(alarmClockData.getTimePoint());
            pv_selector[0] = calendar.get(Calendar.HOUR_OF_DAY);
            pv_selector[1] = calendar.get(Calendar.MINUTE);

            // Storing the edited time here makes it the default the next time a new alarm is
            // opened.
            SharedPreUtil.setParam(this, "USER", "ALARM_HOUR", pv_selector[0]);
            SharedPreUtil.setParam(this, "USER", "ALARM_MIN", pv_selector[1]);

            modifyAlarm();

        } else {//添加
            // Add mode reuses the last stored time, or 07:30 when nothing has been stored yet.
            pv_selector[0] = (int) SharedPreUtil.getParam(this, "USER", "ALARM_HOUR", 7);
            pv_selector[1] = (int) SharedPreUtil.getParam(this, "USER", "ALARM_MIN", 30);

            setNewAlarm();
        }
    }


    /**
     * Loads the stored repeat bitmask and expands it into select, with bit j going to select[j].
     * For example, a mask of 0x05 sets select[0] and select[2] and leaves the other five false.
     * The summary text then comes from Utils.getFrequency.
     */
    private void modifyAlarm() {
        weeksave = alarmClockData.getRepeat();

        for(int j=0;j<7;j++){
            select[j]= (weeksave & 1<<j) != 0;
        }

        tvRepeatResult.setText(Utils.getFrequency(NewAlarmActivityUI2.this, weeksave));
    }


    /**
     * Same expansion as modifyAlarm, but from weeksave's starting value of 0, so every day starts
     * unselected.
     */
    private void setNewAlarm() {
        for(int j=0;j<7;j++){
            select[j]= (weeksave & 1<<j) != 0;
        }

        tvRepeatResult.setText(Utils.getFrequency(NewAlarmActivityUI2.this, weeksave));
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        // The title shows edit or add depending on whether an alarm was passed in.
        if (alarmClockData != null) {
            tvTitle.setText(getString(R.string.edit_clock));
        } else {
            tvTitle.setText(getString(R.string.add_clock));
        }
        ivRight.setImageResource(R.drawable.icon_dete);
        ivRight.setVisibility(View.VISIBLE);

        initCustomTimePicker();
    }

    /**
     * Bound to the save icon, the back area and the repeat row. Quick repeated taps are dropped
     * before the switch runs.
     */
    @OnClick({R.id.iv_right, R.id.ll_left,R.id.rl_repeat_setting})
    public void onClick(View view) {
        if (ButtonUtils.isFastDoubleClick()) {
            // 不处理快速点击
            return;
        }

        switch (view.getId()) {
            case R.id.iv_right:
                saveAndReturnData();
                break;
            case R.id.ll_left:
                finish();
                break;

            case R.id.rl_repeat_setting:
                showRepeatSettingDialog();
                break;
        }

    }

    /**
     * Both paths store the picker's hour and minute as the next add-mode default before writing
     * the alarm.
     */
    private void saveAndReturnData() {
        if (alarmClockData == null) {
            SharedPreUtil.setParam(this,"USER", "ALARM_HOUR", pv_selector[0]);
            SharedPreUtil.setParam(this,"USER", "ALARM_MIN", pv_selector[1]);

            // A new alarm starts enabled, with type 1 and upload flag "0", and is tied to the
            // stored device address and the "MID" preference.
            AlarmClockData alarmClockData = new AlarmClockData();
            alarmClockData.setMac(SharedPreUtil.getDeviceAddress(getApplicationContext()));
            alarmClockData.setEnable(true);
            alarmClockData.setTimePoint(pv_selector[0], pv_selector[1]);
            alarmClockData.setRepeat(weeksave);
            alarmClockData.setMid(SharedPreUtil.readPre(getApplicationContext(),"USER", "MID"));
            alarmClockData.setType(1);
            alarmClockData.setUpload("0");
            dbHelper.saveAlarmClockData(alarmClockData);
            // Add returns result code 1 and edit returns RESULT_OK (-1), so the caller gets a
            // different code for each case.
            setResult(1);
        } else {
            SharedPreUtil.setParam(this,"USER", "ALARM_HOUR", pv_selector[0]);
            SharedPreUtil.setParam(this,"USER", "ALARM_MIN", pv_selector[1]);

            // Editing keeps the record's other fields, overwrites its repeat mask and time, and
            // turns it back on.
            alarmClockData.setRepeat(weeksave);
            alarmClockData.setEnable(true);
            alarmClockData.setTimePoint(pv_selector[0], pv_selector[1]);
            dbHelper.updataAlarmClockData(alarmClockData);
            setResult(RESULT_OK);
        }
        finish();
    }

    /** 当前重复设置选择项数据 */
    boolean[] select = new boolean[7];
    /**
     * Hands the current select array to the dialog under "KEY_SELECT". weeksave and select change
     * only when the dialog confirms.
     */
    private void showRepeatSettingDialog() {
        AlarmColockRepeatDialog repeatDialog = new AlarmColockRepeatDialog();
        Bundle bundle = new Bundle();
        bundle.putBooleanArray("KEY_SELECT", select);
        repeatDialog.setArguments(bundle);
        repeatDialog.show(getSupportFragmentManager(), "repeat_setting_dialog");
        repeatDialog.setCustomClickListener(new AlarmColockRepeatDialog.DialogCustomClickListener() {
            @Override
            public void onConfirm(View view, boolean[] select) {
                // The mask is reset first so that days cleared in the dialog also clear their
                // bits.
                weeksave = 0;

                // The dialog's array replaces select, so the next time the dialog opens it starts
                // from this choice.
                NewAlarmActivityUI2.this.select = select;
                // Bit i is set for each true entry. For example,
                // {true,false,true,false,false,false,false} gives 1|4 = 5.
                for (int i = 0; i < select.length; i++) {
                    if (select[i]) {
                        weeksave |= 1<<i;
                    }
                }
                tvRepeatResult.setText(Utils.getFrequency(NewAlarmActivityUI2.this, weeksave));
            }
            // Cancel keeps both the previous selection and the previous mask.
            @Override
            public void onCancel(View view) {

            }
        });
    }

    private void initEvent() {

    }


    /**
     * Builds an hour-and-minute picker inside flPickerContent, limited to 00:00–23:59 of the
     * current day and opened at pv_selector's time.
     */
    private void initCustomTimePicker() {
        Calendar startDate = Calendar.getInstance();
        // getMinimum is 0 for both fields, so the range starts at 00:00.
        startDate.set(Calendar.HOUR_OF_DAY, startDate.getMinimum(Calendar.HOUR_OF_DAY));
        startDate.set(Calendar.MINUTE, startDate.getMinimum(Calendar.MINUTE));

        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.HOUR_OF_DAY, pv_selector[0]);
        selectedDate.set(Calendar.MINUTE, pv_selector[1]);

        //结束时间
        Calendar endDate = Calendar.getInstance();
        // getMaximum is 23 for the hour and 59 for the minute, so the range ends at 23:59.
        endDate.set(Calendar.HOUR_OF_DAY, endDate.getMaximum(Calendar.HOUR_OF_DAY));
        endDate.set(Calendar.MINUTE, endDate.getMaximum(Calendar.MINUTE));

        TypedArray txtColor = obtainStyledAttributes(new int[]{ R.attr.global_text_color, R.attr.style_sub_text_color, R.attr.style_common_divider_bg_color});
        if (txtColor != null) {
            // Wheel colors come from theme attributes. They fall back to white text and a dark
            // gray divider when the theme does not define them.
            int textColorCenter = txtColor.getColor(0, Color.parseColor("#ffffff"));
            int textColorOut = txtColor.getColor(1, Color.parseColor("#ffffff"));
            int dividerColor = txtColor.getColor(2, Color.DKGRAY);

            (pvCustomTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
                // Runs each time returnData is called. Only the hour and minute of the date are
                // kept.
                @Override
                public void onTimeSelect(Date date, View v) {//选中事件回调

                    Calendar selectedCal = Calendar.getInstance();
                    selectedCal.setTime(date);

                    pv_selector[0] = selectedCal.get(Calendar.HOUR_OF_DAY);
                    pv_selector[1] = selectedCal.get(Calendar.MINUTE);
                }
            })

                    .setLayoutRes(R.layout.ui2_layout_custom_time_picker_view, new CustomListener() {
                        // Each wheel calls returnData whenever it settles on an item, so
                        // pv_selector always holds the time on screen with no confirm step, and
                        // saving reads it directly.
                        @Override
                        public void customLayout(View v) {
                            //时间选择变化时候回调
                            ((WheelView) v.findViewById(R.id.hour)).setOnItemSelectedListener(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(int index) {
                                    pvCustomTime.returnData();
                                }
                            });
                            ((WheelView) v.findViewById(R.id.min)).setOnItemSelectedListener(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(int index) {
                                    pvCustomTime.returnData();
                                }
                            });

                        }
                    })
                    .setType(new boolean[]{false, false, false, true, true, false})
                    .setLabel("","","","","","")
                    .setDividerColor(dividerColor)
                    .setTextColorCenter(textColorCenter)
                    .setTextColorOut(textColorOut)
                    .setContentTextSize(20)
                    .setBgColor(Color.TRANSPARENT)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setDecorView(flPickerContent)
                    .setOutSideColor(Color.TRANSPARENT)
                    .setOutSideCancelable(false) //点击屏幕，点在控件外部范围时，是否取消显示
                    .build()).setKeyBackCancelable(false);//系统返回键监听屏蔽掉
            // The picker stays shown inside the layout, since both the back key and outside taps
            // are set not to dismiss it.
            pvCustomTime.show(false);

            // Recycled only after all three colors have been read.
            txtColor.recycle();
        }
    }
}
