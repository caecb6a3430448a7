/*
 * Holds one temperature reading as a mutable, serializable bean and adds a few derived views.
 * These are the time as millisecond text, the body value as text, a check that the reading has the
 * fields the table needs, and a surface value that reads 0 in place of null. Those helpers only
 * read the fields and set nothing.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * One body temperature reading: body, surface and ambient temperature, the raw body value
 * (originBodyTemperature) and the measure mode, at a time on a day ("yyyy-MM-dd").
 */
public class Temperature implements Serializable {
    private Long id;
    private String mac;
    private String date;
    private Date time;
    private Double bodyTemperature;
    private Double surfaceTemperature;
    private Double ambientTemperature;
    private int measureMode;
    private Double originBodyTemperature;

    /**
     * A fixed serialVersionUID lets earlier serialized copies still be read after compatible
     * edits; changing it makes those copies fail to deserialize.
     */
    public static final long serialVersionUID = 58L;

    /**
     * The measure time in milliseconds, as text.
     */
    public String getBinTime() {
        // A time of 1500 ms after the epoch gives "1500"; a null time gives null, not the text
        // "null".
        return time == null ? null : String.valueOf(time.getTime());
    }

    /**
     * The body temperature as text, null when there is none.
     */
    public String getTemperatureValue() {
        // String.valueOf on the Double gives "36.5" for 36.5 and "37.0" for 37, so whole degrees
        // still carry a decimal part.
        return bodyTemperature == null ? null : String.valueOf(bodyTemperature);
    }

    /**
     * A reading that can be stored: it has a watch, a day and a time, and one of the measure modes
     * 0 to 3 that the table keeps.
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for both null and "", so both fail, and a mode of 4 or -1
        // fails too. Body, surface and ambient values are not checked, so a valid reading may have
        // none of them.
        return !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(date) && time != null
                && measureMode >= 0 && measureMode <= 3;
    }

    public Temperature() {
    }

    public Temperature(Long id, String mac, String date, Date time, Double bodyTemperature, Double surfaceTemperature, Double ambientTemperature, int measureMode, Double originBodyTemperature) {
        this.id = id;
        this.mac = mac;
        this.date = date;
        this.time = time;
        this.bodyTemperature = bodyTemperature;
        this.surfaceTemperature = surfaceTemperature;
        this.ambientTemperature = ambientTemperature;
        this.measureMode = measureMode;
        this.originBodyTemperature = originBodyTemperature;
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

    public Date getTime() {
        return this.time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Double getBodyTemperature() {
        return this.bodyTemperature;
    }

    public void setBodyTemperature(Double bodyTemperature) {
        this.bodyTemperature = bodyTemperature;
    }

    /**
     * The surface temperature, 0 when the reading carries none (the watch's keys 2 and 3 never do): the
     * screens take it as a number and 0 as no reading.
     */
    public Double getSurfaceTemperature() {
        // Only the getter swaps null for 0.0; the field, and any serialized copy, keep null. A
        // real 0.0 reading looks the same as no reading to callers.
        return this.surfaceTemperature == null ? 0d : this.surfaceTemperature;
    }

    public void setSurfaceTemperature(Double surfaceTemperature) {
        this.surfaceTemperature = surfaceTemperature;
    }

    public Double getAmbientTemperature() {
        return this.ambientTemperature;
    }

    public void setAmbientTemperature(Double ambientTemperature) {
        this.ambientTemperature = ambientTemperature;
    }

    public int getMeasureMode() {
        return this.measureMode;
    }

    public void setMeasureMode(int measureMode) {
        this.measureMode = measureMode;
    }

    public Double getOriginBodyTemperature() {
        return this.originBodyTemperature;
    }

    public void setOriginBodyTemperature(Double originBodyTemperature) {
        this.originBodyTemperature = originBodyTemperature;
    }

}
