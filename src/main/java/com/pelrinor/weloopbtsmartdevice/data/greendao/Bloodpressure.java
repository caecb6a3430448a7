/*
 * A plain record whose fields are all text apart from the id. The high and low values are kept as
 * text, so comparing or charting them needs parsing first. mac ties each reading to one watch.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * One blood pressure reading of a watch: the high and low values, the time ("HH:mm:ss") and the
 * day ("yyyy-MM-dd") it was measured, and a count kept in the column "Conunt".
 */
public class Bloodpressure {
    private Long id;
    /**
     * heightBlood holds the high value and minBlood the low one; neither is checked against the
     * other.
     */
    private String heightBlood;
    private String minBlood;
    private String hour;
    private String date;
    /**
     * Readings from different watches share the class and are told apart only by this text.
     */
    private String mac;
    private String count;

    public Bloodpressure() {
    }

    /**
     * All arguments after id are Strings, so swapping heightBlood and minBlood still compiles and
     * stores the values the wrong way round.
     */
    public Bloodpressure(Long id, String heightBlood, String minBlood, String hour, String date, String mac, String count) {
        this.id = id;
        this.heightBlood = heightBlood;
        this.minBlood = minBlood;
        this.hour = hour;
        this.date = date;
        this.mac = mac;
        this.count = count;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHeightBlood() {
        return this.heightBlood;
    }

    public void setHeightBlood(String heightBlood) {
        this.heightBlood = heightBlood;
    }

    public String getMinBlood() {
        return this.minBlood;
    }

    public void setMinBlood(String minBlood) {
        this.minBlood = minBlood;
    }

    public String getHour() {
        return this.hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCount() {
        return this.count;
    }

    public void setCount(String count) {
        this.count = count;
    }

}
