/*
 * Draws the chart popup for a highlighted point, showing its date label, its temperature value and
 * the temperature unit. On every redraw, refreshContent maps the entry's x to a day label, formats
 * its y value and picks the unit from the stored preference, and getOffset places the marker
 * centred above the point.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.List;

/**
 * Custom implementation of the MarkerView.
 */
public class SingleMarkerView extends MarkerView {

    private final TextView tvTime;
    private final TextView tvTemperature;
    private final TextView tvTemperatureUnit;
    private Context mContext;
    /**
     * Labels indexed by the entry's x value; each label is expected to end in the five characters
     * to show as the time.
     */
    private List<String> mDayLabels;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context          图表上下文引用
     * @param layoutResource   MarkerView布局Id
     * @param labels  横坐标标签
     */
    public SingleMarkerView(Context context, int layoutResource, List<String> labels) {
        super(context, layoutResource);
        mContext = context;
        tvTime = findViewById(R.id.tv_time);
        tvTemperature = findViewById(R.id.tv_temperature);
        tvTemperatureUnit = findViewById(R.id.tv_temperature_unit);
        mDayLabels = labels;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // A stored "NO" shows the Fahrenheit sign; any other value, including the "YES" default,
        // uses the string resource instead.
        boolean isF = ((String) SharedPreUtil.getParam(mContext, "USER",
            "UNIT_TEMPERATURE", "YES")).equals("NO");
        String temperatureUnit = mContext.getResources().getString(R.string.temperature_unit);
        temperatureUnit = isF ? "℉" : temperatureUnit;

        // The x value is rounded to the nearest label index; an index outside the list leaves the
        // time text empty.
        int x = Math.round(e.getX());
        String dateStr = "";
        if(x >= 0 && x < mDayLabels.size()){
            String tempStr = mDayLabels.get(x);
            // Takes the last five characters, so every label must be at least five characters
            // long.
            dateStr = tempStr.substring(tempStr.length() - 5);
        }

        tvTime.setText(dateStr);
        tvTemperature.setText(Utils.setformat(1, e.getY()));
        tvTemperatureUnit.setText(temperatureUnit);
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so the marker sits centred
        // directly above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
