/*
 * Holds one model's row of feature values as 61 text fields plus a storage id. A row is filled
 * field by field, positionally through the full constructor, or from a server table item through
 * from. from passes each item getter to the constructor argument at the same position. The order
 * of the fields, of the constructor parameters and of from's arguments must therefore stay in
 * step. No value is parsed, trimmed or checked here; each is kept exactly as given, null included.
 */
package com.pelrinor.weloopbtsmartdevice.data;

import com.obvelio.fundo.proto.series.SeriesNumberAdapt;

/**
 * What a watch model supports (one row per model "number"), from the adaption table that comes
 * with the app or from the server; each value is the text the table gives.
 */
public class WatchInfoData {
    /**
     * from passes null for the id; a value arrives through setId or the full constructor.
     */
    private Long id;
    private String qrcodenotice;
    private String wechatSport;
    private String autoheart;
    private String appnotice;
    private String callnotice;
    private String platform;
    private String smartphoto;
    private String number;
    private String weathernotice;
    private String remindMode;
    private String model;
    private String oxygen;
    private String smartalarm;
    private String smsnotice;
    private String sports;
    private String meteorology;
    /**
     * Spelled firware in the field, the parameter and the accessors, the same as the getFirware
     * getter on the item that from reads.
     */
    private String firware;
    private String longsit;
    private String blood;
    private String heart;
    private String watchnotice;
    private String drinknotice;
    private String nodisturb;
    private String raisingbright;
    private String btcall;
    private String board;
    /**
     * updateTimes and createTimes are plain text like every other field; no date parsing happens
     * in this class.
     */
    private String updateTimes;
    private String createTimes;
    private String unitSetup;
    private String pointerCalibration;
    private String sleeps;
    private String sos;
    private String assistInput;
    private String invoiceTitle;
    private String receiptCode;
    private String bluetoothMusic;
    private String ecg;
    private String bodyTemperature;
    private String bpCorrection;
    private String bluetoothHID;
    private String dialPush;
    /**
     * The accessors for eSIM are getESIM and setESIM, which match the item getter getESIM that
     * from calls.
     */
    private String eSIM;
    private String gpsInterconnection;
    private String appAdaptation;
    private String bindingAuthorization;
    private String stress;
    private String syncFrequentlyUsedContacts;
    private String limitConnection;
    private String menstrualCycle;
    private String bloodPressureHistory;
    private String bloodOxygenHistory;
    private String menstrualRemind;
    private String showSmartPhoto;
    private String initHrMonDisabled;
    private String supportContRtHrMon;
    private String assistedPositioning;
    private String bpCalibration;
    private String supportWechatQRcode;
    private String autoPairHfpBt;
    private String supportAlarmLabel;
    private String sportsAssistance;

    /**
     * Leaves every field, id included, null until the setters fill them.
     */
    public WatchInfoData() {
    }

    /**
     * The row of one model of the server's adaption table; the id is given when it is stored.
     */
    public static WatchInfoData from(SeriesNumberAdapt.Item item) {
        // The id is left null and every other argument follows the constructor's parameter order.
        // For example, item.getQrcodenotice() fills the second parameter, qrcodenotice, and
        // item.getSportsAssistance() fills the last. A value the item leaves null stays null here.
        return new WatchInfoData(null,
                item.getQrcodenotice(),
                item.getWechatSport(),
                item.getAutoheart(),
                item.getAppnotice(),
                item.getCallnotice(),
                item.getPlatform(),
                item.getSmartphoto(),
                item.getNumber(),
                item.getWeathernotice(),
                item.getRemindMode(),
                item.getModel(),
                item.getOxygen(),
                item.getSmartalarm(),
                item.getSmsnotice(),
                item.getSports(),
                item.getMeteorology(),
                item.getFirware(),
                item.getLongsit(),
                item.getBlood(),
                item.getHeart(),
                item.getWatchnotice(),
                item.getDrinknotice(),
                item.getNodisturb(),
                item.getRaisingbright(),
                item.getBtcall(),
                item.getBoard(),
                item.getUpdateTimes(),
                item.getCreateTimes(),
                item.getUnitSetup(),
                item.getPointerCalibration(),
                item.getSleeps(),
                item.getSos(),
                item.getAssistInput(),
                item.getInvoiceTitle(),
                item.getReceiptCode(),
                item.getBluetoothMusic(),
                item.getEcg(),
                item.getBodyTemperature(),
                item.getBpCorrection(),
                item.getBluetoothHID(),
                item.getDialPush(),
                item.getESIM(),
                item.getGpsInterconnection(),
                item.getAppAdaptation(),
                item.getBindingAuthorization(),
                item.getStress(),
                item.getSyncFrequentlyUsedContacts(),
                item.getLimitConnection(),
                item.getMenstrualCycle(),
                item.getBloodPressureHistory(),
                item.getBloodOxygenHistory(),
                item.getMenstrualRemind(),
                item.getShowSmartPhoto(),
                item.getInitHrMonDisabled(),
                item.getSupportContRtHrMon(),
                item.getAssistedPositioning(),
                item.getBpCalibration(),
                item.getSupportWechatQRcode(),
                item.getAutoPairHfpBt(),
                item.getSupportAlarmLabel(),
                item.getSportsAssistance());
    }

    /**
     * Every parameter after id is a String, so two swapped arguments still compile and silently
     * land in each other's fields. Keep this list in the same order as the fields and as the
     * arguments in from.
     */
    public WatchInfoData(Long id, String qrcodenotice, String wechatSport, String autoheart, String appnotice, String callnotice, String platform, String smartphoto, String number, String weathernotice, String remindMode, String model, String oxygen, String smartalarm, String smsnotice, String sports, String meteorology, String firware, String longsit, String blood, String heart, String watchnotice, String drinknotice, String nodisturb, String raisingbright, String btcall, String board, String updateTimes, String createTimes, String unitSetup, String pointerCalibration, String sleeps, String sos, String assistInput, String invoiceTitle, String receiptCode, String bluetoothMusic, String ecg, String bodyTemperature, String bpCorrection, String bluetoothHID, String dialPush, String eSIM, String gpsInterconnection, String appAdaptation, String bindingAuthorization, String stress, String syncFrequentlyUsedContacts, String limitConnection, String menstrualCycle, String bloodPressureHistory, String bloodOxygenHistory, String menstrualRemind, String showSmartPhoto, String initHrMonDisabled, String supportContRtHrMon, String assistedPositioning, String bpCalibration, String supportWechatQRcode, String autoPairHfpBt, String supportAlarmLabel, String sportsAssistance) {
        // Each parameter is assigned as given, with no copy, null check or trimming.
        this.id = id;
        this.qrcodenotice = qrcodenotice;
        this.wechatSport = wechatSport;
        this.autoheart = autoheart;
        this.appnotice = appnotice;
        this.callnotice = callnotice;
        this.platform = platform;
        this.smartphoto = smartphoto;
        this.number = number;
        this.weathernotice = weathernotice;
        this.remindMode = remindMode;
        this.model = model;
        this.oxygen = oxygen;
        this.smartalarm = smartalarm;
        this.smsnotice = smsnotice;
        this.sports = sports;
        this.meteorology = meteorology;
        this.firware = firware;
        this.longsit = longsit;
        this.blood = blood;
        this.heart = heart;
        this.watchnotice = watchnotice;
        this.drinknotice = drinknotice;
        this.nodisturb = nodisturb;
        this.raisingbright = raisingbright;
        this.btcall = btcall;
        this.board = board;
        this.updateTimes = updateTimes;
        this.createTimes = createTimes;
        this.unitSetup = unitSetup;
        this.pointerCalibration = pointerCalibration;
        this.sleeps = sleeps;
        this.sos = sos;
        this.assistInput = assistInput;
        this.invoiceTitle = invoiceTitle;
        this.receiptCode = receiptCode;
        this.bluetoothMusic = bluetoothMusic;
        this.ecg = ecg;
        this.bodyTemperature = bodyTemperature;
        this.bpCorrection = bpCorrection;
        this.bluetoothHID = bluetoothHID;
        this.dialPush = dialPush;
        this.eSIM = eSIM;
        this.gpsInterconnection = gpsInterconnection;
        this.appAdaptation = appAdaptation;
        this.bindingAuthorization = bindingAuthorization;
        this.stress = stress;
        this.syncFrequentlyUsedContacts = syncFrequentlyUsedContacts;
        this.limitConnection = limitConnection;
        this.menstrualCycle = menstrualCycle;
        this.bloodPressureHistory = bloodPressureHistory;
        this.bloodOxygenHistory = bloodOxygenHistory;
        this.menstrualRemind = menstrualRemind;
        this.showSmartPhoto = showSmartPhoto;
        this.initHrMonDisabled = initHrMonDisabled;
        this.supportContRtHrMon = supportContRtHrMon;
        this.assistedPositioning = assistedPositioning;
        this.bpCalibration = bpCalibration;
        this.supportWechatQRcode = supportWechatQRcode;
        this.autoPairHfpBt = autoPairHfpBt;
        this.supportAlarmLabel = supportAlarmLabel;
        this.sportsAssistance = sportsAssistance;
    }

    /**
     * Reads null for a row built by from until an id is given.
     */
    public Long getId() {
        return this.id;
    }

    /**
     * This is the only way to give an id after construction, apart from the full constructor.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getQrcodenotice() {
        return this.qrcodenotice;
    }

    public void setQrcodenotice(String qrcodenotice) {
        this.qrcodenotice = qrcodenotice;
    }

    public String getWechatSport() {
        return this.wechatSport;
    }

    public void setWechatSport(String wechatSport) {
        this.wechatSport = wechatSport;
    }

    public String getAutoheart() {
        return this.autoheart;
    }

    public void setAutoheart(String autoheart) {
        this.autoheart = autoheart;
    }

    public String getAppnotice() {
        return this.appnotice;
    }

    public void setAppnotice(String appnotice) {
        this.appnotice = appnotice;
    }

    public String getCallnotice() {
        return this.callnotice;
    }

    public void setCallnotice(String callnotice) {
        this.callnotice = callnotice;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSmartphoto() {
        return this.smartphoto;
    }

    public void setSmartphoto(String smartphoto) {
        this.smartphoto = smartphoto;
    }

    /**
     * Returns number exactly as stored; any matching of a watch against a row is done by the
     * caller.
     */
    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getWeathernotice() {
        return this.weathernotice;
    }

    public void setWeathernotice(String weathernotice) {
        this.weathernotice = weathernotice;
    }

    public String getRemindMode() {
        return this.remindMode;
    }

    public void setRemindMode(String remindMode) {
        this.remindMode = remindMode;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOxygen() {
        return this.oxygen;
    }

    public void setOxygen(String oxygen) {
        this.oxygen = oxygen;
    }

    public String getSmartalarm() {
        return this.smartalarm;
    }

    public void setSmartalarm(String smartalarm) {
        this.smartalarm = smartalarm;
    }

    public String getSmsnotice() {
        return this.smsnotice;
    }

    public void setSmsnotice(String smsnotice) {
        this.smsnotice = smsnotice;
    }

    public String getSports() {
        return this.sports;
    }

    public void setSports(String sports) {
        this.sports = sports;
    }

    public String getMeteorology() {
        return this.meteorology;
    }

    public void setMeteorology(String meteorology) {
        this.meteorology = meteorology;
    }

    public String getFirware() {
        return this.firware;
    }

    public void setFirware(String firware) {
        this.firware = firware;
    }

    public String getLongsit() {
        return this.longsit;
    }

    public void setLongsit(String longsit) {
        this.longsit = longsit;
    }

    public String getBlood() {
        return this.blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getHeart() {
        return this.heart;
    }

    public void setHeart(String heart) {
        this.heart = heart;
    }

    public String getWatchnotice() {
        return this.watchnotice;
    }

    public void setWatchnotice(String watchnotice) {
        this.watchnotice = watchnotice;
    }

    public String getDrinknotice() {
        return this.drinknotice;
    }

    public void setDrinknotice(String drinknotice) {
        this.drinknotice = drinknotice;
    }

    public String getNodisturb() {
        return this.nodisturb;
    }

    public void setNodisturb(String nodisturb) {
        this.nodisturb = nodisturb;
    }

    public String getRaisingbright() {
        return this.raisingbright;
    }

    public void setRaisingbright(String raisingbright) {
        this.raisingbright = raisingbright;
    }

    public String getBtcall() {
        return this.btcall;
    }

    public void setBtcall(String btcall) {
        this.btcall = btcall;
    }

    public String getBoard() {
        return this.board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getUpdateTimes() {
        return this.updateTimes;
    }

    public void setUpdateTimes(String updateTimes) {
        this.updateTimes = updateTimes;
    }

    public String getCreateTimes() {
        return this.createTimes;
    }

    public void setCreateTimes(String createTimes) {
        this.createTimes = createTimes;
    }

    public String getUnitSetup() {
        return this.unitSetup;
    }

    public void setUnitSetup(String unitSetup) {
        this.unitSetup = unitSetup;
    }

    public String getPointerCalibration() {
        return this.pointerCalibration;
    }

    public void setPointerCalibration(String pointerCalibration) {
        this.pointerCalibration = pointerCalibration;
    }

    public String getSleeps() {
        return this.sleeps;
    }

    public void setSleeps(String sleeps) {
        this.sleeps = sleeps;
    }

    public String getSos() {
        return this.sos;
    }

    public void setSos(String sos) {
        this.sos = sos;
    }

    public String getAssistInput() {
        return this.assistInput;
    }

    public void setAssistInput(String assistInput) {
        this.assistInput = assistInput;
    }

    public String getInvoiceTitle() {
        return this.invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getReceiptCode() {
        return this.receiptCode;
    }

    public void setReceiptCode(String receiptCode) {
        this.receiptCode = receiptCode;
    }

    public String getBluetoothMusic() {
        return this.bluetoothMusic;
    }

    public void setBluetoothMusic(String bluetoothMusic) {
        this.bluetoothMusic = bluetoothMusic;
    }

    public String getEcg() {
        return this.ecg;
    }

    public void setEcg(String ecg) {
        this.ecg = ecg;
    }

    public String getBodyTemperature() {
        return this.bodyTemperature;
    }

    public void setBodyTemperature(String bodyTemperature) {
        this.bodyTemperature = bodyTemperature;
    }

    public String getBpCorrection() {
        return this.bpCorrection;
    }

    public void setBpCorrection(String bpCorrection) {
        this.bpCorrection = bpCorrection;
    }

    public String getBluetoothHID() {
        return this.bluetoothHID;
    }

    public void setBluetoothHID(String bluetoothHID) {
        this.bluetoothHID = bluetoothHID;
    }

    public String getDialPush() {
        return this.dialPush;
    }

    public void setDialPush(String dialPush) {
        this.dialPush = dialPush;
    }

    /**
     * Named with a capital E so that it pairs with getESIM on the item.
     */
    public String getESIM() {
        return this.eSIM;
    }

    public void setESIM(String eSIM) {
        this.eSIM = eSIM;
    }

    public String getGpsInterconnection() {
        return this.gpsInterconnection;
    }

    public void setGpsInterconnection(String gpsInterconnection) {
        this.gpsInterconnection = gpsInterconnection;
    }

    public String getAppAdaptation() {
        return this.appAdaptation;
    }

    public void setAppAdaptation(String appAdaptation) {
        this.appAdaptation = appAdaptation;
    }

    public String getBindingAuthorization() {
        return this.bindingAuthorization;
    }

    public void setBindingAuthorization(String bindingAuthorization) {
        this.bindingAuthorization = bindingAuthorization;
    }

    public String getStress() {
        return this.stress;
    }

    public void setStress(String stress) {
        this.stress = stress;
    }

    public String getSyncFrequentlyUsedContacts() {
        return this.syncFrequentlyUsedContacts;
    }

    public void setSyncFrequentlyUsedContacts(String syncFrequentlyUsedContacts) {
        this.syncFrequentlyUsedContacts = syncFrequentlyUsedContacts;
    }

    public String getLimitConnection() {
        return this.limitConnection;
    }

    public void setLimitConnection(String limitConnection) {
        this.limitConnection = limitConnection;
    }

    public String getMenstrualCycle() {
        return this.menstrualCycle;
    }

    public void setMenstrualCycle(String menstrualCycle) {
        this.menstrualCycle = menstrualCycle;
    }

    public String getBloodPressureHistory() {
        return this.bloodPressureHistory;
    }

    public void setBloodPressureHistory(String bloodPressureHistory) {
        this.bloodPressureHistory = bloodPressureHistory;
    }

    public String getBloodOxygenHistory() {
        return this.bloodOxygenHistory;
    }

    public void setBloodOxygenHistory(String bloodOxygenHistory) {
        this.bloodOxygenHistory = bloodOxygenHistory;
    }

    public String getMenstrualRemind() {
        return this.menstrualRemind;
    }

    public void setMenstrualRemind(String menstrualRemind) {
        this.menstrualRemind = menstrualRemind;
    }

    public String getShowSmartPhoto() {
        return this.showSmartPhoto;
    }

    public void setShowSmartPhoto(String showSmartPhoto) {
        this.showSmartPhoto = showSmartPhoto;
    }

    public String getInitHrMonDisabled() {
        return this.initHrMonDisabled;
    }

    public void setInitHrMonDisabled(String initHrMonDisabled) {
        this.initHrMonDisabled = initHrMonDisabled;
    }

    public String getSupportContRtHrMon() {
        return this.supportContRtHrMon;
    }

    public void setSupportContRtHrMon(String supportContRtHrMon) {
        this.supportContRtHrMon = supportContRtHrMon;
    }

    public String getAssistedPositioning() {
        return this.assistedPositioning;
    }

    public void setAssistedPositioning(String assistedPositioning) {
        this.assistedPositioning = assistedPositioning;
    }

    public String getBpCalibration() {
        return this.bpCalibration;
    }

    public void setBpCalibration(String bpCalibration) {
        this.bpCalibration = bpCalibration;
    }

    public String getSupportWechatQRcode() {
        return this.supportWechatQRcode;
    }

    public void setSupportWechatQRcode(String supportWechatQRcode) {
        this.supportWechatQRcode = supportWechatQRcode;
    }

    public String getAutoPairHfpBt() {
        return this.autoPairHfpBt;
    }

    public void setAutoPairHfpBt(String autoPairHfpBt) {
        this.autoPairHfpBt = autoPairHfpBt;
    }

    public String getSupportAlarmLabel() {
        return this.supportAlarmLabel;
    }

    public void setSupportAlarmLabel(String supportAlarmLabel) {
        this.supportAlarmLabel = supportAlarmLabel;
    }

    public String getSportsAssistance() {
        return this.sportsAssistance;
    }

    public void setSportsAssistance(String sportsAssistance) {
        this.sportsAssistance = sportsAssistance;
    }

}
