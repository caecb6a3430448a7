/*
 * Shows a chart marker for a stacked sleep bar. When a bar segment is highlighted, refreshContent
 * reads that segment's minutes from the BarEntry's stack values and picks the sleep-type label for
 * the same index. It writes them as label, hours and minutes, with the numbers enlarged and bold.
 * The marker body is hidden when the stack values sum to zero, and getOffset places the marker
 * centred above the touched point.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.jinyichen.healthday.R;

public class SleepMarkerView extends MarkerView {
    /**
     * Number of sleep types that are labelled and summed; getTotalSleepMinutes ignores stack
     * values beyond this count.
     */
    private static final int SLEEP_TYPE_COUNT = 4;
    private LinearLayout llMarkerContent;
    private TextView tvContent;

    public SleepMarkerView(Context context) {
        super(context, R.layout.ui3_sleep_marker_view);
        llMarkerContent = findViewById(R.id.ll_marker_content);
        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int index = highlight.getStackIndex();
        int sleepValue = getSleepMinutes(e, index);
        // The text is set before super.refreshContent, which measures and lays out the marker, so
        // the new text's size is what gets measured.
        tvContent.setText(formatValue(getSleepTypeString(index), sleepValue));
        super.refreshContent(e, highlight);
        if (getTotalSleepMinutes(e) > 0) {
            llMarkerContent.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the marker's measured size, so getOffset still positions it, but an
            // empty bar shows no text.
            llMarkerContent.setVisibility(INVISIBLE);
        }
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by half its width and up by its full height, so it sits centred
        // above the highlighted point; integer division drops half a pixel on odd widths.
        return new MPPointF(-(getWidth() / 2), -getHeight() );
    }

    private int getTotalSleepMinutes(Entry e) {
        float total = 0;
        if (e instanceof BarEntry) {
            BarEntry entry = (BarEntry) e;
            float[] yVals = entry.getYVals();
            if (yVals != null) {
                int len = Math.min(yVals.length, SLEEP_TYPE_COUNT);
                for (int i = 0; i < len; i++) {
                    total += yVals[i];
                }
            }
        }
        // Fractions are truncated, so a sum of 0.6 counts as 0 and hides the marker.
        return (int) total;
    }

    private int getSleepMinutes(Entry e, int index) {
        float sleepVal = 0;
        if (e instanceof BarEntry) {
            BarEntry entry = (BarEntry) e;
            float[] yVals = entry.getYVals();
            if (yVals != null && index < yVals.length) {
                sleepVal = yVals[index % yVals.length];
            }
        }
        // Returns 0 for non-bar entries, entries without stack values, or an index past the last
        // segment; fractional minutes are truncated.
        return (int) sleepVal;
    }

    private String getSleepTypeString(int index) {
        String[] sleepTypes = new String[]{getResources().getString(R.string.deep_sleep),
                getResources().getString(R.string.lightsleep),
                getResources().getString(R.string.sleep_rapid_eye_movement),
                getResources().getString(R.string.sleep_not)
        };
        // The index wraps modulo four, so stack index 5 would give the light-sleep label.
        return sleepTypes[index % sleepTypes.length];
    }

    /**
     * Returns an empty builder when type is empty. The span offsets assume the fixed layout of
     * type, space, hours, " h ", minutes, " m". For "Deep" and 135 minutes the text is "Deep 2 h
     * 15 m", the hours span covers 5 to 6 and the minutes span covers 9 to 11.
     */
    private SpannableStringBuilder formatValue(String type, int value) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (TextUtils.isEmpty(type)) {
            return spannableStringBuilder;
        }
        String hours = String.valueOf(value / 60);
        String minutes = String.valueOf(value % 60);
        spannableStringBuilder.append(type);
        spannableStringBuilder.append(" ").append(hours);
        spannableStringBuilder.append(" ").append("h");
        spannableStringBuilder.append(" ").append(minutes);
        spannableStringBuilder.append(" ").append("m");
        final int START = type.length() + 1;
        final int END_HOURS = START + hours.length();
        RelativeSizeSpan sizeSpanHourValue = new RelativeSizeSpan(1.2f);
        StyleSpan boldSpanHourValue = new StyleSpan(Typeface.BOLD);
        spannableStringBuilder.setSpan(sizeSpanHourValue, START, END_HOURS, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(boldSpanHourValue, START, END_HOURS, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Skips the three characters space, h, space that separate the hours from the minutes.
        final int START_MINUTES = END_HOURS + 1 + 1 + 1;
        final int END_MINUTES = START_MINUTES + minutes.length();
        RelativeSizeSpan sizeSpanMinuteValue = new RelativeSizeSpan(1.2f);
        StyleSpan boldSpanMinuteValue = new StyleSpan(Typeface.BOLD);
        spannableStringBuilder.setSpan(sizeSpanMinuteValue, START_MINUTES, END_MINUTES, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(boldSpanMinuteValue, START_MINUTES, END_MINUTES, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableStringBuilder;
    }
}
