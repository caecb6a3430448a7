/*
 * Holds one analysis record with two groups of data. The first is the history strings of local app
 * actions for each health feature: steps, heart, sleep, blood pressure, blood oxygen, body
 * temperature, ECG, menstrual cycle, sport, sport detail and dial push. The second is facts about
 * the watch, the phone, the system, the location and the app build, plus a time and a package
 * name. It is filled all at once by the 34-argument constructor or field by field through setters,
 * and nothing is validated. The eleven action-history accessors carry an Analysis annotation
 * naming their category, with isSet = true on each setter, so the getter and setter of a category
 * share one type.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.io.Serializable;
import java.util.Date;

public class AppAnalysisData implements Serializable{

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize,
     * since the class is Serializable.
     */
    public static final long serialVersionUID = 52;

    /**
     * Boxed Long, so it can hold null, which a primitive long cannot.
     */
    private Long id;

    /**
     * 应用唯一编号【实体类中，通过该编号对应设备自适应编号】
     */
    private String applicationUniqueNumber;
    /**
     * 设备自适应编号【实体类中，通过该编号对应应用唯一编号】
     */
    private String deviceAdaptiveNumber;


    //-------------------------------本地App动作------------------------------------
    /**计步动作*/                 private String stepByStepActionHistories;
    /**心率动作*/                 private String heartBeatActionHistories;
    /**睡眠动作*/                 private String sleepActionHistories;
    /**血压动作*/                 private String bloodPressureActionHistories;
    /**血氧动作*/                 private String bloodOxygenActionHistories;
    /**体温动作*/                 private String bodyTemperatureActionHistories;
    /**心电动作*/                 private String ecgActionHistories;
    /**经期动作*/                 private String menstrualCycleActionHistories;
    /**运动动作*/                 private String sportActionHistories;
    /**运动详情动作*/              private String sportDetailActionHistories;
    /**推送动作*/                 private String dialPushActionHistories;
    //-------------------------------本地App动作------------------------------------
    /**手表MAC地址*/               private String deviceMAC;
    /**手表型号*/                  private String deviceModel;
    /**手机型号*/                  private String phoneModel;
    /**手机系统版本*/               private String phoneSystemVersion;
    /**手表固件版本*/               private String deviceFirmwareVersion;
    /**系统语言*/                  private String systemLanguage;
    /**系统地区*/                  private String systemRegion;

    //--------------------------------------------------------------------------------
    /**系统android版本*/            private String androidVersionRelease;
    /**系统android版本int版*/        private String androidSdkInt;
    /**手机厂商*/                  private String manufacturer;
    /**经度*/                     private String longitude;
    /**纬度*/                     private String latitude;
    /**附加数据*/                  private String attachment;
    /**手表名称*/                  private String deviceName;
    /**手表软件版本*/               private String deviceSoftwareVersion;
    /**App的内部升级版本号*/         private String versionCode;
    /**App的外部升级版本号*/        private String versionName;
    /**App的内部技术版本号*/         private String versionNameInternal;
    /**时间*/                     private Date time;
    /**包名*/                     private String packageName;

    /**
     * Assigns every field positionally in declaration order. Every parameter except id (Long) and
     * time (Date) is a String, so swapping two String arguments still compiles and silently stores
     * values in the wrong fields. Callers must follow this exact order; for example, deviceMAC is
     * the fifteenth argument and packageName the thirty-fourth.
     */
    public AppAnalysisData(Long id, String applicationUniqueNumber, String deviceAdaptiveNumber, String stepByStepActionHistories, String heartBeatActionHistories, String sleepActionHistories, String bloodPressureActionHistories, String bloodOxygenActionHistories, String bodyTemperatureActionHistories, String ecgActionHistories, String menstrualCycleActionHistories, String sportActionHistories, String sportDetailActionHistories, String dialPushActionHistories, String deviceMAC, String deviceModel, String phoneModel, String phoneSystemVersion, String deviceFirmwareVersion, String systemLanguage, String systemRegion, String androidVersionRelease, String androidSdkInt, String manufacturer, String longitude, String latitude, String attachment, String deviceName, String deviceSoftwareVersion, String versionCode, String versionName,String versionNameInternal,Date time,String packageName) {
        this.id = id;
        this.applicationUniqueNumber = applicationUniqueNumber;
        this.deviceAdaptiveNumber = deviceAdaptiveNumber;
        this.stepByStepActionHistories = stepByStepActionHistories;
        this.heartBeatActionHistories = heartBeatActionHistories;
        this.sleepActionHistories = sleepActionHistories;
        this.bloodPressureActionHistories = bloodPressureActionHistories;
        this.bloodOxygenActionHistories = bloodOxygenActionHistories;
        this.bodyTemperatureActionHistories = bodyTemperatureActionHistories;
        this.ecgActionHistories = ecgActionHistories;
        this.menstrualCycleActionHistories = menstrualCycleActionHistories;
        this.sportActionHistories = sportActionHistories;
        this.sportDetailActionHistories = sportDetailActionHistories;
        this.dialPushActionHistories = dialPushActionHistories;
        this.deviceMAC = deviceMAC;
        this.deviceModel = deviceModel;
        this.phoneModel = phoneModel;
        this.phoneSystemVersion = phoneSystemVersion;
        this.deviceFirmwareVersion = deviceFirmwareVersion;
        this.systemLanguage = systemLanguage;
        this.systemRegion = systemRegion;
        this.androidVersionRelease = androidVersionRelease;
        this.androidSdkInt = androidSdkInt;
        this.manufacturer = manufacturer;
        this.longitude = longitude;
        this.latitude = latitude;
        this.attachment = attachment;
        this.deviceName = deviceName;
        this.deviceSoftwareVersion = deviceSoftwareVersion;
        this.versionCode = versionCode;
        this.versionName = versionName;
        // The last three assignments match the last three parameters. time keeps the caller's Date
        // object itself, so later changes to that Date show up in this record.
        this.versionNameInternal=versionNameInternal;
        this.time=time;
        this.packageName=packageName;
    }

    /**
     * Leaves every field null, so the setters are then the only way to fill the record.
     */
    public AppAnalysisData() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApplicationUniqueNumber() {
        return this.applicationUniqueNumber;
    }

    public void setApplicationUniqueNumber(String applicationUniqueNumber) {
        this.applicationUniqueNumber = applicationUniqueNumber;
    }

    public String getDeviceAdaptiveNumber() {
        return this.deviceAdaptiveNumber;
    }

    public void setDeviceAdaptiveNumber(String deviceAdaptiveNumber) {
        this.deviceAdaptiveNumber = deviceAdaptiveNumber;
    }

    /**
     * The STEP tag marks this as the getter for the step history. The setter below carries the
     * same type with isSet = true, so the two form the pair for this category.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.STEP)
    public String getStepByStepActionHistories() {
        return this.stepByStepActionHistories;
    }

    /**
     * Setter half of the STEP pair; isSet = true is what tells it apart from the getter, which
     * shares the same analysisType.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.STEP, isSet = true)
    public void setStepByStepActionHistories(String stepByStepActionHistories) {
        this.stepByStepActionHistories = stepByStepActionHistories;
    }

    /**
     * Getter of the HEART pair; it returns the stored heart-beat history string as is, which is
     * null until a constructor argument or the setter fills it.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.HEART)
    public String getHeartBeatActionHistories() {
        return this.heartBeatActionHistories;
    }

    /**
     * Setter of the HEART pair, marked by isSet = true; it overwrites the previous history rather
     * than appending to it.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.HEART, isSet = true)
    public void setHeartBeatActionHistories(String heartBeatActionHistories) {
        this.heartBeatActionHistories = heartBeatActionHistories;
    }

    /**
     * SLEEP getter; the same analysisType appears on the setter below, differing only in isSet.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SLEEP)
    public String getSleepActionHistories() {
        return this.sleepActionHistories;
    }

    /**
     * SLEEP setter; it replaces the whole sleep history string in one assignment.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SLEEP, isSet = true)
    public void setSleepActionHistories(String sleepActionHistories) {
        this.sleepActionHistories = sleepActionHistories;
    }

    /**
     * Tagged BLOOD_PRESSURE without isSet, as every history getter in this class is.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BLOOD_PRESSURE)
    public String getBloodPressureActionHistories() {
        return this.bloodPressureActionHistories;
    }

    /**
     * BLOOD_PRESSURE setter, tagged like its getter plus isSet = true.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BLOOD_PRESSURE, isSet = true)
    public void setBloodPressureActionHistories(String bloodPressureActionHistories) {
        this.bloodPressureActionHistories = bloodPressureActionHistories;
    }

    /**
     * BLOOD_OXYGEN getter; it returns the stored reference with no copy or default value.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BLOOD_OXYGEN)
    public String getBloodOxygenActionHistories() {
        return this.bloodOxygenActionHistories;
    }

    /**
     * BLOOD_OXYGEN setter; it accepts null, which clears the history.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BLOOD_OXYGEN, isSet = true)
    public void setBloodOxygenActionHistories(String bloodOxygenActionHistories) {
        this.bloodOxygenActionHistories = bloodOxygenActionHistories;
    }

    /**
     * BODY_TEMPERATURE getter for the body-temperature action history.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BODY_TEMPERATURE)
    public String getBodyTemperatureActionHistories() {
        return this.bodyTemperatureActionHistories;
    }

    /**
     * BODY_TEMPERATURE setter; no format check is made on the stored history string.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.BODY_TEMPERATURE, isSet = true)
    public void setBodyTemperatureActionHistories(String bodyTemperatureActionHistories) {
        this.bodyTemperatureActionHistories = bodyTemperatureActionHistories;
    }

    /**
     * ECG getter; the annotation names ECG, matching the field it returns.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.ECG)
    public String getEcgActionHistories() {
        return this.ecgActionHistories;
    }

    /**
     * ECG setter, tagged ECG with isSet = true.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.ECG, isSet = true)
    public void setEcgActionHistories(String ecgActionHistories) {
        this.ecgActionHistories = ecgActionHistories;
    }

    /**
     * MENSTRUAL_CYCLE getter for the menstrual-cycle history.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.MENSTRUAL_CYCLE)
    public String getMenstrualCycleActionHistories() {
        return this.menstrualCycleActionHistories;
    }

    /**
     * MENSTRUAL_CYCLE setter; it replaces the stored history outright.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.MENSTRUAL_CYCLE, isSet = true)
    public void setMenstrualCycleActionHistories(String menstrualCycleActionHistories) {
        this.menstrualCycleActionHistories = menstrualCycleActionHistories;
    }

    /**
     * SPORT getter; SPORT and SPORT_DETAIL are separate types backed by separate fields.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SPORT)
    public String getSportActionHistories() {
        return this.sportActionHistories;
    }

    /**
     * SPORT setter; writing here leaves the sport detail history untouched.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SPORT, isSet = true)
    public void setSportActionHistories(String sportActionHistories) {
        this.sportActionHistories = sportActionHistories;
    }

    /**
     * SPORT_DETAIL getter, distinct from the SPORT pair above.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SPORT_DETAIL)
    public String getSportDetailActionHistories() {
        return this.sportDetailActionHistories;
    }

    /**
     * SPORT_DETAIL setter with isSet = true.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.SPORT_DETAIL, isSet = true)
    public void setSportDetailActionHistories(String sportDetailActionHistories) {
        this.sportDetailActionHistories = sportDetailActionHistories;
    }

    /**
     * DIAL_PUSH getter, the last of the eleven annotated history getters.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.DIAL_PUSH)
    public String getDialPushActionHistories() {
        return this.dialPushActionHistories;
    }

    /**
     * DIAL_PUSH setter, the last annotated accessor; the accessors below carry no Analysis
     * annotation.
     */
    @com.valbelia.fundo.btnotification.newui2.analysis.Analysis(analysisType = com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType.DIAL_PUSH, isSet = true)
    public void setDialPushActionHistories(String dialPushActionHistories) {
        this.dialPushActionHistories = dialPushActionHistories;
    }

    /**
     * Returns the MAC string exactly as stored; no normalising of case or separators happens here.
     */
    public String getDeviceMAC() {
        return this.deviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getPhoneModel() {
        return this.phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneSystemVersion() {
        return this.phoneSystemVersion;
    }

    public void setPhoneSystemVersion(String phoneSystemVersion) {
        this.phoneSystemVersion = phoneSystemVersion;
    }

    public String getDeviceFirmwareVersion() {
        return this.deviceFirmwareVersion;
    }

    public void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
        this.deviceFirmwareVersion = deviceFirmwareVersion;
    }

    public String getSystemLanguage() {
        return this.systemLanguage;
    }

    public void setSystemLanguage(String systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    public String getSystemRegion() {
        return this.systemRegion;
    }

    public void setSystemRegion(String systemRegion) {
        this.systemRegion = systemRegion;
    }

    public String getAndroidVersionRelease() {
        return androidVersionRelease;
    }

    public void setAndroidVersionRelease(String androidVersionRelease) {
        this.androidVersionRelease = androidVersionRelease;
    }

    /**
     * Returns the SDK level as a String, so numeric comparisons need parsing first.
     */
    public String getAndroidSdkInt() {
        return androidSdkInt;
    }

    public void setAndroidSdkInt(String androidSdkInt) {
        this.androidSdkInt = androidSdkInt;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Longitude is kept as text with no range or number check, so any string is accepted.
     */
    public String getLongitude() {
        return this.longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Latitude, like longitude, is an unchecked String.
     */
    public String getLatitude() {
        return this.latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * The attachment is free-form text with no structure enforced here.
     */
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSoftwareVersion() {
        return this.deviceSoftwareVersion;
    }

    public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
        this.deviceSoftwareVersion = deviceSoftwareVersion;
    }

    /**
     * versionCode is a String, so comparing two codes as strings orders "10" before "9"; parse
     * them before comparing.
     */
    public String getVersionCode() {
        return this.versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionNameInternal() {
        return this.versionNameInternal;
    }

    public void setVersionNameInternal(String versionNameInternal) {
        this.versionNameInternal = versionNameInternal;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the returned Date changes this
     * record.
     */
    public Date getTime() {
        return this.time;
    }

    /**
     * Keeps the caller's Date reference, so later changes to it by the caller also show up here.
     */
    public void setTime(Date time) {
        this.time = time;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
