/*
 * Draws one day's steps as 24 hourly columns. updateView builds the x-axis labels, passes the
 * data, the labels, the scale maximum and the column count to StepColumnView, and then requests a
 * redraw.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;
import com.valbelia.fundo.view.StepColumnView;

import java.util.ArrayList;
import java.util.List;

/**
 * The day's steps of the step report, one column per hour (x is the hour), drawn by the project's
 * StepColumnView; the hours 0, 6, 12 and 18 are labelled under the columns.
 */
public class DataReportStepColumchartView extends StepColumnView {
    private static final int HOURS = 24;

    public DataReportStepColumchartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateView(List<ChartViewCoordinateData> stepData, int maxStepValue) {
        List<String> labels = new ArrayList<>();
        for (int hour = 0; hour < HOURS; hour++) {
            // Only every sixth hour gets a zero-padded label: 0 gives "00:00", 6 gives "06:00", 12
            // gives "12:00" and 18 gives "18:00". All other hours get an empty string.
            labels.add(hour % 6 == 0 ? (hour < 10 ? "0" : "") + hour + ":00" : "");
        }
        setDatas(stepData, labels, maxStepValue, HOURS);
        invalidate();
    }
}
