/*
 * Immutable set of firmware compatibility values. MTU, chip type, weather protocol and flash
 * transfer mode are ints; three further fields are boxed and stay null when not supplied.
 */
package com.obvelio.fundo.bean;

public class FirmwareCompatInfo {
    public final int deviceDefaultMtu;
    public final int GPSChipType;
    /**
     * 发送天气所采用的协议类型
     * */
    public final int weatherProto;
    public final int flashTransmitMode;
    /**
     * 该设备是否支持长通知
     * */
    public final Boolean supportLongNotificationMessage;
    /**
     * 一个发送包的最大长度
     * */
    public final Integer maxLengthOfPkt;
    /**
     * 闹钟的版本
     * */
    public final Integer alarmClockVersion;

    /**
     * Stores every argument as given and fills in no defaults, so a reader must null-check the
     * boxed fields before unboxing, for example before using maxLengthOfPkt as a packet limit.
     */
    public FirmwareCompatInfo(int deviceDefaultMtu, int GPSChipType, int weatherProto,
        int flashTransmitMode, Boolean supportLongNotificationMessage,
        Integer maxLengthOfPkt, Integer alarmClockVersion) {
        this.deviceDefaultMtu = deviceDefaultMtu;
        this.GPSChipType = GPSChipType;
        this.weatherProto = weatherProto;
        this.flashTransmitMode = flashTransmitMode;
        this.supportLongNotificationMessage = supportLongNotificationMessage;
        this.maxLengthOfPkt = maxLengthOfPkt;
        this.alarmClockVersion = alarmClockVersion;
    }

    @Override
    public String toString() {
        // Lists all seven fields in constructor order inside braces; null boxed values print as
        // null.
        return "FirmwareCompatInfo{" +
                "deviceDefaultMtu=" + deviceDefaultMtu +
                ", GPSChipType=" + GPSChipType +
                ", weatherProto=" + weatherProto +
                ", flashTransmitMode=" + flashTransmitMode +
                ", supportLongNotificationMessage=" + supportLongNotificationMessage +
                ", maxLengthOfPkt=" + maxLengthOfPkt +
                ", alarmClockVersion=" + alarmClockVersion +
                '}';
    }
}
