/*
 * A plain holder with no behaviour: a no-argument constructor, an all-fields constructor and a
 * getter and setter per field. No method checks, converts or copies a value. The per-point series
 * are each kept as one string, and the totals as numbers.
 */
package com.valbelia.fundo.btnotification.newui2.motion.running;

import java.util.Date;

/**
 * A sport session recorded by the phone (GPS, pace, heart rate and stride of each point, joined
 * by "&"), kept in the table MOTION_DATA_ENTITY.
 */
public class MotionDataEntity {
    /**
     * Boxed, so it can stay null, unlike the primitive totals, which default to 0.
     */
    private Long id;
    /**
     * Kept as text exactly as given; nothing here checks the format of mac or mid.
     */
    private String mac;
    private String mid;
    /**
     * Each arr* field holds a whole series as one string. Splitting it apart and joining it back
     * happen outside this class.
     */
    private String arrLat;
    private String arrLng;
    private String arrAltitude;
    private String arrPace;
    private String arrHeart;
    private String arrStride;
    /**
     * A mutable Date that the constructor, getter and setter pass by reference, so a change made
     * through one holder's Date shows in every place that shares it.
     */
    private Date sportStartTime;
    /**
     * Session totals. None of them is converted or range-checked here, and a negative or zero
     * value is stored as given.
     */
    private int step;
    private double distance;
    private double calorie;
    private int duration;
    /**
     * Sport and device types are kept as text, not as int codes.
     */
    private String sportType;
    private String deviceType;

    public MotionDataEntity() {
    }

    /**
     * Assigns every field in declaration order. Nine Strings come before the Date and mix with
     * other same-typed parameters, so two swapped arguments still compile; keep the order in step
     * with the fields.
     */
    public MotionDataEntity(Long id, String mac, String mid, String arrLat, String arrLng, String arrAltitude, String arrPace, String arrHeart, String arrStride, Date sportStartTime, int step, double distance, double calorie, int duration, String sportType, String deviceType) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.arrLat = arrLat;
        this.arrLng = arrLng;
        this.arrAltitude = arrAltitude;
        this.arrPace = arrPace;
        this.arrHeart = arrHeart;
        this.arrStride = arrStride;
        this.sportStartTime = sportStartTime;
        this.step = step;
        this.distance = distance;
        this.calorie = calorie;
        this.duration = duration;
        this.sportType = sportType;
        this.deviceType = deviceType;
    }

    /**
     * The getters return fields as stored, with no defaults: a string that was never set comes
     * back null.
     */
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

    public String getArrLat() {
        return this.arrLat;
    }

    public void setArrLat(String arrLat) {
        this.arrLat = arrLat;
    }

    public String getArrLng() {
        return this.arrLng;
    }

    public void setArrLng(String arrLng) {
        this.arrLng = arrLng;
    }

    public String getArrAltitude() {
        return this.arrAltitude;
    }

    public void setArrAltitude(String arrAltitude) {
        this.arrAltitude = arrAltitude;
    }

    public String getArrPace() {
        return this.arrPace;
    }

    public void setArrPace(String arrPace) {
        this.arrPace = arrPace;
    }

    public String getArrHeart() {
        return this.arrHeart;
    }

    public void setArrHeart(String arrHeart) {
        this.arrHeart = arrHeart;
    }

    public String getArrStride() {
        return this.arrStride;
    }

    public void setArrStride(String arrStride) {
        this.arrStride = arrStride;
    }

    public Date getSportStartTime() {
        return this.sportStartTime;
    }

    public void setSportStartTime(Date sportStartTime) {
        this.sportStartTime = sportStartTime;
    }

    public int getStep() {
        return this.step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getCalorie() {
        return this.calorie;
    }

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSportType() {
        return this.sportType;
    }

    public void setSportType(String sportType) {
        this.sportType = sportType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

}
