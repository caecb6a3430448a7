/*
 * Stores a monitoring window as final begin and end hours and minutes, plus an interval and an
 * enabled flag. Three constructors take the window as plain numbers, as Calendars or as Dates. The
 * last two keep only the hour of day (0–23) and the minute, dropping the seconds and the calendar
 * date.
 */
package com.obvelio.fundo.bean;

import java.util.Calendar;
import java.util.Date;

public class BodyTemperatureMonitoring {
    public final boolean enable;
    public final int beginHour, beginMinute, endHour, endMinute;
    public final int interval;

    public BodyTemperatureMonitoring(boolean enable, int beginHour, int beginMinute, int endHour, int endMinute, int interval) {
        this.enable = enable;
        this.beginHour = beginHour;
        this.beginMinute = beginMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.interval = interval;
    }

    public BodyTemperatureMonitoring(boolean enable, Calendar begin, Calendar end, int interval) {
        this(enable, begin.get(Calendar.HOUR_OF_DAY), begin.get(Calendar.MINUTE), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), interval);
    }

    /**
     * Each Date is read through a Calendar in the default time zone, so the stored hours are local
     * clock hours.
     */
    public BodyTemperatureMonitoring(boolean enable, Date begin, Date end, int interval) {
        Calendar beginCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        beginCalendar.setTime(begin);
        endCalendar.setTime(end);

        this.enable = enable;
        this.beginHour = beginCalendar.get(Calendar.HOUR_OF_DAY);
        this.beginMinute = beginCalendar.get(Calendar.MINUTE);
        this.endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
        this.endMinute = endCalendar.get(Calendar.MINUTE);
        this.interval = interval;
    }


}
