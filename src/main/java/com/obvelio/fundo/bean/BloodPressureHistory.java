/*
 * Holds a list of readings, each with its systolic and diastolic values and a time. The list
 * starts empty. Item is an inner class, so each one needs an enclosing BloodPressureHistory.
 */
package com.obvelio.fundo.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BloodPressureHistory extends HistoryData {
    public List<Item> items = new ArrayList<>();

    public class Item {
        public int systolic;
        public int diastolic;
        public Date time;

        public Item(int systolic, int diastolic, Date time) {
            this.systolic = systolic;
            this.diastolic = diastolic;
            this.time = time;
        }
    }
}
