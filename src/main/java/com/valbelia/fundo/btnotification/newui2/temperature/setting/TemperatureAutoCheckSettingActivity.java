/*
 * Settings screen that turns automatic body-temperature checks on or off and picks the check
 * interval in minutes. initView loads the stored switch, time window and interval from the USER
 * preferences and prepares the UI before initEvent attaches listeners. Each toggle change, and
 * each interval change while the toggle is on, goes through saveAndSend. saveAndSend resets the
 * time window to 00:00–00:00, persists all values and posts a MonitoringConf event. When a type-2
 * watch is connected, it also sends the settings to the device through FunDo. The title-bar finish
 * button saves again and closes only when the device connect state allows it.
 */
package com.valbelia.fundo.btnotification.newui2.temperature.setting;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.pelrinor.weloopbtsmartdevice.activity.PickerView;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Locale;

/**
 * 体温自动检测 设置
 */
public class TemperatureAutoCheckSettingActivity extends BaseActivity {
    private static final String TAG = TemperatureAutoCheckSettingActivity.class.getSimpleName();

    @BindView(R.id.tv_left)      TextView tvLeft;        // 标题左边文字
    @BindView(R.id.tv_right)     TextView tvRight;       // 标题右边文字
    @BindView(R.id.tv_title)     TextView tvTitle;       // 标题文字
    @BindView(R.id.iv_left)      ImageView ivLeft;       // 标题栏左边图标
    @BindView(R.id.iv_right)     ImageView ivRight;      // 标题栏右边图标
    @BindView(R.id.ll_left)      LinearLayout llLeft;    // 标题栏左边内容布局
    @BindView(R.id.ll_right)     LinearLayout llRight;   // 标题栏右边内容布局
    @BindView(R.id.ll_middle)    LinearLayout llMiddle;  // 标题栏中间内容布局
    @BindView(R.id.title_divider)View titleDivider;      // 标题栏分割线

    @BindView(R.id.tv_notify_switch)    TextView tv_notify_switch;
    @BindView(R.id.tb_notify_switch)    ToggleButton tb_notify_switch;
    @BindView(R.id.interval)           View intervalLayout;
    @BindView(R.id.interval_label)      TextView intervalLabel;
    @BindView(R.id.interval_picker)     PickerView intervalPicker;

    /**
     * Monitoring window read from preferences. saveAndSend overwrites all four values with 0
     * before saving or sending.
     */
    private int startHour;
    private int startMin;

    private int endHour;
    private int endMin;

    /**
     * Check interval in minutes. A value of 0 is treated as unset and replaced by 20 in initView.
     */
    private int frequencyTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_auto_monitoring_setting);
        ButterKnife.bind(this);

        // initView must run first because it calls setChecked on the toggle before initEvent
        // registers the change listener. If the order were reversed, opening the screen would save
        // and send at once.
        initView();
        initEvent();
    }

    @Override
    protected boolean useEventBus() {
        // This activity only posts to the default EventBus and declares no subscriber methods.
        return false;
    }

    private void initView(){
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);

        tvTitle.setText(R.string.temperature_auto_check_setting);

        boolean autoMonitoring = SharedPreUtil.getParam(this,"USER","TEMPERATURE_SWITCH", false);
        startHour = (int) SharedPreUtil.getParam(this,"USER","TEMPERATURE_START_TIME", 0);
        startMin = (int) SharedPreUtil.getParam(this,"USER","TEMPERATURE_START_TIME_MIN",0);
        endHour = (int) SharedPreUtil.getParam(this,"USER","TEMPERATURE_STOP_TIME", 0);
        endMin = (int) SharedPreUtil.getParam(this,"USER","TEMPERATURE_STOP_TIME_MIN", 0);
        frequencyTime = (int)SharedPreUtil.getParam(this,"USER","TEMPERATURE_FREQUENCY",20);

        // 时间都是0至23(Max)
        if(startHour < 0 || startHour > 23) {
            // An out-of-range hour discards the minute too, so a stored 25:30 becomes 00:00. A
            // valid hour keeps its minute, clamped to 0–59 below, so 08:75 becomes 08:59.
            startHour = 0;
            startMin = 0;
        }
        if(startMin < 0 ) {
            startMin = 0;
        }else if(startMin > 59){
            startMin = 59;
        }

        // The end time follows the same rules as the start time.
        if(endHour < 0 || endHour > 23) {
            endHour = 0;
            endMin = 0;
        }

        if(endMin < 0 ) {
            endMin = 0;
        }else if(endMin > 59){
            endMin = 59;
        }

        // This check covers a stored zero; the default of 20 in the read above already covers a
        // missing key.
        if(frequencyTime == 0){
            frequencyTime = 20;
        }

        // The picker lists interval strings. If the stored interval matches none of them, position
        // 0 is preselected.
        List<String> timesData = Utils.getTemperatureList();
        int frequencyTimePosition = 0;
        for(int i = 0; i < timesData.size(); i++ ){
            if (timesData.get(i).equals(frequencyTime + "")){
                frequencyTimePosition = i;
                break;
            }
        }
        intervalPicker.setData(timesData, frequencyTimePosition);

        tv_notify_switch.setText(R.string.temperature_auto_check_setting);
        tb_notify_switch.setChecked(autoMonitoring);

        TypedArray ta = null;
        // Theme attributes supply the finish icon and the picker text color. They fall back to
        // nav_btn_finish_p_w and global_text when the theme doesn't define them, and the array is
        // recycled after use.
        ta = obtainStyledAttributes(new int[] {
                R.attr.global_title_finish, R.attr.style_temperature_monitor_pick_view_text_color});
        int color;
        if (ta != null) {
            int id =ta.getResourceId(0, R.drawable.nav_btn_finish_p_w);
            ivRight.setImageResource(id);
             color = ta.getColor(1, getResources().getColor(R.color.global_text));

            intervalPicker.setColor(color);

            ta.recycle();
        }

        // 俄语语言适配
        if (Utils.getLanguage().contains("ru")){
            intervalLabel.setTextSize(12);
        }

        // INVISIBLE keeps the interval row's space, so the layout doesn't shift when the toggle
        // changes.
        intervalLayout.setVisibility(autoMonitoring ? View.VISIBLE : View.INVISIBLE);
    }

    private void initEvent(){
        // Fires both for direct taps and for setChecked calls from the rl_notify_switch row, so
        // both paths save and send.
        tb_notify_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            final boolean autoMonitoring = tb_notify_switch.isChecked();

            intervalLayout.setVisibility(autoMonitoring ? View.VISIBLE : View.INVISIBLE);

            saveAndSend();
        });

        // The picker text is parsed as an integer. While monitoring is off, the new interval is
        // only kept in the field; it is persisted with the next toggle change or finish tap.
        intervalPicker.setOnSelectListener(text -> {
            frequencyTime = Integer.parseInt(text);
            if(tb_notify_switch.isChecked()){
                saveAndSend();
            }
        });
    }

    private void saveAndSend(){
        // 起止时间固定为0
        startHour = 0;
        startMin = 0;
        endHour = 0;
        endMin = 0;

        // Values are stored before the connection check, so the settings persist even when no
        // device is connected.
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_SWITCH",tb_notify_switch.isChecked());
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_START_TIME", startHour);
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_START_TIME_MIN", startMin);
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_STOP_TIME", endHour);
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_STOP_TIME_MIN", endMin);
        SharedPreUtil.setParam(this,"USER","TEMPERATURE_FREQUENCY", frequencyTime);
        // Tells other components the monitoring configuration changed. It is posted whether or not
        // a device is connected.
        EventBus.getDefault().post(new MessageEvent.BodyTemperature.MonitoringConf());

        final boolean isDeviceConnected = MainService.isDeviceConnected(this);
        Log.i(TAG, String.format(Locale.ENGLISH, "saveAndSend: %02d:%02d~%02d:%02d %dminute en=" + tb_notify_switch.isChecked()+" isDeviceConnected="+isDeviceConnected, startHour, startMin, endHour, endMin, frequencyTime));
        // Without a connection, nothing is sent to the watch.
        if(!isDeviceConnected) return;

        if(SharedPreUtil.getWatchType(this) == 2){
            // Only watch type 2 receives the settings here. The callbacks only log the outcome;
            // nothing is retried or shown to the user.
            FunDo.with(this).setBodyTemperatureMonitoring(
                    tb_notify_switch.isChecked(), startHour, startMin, endHour, endMin, frequencyTime
            ).enqueue(new Callback<Boolean>() {
                @Override
                public void onDone(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> list, Boolean aBoolean) {
                    Log.v(TAG, "saveAndSend: FunDo.setBodyTemperatureMonitoring onDone: " + aBoolean);
                }

                @Override
                public void onUnsupported(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, List<Pkt> list) {
                    Log.v(TAG, "saveAndSend: FunDo.setBodyTemperatureMonitoring onUnsupported");
                }

                @Override
                public void onFailure(BluetoothLeDevice bluetoothLeDevice, Conn conn, Cmd cmd, Throwable throwable) {
                    Log.w(TAG, "saveAndSend: FunDo.setBodyTemperatureMonitoring onFailure: " + throwable, throwable);
                }
            });
        }else if(SharedPreUtil.getWatchType(this) == 3){
            tb_notify_switch.isChecked();

        }


    }

    @OnClick({R.id.rl_notify_switch, R.id.iv_right, R.id.ll_left})
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_left:
                // Leaves without an extra save, because the listeners have already stored each
                // change.
                finish();
                break;
            case R.id.iv_right:
                // Connect state 2 is required to save and close. Otherwise a toast is shown and
                // the screen stays open.
                if(MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == 2){
                    saveAndSend();
                    finish();
                }else {
                    Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.rl_notify_switch:
                // Tapping the whole row flips the toggle, which triggers its change listener.
                tb_notify_switch.setChecked(!tb_notify_switch.isChecked());
                break;
        }
    }

}
