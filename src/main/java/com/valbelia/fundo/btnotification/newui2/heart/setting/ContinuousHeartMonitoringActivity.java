/*
 * Activity screen that shows and edits continuous heart-rate monitoring: an on/off switch plus a
 * choice between smart (20-minute) and real-time checking. Settings are read from the "USER"
 * preferences into mIsOpenContinuousHeartCheck and mIsSmart. Three refresh methods redraw the
 * switch icon, the option rows and texts, and the selection markers from those two fields. Each
 * accepted click changes one field, redraws, then calls saveAndSend, which stores every value and,
 * when a device is connected, pushes the setting through FunDo for watch type 2 or
 * BluetoothMtkChat for type 3. A SyncSettingEvent rereads the preferences and redraws in the same
 * order.
 */
package com.valbelia.fundo.btnotification.newui2.heart.setting;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description 连续心率检测
 **/

public class ContinuousHeartMonitoringActivity extends BaseActivity {
    private static final String TAG = ContinuousHeartMonitoringActivity.class.getSimpleName();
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
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.iv_continuous_heart_check)
    ImageView ivContinuousHeartCheck;
    @BindView(R.id.iv_smart)
    ImageView ivSmart;
    @BindView(R.id.tv_method_title)
    TextView tvMethodTitle;
    @BindView(R.id.tv_smart_text)
    TextView tvSmartText;
    @BindView(R.id.tv_realtime_text)
    TextView tvRealtimeText;
    @BindView(R.id.iv_realtime)
    ImageView ivRealtime;
    @BindView(R.id.ll_smart)
    LinearLayout llSmart;
    @BindView(R.id.ll_realtime)
    LinearLayout llRealtime;

    /**
     * saveAndSend sets all four of these to 0 before storing and sending them, so nothing else
     * ever changes them.
     */
    private int startHour;//开始时
    private int startMin;//开始分
    private int endHour;//结束时
    private int endMin;//结束分
    /**
     * Loaded from HEART_FREQUENCY with a default of 20; saveAndSend only ever writes 0 or 20 back.
     */
    private int frequencyTime = 0;//0 表示实时, 20 表示20分钟智能检测
    /**
     * Mirrors HEART_SWITCH; it gates the mode-row clicks and picks the enabled or disabled icons
     * and text colors.
     */
    private boolean mIsOpenContinuousHeartCheck;
    /**
     * True only when the stored frequency is exactly 20; any other value, such as 0, means
     * real-time is selected.
     */
    private boolean mIsSmart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_continuous_heart_monitoring_setting);
        // Binding must come after setContentView and before initView, because the binding fills
        // the view fields that initView touches.
        ButterKnife.bind(this);
        initData();
        initView();
    }

    private void initData() {
        // Defaults to off when no switch value has been stored yet.
        mIsOpenContinuousHeartCheck = (boolean) SharedPreUtil.getParam(ContinuousHeartMonitoringActivity.this, "USER", "HEART_SWITCH", false);
        frequencyTime = (int) SharedPreUtil.getParam(this, "USER", "HEART_FREQUENCY", 20);
        // With nothing stored the default of 20 makes smart mode the initial selection.
        mIsSmart = 20 == frequencyTime;
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.continuous_heart_check));
        llMiddle.setVisibility(View.VISIBLE);
        ivSmart.setVisibility(View.VISIBLE);
        // refreshHeartCheckMethodSelected, called at the end of this method, sets this marker
        // visible again, so that later call decides the final state.
        ivRealtime.setVisibility(View.INVISIBLE);
        refreshContinuousHeartCheckStatus();
        // The mode title and both mode rows are shown only when MainService.SUPPORT_CONT_RT_HR_MON
        // is true.
        refreshHeartCheckMethodContent(MainService.SUPPORT_CONT_RT_HR_MON); //连续心率检测
        refreshHeartCheckMethodSelected();
    }

    @OnClick({R.id.ll_left, R.id.iv_continuous_heart_check, R.id.ll_smart, R.id.ll_realtime})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
            case R.id.iv_continuous_heart_check:
                // When checkBluetoothStatus returns false, the tap is dropped without touching the
                // fields, the screen or the preferences.
                if (!MainService.checkBluetoothStatus()) {
                    return;
                }
                // All three refreshes follow because the text colors and the marker icons also
                // depend on the switch, not only the switch icon.
                mIsOpenContinuousHeartCheck = !mIsOpenContinuousHeartCheck;
                refreshContinuousHeartCheckStatus();
                refreshHeartCheckMethodContent(MainService.SUPPORT_CONT_RT_HR_MON); //连续心率检测
                refreshHeartCheckMethodSelected();
                saveAndSend();
                break;
            case R.id.ll_smart:
                // Mode rows stay visible while the switch is off (drawn greyed) but taps on them
                // are ignored.
                if (!mIsOpenContinuousHeartCheck) {
                    return;
                }
                if (!MainService.checkBluetoothStatus()) {
                    return;
                }
                // Tapping the mode that is already selected still saves and sends the setting
                // again.
                mIsSmart = true;
                refreshHeartCheckMethodSelected();
                saveAndSend();
                break;
            case R.id.ll_realtime:
                if (!mIsOpenContinuousHeartCheck) {
                    return;
                }
                if (!MainService.checkBluetoothStatus()) {
                    return;
                }
                mIsSmart = false;
                refreshHeartCheckMethodSelected();
                saveAndSend();
                break;
        }
    }

    //连续心率检测开关状态刷新
    private void refreshContinuousHeartCheckStatus() {
        ivContinuousHeartCheck.setImageResource(mIsOpenContinuousHeartCheck ? R.drawable.but_open : R.drawable.but_close);
    }

    //当前选中的模式
    private void refreshHeartCheckMethodSelected() {
        // The selected mode gets opt_cur while the switch is on and opt_cur_disabled while it is
        // off; the other mode always gets opt_def.
        if (mIsSmart) {
            // 智能
            ivSmart.setVisibility(View.VISIBLE);
            ivRealtime.setVisibility(View.VISIBLE);
            if (mIsOpenContinuousHeartCheck) {
                ivSmart.setImageResource(R.drawable.opt_cur);
            } else {
                ivSmart.setImageResource(R.drawable.opt_cur_disabled);
            }
            ivRealtime.setImageResource(R.drawable.opt_def);
        } else {
            // 实时
            ivSmart.setVisibility(View.VISIBLE);
            ivRealtime.setVisibility(View.VISIBLE);
            ivSmart.setImageResource(R.drawable.opt_def);
            if (mIsOpenContinuousHeartCheck) {
                ivRealtime.setImageResource(R.drawable.opt_cur);
            } else {
                ivRealtime.setImageResource(R.drawable.opt_cur_disabled);
            }
        }
    }

    //按是否支持实时连续心率检测显示模式选项, 并按开关状态设置文字颜色
    private void refreshHeartCheckMethodContent(boolean supportHeartCheckReminder) {
        // Callers always pass MainService.SUPPORT_CONT_RT_HR_MON here, whatever the parameter name
        // suggests.
        if (supportHeartCheckReminder) {
            tvMethodTitle.setVisibility(View.VISIBLE);
            llSmart.setVisibility(View.VISIBLE);
            llRealtime.setVisibility(View.VISIBLE);
        } else {
            tvMethodTitle.setVisibility(View.GONE);
            llSmart.setVisibility(View.GONE);
            llRealtime.setVisibility(View.GONE);
        }
        // Resolves two theme colors; indexes 0 and 1 below follow the order of this array.
        TypedArray ta = obtainStyledAttributes(new int[]{
                R.attr.global_text_color,
                R.attr.style_sub_text_color
        });
        // Returning here skips only the text colors; the row visibility above has already been
        // applied.
        if (null == ta) {
            return;
        }
        // White is used when the current theme does not define the attribute.
        int text_color = ta.getColor(0, Color.parseColor("#ffffff"));
        int sub_text_color = ta.getColor(1, Color.parseColor("#ffffff"));
        if (mIsOpenContinuousHeartCheck) {
            tvMethodTitle.setTextColor(text_color);
            tvSmartText.setTextColor(text_color);
            tvRealtimeText.setTextColor(text_color);
        } else {
            tvMethodTitle.setTextColor(sub_text_color);
            tvSmartText.setTextColor(sub_text_color);
            tvRealtimeText.setTextColor(sub_text_color);
        }
        // The TypedArray must be recycled after use; the early return above happens only when
        // there is no array.
        ta.recycle();
    }

    /**
     * 始终都是全天检测
     */
    private void saveAndSend() {
        startHour = 0;
        startMin = 0;
        endHour = 0;
        endMin = 0;
        // Real-time (0) is chosen only when the device supports it and smart is not selected; for
        // example, an unsupporting device with mIsSmart false still gets 20.
        if (MainService.SUPPORT_CONT_RT_HR_MON && !mIsSmart) {
            //这个表支持，并且 选中 不是智能 则选择0
            frequencyTime = 0;
        } else {
            frequencyTime = 20;
        }


        // Preferences are written before the connection check, so the choice is kept even when
        // nothing can be sent.
        SharedPreUtil.setParam(this, "USER", "HEART_SWITCH", mIsOpenContinuousHeartCheck);
        SharedPreUtil.setParam(this, "USER", "HEART_START_TIME", startHour);
        SharedPreUtil.setParam(this, "USER", "HEART_START_TIME_MIN", startMin);
        SharedPreUtil.setParam(this, "USER", "HEART_STOP_TIME", endHour);
        SharedPreUtil.setParam(this, "USER", "HEART_STOP_TIME_MIN", endMin);
        SharedPreUtil.setParam(this, "USER", "HEART_FREQUENCY", frequencyTime);
        boolean isDeviceConnected = MainService.isDeviceConnected(this);
        // The switch and connection state are concatenated into the format string, so only the
        // time and frequency fill the format specifiers.
        Log.i(TAG, String.format(Locale.ENGLISH, "saveAndSend: %02d:%02d~%02d:%02d %dminute en=" + mIsOpenContinuousHeartCheck + " isDeviceConnected=" + isDeviceConnected, startHour, startMin, endHour, endMin, frequencyTime));

        if (!isDeviceConnected) {
            return;
        }

        // Type 2 sends a FunDo command, type 3 sends a pipe-separated string, and any other watch
        // type sends nothing.
        if (2 == SharedPreUtil.getWatchType(this)) {

            FunDo.with(this)
                    .setHeartRateMonitoring(mIsOpenContinuousHeartCheck, startHour, startMin, endHour, endMin, frequencyTime)
                    .waitResponse(false)
                    .enqueue(new Callback<Boolean>() {
                        @Override
                        public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pkts, Boolean aBoolean) {
                            Log.v(TAG, "saveAndSend: FunDo.setHeartRateMonitoring onDone: " + aBoolean);
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pkts) {
                            Log.v(TAG, "saveAndSend: FunDo.setHeartRateMonitoring onUnsupported");
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice d, Conn conn, Cmd cmdGet, Throwable reason) {
                            Log.w(TAG, "saveAndSend: FunDo.setHeartRateMonitoring onFailure: " + reason, reason);
                        }
                    }); //连续心率检测
        } else if (3 == SharedPreUtil.getWatchType(this)) {
            // Fields are switch, start hour, start minute, end hour, end minute and frequency;
            // switch on with real-time gives "1|0|0|0|0|0", switch off with smart gives
            // "0|0|0|0|0|20".
            String heart = (mIsOpenContinuousHeartCheck ? 1 : 0) + "|" + startHour + "|" + startMin + "|" + endHour + "|" + endMin + "|" + frequencyTime;
            BluetoothMtkChat.getInstance().synAutoHeart(heart);
        }
    }

    /* 收到同步设置事件后重新读取设置并刷新界面 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceSyncSettingMainThread(MessageEvent.SyncSettingEvent syncSettingEvent) {
        // Same keys and defaults as initData; delivered on the main thread because the refreshes
        // below touch views.
        mIsOpenContinuousHeartCheck = (boolean) SharedPreUtil.getParam(ContinuousHeartMonitoringActivity.this, "USER", "HEART_SWITCH", false);
        frequencyTime = (int) SharedPreUtil.getParam(this, "USER", "HEART_FREQUENCY", 20);
        mIsSmart = 20 == frequencyTime;
        refreshContinuousHeartCheckStatus();
        refreshHeartCheckMethodContent(MainService.SUPPORT_CONT_RT_HR_MON); //连续心率检测
        refreshHeartCheckMethodSelected();
    }
}
