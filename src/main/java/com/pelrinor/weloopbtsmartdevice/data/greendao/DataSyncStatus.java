/*
 * Records, for each device MAC and data category, the last time that category was synced, so a
 * sync can look up its previous point by MAC. Categories are the int constants below, and the four
 * fields are set by the constructor or setters with no checks.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 记录数据同步的最后时间 建立mac和数据type的联系 需要用的时候用mac来查找即可
 */
public class DataSyncStatus {

    public static final long serialVersionUID = 55;

    //Android 旧版本的健康数据同步
    public static final int DATE_CATEGORY_Android = 0;
    //睡眠
    public static final int DATE_CATEGORY_sleep = 1;
    //心率
    public static final int DATE_CATEGORY_heartRate = 2;
    //步骤
    public static final int DATE_CATEGORY_step = 3;
    //运动
    public static final int DATE_CATEGORY_workout = 4;
    //血压
    public static final int DATE_CATEGORY_bloodPressure = 5;
    //心电
    public static final int DATE_CATEGORY_ECG = 6;
    //血氧
    public static final int DATE_CATEGORY_bloodOxygen = 7;
    //压力
    public static final int DATE_CATEGORY_stress = 8;

    //获取手表数据 存在数据库中
    public static final int DATE_CATEGORY_getWatchData = 9;
    //时间同步
    public static final int DATE_CATEGORY_time = 10;
    //app 状态
    public static final int DATE_CATEGORY_appState = 11;
    //增量同步步骤
    public static final int DATE_CATEGORY_increaseStep = 12;
    //多国语言
    public static final int DATE_CATEGORY_language = 13;

    /**
     * 体温
     */
    public static final int DATE_CATEGORY_bodyTemperature = 1001;

    /**
     * Boxed Long, so the id can be null, unlike a primitive long.
     */
    private Long id;
    //设备mac地址 方便处理多设备 连续设备
    private String mac;
    /**
     * {@link #DATE_CATEGORY_sleep} etc.
     */
    @DataCategory
    private int dataCategory;
    //最后同步时间
    private Date lastSyncedTime;

    public DataSyncStatus(Long id, String mac, int dataCategory, Date lastSyncedTime) {
        this.id = id;
        this.mac = mac;
        this.dataCategory = dataCategory;
        this.lastSyncedTime = lastSyncedTime;
    }

    public DataSyncStatus() {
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

    public int getDataCategory() {
        return this.dataCategory;
    }

    /**
     * Accepts any int; nothing here restricts it to the declared constants, which run from 0 to 13
     * plus 1001 for body temperature.
     */
    public void setDataCategory(int dataCategory) {
        this.dataCategory = dataCategory;
    }

    /**
     * Returns the stored Date reference, not a copy, so changes to it change this record.
     */
    public Date getLastSyncedTime() {
        return this.lastSyncedTime;
    }

    public void setLastSyncedTime(Date lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    /**
     * With SOURCE retention the annotation is dropped at compile time, and it has no members, so
     * it marks the field without enforcing any value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataCategory {
    }
}
