package com.github.mikephil.charting.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The charts at work as the sport heart and sleep screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Test
    public void lineChartKeepsItsDataAndFillsDownToTheAxis() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LineChart chart = new LineChart(activity);
        chart.getAxisLeft().setAxisMinimum(-20);
        chart.getAxisLeft().setAxisMaximum(60);
        LineDataSet set = new LineDataSet(new ArrayList<>(Arrays.asList(new Entry(0, 80), new Entry(30, 95))), "normal heart");
        set.setDrawFilled(true);
        final List<Float> fillLevels = new ArrayList<>();
        set.setFillFormatter((dataSet, dataProvider) -> {
            fillLevels.add(chart.getAxisLeft().getAxisMinimum());
            return chart.getAxisLeft().getAxisMinimum();
        });
        List<ILineDataSet> sets = new ArrayList<>();
        sets.add(set);
        chart.setData(new LineData(sets));

        // As setHeartChartData does on a later call: new values into the same set.
        set.setValues(Arrays.asList(new Entry(0, 70), new Entry(30, 120)));
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        draw(chart);

        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(120f, chart.getData().getYMax(), 0f);
        assertEquals(Arrays.asList(-20f), fillLevels);
    }

    /** Like SleepMarkerView: notes the entry and the stack picked. */
    public static class StackMarker extends MarkerView {
        Entry entry;
        Highlight highlight;

        public StackMarker(Activity activity) {
            super(activity, android.R.layout.simple_list_item_1);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            this.entry = e;
            this.highlight = highlight;
            super.refreshContent(e, highlight);
        }
    }

    @Test
    public void tappingAStackedBarShowsTheMarkerForThatStack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarChart chart = new BarChart(activity);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setEnabled(false);
        StackMarker marker = new StackMarker(activity);
        marker.setChartView(chart);
        chart.setMarker(marker);
        BarEntry night = new BarEntry(0, new float[]{60, 120, 30, 10});
        BarDataSet set = new BarDataSet(Arrays.asList(night, new BarEntry(1, new float[]{90, 90, 20, 0})), "");
        chart.setData(new BarData(set));
        draw(chart);

        // 120 lies in the first bar's second stack, which runs from 60 to 180.
        float x = chart.pixelX(0);
        float y = chart.pixelY(120);
        long now = SystemClock.uptimeMillis();
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        draw(chart);

        assertSame(night, marker.entry);
        assertEquals(1, marker.highlight.getStackIndex());
    }

    private static void draw(View chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    }
}
