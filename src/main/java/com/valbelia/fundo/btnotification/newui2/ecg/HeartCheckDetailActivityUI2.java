/*
 * Shows one ECG record as a scrolling list of waveform rows, with a header for height, weight,
 * heart value, chart speed, gain and date. onCreate binds the views, creates the empty list and
 * adapter, and fills the header from stored preferences and the ecg field. It then sends the
 * semicolon-separated samples to a pool thread. There dealEcgData cuts the samples into rows of
 * ROWCOUNT and posts them through mHandler, whose handleMessage puts them into the adapter and
 * refreshes it. The shared state is the ecg field, set by onEcgDataEvent; while it is null, the
 * date and the rows are skipped.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.base.HandlerMain;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.SelectHeightPopupWindow;
import com.valbelia.fundo.view.SelectWeightPopupWindow;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.ThreadPoolManager;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HeartCheckDetailActivityUI2 extends BaseActivity {

    private static final String TAG = HeartCheckDetailActivityUI2.class.getSimpleName();
    private static final int MSG_UPDATE_UI = 17;
    /**
     * Number of samples in each waveform row. dealEcgData splits the record into chunks of this
     * size, and only the last chunk can be shorter.
     */
    private static final int ROWCOUNT = 77;
    SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfYYYYMMdd = Utils.setSimpleDateFormat("yyyy-MM-dd");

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
    @BindView(R.id.tv_height)
    TextView tv_height;
    @BindView(R.id.tv_height_name)
    TextView tv_height_name;
    @BindView(R.id.tv_weight)
    TextView tv_weight;
    @BindView(R.id.tv_weight_name)
    TextView tv_weight_name;
    @BindView(R.id.tv_heart)
    TextView tv_heart;
    @BindView(R.id.tv_heart_name)
    TextView tv_heart_name;
    @BindView(R.id.tv_speed)
    TextView tv_speed;
    @BindView(R.id.tv_increase)
    TextView tv_increase;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.rv_detail)
    RecyclerView rv_detail;
    @BindView(R.id.tv_speed_name)
    TextView tv_speed_name;
    @BindView(R.id.tv_increase_name)
    TextView tv_increase_name;
    @BindView(R.id.tv_time_name)
    TextView tv_time_name;

    /**
     * Built in initView around detailBeans; its list is later replaced through setDatas in
     * handleMessage.
     */
    HeartCheckDetailAdapterUI2 adapterUI2;
    List<HeartCheckDetailBean> detailBeans;
    /**
     * Assigned only by onEcgDataEvent in this class. It is read by initView on the main thread and
     * by dealEcgData on a pool thread.
     */
    Ecg ecg ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_heart_check_detail);
        // Views must be bound before initView uses them. initData must run before initView so the
        // adapter is built with a non-null list.
        ButterKnife.bind(this);
        initData();
        initView();
        initEvent();
        // Parsing starts last, once adapterUI2 exists, because its result is applied to that
        // adapter in handleMessage.
        startDealEcgData();
    }

    private void initData() {
        if (detailBeans == null) detailBeans = new ArrayList<>();
    }

    private void startDealEcgData() {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                dealEcgData();
            }
        });
    }

    /**
     * Runs on a ThreadPoolManager thread. synchronized stops two calls on the same activity from
     * interleaving. It returns without posting anything when ecg or its sample string is missing.
     */
    private synchronized void dealEcgData() {
        if (ecg == null) return;
        if (TextUtils.isEmpty(ecg.getEcgs())) return;
        // String.split drops trailing empty strings, so a trailing separator adds no sample. A
        // string made only of separators gives zero samples, zero rows and an empty posted list.
        String[] ecgList = ecg.getEcgs().split(";");
        if (ecgList == null) return;
        List<String> dataList = Arrays.asList(ecgList);
        if (dataList == null) return;
        boolean flag = (dataList.size() % ROWCOUNT == 0);
        // Ceiling division. With 200 samples, 200 % 77 = 46, so rows = 1 + 200 / 77 = 3. With 154
        // samples the remainder is 0, so rows = 2.
        int rows = flag ? (dataList.size() / ROWCOUNT) : (1 + dataList.size() / ROWCOUNT);
        List<HeartCheckDetailBean> detailBeanList = new ArrayList<>();
        for (int x = 0; x < rows; x++) {
            // addAll copies the elements, so each row holds its own list instead of a subList view
            // over dataList.
            List<String> rowBean = new ArrayList<>();
            // Only the last row can be short. For 200 samples, rows 0 and 1 take 0–77 and 77–154,
            // and row 2 takes subList(154, 200), which is 46 values.
            if (x == rows - 1) {
                if (flag) {
                    rowBean.addAll(dataList.subList(x * ROWCOUNT, x * ROWCOUNT + ROWCOUNT));
                } else {
                    rowBean.addAll(dataList.subList(x * ROWCOUNT, dataList.size()));
                }
            } else {
                rowBean.addAll(dataList.subList(x * ROWCOUNT, x * ROWCOUNT + ROWCOUNT));
            }

            HeartCheckDetailBean detailBean = new HeartCheckDetailBean();
            detailBean.setDataList(rowBean);
            detailBeanList.add(detailBean);
        }

        // No view is touched on this thread. The rows travel in msg.obj to mHandler, which applies
        // them in handleMessage.
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_UI;
        msg.obj = detailBeanList;
        mHandler.sendMessage(msg);

    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.ecg_detail);
        adapterUI2 = new HeartCheckDetailAdapterUI2(detailBeans);
        rv_detail.setLayoutManager(new LinearLayoutManager(this));
        rv_detail.setAdapter(adapterUI2);
        // Shows 25 and 10 when no speed or gain has been stored under USER.
        int speed = (int) SharedPreUtil.getParam(this, "USER", "ECG_SPEED", 25);
        int gain = (int) SharedPreUtil.getParam(this, "USER", "ECG_GAIN", 10);
        tv_speed.setText(speed + "");
        tv_increase.setText(gain + "");
        if (ecg != null && !TextUtils.isEmpty(ecg.getBinTime())) {
            // format of a Long treats it as epoch milliseconds. parseLong throws on any
            // non-numeric binTime, and that exception is not caught here.
            String time = sdfYYYYMMdd.format(Long.parseLong(ecg.getBinTime()));
            tv_time.setText(time);
        }
        showHeightAndWeight();
        tv_heart.setText(Utils.getHeart(ecg));
        tv_height_name.setSelected(true);
        tv_weight_name.setSelected(true);
        tv_heart_name.setSelected(true);
        tv_speed_name.setSelected(true);
        tv_increase_name.setSelected(true);
        tv_time_name.setSelected(true);
    }

    HandlerMain<HeartCheckDetailActivityUI2> mHandler = new HandlerMain<HeartCheckDetailActivityUI2>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_UI) {
                //数据更新，设置数据
                detailBeans = (List<HeartCheckDetailBean>) msg.obj;
                if (detailBeans == null) detailBeans = new ArrayList<>();
                adapterUI2.setDatas(detailBeans);
                adapterUI2.notifyDataSetChanged();
            }
        }
    };

    private void initEvent() {

    }

    /**
     * With sticky delivery, EventBus hands over the most recently posted Ecg when this subscriber
     * registers, on the main thread. The value is only stored here, not rendered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEcgDataEvent(Ecg ecg) {
        this.ecg = ecg;
    }

    private void showHeightAndWeight() {
        // A failure in this block, such as a stored value of the wrong type for the float casts,
        // is printed. Any label not yet written keeps its layout text.
        try {
            // Any stored METRIC value other than exactly "NO", including no value at all, selects
            // metric units.
            boolean metric = !"NO".equals(SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "METRIC"));
            SelectHeightPopupWindow.checkAndSetDefaultHeight();
            SelectWeightPopupWindow.checkAndSetDefaultWeight();
            if (metric) {//标准制
                tv_height.setText(String.format(Locale.ENGLISH, "%s cm", SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "HEIGHT")));
                tv_weight.setText(String.format(Locale.ENGLISH, "%s kg", SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WEIGHT")));
            } else {
                tv_height_name.setText(getResources().getString(R.string.my_height_in));
                tv_weight_name.setText(getResources().getString(R.string.weight_in));
                // Imperial height is kept in decimal feet and rounded to one decimal first. The
                // default 5.2 shows as 5 foot and Math.round(0.2 * 12) = 2 inch.
                float h_imperial = (float) SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "HEIGHT_IMPERIAL", 5.2f);
                h_imperial = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", h_imperial));
                tv_height.setText(String.format(Locale.ENGLISH, "%d %s %d %s", (int) h_imperial, getString(R.string.imperial_foot), Math.round((h_imperial - (int) h_imperial) * 12), getString(R.string.imperial_inch)));
                float w_imperial = (float) SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "WEIGHT_IMPERIAL", 132.3f);
                // The weight is rounded to a whole pound, so the default 132.3 shows as 132 lbs.
                tv_weight.setText(String.format(Locale.ENGLISH, "%d lbs", Math.round(w_imperial)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.ll_left})
    public void onClick(View view) {
        // Taps that ButtonUtils reports as a fast double click are ignored.
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
        }

    }
}
