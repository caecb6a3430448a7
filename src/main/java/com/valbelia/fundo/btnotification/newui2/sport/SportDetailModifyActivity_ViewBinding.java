/*
 * Binds the views of a SportDetailModifyActivity (title bar, summary figures, pace and heart-rate
 * sections) by finding each id in a source view and assigning it to the matching activity field.
 * The ll_left container is the only view that also gets a click listener, which forwards taps to
 * the activity's onClick. unbind reverses all of this: it nulls every field and detaches that
 * listener. It may run only once, after which this object holds no reference to the activity.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.HeartRateDistributeView;
import com.valbelia.fundo.view.NoScrollGridView;
import com.valbelia.fundo.view.NoScrollListView;

public class SportDetailModifyActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the bindings as already released.
     */
    private SportDetailModifyActivity target;

    /**
     * The ll_left view as found in the source view, kept so unbind can remove the click listener
     * set on it.
     */
    private View llLeftView;

    public SportDetailModifyActivity_ViewBinding(SportDetailModifyActivity target) {
        // The decor view contains the whole window, so every id below must exist in the content
        // set on the activity before this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    public SportDetailModifyActivity_ViewBinding(SportDetailModifyActivity target, View source) {
        this.target = target;

        // Each findRequiredViewAsType call throws when the id is missing or the view has another
        // type, naming the quoted field in the message, so a layout change that drops one of these
        // ids fails here rather than later.
        target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        View view;
        // ll_left is found once as a plain View, so the same instance is both cast into the field
        // and given the listener; its description names the method as well for the error message.
        view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
        target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
        llLeftView = view;
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double
        // tap on the back area reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The listener holds target, so it keeps a reference to the activity until unbind
                // removes it.
                target.onClick(p0);
            }
        });
        target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
        target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
        // Bound as a plain View, since no type is checked for the divider.
        target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
        // The field holds the ViewStub itself; once the stub is inflated it is removed from the
        // layout, and the field then points at a view no longer in the hierarchy.
        target.vs_map_container = Utils.findRequiredViewAsType(source, R.id.vs_map_container, "field 'vs_map_container'", ViewStub.class);
        // Summary figures: sport type, distance, step count, time and calories, each with its name
        // and unit label where the layout has one.
        target.tvSportType = Utils.findRequiredViewAsType(source, R.id.tv_sport_type, "field 'tvSportType'", TextView.class);
        target.tvSportDistanceNum = Utils.findRequiredViewAsType(source, R.id.tv_sport_distance_num, "field 'tvSportDistanceNum'", TextView.class);
        target.tvSportDistanceUnit = Utils.findRequiredViewAsType(source, R.id.tv_sport_distance_unit, "field 'tvSportDistanceUnit'", TextView.class);
        // Fastest, average and slowest pace values; their unit labels are bound further down.
        target.tvPaceFast = Utils.findRequiredViewAsType(source, R.id.tv_pace_fast, "field 'tvPaceFast'", TextView.class);
        target.tvPaceAvg = Utils.findRequiredViewAsType(source, R.id.tv_pace_avg, "field 'tvPaceAvg'", TextView.class);
        target.tvPaceSlow = Utils.findRequiredViewAsType(source, R.id.tv_pace_slow, "field 'tvPaceSlow'", TextView.class);
        target.tvStep = Utils.findRequiredViewAsType(source, R.id.tv_step, "field 'tvStep'", TextView.class);
        target.tv_sport_step_name = Utils.findRequiredViewAsType(source, R.id.tv_sport_step_name, "field 'tv_sport_step_name'", TextView.class);
        target.tv_sport_step_unit = Utils.findRequiredViewAsType(source, R.id.tv_sport_step_unit, "field 'tv_sport_step_unit'", TextView.class);
        target.tvSportTime = Utils.findRequiredViewAsType(source, R.id.tv_sport_time, "field 'tvSportTime'", TextView.class);
        target.tvSportTimeName = Utils.findRequiredViewAsType(source, R.id.tv_sport_time_name, "field 'tvSportTimeName'", TextView.class);
        target.tvSportTimeUnit = Utils.findRequiredViewAsType(source, R.id.tv_sport_time_unit, "field 'tvSportTimeUnit'", TextView.class);
        target.tvSportCalorie = Utils.findRequiredViewAsType(source, R.id.tv_sport_calorie, "field 'tvSportCalorie'", TextView.class);
        target.tvSportCalorieName = Utils.findRequiredViewAsType(source, R.id.tv_sport_calorie_name, "field 'tvSportCalorieName'", TextView.class);
        target.tvPaceFastUnit = Utils.findRequiredViewAsType(source, R.id.tv_pace_fast_unit, "field 'tvPaceFastUnit'", TextView.class);
        target.tvPaceAvgUnit = Utils.findRequiredViewAsType(source, R.id.tv_pace_avg_unit, "field 'tvPaceAvgUnit'", TextView.class);
        target.tvPaceSlowUnit = Utils.findRequiredViewAsType(source, R.id.tv_pace_slow_unit, "field 'tvPaceSlowUnit'", TextView.class);
        target.tvSportCalorieUnit = Utils.findRequiredViewAsType(source, R.id.tv_sport_calorie_unit, "field 'tvSportCalorieUnit'", TextView.class);
        // Containers of the pace row and of its slow, average and fast slots, bound separately
        // from the value texts above.
        target.ll_pace = Utils.findRequiredViewAsType(source, R.id.ll_pace, "field 'll_pace'", LinearLayout.class);
        target.ll_pace_slow = Utils.findRequiredViewAsType(source, R.id.ll_pace_slow, "field 'll_pace_slow'", LinearLayout.class);
        target.ll_pace_avg = Utils.findRequiredViewAsType(source, R.id.ll_pace_avg, "field 'll_pace_avg'", LinearLayout.class);
        target.ll_pace_fast = Utils.findRequiredViewAsType(source, R.id.ll_pace_fast, "field 'll_pace_fast'", LinearLayout.class);
        // The ll_temp_heart_rate row, its min, average and max containers, and their value texts.
        target.ll_temp_heart_rate = Utils.findRequiredViewAsType(source, R.id.ll_temp_heart_rate, "field 'll_temp_heart_rate'", LinearLayout.class);
        target.ll_temp_heart_rate_min = Utils.findRequiredViewAsType(source, R.id.ll_temp_heart_rate_min, "field 'll_temp_heart_rate_min'", LinearLayout.class);
        target.ll_temp_heart_rate_avg = Utils.findRequiredViewAsType(source, R.id.ll_temp_heart_rate_avg, "field 'll_temp_heart_rate_avg'", LinearLayout.class);
        target.ll_temp_heart_rate_max = Utils.findRequiredViewAsType(source, R.id.ll_temp_heart_rate_max, "field 'll_temp_heart_rate_max'", LinearLayout.class);
        target.tv_temp_min_heart_rate = Utils.findRequiredViewAsType(source, R.id.tv_temp_min_heart_rate, "field 'tv_temp_min_heart_rate'", TextView.class);
        target.tv_temp_avg_heart_rate = Utils.findRequiredViewAsType(source, R.id.tv_temp_avg_heart_rate, "field 'tv_temp_avg_heart_rate'", TextView.class);
        target.tv_temp_max_heart_rate = Utils.findRequiredViewAsType(source, R.id.tv_temp_max_heart_rate, "field 'tv_temp_max_heart_rate'", TextView.class);
        // Heart-rate chart section: its title row, the average and maximum texts, the LineChart,
        // and the text shown when there is no heart data.
        target.ll_heart_rate_chart_title = Utils.findRequiredViewAsType(source, R.id.ll_heart_rate_chart_title, "field 'll_heart_rate_chart_title'", LinearLayout.class);
        target.tvAvgHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_avg_heart_rate, "field 'tvAvgHeartRate'", TextView.class);
        target.tvMaxHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_max_heart_rate, "field 'tvMaxHeartRate'", TextView.class);
        target.llHeartRate = Utils.findRequiredViewAsType(source, R.id.ll_heart_rate, "field 'llHeartRate'", LinearLayout.class);
        target.chartHeart = Utils.findRequiredViewAsType(source, R.id.chart_heart, "field 'chartHeart'", LineChart.class);
        target.tvNoHeartData = Utils.findRequiredViewAsType(source, R.id.tv_no_heart_data, "field 'tvNoHeartData'", TextView.class);
        // Heart-rate distribution section: divider, content frame, title, the
        // HeartRateDistributeView and its grid.
        target.divider_heart_rate_distribution = Utils.findRequiredView(source, R.id.divider_heart_rate_distribution, "field 'divider_heart_rate_distribution'");
        target.fl_heart_rate_content = Utils.findRequiredViewAsType(source, R.id.fl_heart_rate_content, "field 'fl_heart_rate_content'", FrameLayout.class);
        target.tv_heart_rate_distribution_title = Utils.findRequiredViewAsType(source, R.id.tv_heart_rate_distribution_title, "field 'tv_heart_rate_distribution_title'", TextView.class);
        target.heartRateDistributeView = Utils.findRequiredViewAsType(source, R.id.heart_rate_distribute_view, "field 'heartRateDistributeView'", HeartRateDistributeView.class);
        // The grid's id is gv_distribute, which does not match the field name.
        target.gvHeartDistribute = Utils.findRequiredViewAsType(source, R.id.gv_distribute, "field 'gvHeartDistribute'", NoScrollGridView.class);
        // Pace list section: the NoScrollListView of pace entries, its no-data text, divider,
        // title, unit label and content frame.
        target.lvPace = Utils.findRequiredViewAsType(source, R.id.lv_pace, "field 'lvPace'", NoScrollListView.class);
        target.tvNoPaceData = Utils.findRequiredViewAsType(source, R.id.tv_no_pace_data, "field 'tvNoPaceData'", TextView.class);
        target.divider_pace = Utils.findRequiredView(source, R.id.divider_pace, "field 'divider_pace'");
        target.tv_pace_title = Utils.findRequiredViewAsType(source, R.id.tv_pace_title, "field 'tv_pace_title'", TextView.class);
        target.tvPeisuUnit = Utils.findRequiredViewAsType(source, R.id.tv_peisu_unit, "field 'tvPeisuUnit'", TextView.class);
        target.fl_pace_content = Utils.findRequiredViewAsType(source, R.id.fl_pace_content, "field 'fl_pace_content'", FrameLayout.class);
        // Outer containers of the step, calorie and time summaries.
        target.ll_step_content = Utils.findRequiredViewAsType(source, R.id.ll_step_content, "field 'll_step_content'", LinearLayout.class);
        target.ll_calorie_content = Utils.findRequiredViewAsType(source, R.id.ll_calorie_content, "field 'll_calorie_content'", LinearLayout.class);
        target.ll_time_content = Utils.findRequiredViewAsType(source, R.id.ll_time_content, "field 'll_time_content'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        // Copied to a local before the field is cleared, so the rest of the method can still reach
        // the activity.
        SportDetailModifyActivity target = this.target;
        // A second call throws IllegalStateException because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field assigned in the constructor is nulled here, so a field added there must also
        // be cleared here, or the activity keeps a reference to that view after unbinding.
        target.tvLeft = null;
        target.tvRight = null;
        target.tvTitle = null;
        target.ivLeft = null;
        target.ivRight = null;
        target.llLeft = null;
        target.llRight = null;
        target.llMiddle = null;
        target.titleDivider = null;
        target.vs_map_container = null;
        target.tvSportType = null;
        target.tvSportDistanceNum = null;
        target.tvSportDistanceUnit = null;
        target.tvPaceFast = null;
        target.tvPaceAvg = null;
        target.tvPaceSlow = null;
        target.tvStep = null;
        target.tv_sport_step_name = null;
        target.tv_sport_step_unit = null;
        target.tvSportTime = null;
        target.tvSportTimeName = null;
        target.tvSportTimeUnit = null;
        target.tvSportCalorie = null;
        target.tvSportCalorieName = null;
        target.tvPaceFastUnit = null;
        target.tvPaceAvgUnit = null;
        target.tvPaceSlowUnit = null;
        target.tvSportCalorieUnit = null;
        target.ll_pace = null;
        target.ll_pace_slow = null;
        target.ll_pace_avg = null;
        target.ll_pace_fast = null;
        target.ll_temp_heart_rate = null;
        target.ll_temp_heart_rate_min = null;
        target.ll_temp_heart_rate_avg = null;
        target.ll_temp_heart_rate_max = null;
        target.tv_temp_min_heart_rate = null;
        target.tv_temp_avg_heart_rate = null;
        target.tv_temp_max_heart_rate = null;
        target.ll_heart_rate_chart_title = null;
        target.tvAvgHeartRate = null;
        target.tvMaxHeartRate = null;
        target.llHeartRate = null;
        target.chartHeart = null;
        target.tvNoHeartData = null;
        target.divider_heart_rate_distribution = null;
        target.fl_heart_rate_content = null;
        target.tv_heart_rate_distribution_title = null;
        target.heartRateDistributeView = null;
        target.gvHeartDistribute = null;
        target.lvPace = null;
        target.tvNoPaceData = null;
        target.divider_pace = null;
        target.tv_pace_title = null;
        target.tvPeisuUnit = null;
        target.fl_pace_content = null;
        target.ll_step_content = null;
        target.ll_calorie_content = null;
        target.ll_time_content = null;

        // Detaching the listener drops the anonymous listener's hold on the activity. It also
        // stops a later tap from calling onClick on an activity whose view fields are now null.
        llLeftView.setOnClickListener(null);
        llLeftView = null;
    }
}
