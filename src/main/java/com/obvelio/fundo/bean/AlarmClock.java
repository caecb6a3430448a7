/*
 * Mutable holder for one alarm: hour, minute, repeat and type codes, an on/off flag and an
 * optional label, all public and set directly by the two constructors.
 */
package com.obvelio.fundo.bean;

public class AlarmClock {
    public int hour;
    public int minute;
    public int repeat;
    public int type;
    public boolean enable;
    public String label;

    public AlarmClock(int hour, int minute, int repeat, int type, boolean enable) {
        // The short form leaves label null.
        this(hour, minute, repeat, type, enable, null);
    }

    public AlarmClock(int hour, int minute, int repeat, int type, boolean enable, String label) {
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.type = type;
        this.enable = enable;
        this.label = label;
    }
}
