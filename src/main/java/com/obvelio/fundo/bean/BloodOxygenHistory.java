/*
 * Holds a list of oxygen readings. The list starts empty and is never null. Item is an inner
 * class, so each one is created through a BloodOxygenHistory instance.
 */
package com.obvelio.fundo.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BloodOxygenHistory extends HistoryData {
    public List<Item> items = new ArrayList<>();

    public class Item {
        public int oxygen;
        public Date time;

        public Item(int oxygen, Date time) {
            this.oxygen = oxygen;
            this.time = time;
        }
    }
}
