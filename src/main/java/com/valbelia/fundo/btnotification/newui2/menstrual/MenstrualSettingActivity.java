/*
 * Collects menstrual-cycle settings (period length, cycle length, last period start, birth date
 * and a reminder time), restores them from SPUtils storage under "NAME_PERIOD", and writes them
 * back. onCreate binds the views, initData builds the picker option lists and loads the stored
 * period map, and initView chooses which rows to show before restoreLocalInfo turns stored values
 * into list indices, dates and labels. The IS_PERIOD_FIRST_SET flag picks between first-time mode,
 * where the start button validates and saves, and edit mode, where onStop saves. Reminder changes
 * are turned into a minute offset and sent to the watch through one of two Bluetooth paths chosen
 * by watch type.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.haibin.calendarview.Calendar;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.SPUtils;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.activity.UserPrivacyProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UserUseProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each picker callback writes its choice into the index, date and reminder-option fields, and the
 * save and send methods read them back. A value of -1 in an index or reminder option field means
 * nothing has been chosen or restored yet.
 */
public class MenstrualSettingActivity extends BaseActivity {

    private static final String TAG = "MenstrualSettingActivity";
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.ll_period_length_select)
    LinearLayout ll_period_length_select;
    @BindView(R.id.tv_period_length)
    TextView tv_period_length;

    /**
     * 点击是否修改过经期时间长短
     */
    boolean mIsModifyPeriodLength;
    @BindView(R.id.ll_cycle_length_select)
    LinearLayout ll_cycle_length_select;
    @BindView(R.id.tv_cycle_length)
    TextView tv_cycle_length;
    @BindView(R.id.ll_last_period_select)
    LinearLayout ll_last_period_select;
    @BindView(R.id.tv_last_period)
    TextView tv_last_period;
    @BindView(R.id.btn_start_use)
    Button btn_start_use;

    /**
     * Pickers are kept in fields so the submit and cancel buttons built inside their custom
     * layouts can call returnData and dismiss on the same instance.
     */
    OptionsPickerView pvPeriodOptions;
    /**
     * Holds the strings "3" to "15", 13 entries; mPeriodIndex is a position in this list, not a
     * length in days.
     */
    List<String> mPeriodBeans;
    OptionsPickerView pvCycleOptions;
    /**
     * Holds the strings "17" to "60", 44 entries, indexed by mCycleIndex.
     */
    List<String> mCycleBeans;
    TimePickerView pvLastPeriodTime;
    @BindView(R.id.tv_period_tips)
    TextView tv_period_tips;
    @BindView(R.id.tv_protocol_tips)
    TextView tv_protocol_tips;
    /**
     * Starts as the current moment, so the last-period picker opens on today until a stored or
     * picked date replaces it.
     */
    Date mLastPeriodDate = new Date();
    int mPeriodIndex = -1;//经期时长长度的索引
    int mCycleIndex = -1;//经期周期的索引

    @BindView(R.id.ll_remind_setting_select)
    LinearLayout ll_remind_setting_select;
    @BindView(R.id.tv_remind_setting)
    TextView tv_remind_setting;
    @BindView(R.id.tv_remind_setting_reminder)
    TextView tv_remind_setting_reminder;
    @BindView(R.id.tv_last_period_reminder)
    TextView tv_last_period_reminder;

    /**
     * Milliseconds since the epoch as a decimal string; this is the form savePeriodSetting
     * persists and restoreLocalInfo parses.
     */
    String mLastPeriodDateString;
    OptionsPickerView pvRemindOptions;
    /**
     * Column data for the reminder picker: a day choice, hours 00 to 23 and minutes 00 to 59.
     */
    List<String> mDays;
    List<String> mHours;
    List<String> mMinutes;
    /**
     * Selected positions in mDays, mHours and mMinutes. All three must be set before
     * refreshPeriodRemindSetting produces an offset.
     */
    int mRemindOptions1 = -1;
    int mRemindOptions2 = -1;
    int mRemindOptions3 = -1;

    @BindView(R.id.ll_birth_select)
    LinearLayout ll_birth_select;
    @BindView(R.id.tv_birth)
    TextView tv_birth;
    /**
     * Defaults to now, so the birth picker opens on today when no birth date has been stored.
     */
    Date mBirthDate = new Date();
    TimePickerView pvBirthTime;
    /**
     * Birth date in milliseconds as a string, persisted alongside the other period settings.
     */
    String mBirthDateDateString;

    @BindView(R.id.tb_remind_setting)
    ToggleButton tb_remind_setting;
    /**
     * 本地保存的经期数据
     */
    TreeMap<String, List<Calendar>> mPeriodMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui2_activity_menstrual_setting);

        // Binding must come before initView and restoreLocalInfo, because both dereference the
        // bound views.
        ButterKnife.bind(this);

        // initData has to run before initView, because restoreLocalInfo looks up stored lengths in
        // mPeriodBeans and mCycleBeans and builds reminder labels from mHours and mMinutes.
        initData();

        initView();

    }

    private void initData() {
        // The stored object is cast to a raw TreeMap. The map is read only in
        // sendPeriodRemindSetting, which sends nothing while it is null or empty.
        mPeriodMap = (TreeMap) SPUtils.readObject(this, "NAME_PERIOD", "PERIOD_MAP");
        // The lists are only created when null and then appended to, so a second call to initData
        // would add every value again.
        if (mPeriodBeans == null) {
            mPeriodBeans = new ArrayList<>();
        }
        if (mCycleBeans == null) {
            mCycleBeans = new ArrayList<>();
        }
        // Produces 13 values. Index 2 is "5", the default position used by showPeriodSelect.
        for (int i = 3; i <= 15; i++) {
            mPeriodBeans.add(i + "");
        }
        // Produces 44 values. Index 11 is 17 + 11 = 28, the default position used by
        // showCycleSelect.
        for (int i = 17; i <= 60; i++) {
            mCycleBeans.add(i + "");
        }

        // Position 0 is the day-before choice and position 1 is the same day;
        // refreshPeriodRemindSetting subtracts a day only for position 0, so this order must be
        // kept.
        mDays = new ArrayList<>();
        mDays.add(getString(R.string.advance_one_day));
        mDays.add(getString(R.string.current_day));

        mHours = new ArrayList<>();
        // Zero-padded two-digit strings display as a clock, and Integer.parseInt turns them back
        // into numbers, for example "07" into 7.
        for (int i = 0; i < 24; i++) {
            mHours.add(String.format("%02d", i));
        }

        mMinutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            mMinutes.add(String.format("%02d", i));
        }
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.period_setting);

        setProtocolTips();

        // In first-time mode the last-period row and start button are shown and the reminder row
        // is hidden; edit mode does the opposite, with the reminder row further gated by
        // MainService.MENSTRUAL_REMIND.
        if (isPeriodFirstSet()) {
            tv_last_period_reminder.setVisibility(View.VISIBLE);
            ll_last_period_select.setVisibility(View.VISIBLE);
            btn_start_use.setVisibility(View.VISIBLE);

            // Both tip views are hidden in both branches, even though setProtocolTips has just
            // filled tv_protocol_tips.
            tv_period_tips.setVisibility(View.GONE);
            tv_protocol_tips.setVisibility(View.GONE);
            tv_remind_setting_reminder.setVisibility(View.GONE);
            ll_remind_setting_select.setVisibility(View.GONE);
        } else {
            tv_last_period_reminder.setVisibility(View.GONE);
            ll_last_period_select.setVisibility(View.GONE);
            btn_start_use.setVisibility(View.GONE);

            tv_period_tips.setVisibility(View.GONE);
            tv_protocol_tips.setVisibility(View.GONE);
            if (MainService.MENSTRUAL_REMIND) {
                tv_remind_setting_reminder.setVisibility(View.VISIBLE);
                ll_remind_setting_select.setVisibility(View.VISIBLE);
            } else {
                tv_remind_setting_reminder.setVisibility(View.GONE);
                ll_remind_setting_select.setVisibility(View.GONE);
            }
        }

        // Runs last because it may call refreshPeriodRemindSetting, which writes into
        // tv_remind_setting, and it fills the labels of the rows just configured.
        restoreLocalInfo();
    }

    /**
     * Applies the same reminder-row rules as initView, without touching the other rows, so the row
     * can be re-evaluated when MainService.MENSTRUAL_REMIND is read again.
     */
    private void refreshRemindSettingUI() {
        if (isPeriodFirstSet()) {
            tv_remind_setting_reminder.setVisibility(View.GONE);
            ll_remind_setting_select.setVisibility(View.GONE);
        } else {
            if (MainService.MENSTRUAL_REMIND) {
                tv_remind_setting_reminder.setVisibility(View.VISIBLE);
                ll_remind_setting_select.setVisibility(View.VISIBLE);
            } else {
                tv_remind_setting_reminder.setVisibility(View.GONE);
                ll_remind_setting_select.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delivered on the main thread, which the visibility changes in refreshRemindSettingUI
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventDeviceAdaptiveInfo(MessageEvent.DeviceAdaptiveInfo event) {
        refreshRemindSettingUI();
    }

    private void restoreLocalInfo() {
        // Only positive lengths are treated as stored; any other value leaves the index at -1 and
        // the label untouched.
        int periodLength = SPUtils.getInt(this, "NAME_PERIOD", "PERIOD_LENGTH");
        int cycleLength = SPUtils.getInt(this, "NAME_PERIOD", "CYCLE_LENGTH");
        mLastPeriodDateString = SPUtils.getString(this, "NAME_PERIOD", "LAST_PERIOD");
        mBirthDateDateString = SPUtils.getString(this, "NAME_PERIOD", "BIRTH_DATE");
        // The current -1 is passed as the default, so options that were never saved stay unset.
        mRemindOptions1 = SPUtils.getInt(this, "NAME_PERIOD", "REMIND_OPTION_ONE", mRemindOptions1);
        mRemindOptions2 = SPUtils.getInt(this, "NAME_PERIOD", "REMIND_OPTION_TWO", mRemindOptions2);
        mRemindOptions3 = SPUtils.getInt(this, "NAME_PERIOD", "REMIND_OPTION_THREE", mRemindOptions3);

        boolean isRemind = SPUtils.getBoolean(this, "NAME_PERIOD", "IS_PERIOD_REMIND");
        // Calling setChecked fires onCheckedChange, which writes the same boolean straight back to
        // storage.
        tb_remind_setting.setChecked(isRemind);
        // Fills the reminder label when all three options were stored; the returned offset is
        // ignored here.
        refreshPeriodRemindSetting();

        if (periodLength > 0) {
            // indexOf returns -1 when the stored length is outside 3 to 15. The label still shows
            // the stored number, but the index stays unset and checkData would then reject it.
            mPeriodIndex = mPeriodBeans.indexOf(String.valueOf(periodLength));
            tv_period_length.setText(periodLength + getResources().getString(R.string.day_unit));
        }

        if (cycleLength > 0) {
            mCycleIndex = mCycleBeans.indexOf(String.valueOf(cycleLength));
            tv_cycle_length.setText(cycleLength + getResources().getString(R.string.day_unit));
        }
        if (!TextUtils.isEmpty(mLastPeriodDateString)) {
            try {
                // If parsing fails, the exception is printed, mLastPeriodDate stays at now and the
                // label keeps its layout text.
                long timeLong = Long.parseLong(mLastPeriodDateString);
                mLastPeriodDate = new Date(timeLong);
                tv_last_period.setText(DateUtils.formateDate_YearMonthDay(mLastPeriodDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(mBirthDateDateString)) {
            try {
                long birthDateLong = Long.parseLong(mBirthDateDateString);
                mBirthDate = new Date(birthDateLong);
                tv_birth.setText(DateUtils.formateDate_YearMonthDay(mBirthDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isPeriodFirstSet() {
        // Defaults to true, so with nothing stored the screen opens in first-time mode.
        return SPUtils.getBoolean(this, "NAME_PERIOD", "IS_PERIOD_FIRST_SET", true);
    }

    /**
     * Joins four string resources into one line and makes the second and fourth parts tappable.
     * The span offsets are computed from the lengths of the parts exactly as concatenated.
     */
    private void setProtocolTips() {
        String protocolFirstTips;
        protocolFirstTips = getResources().getString(R.string.protocol_tips_one);

        String protocolTips = protocolFirstTips;

        String protocolSecondTips;
        // The leading space is part of this piece, so the first clickable span starts on that
        // space.
        protocolSecondTips = " " + getResources().getString(R.string.protocol_tips_two);

        protocolTips += protocolSecondTips;

        String protocolThirdTips;
        // Spaces on both sides keep the third piece apart from its neighbours; it gets no span.
        protocolThirdTips = " " + getResources().getString(R.string.protocol_tips_three) + " ";
        protocolTips += protocolThirdTips;

        String protocolFourTips;
        protocolFourTips = getResources().getString(R.string.protocol_tips_four);
        protocolTips += protocolFourTips;

        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(protocolTips);

        ForegroundColorSpan protocolOneSpan = new ForegroundColorSpan(getResources().getColor(R.color.common_text_color_select_white));
        ForegroundColorSpan protocolTwoSpan = new ForegroundColorSpan(getResources().getColor(R.color.common_text_color_select_white));
        CustomClickableSpan protocolSpanOne = new CustomClickableSpan() {
            @Override
            public void onClick(View view) {
                // Drops a tap that follows another too quickly, so one gesture opens only one
                // protocol screen.
                if (ButtonUtils.isFastDoubleClick())
                    return;
                Log.d(TAG, "click one");
                Intent operation = new Intent(MenstrualSettingActivity.this, UserUseProtocolActivity.class);
                startActivity(operation);
            }
        };
        CustomClickableSpan protocolSpanTwo = new CustomClickableSpan() {
            @Override
            public void onClick(View view) {

                if (ButtonUtils.isFastDoubleClick())
                    return;
                Log.d(TAG, "click two");
                Intent operation = new Intent(MenstrualSettingActivity.this, UserPrivacyProtocolActivity.class);
                startActivity(operation);
            }
        };
        // The first link covers [len1, len1 + len2). For example, with a 10-character first part
        // and " Terms" (6 characters) as the second, it spans 10 to 16. SPAN_EXCLUSIVE_INCLUSIVE
        // lets text inserted at the end join the span, but text inserted at the start does not.
        text.setSpan(protocolSpanOne, protocolFirstTips.length(),
                protocolFirstTips.length() + protocolSecondTips.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(protocolOneSpan, protocolFirstTips.length(),
                protocolFirstTips.length() + protocolSecondTips.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The second link starts after the first three parts and ends at the total length, so it
        // covers exactly the fourth part.
        text.setSpan(protocolSpanTwo, protocolFirstTips.length() + protocolSecondTips.length() + protocolThirdTips.length(),
                protocolFirstTips.length() + protocolSecondTips.length() + protocolThirdTips.length() + protocolFourTips.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(protocolTwoSpan, protocolFirstTips.length() + protocolSecondTips.length() + protocolThirdTips.length(),
                protocolFirstTips.length() + protocolSecondTips.length() + protocolThirdTips.length() + protocolFourTips.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The transparent highlight stops a tap from tinting the link's background.
        tv_protocol_tips.setHighlightColor(getResources().getColor(R.color.transparent));
        tv_protocol_tips.setText(text);
        // LinkMovementMethod is needed for the TextView to route touches to the ClickableSpans;
        // without it the links render but do nothing.
        tv_protocol_tips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick({R.id.ll_period_length_select, R.id.ll_cycle_length_select, R.id.ll_last_period_select, R.id.btn_start_use, R.id.ll_remind_setting_select, R.id.tb_remind_setting, R.id.ll_left, R.id.ll_birth_select})
    public void onClick(View view) {

        // Applies one double-tap guard to every view listed in the annotation.
        if (ButtonUtils.isFastDoubleClick())
            return;
        switch (view.getId()) {
            case R.id.ll_period_length_select:
                showPeriodSelect();
                break;
            case R.id.btn_start_use:

                // In first-time mode the data is validated and saved before navigating; in edit
                // mode the button goes straight on, since onStop does the saving there.
                if (isPeriodFirstSet()) {
                    boolean isOk = checkData();
                    if (isOk) {
                        savePeriodSetting();
                        gotoContent();
                    }
                } else {
                    gotoContent();
                }
                break;
            case R.id.ll_cycle_length_select:
                showCycleSelect();
                break;
            case R.id.ll_last_period_select:
                showLastPeriodSelect();
                break;
            case R.id.ll_remind_setting_select:
                showRemindSettingSelect(false);
                break;
            case R.id.tb_remind_setting:

                // A ToggleButton flips its checked state before its click listener runs, so
                // sendPeriodRemindSetting reads the new state. A null result means no reminder
                // time exists yet, so the picker opens in toggle mode, where cancelling unchecks
                // the toggle again.
                Integer diffMinutes = refreshPeriodRemindSetting();
                if (diffMinutes != null) {
                    sendPeriodRemindSetting(diffMinutes);
                } else {
                    showRemindSettingSelect(true);
                }
                break;
            case R.id.ll_left:
                finish();
                break;
            case R.id.ll_birth_select:
                showBirthSelect();
                break;
            default:
                break;
        }
    }

    @OnCheckedChanged(R.id.tb_remind_setting)
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // Runs for every change, including the programmatic setChecked calls from restoreLocalInfo
        // and the reminder picker's cancel handler.
        SPUtils.putBoolean(this, "NAME_PERIOD", "IS_PERIOD_REMIND", isChecked);
    }

    private void showRemindSettingSelect(final boolean isToggleButton) {
        (pvRemindOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Positions are stored and persisted before the offset is computed, because
                // refreshPeriodRemindSetting reads these fields.
                mRemindOptions1 = options1;
                mRemindOptions2 = options2;
                mRemindOptions3 = options3;
                SPUtils.putInt(MenstrualSettingActivity.this, "NAME_PERIOD", "REMIND_OPTION_ONE", mRemindOptions1);
                SPUtils.putInt(MenstrualSettingActivity.this, "NAME_PERIOD", "REMIND_OPTION_TWO", mRemindOptions2);
                SPUtils.putInt(MenstrualSettingActivity.this, "NAME_PERIOD", "REMIND_OPTION_THREE", mRemindOptions3);
                // After a confirmed choice all three options are set, so an offset is normally
                // produced and sent at once.
                Integer diffMinutes = refreshPeriodRemindSetting();

                if (diffMinutes != null) {
                    sendPeriodRemindSetting(diffMinutes);
                } else {
                    showRemindSettingSelect(true);
                }
            }
        }).setLayoutRes(R.layout.ui2_common_pickerview_option, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final Button tvSubmit = v.findViewById(R.id.btnSubmit);
                Button tvCancel = v.findViewById(R.id.btnCancel);
                TextView tvTitle = v.findViewById(R.id.tvTitle);

                tvSubmit.setText(getResources().getString(R.string.sure));
                tvCancel.setText(getResources().getString(R.string.cancel));
                tvTitle.setText("");

                tvCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                tvSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //返回的分别是三个级别的选中位置
                        pvRemindOptions.returnData();
                        pvRemindOptions.dismiss();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvRemindOptions.dismiss();
                    }
                });

            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {

            }
        }).addOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when opened from the toggle does this cancel handler turn the toggle off,
                // which also stores false through onCheckedChange.
                if (isToggleButton)
                    tb_remind_setting.setChecked(false);
            }
        }).setCancelColor(getResources().getColor(R.color.common_sub_text_color_white))
                .setSubmitColor(getResources().getColor(R.color.menstrual_text_color))
                .setLabels("", getString(R.string.hour_unit_text), getString(R.string.minute_unit_text))
                .setOutSideCancelable(false)
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .build()).setNPicker(mDays, mHours, mMinutes);

        // When nothing has been stored, the picker opens at (0, 20, 0): the day-before choice,
        // hour "20" and minute "00".
        if (mRemindOptions1 != -1 && mRemindOptions2 != -1 && mRemindOptions3 != -1) {
            pvRemindOptions.setSelectOptions(mRemindOptions1, mRemindOptions2, mRemindOptions3);
        } else {
            pvRemindOptions.setSelectOptions(0, 20, 0);
        }
        pvRemindOptions.show();
    }

    /**
     * Returns the reminder offset in minutes and updates the label, or returns null when any
     * option is -1. For example, options (0, 20, 0) give -1440 + 20 × 60 + 0 = -240 and the label
     * "20:00(" + advance_one_day + ")", while (1, 8, 30) give 510 with the current_day text.
     */
    private Integer refreshPeriodRemindSetting() {
        Integer diffMinutes = null;
        if (mRemindOptions1 != -1 && mRemindOptions2 != -1 && mRemindOptions3 != -1) {
            //提前一天，这一天00：00
            try {
                diffMinutes = new Integer(0);

                String day = getString(R.string.current_day);
                if (mRemindOptions1 == 0) {
                    // Position 0 stands for the day before, which subtracts 24 × 60 = 1440 minutes
                    // from the offset.
                    day = getString(R.string.advance_one_day);
                    int dayInt = -1;
                    diffMinutes += (dayInt * 24 * 60);
                }

                String hours = "";
                // An out-of-range position adds nothing to the offset and leaves the hour text
                // empty in the label.
                if (mRemindOptions2 >= 0 && mRemindOptions2 < mHours.size()) {
                    hours = mHours.get(mRemindOptions2);
                    int hoursInt = Integer.parseInt(hours);
                    diffMinutes += (hoursInt * 60);
                }

                String minutes = "";

                if (mRemindOptions3 >= 0 && mRemindOptions3 < mMinutes.size()) {
                    minutes = mMinutes.get(mRemindOptions3);
                    int minutesInt = Integer.parseInt(minutes);
                    diffMinutes += minutesInt;
                }

                // The label has the form hours:minutes(day text); an empty part stays empty, for
                // example ":05(...)".
                String timeString = hours + ":" + minutes + "(" + day + ")";

                tv_remind_setting.setText(timeString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Once all three options are set the value starts at 0, so even after a caught exception
        // it is non-null and holds whatever had been added so far.
        return diffMinutes;
    }

    /**
     * 发送提醒命令
     *
     * @param diffMinutes
     */
    private void sendPeriodRemindSetting(int diffMinutes) {
        // Nothing is sent or saved while the stored period map is missing or empty.
        if (mPeriodMap != null && mPeriodMap.size() > 0) {
            java.util.Calendar lastPeriodCalendar = java.util.Calendar.getInstance();
            lastPeriodCalendar.setTime(mLastPeriodDate);

            // Defaults of 5 and 28 match the pickers' default positions 2 and 11, so an unset
            // index sends the same values the pickers would preselect.
            int periodLength = 5;
            if (mPeriodIndex != -1) {
                periodLength = Integer.parseInt(mPeriodBeans.get(mPeriodIndex));
            }
            int cycleLength = 28;
            if (mCycleIndex != -1) {
                cycleLength = Integer.parseInt(mCycleBeans.get(mCycleIndex));
            }

            // lastEntry is the entry with the greatest key in String order. The size of its list
            // becomes the sequence value sent to the watch, and 0 is sent when there is no entry
            // or the list is null.
            Map.Entry<String, List<Calendar>> calendarEntry = mPeriodMap.lastEntry();
            int todaySequence = 0;
            if (calendarEntry != null) {
                if (calendarEntry.getValue() != null) {
                    todaySequence = calendarEntry.getValue().size();
                }
            }
            boolean isRemind = tb_remind_setting.isChecked();
            // The toggle state is overridden to false when MainService.MENSTRUAL_REMIND is off, so
            // the watch receives a disabled reminder.
            if (!MainService.MENSTRUAL_REMIND) {
                isRemind = false;
            }

            // Only watch types 3 and 2 send a command. Any other type sends nothing, but the
            // offset is still saved below.
            switch (SharedPreUtil.getWatchType(this)) {
                case 3:
                    BluetoothMtkChat.getInstance().sendMenstrualCycleCommand(lastPeriodCalendar.getTime(), todaySequence, cycleLength, periodLength, isRemind, diffMinutes);
                    break;
                case 2:
                    // waitResponse(false) and the empty callbacks mean the result of the command
                    // is never checked here.
                    FunDo.with(this)
                            .setMenstrualCycle(lastPeriodCalendar.getTime(), todaySequence, cycleLength, periodLength, isRemind, diffMinutes)
                            .waitResponse(false)
                            .doParseOnDone(false)
                            .enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                                @Override
                                public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> pkts, Boolean pl) {
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable t) {
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> pkts) {
                                }
                            });
                    break;
            }
            // The offset is saved even when the watch type matched no case.
            savePeriodRemindSetting(diffMinutes);
        }
    }

    private void savePeriodRemindSetting(int diffMinutes) {
        SPUtils.putInt(this, "NAME_PERIOD", "DIFF_MINUTES", diffMinutes);
    }

    private void gotoContent() {
        // The extra is always true, whichever mode the screen was in, and finish removes this
        // screen from the back stack.
        Intent menstrualActivity = new Intent(this, MenstrualActivity.class);
        menstrualActivity.putExtra("IS_PERIOD_FIRST_SET", true);
        startActivity(menstrualActivity);
        finish();
    }

    private void showPeriodSelect() {
        // With no prior choice the wheel opens on index 2, which is "5" days.
        int periodIndex = mPeriodIndex;
        if (periodIndex == -1) {
            periodIndex = 2;
        }
        (pvPeriodOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                mPeriodIndex = options1;
                String period = mPeriodBeans.get(mPeriodIndex);
                tv_period_length.setText(period + getResources().getString(R.string.day_unit));
                // Set only on a confirmed selection; onStop passes this flag in the OnContentEvent
                // it posts.
                mIsModifyPeriodLength = true;
            }

        }).setLayoutRes(R.layout.ui2_common_pickerview_option, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final Button tvSubmit = v.findViewById(R.id.btnSubmit);
                Button tvCancel = v.findViewById(R.id.btnCancel);
                TextView tvTitle = v.findViewById(R.id.tvTitle);

                tvSubmit.setText(getResources().getString(R.string.sure));
                tvCancel.setText(getResources().getString(R.string.cancel));
                tvTitle.setText(getResources().getString(R.string.select_period_length));

                tvCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                tvSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //返回的分别是三个级别的选中位置
                        pvPeriodOptions.returnData();
                        pvPeriodOptions.dismiss();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvPeriodOptions.dismiss();
                    }
                });

            }
        }).setLabels(getResources().getString(R.string.day_unit), "", "")
                .isDialog(false)
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .setSelectOptions(periodIndex)
                .build()).setNPicker(mPeriodBeans, null, null);
        pvPeriodOptions.show();
    }

    private void showCycleSelect() {
        // With no prior choice the wheel opens on index 11, which is "28" days.
        int cycleIndex = mCycleIndex;
        if (cycleIndex == -1) {
            cycleIndex = 11;
        }

        (pvCycleOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                mCycleIndex = options1;
                String cycle = mCycleBeans.get(mCycleIndex);
                tv_cycle_length.setText(cycle + getResources().getString(R.string.day_unit));
            }

        }).setLayoutRes(R.layout.ui2_common_pickerview_option, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final Button tvSubmit = v.findViewById(R.id.btnSubmit);
                Button tvCancel = v.findViewById(R.id.btnCancel);
                TextView tvTitle = v.findViewById(R.id.tvTitle);

                tvSubmit.setText(getResources().getString(R.string.sure));
                tvCancel.setText(getResources().getString(R.string.cancel));
                tvTitle.setText(getResources().getString(R.string.select_cycle_length));

                tvCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                tvSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //返回的分别是三个级别的选中位置
                        pvCycleOptions.returnData();
                        pvCycleOptions.dismiss();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvCycleOptions.dismiss();
                    }
                });

            }
        }).setLabels(getResources().getString(R.string.day_unit), "", "")
                .isDialog(false)
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .setSelectOptions(cycleIndex)
                .build()).setNPicker(mCycleBeans, null, null);
        pvCycleOptions.show();

    }

    private void showLastPeriodSelect() {
        // Picks a date between 1 January 2000 and the current moment. Calendar months are 0-based,
        // so 0 means January, and set() leaves the current time of day in place.
        java.util.Calendar selectedDate = java.util.Calendar.getInstance();
        selectedDate.setTime(mLastPeriodDate);

        java.util.Calendar startDate = java.util.Calendar.getInstance();
        startDate.set(2000, 0, 1);
        java.util.Calendar endDate = java.util.Calendar.getInstance();

        (pvLastPeriodTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Updates the in-memory values and the label only; the millisecond string is
                // written to storage later by savePeriodSetting.
                mLastPeriodDate = date;
                mLastPeriodDateString = String.valueOf(date.getTime());
                tv_last_period.setText(DateUtils.formateDate_YearMonthDay(date));
            }
        })
                .setLayoutRes(R.layout.ui2_common_pickerview_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final Button tvSubmit = v.findViewById(R.id.btnSubmit);
                        Button tvCancel = v.findViewById(R.id.btnCancel);
                        TextView tvTitle = v.findViewById(R.id.tvTitle);

                        tvSubmit.setText(getResources().getString(R.string.sure));
                        tvCancel.setText(getResources().getString(R.string.cancel));
                        tvTitle.setText(getResources().getString(R.string.select_last_period));

                        tvCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                        tvSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //返回的分别是三个级别的选中位置
                                pvLastPeriodTime.returnData();
                                pvLastPeriodTime.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvLastPeriodTime.dismiss();
                            }
                        });

                    }
                })
                .isDialog(false)
                .setLabel(getResources().getString(R.string.year), getResources().getString(R.string.month), getResources().getString(R.string.day), "", "", "")
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .setRangDate(startDate, endDate)
                .setDate(selectedDate)
                .build()).show();
    }

    private void showBirthSelect() {
        // Works like showLastPeriodSelect but allows dates from 1 January 1900 and writes
        // mBirthDate and mBirthDateDateString.
        java.util.Calendar selectedDate = java.util.Calendar.getInstance();
        selectedDate.setTime(mBirthDate);

        java.util.Calendar startDate = java.util.Calendar.getInstance();
        startDate.set(1900, 0, 1);
        java.util.Calendar endDate = java.util.Calendar.getInstance();

        (pvBirthTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                mBirthDate = date;
                mBirthDateDateString = String.valueOf(date.getTime());
                tv_birth.setText(DateUtils.formateDate_YearMonthDay(date));
            }
        })
                .setLayoutRes(R.layout.ui2_common_pickerview_time, new CustomListener() {
                    @Override
                    public void customLayout(final View v) {
                        final Button tvSubmit = v.findViewById(R.id.btnSubmit);
                        Button tvCancel = v.findViewById(R.id.btnCancel);
                        TextView tvTitle = v.findViewById(R.id.tvTitle);

                        tvSubmit.setText(getResources().getString(R.string.sure));
                        tvCancel.setText(getResources().getString(R.string.cancel));
                        tvTitle.setText(getResources().getString(R.string.select_birth));

                        tvCancel.setTextColor(getResources().getColor(R.color.common_sub_text_color_white));
                        tvSubmit.setTextColor(getResources().getColor(R.color.menstrual_text_color));

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //返回的分别是三个级别的选中位置
                                pvBirthTime.returnData();
                                pvBirthTime.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvBirthTime.dismiss();
                            }
                        });

                    }
                })
                .isDialog(false)
                .setLabel(getResources().getString(R.string.year), getResources().getString(R.string.month), getResources().getString(R.string.day), "", "", "")
                .setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))
                .setRangDate(startDate, endDate)
                .setDate(selectedDate)
                .build()).show();
    }

    private boolean checkData() {
        // The checks run in a fixed order, and the first missing value shows its toast and stops.
        // The last-period check looks at the label text, which only restoreLocalInfo or the date
        // picker fill.
        String lastPeriod = tv_last_period.getText().toString();
        if (mPeriodIndex == -1) {
            ToastUtils.showShort(this, R.string.reminder_not_input_period_length);
            return false;
        }
        if (mCycleIndex == -1) {
            ToastUtils.showShort(this, R.string.reminder_not_input_cycle_length);
            return false;
        }
        if (TextUtils.isEmpty(lastPeriod)) {
            ToastUtils.showShort(this, R.string.reminder_not_input_last_period);
            return false;
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only edit mode saves here. In first-time mode nothing is stored unless the start button
        // passes checkData.
        if (!isPeriodFirstSet()) {
            savePeriodSetting();
            // Posted after saving, so a subscriber that reads storage sees the new values; the
            // event carries whether the period length was changed.
            EventBus.getDefault().post(new MessageEvent.MenstrualEvent.OnContentEvent(mIsModifyPeriodLength));
        }
    }

    private void savePeriodSetting() {
        // Fall back to 5 and 28, but these fallbacks are never written, because the write below
        // requires both indices to be set.
        int period = 5;
        int cycle = 28;
        try {
            // Bounds checks keep a stale or out-of-range index from throwing; with index 2 the
            // period becomes 5, and with index 11 the cycle becomes 28.
            if (mPeriodIndex >= 0 && mPeriodIndex < mPeriodBeans.size()) {
                String periodString = mPeriodBeans.get(mPeriodIndex);

                if (!TextUtils.isEmpty(periodString)) {
                    period = Integer.parseInt(periodString);
                }
            }
            if (mCycleIndex >= 0 && mCycleIndex < mCycleBeans.size()) {
                String cycleString = mCycleBeans.get(mCycleIndex);
                if (!TextUtils.isEmpty(cycleString)) {
                    cycle = Integer.parseInt(cycleString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both date strings are written as they stand, so a date that was never picked or restored
        // is stored as null.
        if (mPeriodIndex != -1 && mCycleIndex != -1) {
            SPUtils.putInt(this, "NAME_PERIOD", "PERIOD_LENGTH", period);
            SPUtils.putInt(this, "NAME_PERIOD", "CYCLE_LENGTH", cycle);
            SPUtils.putString(this, "NAME_PERIOD", "LAST_PERIOD", mLastPeriodDateString);
            SPUtils.putString(this, "NAME_PERIOD", "BIRTH_DATE", mBirthDateDateString);
        }
    }

    /**
     * Removes the underline and paints the text in the paint's link colour; its own onClick does
     * nothing, so each use overrides it.
     */
    private class CustomClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also saves when the system may destroy the activity, in both modes, as long as both
        // indices are set.
        savePeriodSetting();
    }
}
