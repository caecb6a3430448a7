/*
 * Holds one watch alarm tied to a device MAC, with its time kept twice: as a packed hour/minute
 * int and as the next Date it fires. setTimePoint(hour, minute) derives both from a reference
 * time, and isEnabled() compares that Date with now to decide whether a one-shot alarm is still
 * live.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AlarmClockData implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    public static final long serialVersionUID = 56;

    private Long id;
    //adress 表明用户 id关联表mac
    private String mac;
    private String mid;
    //0: 未上传 1: 已上传  2: 上传手表
    private String upload;
    //小时分钟
    private int hourMinute;
    //触发闹钟时间
    private Date timePoint;
    //微闹钟周期 周日-周六：0000 0000
    private int repeat;
    //开启关闭
    private boolean enable;
    //描述信息
    private String label;
    // 闹钟类型: 0 起床，1 吃药，2 会议，3 运动，4 聚会，5 约会，6 上班，7 下班，8开会等。
    private int type;

    public void setTimePoint(int hourOfDay, int minute) {
        setTimePoint(Calendar.getInstance(), hourOfDay, minute);
    }

    public void setTimePoint(Calendar cal, int hourOfDay, int minute) {
        // Works on a clone so the caller's Calendar stays unchanged and remains the reference
        // point in the comparison below.
        Calendar mCal = (Calendar) cal.clone();
        mCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCal.set(Calendar.MINUTE, minute);
        mCal.set(Calendar.SECOND, 0);
        mCal.set(Calendar.MILLISECOND, 0);
        // The check is strict, so a target equal to the reference also moves on a day; e.g. with
        // cal at 14:00:00.000, both 14:00 and 09:30 give tomorrow, while 15:00 stays today.
        if (!mCal.after(cal)) { //时间已过则顺延到第二天
            mCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        Date timePoint = mCal.getTime();
        // Packs the hour into the high byte and the minute into the low byte: 7:30 gives (7 << 8)
        // | 30 = 1822.
        setHourMinute((hourOfDay << 8) | minute);
        setTimePoint(timePoint);
    }

    /**
     * 不重复的闹钟只有在触发时间还未到时才算开启
     */
    public boolean isEnabled() {
        boolean isEnabled = enable;
        if (isEnabled) {
            // Only a repeat value of 0 gets the time check; a repeating alarm, or one with a null
            // timePoint, returns the stored flag as is.
            if (getRepeat() == 0) {
                Date timePoint = getTimePoint();
                if (timePoint != null) {
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = (Calendar) cal1.clone();
                    cal2.setTime(timePoint);
                    isEnabled = cal2.after(cal1);
                }
            }
        }
        return isEnabled;
    }

    public AlarmClockData() {
    }

    /**
     * The order differs from the field order here: type comes before label, so positional callers
     * must follow this signature.
     */
    public AlarmClockData(Long id, String mac, String mid, String upload, int hourMinute, Date timePoint, int repeat, boolean enable, int type,String label) {
        this.id = id;
        this.mac = mac;
        this.mid = mid;
        this.upload = upload;
        this.hourMinute = hourMinute;
        this.timePoint = timePoint;
        this.repeat = repeat;
        this.enable = enable;
        this.type = type;
        this.label = label;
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

    public String getUpload() {
        return this.upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public int getHourMinute() {
        return this.hourMinute;
    }

    public void setHourMinute(int hourMinute) {
        this.hourMinute = hourMinute;
    }

    public Date getTimePoint() {
        return this.timePoint;
    }

    public void setTimePoint(Date timePoint) {
        this.timePoint = timePoint;
    }

    public int getRepeat() {
        return this.repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Returns the raw flag, without the expiry check that isEnabled applies to one-shot alarms.
     */
    public boolean getEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
