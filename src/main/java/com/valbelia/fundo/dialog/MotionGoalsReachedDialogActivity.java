/*
 * A full-screen activity shown as a dialog when a sports goal is reached. It reads the selected
 * goal type, goal value and unit system from shared preferences, then shows the value with a
 * matching unit, a medal image and two buttons. Setup in onCreate runs in a fixed order: window,
 * data, views, listeners. initView relies on initData having already filled the fields. The save
 * button posts GoalsReachedEvent.OnStop on the default EventBus and then finishes; the continue
 * button only finishes; the first back press is swallowed.
 */
package com.valbelia.fundo.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description: 运动达标对话框
 * PS：居然是用activity弹出来的
 */
public class MotionGoalsReachedDialogActivity extends BaseActivity {

    private static final String TAG = MotionGoalsReachedDialogActivity.class.getSimpleName();

    // 勋章
    private AppCompatImageView ivMedal;

    // 达标后保存运动按钮
    private AppCompatButton btnMotionEndAndSave;

    // 达标后继续运动按钮
    private AppCompatButton btnMotionContinue;

    // 运动达标目标类型
    private int mGoalsType;

    // 运动达标目标值
    private String mGoalsValue;

    // 运动目标值
    private AppCompatTextView tvGoalsValue;

    // 运动目标单位
    private AppCompatTextView tvGoalsUnit;

    // 公制？英制
    boolean mIsMetric;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_dialog_motion_goals_reached);
        // Stretches the window over the whole screen and keeps the display on while it is open.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initData();
        initView();
        initEvent();
        registerEventBus();
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // The preference defaults to "YES", so a user with no saved setting is treated as metric.
        mIsMetric = "YES".equals(SharedPreUtil.getParam(MotionGoalsReachedDialogActivity.this, "USER", "METRIC", "YES"));
        // The type is -1 when no goal type is stored, and initView then leaves the unit blank.
        // Without a stored value, the not-set-goal text is shown in place of a number.
        mGoalsType = SharedPreUtil.getGoalsSelectedType(this, -1);
        mGoalsValue = SharedPreUtil.getGoalsSelectedValue(this, getResources().getString(R.string.motion_not_set_goal));
    }

    /**
     * View 初始化
     */
    private void initView() {
        ivMedal = findViewById(R.id.iv_medal);
        tvGoalsValue = findViewById(R.id.tv_value);
        tvGoalsUnit = findViewById(R.id.tv_unit);
        btnMotionEndAndSave = findViewById(R.id.btn_motion_end_and_save);
        btnMotionContinue = findViewById(R.id.btn_motion_continue);

        // The stored value is shown as is. Only the unit label depends on the unit system, so no
        // conversion happens here.
        tvGoalsValue.setText(mGoalsValue);
        // 目标类型：0 距离，1 时间，2 卡路里
        if (mIsMetric) {
            if (mGoalsType == 0) {
                tvGoalsUnit.setText(getResources().getString(R.string.kilometer));
            } else if (mGoalsType == 2) {
                tvGoalsUnit.setText(R.string.realtime_calorie);
            } else if (mGoalsType == 1) {
                tvGoalsUnit.setText(getResources().getString(R.string.minute));
            } else {
                tvGoalsUnit.setText("");
            }
        } else {
            if (mGoalsType == 0) {
                tvGoalsUnit.setText(getResources().getString(R.string.unit_mi));
            } else if (mGoalsType == 2) {
                tvGoalsUnit.setText(R.string.unit_kj);
            } else if (mGoalsType == 1) {
                tvGoalsUnit.setText(getResources().getString(R.string.minute));
            } else {
                tvGoalsUnit.setText("");
            }
        }

        // The medal is a fixed drawable loaded through Glide, fitted inside the image view with
        // fitCenter and faded in with a cross-fade.
        RequestOptions requestOptions = RequestOptions.fitCenterTransform();
        DrawableTransitionOptions drawableTransitionOptions = new DrawableTransitionOptions().crossFade();

        Glide.with(MotionGoalsReachedDialogActivity.this).load(R.drawable.pic_sports_medal_dis).apply(requestOptions).transition(drawableTransitionOptions).into(ivMedal);
    }

    /**
     * 事件监听初始化
     */
    private void initEvent() {
        btnMotionEndAndSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ButtonUtils.isFastDoubleClick reports true, the tap is dropped before
                // anything is posted, so the event and finish run only for taps it lets through.
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                // Posted before finishing. The continue button posts nothing, so this is the only
                // path that sends OnStop to subscribers.
                EventBus.getDefault().post(new MessageEvent.MotionEvent.GoalsReachedEvent.OnStop());
                finish();
            }
        });
        btnMotionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                finish();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes only the first ACTION_DOWN of the back key, so that press never reaches
        // Activity.onKeyDown. Its ACTION_UP and any repeats still go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public int titleBarViewId() {
        return R.id.rbv_bg;
    }

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected boolean isSetStatusBar() {
        return true;
    }
}
