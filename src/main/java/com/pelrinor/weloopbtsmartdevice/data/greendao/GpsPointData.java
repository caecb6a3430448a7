/*
 * Holds one stored sport track as a plain mutable bean of Strings. Values go in through the full
 * constructor or the setters and come back unchanged, with no parsing or checks. Since one object
 * stands for a whole session, each arr field carries all of its points in one String. Any
 * splitting or number conversion is left to the code that reads it, and the empty constructor
 * leaves every field null.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * The track points of one sport session, kept in the table GpsPoint.
 */
public class GpsPointData {
    /**
     * Null until a value is given; every other field here is a String, even the numeric ones.
     */
    private Long id;
    private String mac;
    private String mid;
    private String arrlat;
    private String arrlng;
    private String arrspeed;
    private String arrbuping;
    private String arraltitude;
    /**
     * This is text, not a number, so comparing two values as Strings orders them by characters,
     * not by size: "900" sorts after "1000".
     */
    private String timemillis;
    private String bufulist;

    public GpsPointData() {
    }

    /**
     * Ten positional arguments, nine of them Strings, so swapping two of them compiles without
     * error.
     */
    public GpsPointData(Long id, String mac, String mid, String arrlat, String arrlng, String arrspeed, String arrbuping, String arraltitude, String timemillis, String bufulist) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.arrlat = arrlat;
        this.arrlng = arrlng;
        this.arrspeed = arrspeed;
        this.arrbuping = arrbuping;
        this.arraltitude = arraltitude;
        this.timemillis = timemillis;
        this.bufulist = bufulist;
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

    public String getArrlat() {
        return this.arrlat;
    }

    public void setArrlat(String arrlat) {
        this.arrlat = arrlat;
    }

    public String getArrlng() {
        return this.arrlng;
    }

    public void setArrlng(String arrlng) {
        this.arrlng = arrlng;
    }

    public String getArrspeed() {
        return this.arrspeed;
    }

    public void setArrspeed(String arrspeed) {
        this.arrspeed = arrspeed;
    }

    public String getArrbuping() {
        return this.arrbuping;
    }

    public void setArrbuping(String arrbuping) {
        this.arrbuping = arrbuping;
    }

    public String getArraltitude() {
        return this.arraltitude;
    }

    public void setArraltitude(String arraltitude) {
        this.arraltitude = arraltitude;
    }

    public String getTimemillis() {
        return this.timemillis;
    }

    public void setTimemillis(String timemillis) {
        this.timemillis = timemillis;
    }

    public String getBufulist() {
        return this.bufulist;
    }

    public void setBufulist(String bufulist) {
        this.bufulist = bufulist;
    }

}
