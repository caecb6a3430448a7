/*
 * Shows a list of body temperature records through TemperatureAdapterUI2 under a themed title bar.
 * onCreate sets the layout and binds the views. initView starts the adapter empty and colours the
 * title from the theme. The rows arrive only in onResume, which reruns a greenDAO query for
 * today's records of the saved device and replaces the adapter's list. The query runs on the
 * calling thread, so each return to the screen reads the database on the main thread.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.gyf.immersionbar.ImmersionBar;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.TemperatureDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Body temperature check from the device page: today's automatic readings of the bound watch,
 * newest first, reloaded each time the screen comes to the front.
 */
public class TemperatureActivityUI2 extends BaseActivity {

    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;
    View titleDivider;
    RecyclerView rv_temperature;

    TemperatureAdapterUI2 mAdapter;

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_temperature);
        // Runs after setContentView so the views exist in the layout being bound, and before
        // initView, which uses them.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.body_temperature);

        // Starts empty so the list can be laid out before any query has run; onResume supplies the
        // rows.
        mAdapter = new TemperatureAdapterUI2(new ArrayList<Temperature>());
        rv_temperature.setLayoutManager(new LinearLayoutManager(this));
        rv_temperature.setAdapter(mAdapter);

        // The four attributes are read back by index in this order: 0 title background, 1
        // navigation bar colour, 2 title text colour, 3 back icon. Each getter falls back to white
        // or to the default back icon when the theme lacks that attribute.
        TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.style_temperature_detail_title_bg_color, R.attr.style_default_navigation_bar_color,
                R.attr.style_temperature_detail_title_text_color, R.attr.style_temperature_detail_title_return_back});
        if (typedArray != null) {
            View titleLayout = findViewById(R.id.ll_title_layout);
            titleLayout.setBackgroundColor(typedArray.getColor(0, Color.parseColor("#ffffff")));
            // ImmersionBar fits the title layout under the status bar and sets the navigation bar
            // colour, switching its icons to dark when that colour is light.
            ImmersionBar.with(this)
                    .titleBar(titleLayout)
                    .navigationBarColorInt(typedArray.getColor(1, Color.parseColor("#ffffff")))
                    .autoNavigationBarDarkModeEnable(true)
                    .init();
            tvTitle.setTextColor(typedArray.getColor(2, Color.parseColor("#ffffff")));
            ivLeft.setImageResource(typedArray.getResourceId(3, R.drawable.title_return_back_icon));
            // Returns the TypedArray to the system; it must not be read after this line.
            typedArray.recycle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh copy on every resume, so readings saved while the screen was away appear.
        // notifyDataSetChanged redraws every row, since no item-level change is computed.
        mAdapter.setDatas(new CopyOnWriteArrayList<>(queryToday()));
        mAdapter.notifyDataSetChanged();
    }

    private List<Temperature> queryToday() {
        // The Date column is matched as text, so this pattern must equal the one the records are
        // stored with.
        String today = Utils.setSimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Keeps rows with the saved device address, today's date, a non-null body temperature and
        // measure mode 0, newest Time first. An empty result leaves the list empty.
        return DBHelper.getInstance(BTNotificationApplication.getInstance()).getTemperatureDao().queryBuilder()
                .where(TemperatureDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                .where(TemperatureDao.Properties.Date.eq(today))
                .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                .where(TemperatureDao.Properties.MeasureMode.eq(0))
                .orderDesc(TemperatureDao.Properties.Time)
                .list();
    }

    /**
     * Only the left title area is handled; any other view is ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.ll_left) {
            finish();
        }
    }
}
