/*
 * Builds one ECG record during measurement and holds it for storage. A measurement starts with the
 * Date constructor or setTime, which set timestampSeconds, binTime and date together. Each
 * incoming rate and sample then goes through appendHeart and appendLeadData, which grow the
 * ";"-joined strings hearts and ecgs. isValid tells whether the record has both a start and
 * samples.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One ECG measurement: its start (binTime in milliseconds, date as "yyyy-MM-dd"), the heart
 * rates and the lead samples, each joined by ";".
 */
public class Ecg {
    private Long id;
    private String mac;
    private String date;
    private String binTime;
    private String hearts;
    private String ecgs;

    /**
     * This separator is shared by hearts and ecgs, and rows already stored were joined with it.
     */
    private static final String SEPARATOR = ";";

    /**
     * The lead samples appended while measuring, for drawing; the stored form is ecgs.
     */
    public final List<Integer> leadDataList = new ArrayList<>();

    /**
     * Start of the measurement in seconds, set with the time.
     */
    public long timestampSeconds;

    /**
     * A new measurement started at time; a null time leaves it without one (see isTimeValid).
     */
    public Ecg(Date time) {
        if (time != null) {
            setTime(time);
        }
    }

    /**
     * Sets the start of the measurement: binTime in milliseconds and date as "yyyy-MM-dd".
     */
    public void setTime(Date time) {
        // Integer division drops the milliseconds, so 12345 ms becomes 12 s.
        this.timestampSeconds = time.getTime() / 1000;
        this.binTime = String.valueOf(time.getTime());
        // The day is formatted in the device's default time zone. Locale.ENGLISH keeps the digits
        // ASCII whatever the phone's language.
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(time);
    }

    /**
     * binTime is set only through setTime, setBinTime or the full constructor, so an Ecg built
     * with a null time or no arguments is not time-valid.
     */
    public boolean isTimeValid() {
        return !TextUtils.isEmpty(binTime);
    }

    /**
     * A record worth keeping has a start time and at least one lead sample.
     */
    public boolean isValid() {
        return isTimeValid() && !TextUtils.isEmpty(ecgs);
    }

    /**
     * Adds one heart rate to hearts, the rates joined by ";".
     */
    public void appendHeart(int heart) {
        // For example, appendHeart(72) and then appendHeart(75) leave "72;75".
        hearts = TextUtils.isEmpty(hearts) ? String.valueOf(heart) : hearts + SEPARATOR + heart;
    }

    /**
     * Adds one lead sample to leadDataList and to ecgs, the samples joined by ";".
     */
    public void appendLeadData(int data) {
        // leadDataList is neither filled by the full constructor nor stored. An Ecg loaded from
        // storage therefore has an empty list even while ecgs holds samples.
        leadDataList.add(data);
        ecgs = TextUtils.isEmpty(ecgs) ? String.valueOf(data) : ecgs + SEPARATOR + data;
    }

    /**
     * Leaves every field unset, so isTimeValid and isValid are false until data is given.
     */
    public Ecg() {
    }

    /**
     * timestampSeconds is not set here and stays 0, even when binTime holds a time.
     */
    public Ecg(Long id, String mac, String date, String binTime, String hearts, String ecgs) {
        this.id = id;
        this.mac = mac;
        this.date = date;
        this.binTime = binTime;
        this.hearts = hearts;
        this.ecgs = ecgs;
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

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBinTime() {
        return this.binTime;
    }

    public void setBinTime(String binTime) {
        this.binTime = binTime;
    }

    public String getHearts() {
        return this.hearts;
    }

    public void setHearts(String hearts) {
        this.hearts = hearts;
    }

    public String getEcgs() {
        return this.ecgs;
    }

    public void setEcgs(String ecgs) {
        this.ecgs = ecgs;
    }

}
