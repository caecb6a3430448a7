/*
 * Heart-rate history as a mutable list of Items, empty at start. Item is an inner, non-static
 * class, so each one is created from a history instance.
 */
package com.obvelio.fundo.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HeartRateHistory extends HistoryData {
    public List<Item> items = new ArrayList<>();

    public class Item {
        public int heartRate;
        public Date time;

        public Item(int heartRate, Date time) {
            this.heartRate = heartRate;
            this.time = time;
        }
    }


}
