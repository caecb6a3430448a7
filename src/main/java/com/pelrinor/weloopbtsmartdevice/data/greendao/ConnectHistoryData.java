/*
 * A plain record of one watch in the connection history, keyed by storage id with its mac and name
 * as text.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * A watch this phone has connected to, with its platform code and firmware version.
 */
public class ConnectHistoryData {
    private Long id;
    /**
     * mac is the text that identifies the watch; nothing here stops two records from holding the
     * same mac.
     */
    private String mac;
    private String name;
    private String platformCode;
    private String version;

    public ConnectHistoryData() {
    }

    /**
     * All fields are assigned as given, with no checks; the id may be null for a record that is
     * not yet stored.
     */
    public ConnectHistoryData(Long id, String mac, String name, String platformCode, String version) {
        this.id = id;
        this.mac = mac;
        this.name = name;
        this.platformCode = platformCode;
        this.version = version;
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

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatformCode() {
        return this.platformCode;
    }

    public void setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
