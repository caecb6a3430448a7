/*
 * An immutable reminder record whose repeat mask is read through getRepeat. The Date is stored as
 * given. Example: repeat 0x41 sets bits 0 and 6, meaning Sunday and Saturday.
 */
package com.valbelia.bluetooth.bean;

import java.util.Date;

/**
 * One medicine reminder: what to take, at which time of day (only hour and minute of timePoint
 * count), on which weekdays. repeat has bit 0 for Sunday up to bit 6 for Saturday.
 */
public class MedicineRemindItem {
    public final String medicine;
    public final Date timePoint;
    private final int repeat;

    public MedicineRemindItem(String medicine, Date timePoint, int repeat) {
        this.medicine = medicine;
        this.timePoint = timePoint;
        this.repeat = repeat;
    }

    public int getRepeat() {
        return repeat;
    }
}
