/*
 * Shows a CalendarView capped at the present moment. Changing to a day writes that pick as three
 * ints to private preferences and closes the screen at once, so each opening yields at most one
 * pick. The back button closes the screen without writing anything.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;

/**
 * Date picker of the step statistics screen: the day picked is left in the "datepreferences"
 * file as 1_select_year, 1_select_month (1 to 12) and 1_select_day, which the statistics screen
 * reads and removes in onResume; then the calendar closes. Back leaves without a choice.
 */
public class CalendarAcitity extends BaseActivity {

    private CalendarView calendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        calendarView = findViewById(R.id.calendarView);
        // No day after today can be picked: the statistics only go up to today.
        calendarView.setMaxDate(System.currentTimeMillis());
        // The listener both stores the day and finishes, so there is no confirm step: the first
        // change of the selected day is the choice.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // MODE_PRIVATE keeps the file to this app.
                SharedPreferences.Editor editor = getSharedPreferences("datepreferences", Context.MODE_PRIVATE).edit();
                editor.putInt("1_select_year", year);
                // CalendarView months are 0-based; the statistics screen pads a 1-based month.
                editor.putInt("1_select_month", month + 1);
                editor.putInt("1_select_day", dayOfMonth);
                // commit stores the three values in one synchronous write before the screen
                // closes.
                editor.commit();
                finish();
            }
        });
    }
}
