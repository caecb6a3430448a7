package com.haibin.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The calendar at work as the menstrual screen uses it: a month view of its own draws the marked day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    /** Like CycleMonthView: draws each day in onDrawText, here noting the days drawn with their marks. */
    public static class MarkingMonthView extends MonthView {
        static final List<Calendar> markedDays = new ArrayList<>();

        public MarkingMonthView(Context context) {
            super(context);
        }

        @Override
        protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
            if (hasScheme && isSelected && calendar.isCurrentMonth()) {
                markedDays.add(calendar);
            }
        }
    }

    @Test
    public void marksTheDayItIsGivenAndSelectsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.month_view, MarkingMonthView.class.getName()).build();
        CalendarView calendarView = new CalendarView(activity, attrs);
        final List<String> months = new ArrayList<>();
        calendarView.setOnMonthChangeListener((year, month) -> months.add(year + "-" + month));
        Calendar periodDay = new Calendar();
        periodDay.setYear(2024);
        periodDay.setMonth(5);
        periodDay.setDay(20);
        Calendar.Scheme scheme = new Calendar.Scheme();
        scheme.setObj("period");
        periodDay.addScheme(scheme);
        Map<String, Calendar> schemeMap = new HashMap<>();
        schemeMap.put(periodDay.toString(), periodDay);

        calendarView.setSchemeDate(schemeMap);
        calendarView.scrollToCalendar(2024, 5, 20);
        calendarView.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendarView.layout(0, 0, 700, calendarView.getMeasuredHeight());
        calendarView.draw(new Canvas(Bitmap.createBitmap(700, calendarView.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));

        assertEquals("20240520", calendarView.getSelectedCalendar().toString());
        assertSame(scheme, calendarView.getSelectedCalendar().getSchemes().get(0));
        assertTrue(months.contains("2024-5"));
        assertEquals(1, MarkingMonthView.markedDays.size());
        assertEquals(20, MarkingMonthView.markedDays.get(0).getDay());
    }
}
