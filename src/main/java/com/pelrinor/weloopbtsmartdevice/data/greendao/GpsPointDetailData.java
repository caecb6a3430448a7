/*
 * Holds one recorded sport session: scalar summaries plus per-point series stored as '&'-joined
 * strings. getGpsTrack is the one method with logic. It splits the latitude and longitude series,
 * and the altitude and timestamp series when usable, index by index into Android Location objects.
 * A coordinate entry may carry a "KM" suffix whose integer goes into the Location extras. The
 * deprecated accessors forward to the plain getters and setters, and getItemType gives the list
 * adapter the constant view type 1.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import android.location.Location;
import android.os.Bundle;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Serializable lets a whole session be passed as one object, and MultiItemEntity lets it sit in a
 * multi-type adapter list under item type 1.
 */
public class GpsPointDetailData implements Serializable,MultiItemEntity {
	/**
	 * Deserializing an older serialized instance only succeeds while this value stays 57; changing
	 * it makes Java reject those instances with InvalidClassException.
	 */
	public static final long serialVersionUID = 57L;

    private Long id;

    private String mac;
    private String mid;
    
    /**
     * 用于获取设备跑步距离
     */
    private double distance;
    
    /**
     * <p>海拔</p>
     * 单位：米
     */
    private String altitude;

    /**
     * <p>日期</p>
     */
	private String date;
	
	/**
	 * <p>配速</p>
	 * 单位秒
	 */
	private String speed;
    
    /**
     * <p>总运动时间</p>
     */
    private String sportTime;

    /**
     * <p>热量</p>
     */
    private String calorie;

    /**
     * <p>时长</p>
     */
    private String duration;
    
    /**
     * 用运动类型来区分 只包含GPS运动（18）、骑行、登山、徒步、跑步
     */
    private String sportType;
    /**
     * 设备类型
     */
    private String deviceType;
    /**
     * 平均心率
     */
    private String heartRate;
    
    /**
     * 暂停次数
     */
    private String pauseNumber;
    
    /**
     * 暂停时间
     */
    private String pauseTime;
    
    /**
     * 骑行和徒步：当前速度（km/h）
     * 在高德18模式下、骑行和徒步：每点的总配速（min/Km）
     */
    private String currentSpeed;
    
    /**
     * '&'-separated latitude entries that getGpsTrack pairs by index with arrLng; an entry may be
     * "<number>KM<integer>", and null, empty or "0" all mean there is no track.
     */
    private String arrLat;
    /**
     * Longitude entries paired by index with arrLat; the list must have the same number of
     * '&'-separated entries as arrLat, or getGpsTrack returns an empty list.
     */
    private String arrLng;
    /**
     * Per-point altitude in metres, read by getGpsTrack only when sportType is not "18" and the
     * entry count equals the latitude count.
     */
    private String arraltitude;
    private String arrspeed;
    private String arrcadence;
    private String arrheartRate;
    /**
     * 最小心率
     */
    private String minHeart = "";
    /**
     * 平均心率
     */
    private String avgHeart = "";
    /**
     * 最大心率
     */
    private String maxHeart = "";
    /**
     * 最小配速（s/km）
     */
    private String minPace = "";
    /**
     * 平均配速（s/km）
     */
    private String avgPace = "";
    /**
     * 最大配速（s/km）
     */
    private String maxPace = "";
    /**
     * 添加心率数据时间戳队列（s）
     */
    private String arrHeartTimestamp = "0";
    /**
     * 添加心率数据间隔时间队列（s）
     */
    private String arrHeartDiffTime = "0";
    
    private String arrTotalSpeed;//每点的总配速 单位是秒，中间用&隔开
    /**
     * Must be set before the deprecated getTimeSeconds is called, since that method dereferences
     * it directly.
     */
    private Date startTime;
    /**
     * 最小心率的时间（s）
     */
    private String minHeartTimeSec = "";
    /**
     * 最大心率的时间（s）
     */
    private String maxHeartTimeSec = "";
    
    /**
     * 步长
     */
    private String step;
    
    private String min_step_width;
    private String max_step_width;
    private String ave_step_width;
    
    /**
     * Soft-delete flag, reached through getDeleted/setDeleted and the deprecated
     * isDeleted/setDelete pair.
     */
    private boolean deleted;
    
    /**
     * 最小踏频
     */
    private Long minCadence;
    /**
     * 平均踏频
     */
    private Long avgCadence;
    /**
     * 最大踏频
     */
    private Long maxCadence;
    /**
     * <p>运动定位时间戳队列（s）</p>
     * 单位秒，中间用&隔开
     */
    private String arrLatLngTime;

    @Deprecated
    public void setmCurrentSpeed(String currentSpeed) {
        // Forwards to setCurrentSpeed, so old and new callers share the same field.
        this.setCurrentSpeed(currentSpeed);
    }

    @Deprecated
    public String getmCurrentSpeed() {
        // Returns "" instead of null, unlike getCurrentSpeed.
        return getCurrentSpeed() == null ? "" : getCurrentSpeed();
    }

    @Deprecated
    public void setDelete(boolean deleted) {
        // Forwards to setDeleted.
        this.setDeleted(deleted);
    }

    @Deprecated
    public boolean isDeleted() {
        return getDeleted();
    }

    @Deprecated
    public long getTimeSeconds() {
        // Integer division truncates to whole seconds, e.g. 1500999 ms gives 1500.
        return getStartTime().getTime() / 1000;
    }
    
    /**
     * Never returns null: every rejected or missing input yields an empty list instead.
     */
    @Nonnull
    public List<Location> getGpsTrack() {
    	List<Location> list= new ArrayList<>();
        String lat = getArrLat();
        // "0" is treated like null or empty, meaning no recorded latitudes.
        if (lat == null || lat.isEmpty() || lat.equals("0")) {
            return list;
        }
        String lng = getArrLng();
        if (lng == null || lng.isEmpty()|| lng.equals("0")) {
            return list;
        }
        final char separator = '&';
        // The -1 limit keeps trailing empty entries, so "1&2&" gives three entries rather than two
        // and the per-index counts of all series stay comparable.
        String latList[] = lat.split(String.valueOf(separator), -1);
        String lngList[] = lng.split(String.valueOf(separator), -1);
        // Without equal counts there is no way to pair coordinates, so the whole track is dropped.
        if (latList.length != lngList.length) {
            return list;
        }
        String altList[] = null;
        String altitude = null;
        // Sport type "18" never takes altitude from the series, and its points keep Location's
        // default altitude.
        if (!"18".equals(getSportType())) {
            altitude = getArraltitude();
            if (altitude != null
                    && !altitude.isEmpty()
                    && !altitude.equals("0")) {
                altList = altitude.split(String.valueOf(separator), -1);
                // A mismatched altitude series is ignored rather than failing the track; points
                // are still built without altitude.
                if (altList.length != latList.length) {
                    altList = null;
                }
            }
        }
        String timeList[] = null;
        String timeStr = getArrLatLngTime();
        if (timeStr != null
                && !timeStr.isEmpty()
                && !timeStr.equals("0")) {
        	// Entries are whole seconds; a count mismatch discards the series the same way
        	// altitude is discarded.
        	timeList = timeStr.split(String.valueOf(separator), -1);
            if (timeList.length != latList.length) {
            	timeList = null;
            }
        }
        for (int i = 0; i < latList.length; i++) {
            String latString = latList[i];
            String lngString = lngList[i];
            // An index is skipped only when both coordinates are empty; if just one is empty, its
            // parse fails and that coordinate stays 0.
            if (latString.isEmpty() && lngString.isEmpty()) {
                continue;
            }
            // Stays null when neither coordinate has a "KM" marker; becomes 0 as soon as a marker
            // is seen, even if the number after it fails to parse.
            Integer distanceKm = null;
            double latitude = 0, longitude = 0, altitudeDouble = 0;
            long timeMillis = 0;
            try {
                String latSplit[];
                // Example: "22.5KM3" splits into "22.5" and "3", giving latitude 22.5 and
                // distanceKm 3; for "22.5KM" the empty tail fails to parse and distanceKm stays 0.
                if (latString.contains("KM")) {
                    latSplit = latString.split("KM", -1);
                    latString = latSplit[0];
                    distanceKm = 0;
                    try {
                        distanceKm = Integer.parseInt(latSplit[1]);
                    } catch (Throwable t) {
                    }
                }
                // Any parse failure is swallowed, leaving latitude at 0 for this point.
                latitude = Double.parseDouble(latString);
            } catch (Throwable t) {
            }
            try {
                String lngSplit[];
                if (lngString.contains("KM")) {
                    lngSplit = lngString.split("KM", -1);
                    lngString = lngSplit[0];
                    // The longitude's KM value is used only when the latitude gave none or gave 0,
                    // e.g. latitude "22.5" and longitude "114.1KM4" give 4.
                    if (distanceKm == null || distanceKm == 0) {
                        distanceKm = 0;
                        try {
                            distanceKm = Integer.parseInt(lngSplit[1]);
                        } catch (Throwable t) {
                        }
                    }
                }
                longitude = Double.parseDouble(lngString);
            } catch (Throwable t) {
            }
            // The provider name is just a label required by the Location constructor.
            Location location = new Location("dummyprovider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            //noinspection ConstantConditions
            if (distanceKm != null) {
                Bundle extras = new Bundle();
                extras.putInt("KM", distanceKm);
                location.setExtras(extras);
            }
            if (altList != null) {
                try {
                    altitudeDouble = Double.parseDouble(altList[i]);
                } catch (Throwable t) {
                }
                // Set even when parsing fails, in which case the altitude is 0.
                location.setAltitude(altitudeDouble);
            }
            if (timeList != null) {
                try {
                    timeMillis = Long.parseLong(timeList[i]);
                } catch (Throwable t) {
                }
                // Seconds are converted to the milliseconds Location expects, e.g. 120 becomes
                // 120000.
                location.setTime(timeMillis * 1000);
            }
            list.add(location);
        }
    	return list;
    }

    /**
     * Sets every field, including id, so null arguments overwrite the "" and "0" field
     * initializers.
     */
    public GpsPointDetailData(Long id, String mac, String mid, double distance,
            String altitude, String date, String speed, String sportTime, String calorie,
            String duration, String arrLat, String arrLng, String currentSpeed,
            String arrTotalSpeed, Date startTime, String sportType, String deviceType,
            String heartRate, String pauseNumber, String pauseTime, String arrspeed,
            String arrcadence, String arraltitude, String arrheartRate,
            String min_step_width, String max_step_width, String ave_step_width,
            String step, String minHeart, String avgHeart, String maxHeart,
            String minPace, String avgPace, String maxPace, String arrHeartTimestamp,
            String arrHeartDiffTime, String minHeartTimeSec, String maxHeartTimeSec,
            boolean deleted, Long minCadence, Long avgCadence, Long maxCadence,
            String arrLatLngTime) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.distance = distance;
        this.altitude = altitude;
        this.date = date;
        this.speed = speed;
        this.sportTime = sportTime;
        this.calorie = calorie;
        this.duration = duration;
        this.arrLat = arrLat;
        this.arrLng = arrLng;
        this.currentSpeed = currentSpeed;
        this.arrTotalSpeed = arrTotalSpeed;
        this.startTime = startTime;
        this.sportType = sportType;
        this.deviceType = deviceType;
        this.heartRate = heartRate;
        this.pauseNumber = pauseNumber;
        this.pauseTime = pauseTime;
        this.arrspeed = arrspeed;
        this.arrcadence = arrcadence;
        this.arraltitude = arraltitude;
        this.arrheartRate = arrheartRate;
        this.min_step_width = min_step_width;
        this.max_step_width = max_step_width;
        this.ave_step_width = ave_step_width;
        this.step = step;
        this.minHeart = minHeart;
        this.avgHeart = avgHeart;
        this.maxHeart = maxHeart;
        this.minPace = minPace;
        this.avgPace = avgPace;
        this.maxPace = maxPace;
        this.arrHeartTimestamp = arrHeartTimestamp;
        this.arrHeartDiffTime = arrHeartDiffTime;
        this.minHeartTimeSec = minHeartTimeSec;
        this.maxHeartTimeSec = maxHeartTimeSec;
        this.deleted = deleted;
        this.minCadence = minCadence;
        this.avgCadence = avgCadence;
        this.maxCadence = maxCadence;
        this.arrLatLngTime = arrLatLngTime;
    }

    /**
     * Leaves id null for a new record, the heart and pace strings at "", the heart timestamp and
     * interval queues at "0", cadences null, deleted false and arrLatLngTime null, so getGpsTrack
     * builds points without timestamps.
     */
    public GpsPointDetailData(String mac, String mid, double distance,
            String altitude, String date, String speed, String sportTime, String calorie,
            String duration, String arrLat, String arrLng, String currentSpeed,
            String arrTotalSpeed, Date startTime, String sportType, String deviceType,
            String heartRate, String pauseNumber, String pauseTime, String arrspeed,
            String arrcadence, String arraltitude, String arrheartRate,
            String min_step_width, String max_step_width, String ave_step_width,
            String step) {
        this.mac = mac;
        this.mid = mid;
        this.distance = distance;
        this.altitude = altitude;
        this.date = date;
        this.speed = speed;
        this.sportTime = sportTime;
        this.calorie = calorie;
        this.duration = duration;
        this.arrLat = arrLat;
        this.arrLng = arrLng;
        this.currentSpeed = currentSpeed;
        this.arrTotalSpeed = arrTotalSpeed;
        this.startTime = startTime;
        this.sportType = sportType;
        this.deviceType = deviceType;
        this.heartRate = heartRate;
        this.pauseNumber = pauseNumber;
        this.pauseTime = pauseTime;
        this.arrspeed = arrspeed;
        this.arrcadence = arrcadence;
        this.arraltitude = arraltitude;
        this.arrheartRate = arrheartRate;
        this.min_step_width = min_step_width;
        this.max_step_width = max_step_width;
        this.ave_step_width = ave_step_width;
        this.step = step;
    }

    /**
     * All field initializers apply; every other field starts null, false or 0.0.
     */
    public GpsPointDetailData() {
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

    /**
     * A primitive, so a record without a distance reads 0.0 rather than null.
     */
    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getAltitude() {
        return this.altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSpeed() {
        return this.speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSportTime() {
        return this.sportTime;
    }

    public void setSportTime(String sportTime) {
        this.sportTime = sportTime;
    }

    public String getCalorie() {
        return this.calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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

    public String getCurrentSpeed() {
        return this.currentSpeed;
    }

    public void setCurrentSpeed(String currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public String getArrTotalSpeed() {
        return this.arrTotalSpeed;
    }

    public void setArrTotalSpeed(String arrTotalSpeed) {
        this.arrTotalSpeed = arrTotalSpeed;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * getGpsTrack compares this as the string "18" to decide whether altitudes are read.
     */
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

    public String getHeartRate() {
        return this.heartRate;
    }

    public void setHeartRate(String heartRate) {
        this.heartRate = heartRate;
    }

    public String getPauseNumber() {
        return this.pauseNumber;
    }

    public void setPauseNumber(String pauseNumber) {
        this.pauseNumber = pauseNumber;
    }

    public String getPauseTime() {
        return this.pauseTime;
    }

    public void setPauseTime(String pauseTime) {
        this.pauseTime = pauseTime;
    }

    public String getArrspeed() {
        return this.arrspeed;
    }

    public void setArrspeed(String arrspeed) {
        this.arrspeed = arrspeed;
    }

    public String getArrcadence() {
        return this.arrcadence;
    }

    public void setArrcadence(String arrcadence) {
        this.arrcadence = arrcadence;
    }

    public String getArraltitude() {
        return this.arraltitude;
    }

    public void setArraltitude(String arraltitude) {
        this.arraltitude = arraltitude;
    }

    public String getArrheartRate() {
        return this.arrheartRate;
    }

    public void setArrheartRate(String arrheartRate) {
        this.arrheartRate = arrheartRate;
    }

    public String getMin_step_width() {
        return this.min_step_width;
    }

    public void setMin_step_width(String min_step_width) {
        this.min_step_width = min_step_width;
    }

    public String getMax_step_width() {
        return this.max_step_width;
    }

    public void setMax_step_width(String max_step_width) {
        this.max_step_width = max_step_width;
    }

    public String getAve_step_width() {
        return this.ave_step_width;
    }

    public void setAve_step_width(String ave_step_width) {
        this.ave_step_width = ave_step_width;
    }

    public String getStep() {
        return this.step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getMinHeart() {
        return this.minHeart;
    }

    public void setMinHeart(String minHeart) {
        this.minHeart = minHeart;
    }

    public String getAvgHeart() {
        return this.avgHeart;
    }

    public void setAvgHeart(String avgHeart) {
        this.avgHeart = avgHeart;
    }

    public String getMaxHeart() {
        return this.maxHeart;
    }

    public void setMaxHeart(String maxHeart) {
        this.maxHeart = maxHeart;
    }

    public String getMinPace() {
        return this.minPace;
    }

    public void setMinPace(String minPace) {
        this.minPace = minPace;
    }

    public String getAvgPace() {
        return this.avgPace;
    }

    public void setAvgPace(String avgPace) {
        this.avgPace = avgPace;
    }

    public String getMaxPace() {
        return this.maxPace;
    }

    public void setMaxPace(String maxPace) {
        this.maxPace = maxPace;
    }

    public String getArrHeartTimestamp() {
        return this.arrHeartTimestamp;
    }

    public void setArrHeartTimestamp(String arrHeartTimestamp) {
        this.arrHeartTimestamp = arrHeartTimestamp;
    }

    public String getArrHeartDiffTime() {
        return this.arrHeartDiffTime;
    }

    public void setArrHeartDiffTime(String arrHeartDiffTime) {
        this.arrHeartDiffTime = arrHeartDiffTime;
    }

    public String getMinHeartTimeSec() {
        return this.minHeartTimeSec;
    }

    public void setMinHeartTimeSec(String minHeartTimeSec) {
        this.minHeartTimeSec = minHeartTimeSec;
    }

    public String getMaxHeartTimeSec() {
        return this.maxHeartTimeSec;
    }

    public void setMaxHeartTimeSec(String maxHeartTimeSec) {
        this.maxHeartTimeSec = maxHeartTimeSec;
    }

    /**
     * The boolean getter is named get rather than is; isDeleted is the deprecated forwarder to it.
     */
    public boolean getDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Long getMinCadence() {
        return this.minCadence;
    }

    public void setMinCadence(Long minCadence) {
        this.minCadence = minCadence;
    }

    public Long getAvgCadence() {
        return this.avgCadence;
    }

    public void setAvgCadence(Long avgCadence) {
        this.avgCadence = avgCadence;
    }

    public Long getMaxCadence() {
        return this.maxCadence;
    }

    public void setMaxCadence(Long maxCadence) {
        this.maxCadence = maxCadence;
    }

    /**
     * getGpsTrack reads this as '&'-separated whole seconds, one entry per latitude entry.
     */
    public String getArrLatLngTime() {
        return this.arrLatLngTime;
    }

    public void setArrLatLngTime(String arrLatLngTime) {
        this.arrLatLngTime = arrLatLngTime;
    }
	@Override
	public int getItemType() {
		// Every instance reports the same view type, so the adapter renders all sessions with one
		// layout.
		return 1;
	}
    
}
