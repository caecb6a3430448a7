/*
 * Stores one heart-rate reading: device identifiers, a date string, a sample time, a millisecond
 * measurement time, a measuring mode and an integer rate. The deprecated getters derive older
 * string views from time and heartRate. The high, low and average accessors all return that same
 * single reading.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 心率数据库表记录
 */
public class HearData{

	public static final long serialVersionUID = 55L;

	private Long id;
	private String mac;
    private String mid;
    /**
     * 心率数据产生的日期
     */
	private String date;

    @Deprecated
	private static final SimpleDateFormat yyyyMMdd_HHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    @Deprecated
    public String getBinTime() {
	    // time must be set, since formatting a null date throws.
	    return yyyyMMdd_HHmmss.format(getTime());
    }

    @Deprecated
    public String getHeartbeat() {
	    // Concatenation turns the int into text, e.g. 72 becomes "72".
	    return "" + getHeartRate();
    }

    @Deprecated
    public String getHigt_hata(){
	    // Low, high and average all report the single stored reading, because one record holds
	    // only one value.
	    return getHeartbeat();
    }

    @Deprecated
    public String getLow_hata() {
	    return getHeartbeat();
    }

    @Deprecated
    public String getAvg_hata() {
	    return getHeartbeat();
    }

    /**
     * 时分秒
     */
    @Deprecated
	private static final SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    @Deprecated
    public String getHour() {
        // Gives only the time-of-day part of time, so readings from different days can produce the
        // same text.
        return HHmmss.format(getTime());
    }

	/**
	 * 日期:秒（采集时间）
	 */
    private Date time;

	/**
	 * 心率数据测量时间。毫秒级
	 */
	private Date measureTime;

    /**
     * 测量方法
     */
	private int measureMode;

    /**
     * 心率值
     */
	private int heartRate;

	@Override
	public String toString() {

		// Numeric fields are quoted too, e.g. heartRate='72'.
		return "HearData{" +
				"id=" + id +
				", mac='" + mac + '\'' +
				", mid='" + mid + '\'' +
				", date='" + date + '\'' +
				", time='" + time + '\'' +
				", measureTime='" + measureTime + '\'' +
				", measureMode='" + measureMode + '\'' +
				", heartRate='" + heartRate + '\'' +
				'}';
	}

	public HearData(Long id, String mac, String mid, String date, Date time, Date measureTime, int measureMode, int heartRate) {
		this.id = id;
		this.mac = mac;
		this.mid = mid;
		this.date = date;
		this.time = time;
		this.measureTime = measureTime;
		this.measureMode = measureMode;
		this.heartRate = heartRate;
	}

    public HearData() {}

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

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The sample time, kept separately from measureTime, which is set independently through its
	 * own setter.
	 */
	public Date getTime() { return this.time; }

	public void setTime(Date time) { this.time = time; }

	public Date getMeasureTime() {
		return this.measureTime;
	}

	public void setMeasureTime(Date measureTime) {
		this.measureTime = measureTime;
	}

	public int getMeasureMode()
	{
		return this.measureMode;
	}

	public void setMeasureMode(int measureMode)
	{
		this.measureMode = measureMode;
	}

	public int getHeartRate() {
		return this.heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
}
