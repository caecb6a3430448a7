/*
 * Holds step counts for one period. The outer time is the base date, and each Item is an hourly
 * entry whose time is that base date with the hour replaced. Because Item is an inner class, its
 * hour-based constructors read the enclosing instance's time, which must be set first through the
 * Date or year/month/day/hour constructor.
 */
package com.obvelio.fundo.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public  class StepHistory extends HistoryData {
    public Date time;
    public List<Item> items = new ArrayList<>();

    public StepHistory() {

    }

    public StepHistory(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month is expected as 1 to 12: month 3 becomes
        // Calendar.MONTH 2, which is March.
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        time = cal.getTime();
    }

    public StepHistory(Date time) {
        this.time = time;
    }

    public class Item {
        public Date time;    // 年月日  时分秒均为0
        public long walkStep;
        public Long runStep;
        public Double calories;
        public Double distance;

        public Item(Date time) {
            this.time = time;
        }

        public Item(int hour, long walkStep) {
            // runStep, calories and distance stay null; walkStep is a primitive and always has a
            // value.
            this(hour, walkStep, null, null, null);
        }

        public Item(int hour, long walkStep, Long runStep, Double  calories, Double distance) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(StepHistory.this.time);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            time = cal.getTime();
            this.walkStep = walkStep;
            this.runStep = runStep;
            this.calories = calories;
            this.distance = distance;
        }
    }

}
