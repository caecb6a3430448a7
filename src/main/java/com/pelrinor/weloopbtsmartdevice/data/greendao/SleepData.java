/*
 * Holds one sleep segment as a plain mutable bean of Strings. Values pass through the constructor
 * and setters unchanged. Nothing here keeps the length in step with the start and end times or
 * checks the type code, and the empty constructor leaves every field null.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * One sleep segment: start and end time ("yyyy-MM-dd HH:mm:ss"), its length in milliseconds,
 * its type ("0" awake, "1" light, "2" deep, "3" rapid eye movement) and its day ("yyyy-MM-dd").
 */
public class SleepData {
    private Long id;
    private String mac;
    private String mid;
    /**
     * In "yyyy-MM-dd HH:mm:ss" form the text sorts in time order, so segments can be ordered by
     * comparing starttimes as Strings.
     */
    private String starttimes;
    private String endTime;
    /**
     * For a segment from 23:00:00 to 23:30:00 this is 30 × 60 × 1000 = "1800000". It is text, so
     * parse it before adding segments together.
     */
    private String sleepmillisecond;
    private String date;
    private String deepsleep;
    private String lightsleep;
    private String autosleep;
    /**
     * Compared as text against "0" to "3"; any other value falls outside the four types the class
     * comment lists.
     */
    private String sleeptype;

    public SleepData() {
    }

    /**
     * Eleven positional String arguments, so swapping two of them, such as starttimes and endTime,
     * compiles without error.
     */
    public SleepData(Long id, String mac, String mid, String starttimes, String endTime, String sleepmillisecond, String date, String deepsleep, String lightsleep, String autosleep, String sleeptype) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.starttimes = starttimes;
        this.endTime = endTime;
        this.sleepmillisecond = sleepmillisecond;
        this.date = date;
        this.deepsleep = deepsleep;
        this.lightsleep = lightsleep;
        this.autosleep = autosleep;
        this.sleeptype = sleeptype;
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

    public String getStarttimes() {
        return this.starttimes;
    }

    public void setStarttimes(String starttimes) {
        this.starttimes = starttimes;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSleepmillisecond() {
        return this.sleepmillisecond;
    }

    public void setSleepmillisecond(String sleepmillisecond) {
        this.sleepmillisecond = sleepmillisecond;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDeepsleep() {
        return this.deepsleep;
    }

    public void setDeepsleep(String deepsleep) {
        this.deepsleep = deepsleep;
    }

    public String getLightsleep() {
        return this.lightsleep;
    }

    public void setLightsleep(String lightsleep) {
        this.lightsleep = lightsleep;
    }

    public String getAutosleep() {
        return this.autosleep;
    }

    public void setAutosleep(String autosleep) {
        this.autosleep = autosleep;
    }

    public String getSleeptype() {
        return this.sleeptype;
    }

    public void setSleeptype(String sleeptype) {
        this.sleeptype = sleeptype;
    }

}
