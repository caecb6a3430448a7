/*
 * Shows the reminder settings screen for the menstrual and pregnancy periods. onCreate sets the
 * layout, lets ButterKnife inject the annotated title-bar views and wire the click handler, then
 * reveals the title-bar parts this screen uses. onClick dispatches on the clicked view's id: the
 * left bar closes the screen, the period-start row opens a three-column day/hour/minute options
 * picker, and the period-end row opens an hour/minute time picker. Both pickers are built fresh on
 * every tap and attach to the window's content view rather than opening as a dialog.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 生理期 经期 怀孕期 提醒 设置
public class MenstrualRemindSettingActivity extends BaseActivity {

    /**
     * Title-bar views injected by ButterKnife.bind in onCreate; they stay null until that call, so
     * nothing may touch them earlier.
     */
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

    /**
     * Order matters here: the layout must be set before ButterKnife.bind searches it for ids, and
     * bind must come before initView, which dereferences the injected fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_menstrual_remind_setting);

        ButterKnife.bind(this);
        initView();
        initEvent();
    }

    /**
     * Shows only the back icon, the middle title area and the divider; tvRight, ivRight and
     * llRight are bound but keep whatever visibility the layout gives them.
     */
    private void initView() {
        ivLeft.setVisibility(View.VISIBLE);
        llMiddle.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.menstrual_remind_setting));
    }

    private void initEvent() {
    }

    /**
     * One handler serves all listed ids, and ButterKnife attaches it to each with a debouncing
     * listener. A new case added to the switch must also be added to this id list, or it is never
     * reached.
     */
    @OnClick({R.id.ll_left, R.id.ll_period_start_select, R.id.ll_period_end_select,
            R.id.ll_pregnant_start_select, R.id.ll_pregnant_end_select})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
            case R.id.ll_period_start_select:
                showPeriodStartSelect();
                break;
            case R.id.ll_period_end_select:
                showPeriodEndSelect();
                break;
            case R.id.ll_pregnant_start_select:
                break;
            case R.id.ll_pregnant_end_select:
                break;
        }
    }

    private void showPeriodEndSelect() {
        // The setType flags select wheels in the order year, month, day, hour, minute, second, so
        // only the hour and minute wheels appear.
        TimePickerView pvTime =
                new TimePickerBuilder(this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        Log.i("pvTime", "onTimeSelect");
                    }
                })
                        .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                            @Override
                            public void onTimeSelectChanged(Date date) {
                                Log.i("pvTime", "onTimeSelectChanged");
                            }
                        })
                        .setType(new boolean[]{false, false, false, true, true, false})
                        .isDialog(false) //默认设置false ，内部实现将DecorView 作为它的父控件
                        .setDecorView(((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)))
                        .addOnCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("pvTime", "onCancelClickListener");
                            }
                        })
                        .setLineSpacingMultiplier(2.0f)
                        .build();
        // Because isDialog is false and the decor view is android.R.id.content, the picker is
        // drawn inside this activity's content area.
        pvTime.show();
    }

    /**
     * The first column offers two day choices, and the next two columns offer every hour 00 to 23
     * and every minute 00 to 59.
     */
    private void showPeriodStartSelect() {
        final List<String> dayOptionsItems = new ArrayList<>();
        dayOptionsItems.add(getString(R.string.advance_one_day));
        dayOptionsItems.add(getString(R.string.current_day));

        final List<String> hourOptionsItems = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // %02d zero-pads, so each label matches its index: i = 7 gives "07", i = 13 gives
            // "13".
            hourOptionsItems.add(String.format("%02d", i));
        }

        final List<String> minOptionsItems = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minOptionsItems.add(String.format("%02d", i));
        }

        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int option2, int options3) {

            }
        }).setLabels("", getString(R.string.hour_unit_text), getString(R.string.minute_unit_text)).setDecorView(((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content))).build();
        // setNPicker makes the three columns independent of one another; the labels set above put
        // nothing beside the day column and the hour and minute units beside the other two.
        pvOptions.setNPicker(dayOptionsItems, hourOptionsItems, minOptionsItems);
        // These are indexes into the three lists: day 0 is the first day option, hour 7 is "07"
        // and minute 0 is "00", so the picker opens at 07:00 on the first day choice.
        pvOptions.setSelectOptions(0, 7, 0);
        pvOptions.show();
    }

}
