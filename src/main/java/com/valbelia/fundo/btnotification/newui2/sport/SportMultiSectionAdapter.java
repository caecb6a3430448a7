/*
 * Fills a sectioned sports-history detail list in which each section has a header row and content
 * rows of one of eight item types. convertHead draws each header's icon and title by using the
 * item type as an index into two parallel resource arrays, and adds average and maximum heart rate
 * for the heart-curve type. convert reads a SectionContentEntity from each row and, by type, fills
 * a title/value/unit row, a line chart, a zone distribution view with its grid, or a pace list.
 * For the heart curve, showHeartChartView styles the chart through setHeartChart, sizes both axes,
 * then hands the points to setHeartChartData.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.valbelia.bluetooth.utils.Log;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.sport.SportHeartDistributeAdapter;
import com.valbelia.fundo.btnotification.newui.sport.SportSpeedAdapter;
import com.valbelia.fundo.btnotification.newui2.sport.entity.SectionContentEntity;
import com.valbelia.fundo.view.HeartRateDistributeView;
import com.valbelia.fundo.view.NoScrollGridView;
import com.valbelia.fundo.view.NoScrollListView;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.List;

/**
 * The item type of each entity picks its row layout and, for headers, its position in
 * HEADER_TYPE_IMAGE and HEADER_TYPE_TITLE.
 */
public class SportMultiSectionAdapter extends BaseSectionMultiItemQuickAdapter<SectionMultiEntity, BaseViewHolder> {

    /**
     * Item type ids double as array indexes, so they must stay 0 to 7, in the same order as both
     * header arrays.
     */
    public static final int TYPE_STEP = 0;
    public static final int TYPE_PACE = 1;
    public static final int TYPE_HEART = 2;
    public static final int TYPE_ALTITUDE = 3;
    public static final int TYPE_SWIM = 4;
    public static final int TYPE_HEART_CURVE = 5;
    public static final int TYPE_HEART_DISTRIBUTE = 6;
    public static final int TYPE_PACE_TABLE = 7;

    /**
     * Header icons indexed by item type: entry n belongs to type constant n.
     */
    private static final int[] HEADER_TYPE_IMAGE = {
            R.drawable.history_icon_steps,
            R.drawable.history_icon_speed,
            R.drawable.history_icon_hr,
            R.drawable.history_icon_asl,
            R.drawable.history_icon_swim,
            R.drawable.history_icon_hr_curve,
            R.drawable.history_icon_hr_divide,
            R.drawable.history_icon_speedometer,
    };
    /**
     * Header title strings, indexed the same way as HEADER_TYPE_IMAGE; both arrays need eight
     * entries to cover every type.
     */
    private static final int[] HEADER_TYPE_TITLE = {
            R.string.the_pace_text,
            R.string.detailed_speed,
            R.string.heart_rate,
            R.string.altitude_text,
            R.string.sportshistory_youyong,
            R.string.Heart_rate_curve,
            R.string.heart_rate_distribute,
            R.string.speed_chat,
    };

    /**
     * layoutResId goes to the base class as the section header layout, and each addItemType call
     * maps a content type to its row layout; the five single-value types share one common layout.
     */
    public SportMultiSectionAdapter(int layoutResId, List<SectionMultiEntity> data) {
        super(layoutResId, data);
        addItemType(TYPE_STEP, R.layout.ui2_layout_sport_detail_item_common);
        addItemType(TYPE_PACE, R.layout.ui2_layout_sport_detail_item_common);
        addItemType(TYPE_HEART, R.layout.ui2_layout_sport_detail_item_common);
        addItemType(TYPE_ALTITUDE, R.layout.ui2_layout_sport_detail_item_common);
        addItemType(TYPE_SWIM, R.layout.ui2_layout_sport_detail_item_common);
        addItemType(TYPE_HEART_CURVE, R.layout.ui2_layout_sport_detail_item_heart_curve);
        addItemType(TYPE_HEART_DISTRIBUTE, R.layout.ui2_layout_sport_detail_item_heart_distribute);
        addItemType(TYPE_PACE_TABLE, R.layout.ui2_layout_sport_detail_item_pace_table);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, SectionMultiEntity item) {
        ImageView ivHeaderType = helper.getView(R.id.iv_header_type);
        TextView tvHeaderType = helper.getView(R.id.tv_header_type);
        // An item type outside 0 to 7 would throw ArrayIndexOutOfBoundsException here.
        ivHeaderType.setImageResource(HEADER_TYPE_IMAGE[item.getItemType()]);
        tvHeaderType.setText(HEADER_TYPE_TITLE[item.getItemType()]);

        // Only the heart-curve header carries extra content.
        if (item.getItemType() == TYPE_HEART_CURVE) {
            ViewStub vs = helper.getView(R.id.vs_other);
            // Once inflated, a ViewStub is replaced in its parent and its getParent returns null,
            // so this block runs only the first time a given header view is bound; later binds of
            // that recycled view keep the text set then.
            if (vs != null && vs.getParent() != null) {
                vs.setLayoutResource(R.layout.ui2_layout_sport_detail_item_header_heart_append);
                View inflated = vs.inflate();
                LinearLayout llAvg = inflated.findViewById(R.id.ll_avg_heart_rate);
                LinearLayout llMax = inflated.findViewById(R.id.ll_max_heart_rate);
                TextView tvAvg = inflated.findViewById(R.id.tv_avg_heart_rate);
                TextView tvMax = inflated.findViewById(R.id.tv_max_heart_rate);

                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                // Both blocks start hidden and are shown only for a positive value, so a zero
                // average or maximum leaves that label out; for example avgHeart 0 and maxHeart
                // 152 shows only the maximum.
                llAvg.setVisibility(View.GONE);
                llMax.setVisibility(View.GONE);
                if (contentEntity != null) {
                    tvAvg.setText(String.valueOf(contentEntity.avgHeart));
                    tvMax.setText(String.valueOf(contentEntity.maxHeart));

                    if (contentEntity.avgHeart > 0) {
                        llAvg.setVisibility(View.VISIBLE);
                    }
                    if (contentEntity.maxHeart > 0) {
                        llMax.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

    }

    @Override
    protected void convert(BaseViewHolder helper, SectionMultiEntity item) {
        // Types 0 to 4 copy three prepared strings from the entity; with a null entity the row
        // keeps whatever text the recycled view already held.
        switch (item.getItemType()) {
            case TYPE_STEP: {
                TextView tvItemTitle = helper.getView(R.id.tv_item_title);
                TextView tvItemValue = helper.getView(R.id.tv_item_value);
                TextView tvItemValueUnit = helper.getView(R.id.tv_item_value_unit);

                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    tvItemTitle.setText(contentEntity.stepTitle);// 步数
                    tvItemValue.setText(contentEntity.stepValue);
                    tvItemValueUnit.setText(contentEntity.stepValueUnit);
                }
                break;
            }
            case TYPE_PACE: {
                TextView tvItemTitle = helper.getView(R.id.tv_item_title);
                TextView tvItemValue = helper.getView(R.id.tv_item_value);
                TextView tvItemValueUnit = helper.getView(R.id.tv_item_value_unit);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    tvItemTitle.setText(contentEntity.paceTitle);
                    tvItemValue.setText(contentEntity.paceValue);
                    tvItemValueUnit.setText(contentEntity.paceValueUnit);
                }
                break;
            }
            case TYPE_HEART: {
                TextView tvItemTitle = helper.getView(R.id.tv_item_title);
                TextView tvItemValue = helper.getView(R.id.tv_item_value);
                TextView tvItemValueUnit = helper.getView(R.id.tv_item_value_unit);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    tvItemTitle.setText(contentEntity.heartTitle);
                    tvItemValue.setText(contentEntity.heartValue);
                    tvItemValueUnit.setText(contentEntity.heartValueUnit);
                }
                break;
            }
            case TYPE_ALTITUDE: {
                TextView tvItemTitle = helper.getView(R.id.tv_item_title);
                TextView tvItemValue = helper.getView(R.id.tv_item_value);
                TextView tvItemValueUnit = helper.getView(R.id.tv_item_value_unit);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    tvItemTitle.setText(contentEntity.altitudeTitle);
                    tvItemValue.setText(contentEntity.altitudeValue);
                    tvItemValueUnit.setText(contentEntity.altitudeValueUnit);
                }
                break;
            }
            case TYPE_SWIM: {
                TextView tvItemTitle = helper.getView(R.id.tv_item_title);
                TextView tvItemValue = helper.getView(R.id.tv_item_value);
                TextView tvItemValueUnit = helper.getView(R.id.tv_item_value_unit);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    tvItemTitle.setText(contentEntity.swimTitle);
                    tvItemValue.setText(contentEntity.swimValue);
                    tvItemValueUnit.setText(contentEntity.swimValueUnit);
                }
                break;
            }
            case TYPE_HEART_CURVE: {
                LineChart chart = helper.getView(R.id.chart_heart);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    // heartRateXAxisMaxToShow sizes the x axis, maxHeart sizes the y axis,
                    // heartDataSets is the list the chart's sets are kept in, and
                    // showNormalHeartData holds the points.
                    showHeartChartView(chart, contentEntity.heartRateXAxisMaxToShow, contentEntity.maxHeart, contentEntity.heartDataSets, contentEntity.showNormalHeartData);
                }
                break;
            }
            case TYPE_HEART_DISTRIBUTE: {
                HeartRateDistributeView viewHeart = helper.getView(R.id.heart_rate_distribute_view);
                NoScrollGridView gvDistribute = helper.getView(R.id.gv_distribute);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    // The five zone durations go in a fixed order, from warm-up through limit, and
                    // the distribute view reads them by position.
                    viewHeart.setValue(new int[]{contentEntity.warmUpTime, contentEntity.fatBurningTime, contentEntity.aerobicTime, contentEntity.anaerobicTime, contentEntity.limitTime});
                    // A new adapter is created on every bind, so the grid always shows the current
                    // entity's beans.
                    gvDistribute.setAdapter(new SportHeartDistributeAdapter(mContext, contentEntity.distributeBeans));
                }
                break;
            }
            case TYPE_PACE_TABLE: {
                TextView tvUnit = helper.getView(R.id.tv_peisu_unit);
                NoScrollListView lvPace = helper.getView(R.id.lv_pace);
                SectionContentEntity contentEntity = (SectionContentEntity) item.t;
                if (contentEntity != null) {
                    // maxPace and minPace go to the list adapter together with the rows.
                    lvPace.setAdapter(new SportSpeedAdapter(mContext, contentEntity.paceList, contentEntity.maxPace, contentEntity.minPace));
                    // The unit label follows the stored METRIC preference; only the exact string
                    // "YES", which is also the default when nothing is stored, selects kilometers,
                    // and any other value selects miles.
                    if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                        tvUnit.setText(mContext.getResources().getString(R.string.kilometer));
                    } else {
                        tvUnit.setText(mContext.getResources().getString(R.string.unit_mi));
                    }
                }
                break;
            }
        }
    }

    /**
     * setting chart style
     *
     * @param chart
     */
    private void setHeartChart(LineChart chart) {
        // Turns off touch, drag, scaling, the description, the legend and the right axis, so the
        // chart is display-only; because this runs on every bind it also resets the x axis to
        // 0..15 with 16 labels, which showHeartChartView then overrides.
        chart.setNoDataText("");
        chart.setNoDataTextColor(mContext.getResources().getColor(R.color.device_status_text_color));
        chart.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setMaxHighlightDistance(300);


        XAxis x = chart.getXAxis();
        x.setLabelCount(16);
        x.setAxisMinimum(0);
        x.setAxisMaximum(15);
        x.setTextColor(mContext.getResources().getColor(R.color.home_table_text_color));
        x.setAxisLineColor(mContext.getResources().getColor(R.color.sub_text_color));
        x.setDrawAxisLine(true);
        x.setDrawGridLines(false);
        x.setDrawLabels(true);
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // X values are treated as minutes and labelled in whole hours: a tick gets a label
                // only on an exact multiple of 60, and its text is minutes / 60, so 180 shows "3"
                // and 150 shows nothing.
                int minutes = Math.round(value);
                // hours reads the axis maximum when a label is formatted, so it reflects the range
                // set by showHeartChartView rather than the 15 set above.
                int hours = (int) (x.getAxisMaximum() / 60);
                String temVal = "";
                // With more than 16 labels and an axis maximum of 1020 or more (over 16 hours),
                // only even hours are labelled; for example a maximum of 1200 gives hours 20, so
                // 120 shows "2" while 60 is blank.
                if (x.getLabelCount() > 16) {
                    if (hours > 16) {
                        if (minutes % 120 == 0) {
                            temVal = String.valueOf(minutes / 60);
                        }
                    } else {
                        if (minutes % 60 == 0) {
                            temVal = String.valueOf(minutes / 60);
                        }
                    }
                } else {
                    if (minutes % 60 == 0) {
                        temVal = String.valueOf(minutes / 60);
                    }
                }
                Log.v("HeartReport", "x value=" + value + ", label=" + temVal);
                return temVal;
            }
        });


        // A label count of 6 that is not forced lets the library choose tick positions near six
        // labels.
        YAxis y = chart.getAxisLeft();
        y.setLabelCount(6, false);
        y.setTextColor(mContext.getResources().getColor(R.color.home_table_text_color));
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        y.setAxisLineColor(mContext.getResources().getColor(R.color.sub_text_color));
        y.setGridColor(mContext.getResources().getColor(R.color.home_table_text_color));
        y.setDrawGridLines(true);
        y.setDrawAxisLine(false);
        // The axis starts below zero so the curve sits above the bottom edge; the formatter below
        // hides every tick at or below zero.
        y.setAxisMinimum(-20);
        y.setAxisMaximum(60);
        y.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Log.d("HeartReport", "value=" + value);
                if (value <= 0) {
                    return "";
                }

                int v = Math.round(value);
                String str = "";
                // With more than four labels only multiples of 20 are printed: a tick at 40 reads
                // "40" and one at 30 is blank; with four or fewer labels every tick is printed,
                // rounded.
                if (y.getLabelCount() > 4) {
                    if (v % 20 == 0) {
                        str = String.valueOf(v);
                    }
                } else {
                    str = String.valueOf(v);
                }
                return str;
            }
        });

        YAxis yRight = chart.getAxisRight();
        yRight.setEnabled(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Reuses the existing sets when the chart already holds data and dataSets has at least count
     * entries; otherwise it builds count new sets, appends them to dataSets and installs a new
     * LineData. dataSets is the caller's list, so sets created here stay in it for later binds.
     */
    private void setHeartChartData(LineChart chartHeart, List<ILineDataSet> dataSets, List<Entry> values, int count) {
        if (chartHeart.getData() != null && dataSets.size() >= count) {// set data
            for (int i = 0; i < count; i++) {
                LineDataSet set = (LineDataSet) dataSets.get((i));
                if (set != null) {
                    // Only the first set receives the new points.
                    if (i == 0) {
                        set.setValues(values);
                    }

                    // A line needs two points, so with zero or one value circles are switched on
                    // to keep a single point visible.
                    set.setDrawCircles(false);
                    if (set.getValues() != null && set.getValues().size() <= 1) {
                        set.setDrawCircles(true);
                    }
                }
            }

            // The first call recomputes the data's bounds and the second lets the chart recompute
            // its axes from them.
            chartHeart.getData().notifyDataChanged();
            chartHeart.notifyDataSetChanged();
        } else {// create data
            // create a dataset and give it a type
            for (int i = 0; i < count; i++) {
                LineDataSet set1 = null;
                // Only index 0 gets a set built here; the caller in this class passes count 1.
                if (i == 0) {
                    set1 = new LineDataSet(values, "normal heart");
                    set1.setColor(mContext.getResources().getColor(R.color.home_heart_text_color));
                    set1.setCircleColor(mContext.getResources().getColor(R.color.home_heart_text_color));
                }

                // HORIZONTAL_BEZIER draws a smoothed curve between points, and the cubic intensity
                // of 0.2 sets how far it bends.
                set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set1.setCubicIntensity(0.2f);
                set1.setDrawFilled(false);
                set1.setDrawCircles(false);
                if (set1.getValues() != null && set1.getValues().size() <= 1) {
                    set1.setDrawCircles(true);
                }


                set1.setLineWidth(1f);
                set1.setCircleRadius(1f);
                set1.setHighLightColor(Color.rgb(244, 117, 117));
                set1.setFillColor(Color.WHITE);
                set1.setFillAlpha(100);

                // setColors replaces the single line color given above, so segments cycle through
                // the five distribution colors.
                set1.setColors(mContext.getResources().getColor(R.color.distribute_color_1),
                        mContext.getResources().getColor(R.color.distribute_color_2),
                        mContext.getResources().getColor(R.color.distribute_color_3),
                        mContext.getResources().getColor(R.color.distribute_color_4),
                        mContext.getResources().getColor(R.color.distribute_color_5));

                set1.setDrawVerticalHighlightIndicator(false);
                set1.setDrawHorizontalHighlightIndicator(false);
                // The fill line sits at the left axis minimum, -20 as configured, although fill
                // drawing is off for this set.
                set1.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return chartHeart.getAxisLeft().getAxisMinimum();
                    }
                });

                dataSets.add(set1);
            }
            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // Value text is off, so the 9f size only matters if drawing values is turned back on.
            data.setValueTextSize(9f);
            data.setDrawValues(false);

            // set data
            chartHeart.setData(data);
        }
    }

    /**
     * @param chartHeart            图表view
     * @param xAxisLabelCount       x轴刻度数量
     * @param yAxisDataMax          y轴刻度的值
     * @param normalHeartDataSetSet 图表数据集
     * @param normalHeartData       正常心率数据图例值
     */
    private void showHeartChartView(LineChart chartHeart,
                                    int xAxisLabelCount,
                                    int yAxisDataMax,
                                    List<ILineDataSet> normalHeartDataSetSet,
                                    List<Entry> normalHeartData) {

        // Base styling comes first, because setHeartChart resets the x axis to 0..15 and would
        // undo the axis settings below.
        setHeartChart(chartHeart);

        XAxis x = chartHeart.getXAxis();
        // The same number is both label count and axis maximum, so the x range is 0 to
        // xAxisLabelCount and the x formatter's hour count is that number divided by 60.
        x.setLabelCount(xAxisLabelCount);
        x.setAxisMinimum(0);
        x.setAxisMaximum(xAxisLabelCount);

        YAxis y = chartHeart.getAxisLeft();
        // The y axis always starts at -20; its top is 60 for low maxima, otherwise the maximum
        // divided by 20 in floats plus one step, times 20: 150 gives (7.5 + 1) × 20 = 170, and 160
        // gives 180.
        if (yAxisDataMax < 60) {
            y.setAxisMinimum(-20);
            y.setAxisMaximum(60);
        } else {
            y.setAxisMinimum(-20);
            y.setAxisMaximum((yAxisDataMax / 20f + 1) * 20f);
        }

        // A count of 1 means a single data set, the normal heart-rate curve.
        setHeartChartData(chartHeart, normalHeartDataSetSet, normalHeartData, 1);
        // invalidate redraws the chart with the new axes and data.
        chartHeart.invalidate();
    }
}
