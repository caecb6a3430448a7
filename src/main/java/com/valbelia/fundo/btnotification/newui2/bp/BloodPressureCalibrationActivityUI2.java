/*
 * Lets the user pick a reference systolic and diastolic value on two ruler widgets, shows the
 * picked numbers beside them, and on confirmation stores the pair and sends it to the connected
 * watch. onCreate looks up the views in initView and then attaches listeners in initEvent. A task
 * posted from initView loads the saved pair into the rulers after both have run. Confirming goes
 * through checkData, then bloodPressureCalibration, then closes the screen, while the back area
 * only closes it. The values stored under the "BP_CORRECTION" preference group are read back here
 * as the rulers' starting position.
 */
package com.valbelia.fundo.btnotification.newui2.bp;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelio.fundo.activity.BaseActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.RuleView;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Bean;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

/**
 * Screen for entering a blood pressure calibration pair; the view fields are filled in initView
 * and must not be used before it runs.
 */
public class BloodPressureCalibrationActivityUI2 extends BaseActivity {

    LinearLayout llTitleLayout;
    LinearLayout llLeft;
    TextView tvTitle;
    ImageView ivLeft;
    LinearLayout llRight;
    TextView tvLeft;
    TextView tvRight;
    ImageView ivRight;
    LinearLayout llMiddle;
    TextView tvSystolicNum;
    TextView tvDiastolicNum;
    RuleView ruleViewSelectSystolic;
    RuleView ruleViewSelectDiastolic;
    TextView tvTips;

    Button btnOk;

    /**
     * Main-thread handler used only to defer loading the saved values into the rulers.
     */
    Handler mHanlder = new Handler();

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui2_activity_blood_pressure_calibration);

        // Order matters: initEvent attaches listeners to views that initView looks up, so swapping
        // the two calls would hit null fields.
        initData();
        initView();
        initEvent();
    }


    private void initView(){
        llTitleLayout = findViewById(R.id.ll_title_layout);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);
        ivLeft = findViewById(R.id.iv_left);
        ivRight = findViewById(R.id.iv_right);
        llLeft = findViewById(R.id.ll_left);
        llRight = findViewById(R.id.ll_right);
        llMiddle = findViewById(R.id.ll_middle);
        tvSystolicNum = findViewById(R.id.tv_systolic_num);
        tvDiastolicNum = findViewById(R.id.tv_diastolic_num);
        ruleViewSelectSystolic = findViewById(R.id.rule_view_select_systolic);
        ruleViewSelectDiastolic = findViewById(R.id.rule_view_select_diastolic);
        tvTips = findViewById(R.id.tv_tips);

        btnOk = findViewById(R.id.btn_ok);

        llMiddle.setVisibility(View.VISIBLE);
        llLeft.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        llRight.setVisibility(View.INVISIBLE);

        tvTitle.setText(getString(R.string.bp_calibration_text));

        // Chinese locales get a larger title; the test is a substring match on the language
        // string.
        if (Utils.getLanguage().contains("zh")){
            tvTitle.setTextSize(18);
        }else {
            tvTitle.setTextSize(14);
        }

        // A zero delay still defers the task until onCreate has returned, so the value listeners
        // from initEvent are already registered when the rulers are positioned.
        mHanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                // -1 is the default when nothing was saved, and any value not above zero falls
                // back to the preset positions; for example, a first visit starts the rulers at
                // 200 and 110.
                int systolic = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "BP_CORRECTION",
                        "BP_CORRECTION_SYSTOLIC", -1);
                int diastolic = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "BP_CORRECTION",
                        "BP_CORRECTION_DIASTOLIC", -1);

                if (systolic > 0){
                    ruleViewSelectSystolic.setCurrentValue(systolic);
                }else {
                    ruleViewSelectSystolic.setCurrentValue(200);
                }

                if (diastolic > 0){
                    ruleViewSelectDiastolic.setCurrentValue(diastolic);
                }else {
                    ruleViewSelectDiastolic.setCurrentValue(110);
                }
            }
        },0);

        // Theme attributes are read by index, so the order of this array must match the getColor
        // and getResourceId indexes below; white is the fallback colour.
        int[] attrs = {
                R.attr.style_bp_detail_title_bg_color,
                R.attr.style_default_navigation_bar_color,
                R.attr.style_bp_detail_title_text_color,
                R.attr.style_bp_detail_title_return_back
        };
        TypedArray typedArray = obtainStyledAttributes(attrs);
        if (typedArray != null){
            int bgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(bgColor);
            int defaultNavigationBarColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
            ImmersionBar.with(this)
                    .titleBar(llTitleLayout)
                    .navigationBarColorInt(defaultNavigationBarColor)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();
            SpannableString tipsSpannable = new SpannableString(getString(R.string.dialog_calibration_tip));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(bgColor);
            // Only the first character of the tip text is drawn in the title background colour.
            tipsSpannable.setSpan(colorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTips.setText(tipsSpannable);

            int titleTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(titleTextColor);

            // A resource id of 0 is the fallback when the theme has no back icon.
            int titleReturnBack = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(titleReturnBack);

            typedArray.recycle();
        }
    }

    private void initEvent(){

        llLeft.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);

        ruleViewSelectSystolic.setOnValueChangedListener(new RuleView.OnValueChangedListener() {
            @Override
            public void onValueChanged(float animatorValue) {
                // The ruler reports a float, which is truncated to a whole number for display; for
                // example, 119.8 shows as 119.
                tvSystolicNum.setText(String.valueOf((int)animatorValue));
            }
        });

        ruleViewSelectDiastolic.setOnValueChangedListener(new RuleView.OnValueChangedListener() {
            @Override
            public void onValueChanged(float animatorValue) {
                tvDiastolicNum.setText(String.valueOf((int)animatorValue));
        }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The confirm path closes the screen only when checkData passes; a failed check keeps
            // the screen open and shows a toast.
            if (view.getId() == R.id.btn_ok){
                if (checkData()){
                    bloodPressureCalibration((int)ruleViewSelectSystolic.getCurrentValue(),
                            (int)ruleViewSelectDiastolic.getCurrentValue());
                    finish();
                }
            }else if (view.getId() == R.id.ll_left){
                finish();
            }
        }
    };

    /**
     * Rejects a pair whose diastolic value is equal to or above the systolic one, so 120 over 120
     * fails while 120 over 80 passes. Both values are truncated to int first, the same way they
     * are when saved.
     */
    private boolean checkData(){
        int systolic = (int)ruleViewSelectSystolic.getCurrentValue();
        int diastolic = (int)ruleViewSelectDiastolic.getCurrentValue();
        if (diastolic >= systolic){
            Toast.makeText(this, R.string.Systolic_Diastolic_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void initData(){

    }


    /**
     * Saves the pair before anything else, so it is stored even when neither watch type matches
     * and nothing is sent. The watch type comes from two string preferences, either of which can
     * select a branch, and "2" is checked before "3".
     */
    private void bloodPressureCalibration(int systolic, int diastolic) {

        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "BP_CORRECTION",
                "BP_CORRECTION_SYSTOLIC", systolic);
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "BP_CORRECTION",
                "BP_CORRECTION_DIASTOLIC", diastolic);
        String tempWatch = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "TEMP_WATCH");
        String watch = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WATCH");

        if ("2".equals(tempWatch) || "2".equals(watch)) {
            // Each value is masked to its low eight bits and followed by a constant 1. Values from
            // 128 to 255 become negative Java bytes but keep their bit pattern.
            byte[] bp = {(byte) (systolic & 0xFF), (byte) (diastolic & 0xFF), 1};
            byte[] result = new L2Bean().L2Pack((byte) 2, (byte) 50, bp);
            MainService.writeToDevice(result, false);

            ToastUtils.showShort(mContext, R.string.bp_calibration_success);

        } else if ("3".equals(tempWatch) || "3".equals(watch)) {
            // This branch hands the raw ints to the Bluetooth chat singleton instead of building a
            // packet here.
            BluetoothMtkChat.getInstance().sendBpCorrection(systolic, diastolic, 1);
            ToastUtils.showShort(mContext, R.string.bp_calibration_success);
        }

    }
}
