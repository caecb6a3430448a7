/*
 * Holds one recorded location of a sport session as a plain mutable bean. Values go in through the
 * full constructor or the setters and come back unchanged through the getters, with no checks,
 * copies or derived values. The empty constructor leaves every reference field null and
 * transactionId 0.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.util.Date;

/**
 * One location of a sport session that the phone recorded for the watch (GPS interconnection):
 * the session start, the time of the fix and its latitude and longitude.
 */
public class GPSInterconn {
    /**
     * Boxed, so it is null until a value is given.
     */
    private Long id;
    private int transactionId;
    private Date sportStartTime;
    private Date locationTime;
    /**
     * Latitude and longitude are boxed Doubles, so either may be null, and unboxing a null one
     * into a double throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private String mac;

    public GPSInterconn() {
    }

    /**
     * Keeps the Date arguments by reference, so changing such a Date later also changes what the
     * getters return.
     */
    public GPSInterconn(Long id, int transactionId, Date sportStartTime, Date locationTime, Double latitude, Double longitude, String mac) {
        this.id = id;
        this.transactionId = transactionId;
        this.sportStartTime = sportStartTime;
        this.locationTime = locationTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mac = mac;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public Date getSportStartTime() {
        return this.sportStartTime;
    }

    public void setSportStartTime(Date sportStartTime) {
        this.sportStartTime = sportStartTime;
    }

    public Date getLocationTime() {
        return this.locationTime;
    }

    public void setLocationTime(Date locationTime) {
        this.locationTime = locationTime;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

}
