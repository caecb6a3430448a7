/*
 * Sleep history with an optional start time and a list of inner Items. Each Item holds a mode
 * code, its time and a begin–end span.
 */
package com.obvelio.fundo.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SleepHistory extends HistoryData {
    public Date time;
    public List<Item> items = new ArrayList<>();

    public SleepHistory() {
    }

    public SleepHistory(Date time) {
        this.time = time;
    }

    public class Item {
        public int mode;
        public Date time;
        public Date beginTime;
        public Date endTime;

        public Item(int mode, Date time) {
            this.mode = mode;
            this.time = time;
            // Begin and end both start at time, so the span has zero length until the setters
            // widen it.
            setBegin(time);
            setEnd(time);
        }

        public void setBegin(Date begin) {
            this.beginTime = begin;
        }

        public void setEnd(Date end) {
            this.endTime = end;
        }
    }

}
