/*
 * Holds one day of stress values as a plain mutable bean. The day appears three times: as year,
 * month and day ints, as text in stressDate, and as a Date, and nothing here keeps them in
 * agreement. Values pass through the constructor and setters unchanged.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.util.Date;

/**
 * The stress values of one day, one byte per half hour (48 bytes) in stressRaw, with the day as
 * "yyyy-MM-dd" in stressDate.
 */
public class Stress {
    private Long id;
    private String mac;
    private int year;
    private int month;
    private int day;
    private Date timeMillis;
    /**
     * Index i covers half hour i of the day, so 14:30 to 15:00 is index 14 × 2 + 1 = 29 and index
     * 47 is 23:30 to midnight. Java bytes are signed, so mask with & 0xFF to read values above
     * 127.
     */
    private byte[] stressRaw;
    private String stress;
    private String stressDate;

    public Stress() {
    }

    /**
     * Keeps stressRaw by reference, not as a copy, so writes to the caller's array, or to the one
     * getStressRaw returns, change this object.
     */
    public Stress(Long id, String mac, int year, int month, int day, Date timeMillis, byte[] stressRaw, String stress, String stressDate) {
        this.id = id;
        this.mac = mac;
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeMillis = timeMillis;
        this.stressRaw = stressRaw;
        this.stress = stress;
        this.stressDate = stressDate;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return this.month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return this.day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Date getTimeMillis() {
        return this.timeMillis;
    }

    public void setTimeMillis(Date timeMillis) {
        this.timeMillis = timeMillis;
    }

    public byte[] getStressRaw() {
        return this.stressRaw;
    }

    public void setStressRaw(byte[] stressRaw) {
        this.stressRaw = stressRaw;
    }

    public String getStress() {
        return this.stress;
    }

    public void setStress(String stress) {
        this.stress = stress;
    }

    public String getStressDate() {
        return this.stressDate;
    }

    public void setStressDate(String stressDate) {
        this.stressDate = stressDate;
    }

}
