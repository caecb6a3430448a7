/*
 * Holds one row of step data as a plain mutable bean of fifteen Strings. Values pass through the
 * constructor and setters unchanged, with no parsing, totals or checks. Any summing of period rows
 * into a day figure is therefore done by callers, and the empty constructor leaves every field
 * null.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * Steps of a watch: one row per synced period (step, calorie and distance of that period, its
 * hour starting "HH") or one summary row of a day (step "0", with the totals in dayStep,
 * dayCalorie and dayDistance).
 */
public class RunData {
    private Long id;
    private String mac;
    private String mid;
    private String upload;
    private String times;
    private String binTime;
    private String date;
    /**
     * Its first two characters are the hour, so "08:30" and "08" fall in the same hour 08 when
     * compared by that prefix.
     */
    private String hour;
    /**
     * Compared with the summary marker as text, so only exactly "0" marks a day row; "00" or " 0"
     * would not.
     */
    private String step;
    /**
     * The day fields carry totals on the summary row, while calorie and distance carry one period.
     * All of them are text, so adding periods means parsing each first: "120" and "80" give 200,
     * not "12080".
     */
    private String dayStep;
    private String calorie;
    private String distance;
    private String dayCalorie;
    private String dayDistance;
    /**
     * This is separate from date, and passing one in place of the other still compiles because
     * both are Strings.
     */
    private String data;

    public RunData() {
    }

    /**
     * Fifteen positional String arguments, so the compiler cannot catch two that are swapped, such
     * as calorie and distance; keep call sites in this exact order.
     */
    public RunData(Long id, String mac, String mid, String upload, String times, String binTime, String date, String hour, String step, String dayStep, String calorie, String distance, String dayCalorie, String dayDistance, String data) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.upload = upload;
        this.times = times;
        this.binTime = binTime;
        this.date = date;
        this.hour = hour;
        this.step = step;
        this.dayStep = dayStep;
        this.calorie = calorie;
        this.distance = distance;
        this.dayCalorie = dayCalorie;
        this.dayDistance = dayDistance;
        this.data = data;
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

    public String getMid() {
        return this.mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUpload() {
        return this.upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getTimes() {
        return this.times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getBinTime() {
        return this.binTime;
    }

    public void setBinTime(String binTime) {
        this.binTime = binTime;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHour() {
        return this.hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getStep() {
        return this.step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getDayStep() {
        return this.dayStep;
    }

    public void setDayStep(String dayStep) {
        this.dayStep = dayStep;
    }

    public String getCalorie() {
        return this.calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getDistance() {
        return this.distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDayCalorie() {
        return this.dayCalorie;
    }

    public void setDayCalorie(String dayCalorie) {
        this.dayCalorie = dayCalorie;
    }

    public String getDayDistance() {
        return this.dayDistance;
    }

    public void setDayDistance(String dayDistance) {
        this.dayDistance = dayDistance;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
