/*
 * The chart calls refreshContent for the picked entry. The marker rounds the entry's x to an index
 * and shows the matching label. It then looks up the high and low values at that x in the two
 * lists given at construction, and lets MarkerView measure itself. The unit text is read from the
 * saved settings on each refresh. getOffset places the marker centred above the point.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.List;

/**
 * The marker of the week, month and year temperature charts: the picked label with the highest
 * and the lowest value of that point, read from the two lists the chart draws.
 */
public class MultiMarkerView extends MarkerView {

    private final TextView tvTime;
    private final TextView tvHighTemperature;
    private final TextView tvLowTemperature;
    private final TextView tvTemperatureUnit;
    private Context mContext;
    /**
     * Held by reference, so the chart's lists must stay aligned with the x values for as long as
     * this marker is in use.
     */
    private List<String> mLabels;
    private List<Entry> mHighEntries;
    private List<Entry> mLowEntries;

    public MultiMarkerView(Context context, int layoutResource, List<String> labels, List<Entry> highEntries, List<Entry> lowEntries) {
        super(context, layoutResource);
        mContext = context;
        tvTime = findViewById(R.id.tv_time);
        tvHighTemperature = findViewById(R.id.tv_high_temperature);
        tvLowTemperature = findViewById(R.id.tv_low_temperature);
        tvTemperatureUnit = findViewById(R.id.tv_temperature_unit);
        mLabels = labels;
        mHighEntries = highEntries;
        mLowEntries = lowEntries;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // "NO" is Fahrenheit, as in SingleMarkerView; the values are shown as the chart holds them.
        boolean isF = ((String) SharedPreUtil.getParam(mContext, "USER",
                "UNIT_TEMPERATURE", "YES")).equals("NO");
        tvTemperatureUnit.setText(isF ? "℉" : mContext.getResources().getString(R.string.temperature_unit));

        // Entry x values are floats; rounding turns a value such as 2.9999 into index 3.
        int x = Math.round(e.getX());
        String label = "";
        // An x outside the labels leaves the time blank instead of throwing.
        if (x >= 0 && x < mLabels.size()) {
            label = mLabels.get(x);
            // Only the last five characters of a long label are shown: a ten-character label keeps
            // its characters six to ten.
            if (label.length() > 5) {
                label = label.substring(label.length() - 5);
            }
        }
        tvTime.setText(label);
        tvHighTemperature.setText(valueAt(mHighEntries, x));
        tvLowTemperature.setText(valueAt(mLowEntries, x));
        // Called last so that MarkerView measures the marker with the new texts.
        super.refreshContent(e, highlight);
    }

    /**
     * The list may leave out points without data, so the entry is looked up by its x.
     */
    private String valueAt(List<Entry> entries, int x) {
        if (entries != null) {
            for (Entry entry : entries) {
                // The first entry at this x with a value above 0 is used; a value of 0 or below
                // counts as no reading, and with no match "--" is shown.
                if (entry != null && Math.round(entry.getX()) == x && entry.getY() > 0) {
                    return Utils.setformat(1, entry.getY());
                }
            }
        }
        return "--";
    }

    @Override
    public MPPointF getOffset() {
        // Centred above the point, as SingleMarkerView.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
