/*
 * Shows a list of manually measured heart-rate records under a themed title bar whose back area
 * closes the screen. onCreate inflates the layout, makes sure a record list exists, binds that
 * list to the ListView through HeartManualMeasureDetailAdapter, then applies theme colours and
 * wires the back click. A sticky main-thread EventBus event carrying a HeartManualListBean
 * supplies its manualList as the record list.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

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
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HeartManualMeasureDetailActivity extends BaseActivity {
    View titleLayout;
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;

    ListView lvManualDetail;
    HeartManualMeasureDetailAdapter adapter;
    List<HearData> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_heart_manual_measure_detail);
        initData();
        initView();
        initEvent();
    }

    /**
     * Keeps a list that is already set and otherwise creates an empty one, so the adapter built in
     * initView never receives null.
     */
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

        // The adapter is handed whatever list object datas holds at this moment.
        adapter = new HeartManualMeasureDetailAdapter(this, datas);
        lvManualDetail.setAdapter(adapter);

        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getResources().getString(R.string.manual_measure_record));

        // Positions in this attribute array match the indices read below: 0 title background, 1
        // navigation bar, 2 title text, 3 back icon.
        TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.style_heart_rate_detail_title_bg_color,
                R.attr.style_default_navigation_bar_color,
                R.attr.style_heart_rate_detail_title_text_color,
                R.attr.style_heart_rate_detail_title_return_back

        });
        if (typedArray != null) {
            // White is the fallback for each colour the current theme does not define.
            int bgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            titleLayout.setBackgroundColor(bgColor);

            int navigationColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
            // ImmersionBar adjusts the title layout for the status bar and sets the navigation bar
            // colour from the theme.
            ImmersionBar.with(this)
                    .titleBar(titleLayout)
                    .navigationBarColorInt(navigationColor)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();

            int textColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(textColor);

            // A theme without this attribute yields 0 here.
            int drawableId = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(drawableId);
            // All four values are read before the array is recycled, since a recycled TypedArray
            // must not be used again.
            typedArray.recycle();
        }
    }

    private void initEvent() {
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Being sticky, the most recently posted HeartManualListBean is delivered on the main thread
     * to this subscriber. A null manualList becomes an empty list, and a null event leaves datas
     * unchanged.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(HeartManualListBean data) {
        if (data != null) {
            datas = data.manualList;
            if (datas == null) {
                datas = new ArrayList<>();
            }
        }
    }


    /**
     * Returns false to the base activity's status-bar hook; the bar around the title is set up
     * through ImmersionBar in initView.
     */
    @Override
    protected boolean isSetStatusBar() {
        return false;
    }


}
