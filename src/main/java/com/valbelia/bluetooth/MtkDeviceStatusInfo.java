/*
 * Plain holder of a device's status. Most settings and counters are kept both as a typed value and
 * as a paired String field, and the grouped settings use nested classes. Boxed types let any value
 * stay null. The class has no logic, so filling and reading the fields is left to callers.
 */
package com.valbelia.bluetooth;

import java.util.Date;

public class MtkDeviceStatusInfo {
    public String btAddress; // MAC地址
    public String softwareVersion; //固件软件版本号
    /**
     * The CRC is kept only as a string; there is no parsed counterpart.
     */
    public String crcString;
    public Double protocolVersion; // 协议版本
    public String protocolVersionString;
    public Double goalConsume; // 目标千卡数
    public String goalConsumeString;
    public Long goalStep; // 目标步数
    public String goalStepString;
    public Double goalDistance;// 目标公里数
    public String goalDistanceString;
    public Long goalDuration;// 目标分钟数
    public String goalDurationString;
    /**
     * Sleep start and end times exist only as strings, unlike the reminder and monitoring windows,
     * which use Date fields.
     */
    public String sleepStartTimeString;
    public String sleepEndTimeString;
    public GestureConf gestureConf;
    public String gestureConfString;
    public SedentaryReminderConf sedentaryReminderConf;
    public String sedentaryReminderConfString;
    public WaterDrinkingReminderConf waterDrinkingReminderConf;
    public String waterDrinkingReminderConfString;
    public HeartRateMonitoringConf heartRateMonitoringConf;
    public String heartRateMonitoringConfString;
    public Boolean isMale; // 性别 true 男 ，false 女
    public String sexString;
    public Date birthDay;
    public String birthDayString;
    public Float weight; //“kg”
    public String weightString;
    public Integer height; //“cm”
    public String heightString;
    public Integer seriesNumber;
    public String seriesNumberString;
    public String name;
    public Integer supportWatchFaceVersion; // 支持表盘风格版本号
    public String supportWatchFaceVersionString;
    public Boolean supportSim; // 是否支持SIM卡
    public String supportSimString;
    public String supportBoundAuthString;
    public Boolean supportBoundAuth; // 是否支持手机端绑定授权
    public Integer alertMode; // 提示模式
    public String alertModeString;
    public Integer batteryPower; //  电池电量
    public String batteryPowerString;
    /**
     * Record counts come in Legacy and non-Legacy pairs for heart rate, step, sleep, sleep chunk
     * and step chunk data. Blood pressure, blood oxygen, ECG and alarm clocks have one count each.
     */
    public Integer numOfHeartRateDataLegacy;
    public String numOfHeartRateDataLegacyString;
    public Integer numOfHeartRateData;
    public String numOfHeartRateDataString;
    public Integer numOfStepDataLegacy;
    public String numOfStepDataLegacyString;
    public Integer numOfBloodPressure;
    public String numOfBloodPressureString;
    public Integer numOfBloodOxygen;
    public String numOfBloodOxygenString;
    public Integer numOfEcg;
    public String numOfEcgString;
    public Integer numOfAlarmClock;
    public String numOfAlarmClockString;
    public Integer numOfSleepDataLegacy;
    public String numOfSleepDataLegacyString;
    public Integer numOfSleepData;
    public String numOfSleepDataString;
    public Integer numOfSleepChunkDataLegacy;
    public String numOfSleepChunkDataLegacyString;
    public Integer numOfSleepChunkData;
    public String numOfSleepChunkDataString;
    public Integer numOfStepChunkDataLegacy;
    public String numOfStepChunkDataLegacyString;
    public Integer numOfStepChunkData;
    public String numOfStepChunkDataString;
    public Integer numOfStepData;
    public String numOfStepDataString;
    public ScreenInfo screenInfo;
    public String screenInfoString;

    /**
     * Five independent gesture flags, each a nullable Boolean.
     */
    public static class GestureConf {
        public Boolean alarmClockFlipMute;
        public Boolean shakeToAnswerCall;
        public Boolean shakeToTurnPages;
        public Boolean incomingCallFlipMute;
        public Boolean raiseToWake;
    }

    /**
     * A window given by start and end times, plus an interval and an enable flag; the water
     * drinking and heart rate configurations use the same four fields.
     */
    public static class SedentaryReminderConf {
        public Date startTime;
        public Date endTime;
        public Integer interval;
        public Boolean enable;
    }

    public static class WaterDrinkingReminderConf {
        public Date startTime;
        public Date endTime;
        public Integer interval;
        /**
         * Unlike in the other configurations, this enable field has no public modifier and is
         * visible only within the package.
         */
        Boolean enable;
    }

    public static class HeartRateMonitoringConf {
        public Date startTime;
        public Date endTime;
        public Integer interval;
        public Boolean enable;
    }

    /**
     * Screen width and height plus an isCircle flag, all nullable.
     */
    public static class ScreenInfo {

        public Integer width;
        public Integer height;
        public Boolean isCircle;
    }
}
