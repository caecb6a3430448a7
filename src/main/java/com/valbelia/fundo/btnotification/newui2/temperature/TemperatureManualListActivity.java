/*
 * Lists manually measured temperatures in a ListView under a themed title bar with a back button.
 * onCreate sets the layout, makes sure datas is a list, and builds a
 * TemperatureManualMeasureDetailListAdapter over it. It then styles the title bar and attaches the
 * back handler. A sticky TemperatureManualListBean event, delivered on the main thread, replaces
 * the datas field with the bean's manualList.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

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
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemperatureManualListActivity extends BaseActivity {

    TextView tvLeft, tvRight, tvTitle;
    ImageView ivLeft, ivRight;
    LinearLayout llLeft, llRight, llMiddle;
    View titleLayout;

    ListView lvManualDetail;
    TemperatureManualMeasureDetailListAdapter adapter;
    /**
     * Set to a non-null list by initData, and the event handler also substitutes an empty list for
     * null.
     */
    List<Temperature> datas;

    /**
     * Returns false because the status bar spacing is done through ImmersionBar in initView.
     */
    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView looks up views in it.
        setContentView(R.layout.ui2_temperature_manual_measure_detail);
        // initData runs before initView so that the adapter is constructed with a non-null list.
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        if (datas == null) {
            datas = new ArrayList<>();
        }
    }

    private void initView() {
        titleLayout = findViewById(R.id.title_layout);
        tvLeft = titleLayout.findViewById(R.id.tv_left);
        tvRight = titleLayout.findViewById(R.id.tv_right);
        tvTitle = titleLayout.findViewById(R.id.tv_title);
        ivLeft = titleLayout.findViewById(R.id.iv_left);
        ivRight = titleLayout.findViewById(R.id.iv_right);
        llLeft = titleLayout.findViewById(R.id.ll_left);
        llRight = titleLayout.findViewById(R.id.ll_right);
        llMiddle = titleLayout.findViewById(R.id.ll_middle);

        lvManualDetail = findViewById(R.id.lv_manual_detail);
        adapter = new TemperatureManualMeasureDetailListAdapter(this, datas);
        lvManualDetail.setAdapter(adapter);

        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getResources().getString(R.string.manual_measure_record));

        // Reuses the temperature detail theme attributes. Getter indices follow this array's
        // order, and white is the fallback color.
        TypedArray typedArray = this.obtainStyledAttributes(new int[]{
                R.attr.style_temperature_detail_title_bg_color, R.attr.style_default_navigation_bar_color, R.attr.style_temperature_detail_title_text_color,
                R.attr.style_temperature_detail_title_return_back,
        });
        // Without a TypedArray, the title keeps its layout colors and the ImmersionBar setup is
        // skipped.
        if (typedArray == null) {
            return;
        }

        int titleBackgroundColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
        titleLayout.setBackgroundColor(titleBackgroundColor);
        int navigationColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
        // ImmersionBar keeps titleLayout clear of the status bar and applies the navigation bar
        // color.
        ImmersionBar.with(this)
                .titleBar(titleLayout)
                .navigationBarColorInt(navigationColor)
                .autoNavigationBarDarkModeEnable(true)
                .init();
        int titleTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
        tvTitle.setTextColor(titleTextColor);
        int titleReturnBack = typedArray.getResourceId(3, 0);
        ivLeft.setImageResource(titleReturnBack);
        typedArray.recycle();
    }

    private void initEvent() {
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Because it is sticky, this also receives the most recent bean posted before the subscriber
     * was registered. A null bean leaves datas untouched, and a null manualList becomes an empty
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onServiceEventMainThread(TemperatureManualListBean bean) {
        if (bean != null) {
            datas = bean.manualList;
            if (datas == null) {
                datas = new ArrayList<>();
            }
        }
    }
}
