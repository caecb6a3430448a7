/*
 * Shows one swim workout record passed in through the intent. It first parses the record's
 * '&'-separated heart-rate string into average, maximum and minimum values, then binds the
 * record's fields to the screen's labels. onCreate fixes the order: the record and the unit
 * preference are read first, initData fills the heart statistics fields, and only then initView
 * finds the views and calls refreshUI, which reads avgHeart. Which record fields fill which labels
 * depends on two stored watch settings, and the left arrow closes the screen.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SportDetailForSwimActivity extends BaseActivity {

    /**
     * Heart statistics filled by initHeartRateData; they stay 0 when there is no record.
     */
    private float maxHeart = 0;
    private float minHeart = 0;
    private float avgHeart = 0;
    /**
     * Parsed heart-rate samples in string order; only initHeartRateData appends to this list.
     */
    private List<Float> listHeart = new ArrayList<>();

    /**
     * Set in onCreate from the METRIC preference, which falls back to "YES", so an unset
     * preference counts as metric.
     */
    boolean isMetric;   //是否是公制单位
    //数据
    GpsPointDetailData gpsPointDetailData;
    //控件
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;

    TextView tvSportDistanceNum;    //运动距离
    TextView tvSportDistanceUnit;    //运动距离单位
    TextView tvSportTime;   //运动时间
    TextView tvHeartRate;   //平均心率
    TextView tvTotalTrainNumber;    //总训练数
    TextView tvBackStrokeCount;     //仰泳次数
    TextView tvBreastStrokeCount;   //蛙泳次数
    TextView tvButterflyStrokeCount;    //蝶泳次数
    TextView tvFreeStyleStrokeCount;    //自由泳次数
    TextView tvOtherStrokeCount;    //其他次数
    TextView tvTotalStrokeCount;    //总划水次数

    ImageView ivLeft, ivRight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record comes as a Serializable extra under "Vo" and stays null when absent;
        // initHeartRateData and refreshUI both check for that.
        if (getIntent() != null) {
            gpsPointDetailData = (GpsPointDetailData) getIntent().getSerializableExtra("Vo");
        }
        isMetric = "YES".equals(SharedPreUtil.getParam(this, "USER", "METRIC", "YES"));
        setContentView(R.layout.activity_sport_detail_for_swim);
        // initData must run before initView, because refreshUI, called at the end of initView,
        // shows the avgHeart computed here.
        initData();
        initView();
        initEvent();

    }

    private void initData() {
        initHeartRateData();
    }

    private void initView() {

        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        llLeft = (LinearLayout) findViewById(R.id.ll_left);
        llRight = (LinearLayout) findViewById(R.id.ll_right);
        llMiddle = (LinearLayout) findViewById(R.id.ll_middle);

        tvSportDistanceNum = (TextView) findViewById(R.id.tv_sport_distance_num);
        tvSportDistanceUnit = (TextView) findViewById(R.id.tv_sport_distance_unit);
        tvSportTime = (TextView) findViewById(R.id.tv_sport_time);
        tvHeartRate = (TextView) findViewById(R.id.tv_heart_rate);
        tvTotalTrainNumber = (TextView) findViewById(R.id.tv_total_train_number);
        tvBackStrokeCount = (TextView) findViewById(R.id.tv_backstroke_count);
        tvBreastStrokeCount = (TextView) findViewById(R.id.tv_breaststroke_count);
        tvButterflyStrokeCount = (TextView) findViewById(R.id.tv_butterfly_stroke_count);
        tvFreeStyleStrokeCount = (TextView) findViewById(R.id.tv_freestyle_stroke);
        tvOtherStrokeCount = (TextView) findViewById(R.id.tv_other_stroke_count);
        tvTotalStrokeCount = (TextView) findViewById(R.id.tv_total_stroke_count);
        llMiddle.setVisibility(View.VISIBLE);

        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(getResources().getString(R.string.sports_history));
        // Runs once, after every view has been found; nothing else on this screen refreshes the
        // labels.
        refreshUI();
    }

    private void initEvent() {
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void refreshUI() {
        if (gpsPointDetailData != null) {
            //根据手表型号来确定显示方式
            if (SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WATCH").equals("3") || SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "TEMP_WATCH").equals("3")) {
                tvTotalTrainNumber.setText(gpsPointDetailData.getCalorie());
                tvTotalStrokeCount.setText(gpsPointDetailData.getmCurrentSpeed());
                tvBackStrokeCount.setText(gpsPointDetailData.getHeartRate());
                tvBreastStrokeCount.setText(gpsPointDetailData.getAve_step_width());
                tvButterflyStrokeCount.setText(gpsPointDetailData.getArraltitude());
                tvFreeStyleStrokeCount.setText(gpsPointDetailData.getArrcadence());
                tvOtherStrokeCount.setText(gpsPointDetailData.getPauseTime());

                // avgHeart is already a whole number here, because initHeartRateData sums and
                // divides as ints.
                tvHeartRate.setText(Utils.setformat(0, avgHeart));
            } else {
                tvTotalTrainNumber.setText(gpsPointDetailData.getmCurrentSpeed());
                tvTotalStrokeCount.setText(gpsPointDetailData.getStep());
                tvBackStrokeCount.setText(getResources().getString(R.string.no_value));
                tvBreastStrokeCount.setText(getResources().getString(R.string.no_value));
                tvButterflyStrokeCount.setText(getResources().getString(R.string.no_value));
                tvFreeStyleStrokeCount.setText(getResources().getString(R.string.no_value));
                tvOtherStrokeCount.setText(getResources().getString(R.string.no_value));

                tvHeartRate.setText(gpsPointDetailData.getHeartRate());
            }
            tvSportTime.setText(gpsPointDetailData.getSportTime());
            // The distance number always shows no_value whatever the record holds; the unit label
            // is left as the layout sets it.
            tvSportDistanceNum.setText(R.string.no_value);
        }

    }

    private void initHeartRateData() {
        if (gpsPointDetailData == null) return;
        String arrheartRate = gpsPointDetailData.getArrheartRate();
        Log.e("rq", "heartStr==" + arrheartRate);
        // Samples are separated by '&', and split drops trailing empty pieces, so "72&80&" gives
        // two entries. An empty string gives one empty entry, not zero, so the length check below
        // does not catch it.
        String strs[] = arrheartRate.split("&");
        Log.e("rq", strs.toString() + "==" + strs.length);
        if (strs == null || strs.length == 0) {
            return;
        }
        int length = strs.length;
        // An int, so "heartSum += f" narrows back to int after each addition, dropping fractional
        // parts as it goes.
        int heartSum = 0;
        //将所有的心率数据存储到一个集合中，并求出心率的总和
        for (int i = 0; i < length; i++) {
            Float f = Utils.tofloat(strs[i]);
            heartSum += f;
            listHeart.add(f);
        }

        // Integer division. For "72&80&90" (each piece converting to its plain value) the sum is
        // 242 and 242 / 3 gives 80, so avgHeart is 80.0.
        if (length > 0) {
            //计算出平均心率
            avgHeart = heartSum / length;
        }

        //计算出最大心率和最小心率
        if (listHeart.size() == 1) {
            // With a single sample, max is that sample and min is set to a third of it, so 90
            // gives max 90 and min 30.
            maxHeart = Utils.tofloat("" + String.valueOf(Collections.max(listHeart)));
            minHeart = Utils.tofloat("" + listHeart.get(0) / 3);
        } else {

            // The extremes come from Collections over all samples, then pass through a string and
            // back through Utils.tofloat.
            maxHeart = Utils.tofloat("" + String.valueOf(Collections.max(listHeart)));
            minHeart = Utils.tofloat("" + String.valueOf(Collections.min(listHeart)));
        }

    }

}
