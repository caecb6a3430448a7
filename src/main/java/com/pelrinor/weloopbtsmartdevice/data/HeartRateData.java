/*
 * Holds one heart-rate reading as three Strings (time, value and status), so any parsing or
 * formatting happens in the code that fills or reads it, and nothing is checked on set.
 */
package com.pelrinor.weloopbtsmartdevice.data;

public class HeartRateData {
    private String testTime;//测试时间
    private String testNum;//测试值
    private String testStatus;//测试状态

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public String getTestNum() {
        return testNum;
    }

    public void setTestNum(String testNum) {
        this.testNum = testNum;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }
}
