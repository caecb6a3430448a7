package com.obvelio.fundo.bean;

import java.util.Date;

/**
 * One day of stress values, one byte per half hour (48), 0 where none was measured.
 */
public class StressHistory extends HistoryData {
    public Date time;    // the day, 00:00:00
    public byte[] values;

    /**
     * Keeps the given array itself rather than a copy, so later changes the caller makes to it
     * show here.
     */
    public StressHistory(Date time, byte[] values) {
        this.time = time;
        this.values = values;
    }
}
