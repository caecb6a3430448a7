/*
 * Holds firmware identity and derives two display strings in the constructor: a dotted version
 * from the packed version code, and a platform name from the bracelet type index.
 */
package com.obvelio.fundo.bean;

public class FirmwareInfo {
    public final int versionCode;
    public final int braceletType;
    public final int platformCode;
    public final String protocolVersion;

    public final String braceletTypeName;
    public final String version;

    public FirmwareInfo(int versionCode, int braceletType, int platformCode, String protocolVersion) {
        this.versionCode = versionCode;
        this.braceletType = braceletType;
        this.platformCode = platformCode;
        this.protocolVersion = protocolVersion;

        // Bits 16–23, 8–15 and 0–7 become the three dotted parts, and the top byte is dropped. For
        // example 0x010203 gives 1.2.3 and 0x01020A gives 1.2.10.
        this.version = ((versionCode>>16) & 0xff) +"."+ ((versionCode>>8) & 0xff) +"."+ ((versionCode) & 0xff);

        // Indices 0 to 10 map to fixed names; any other value, including a negative one, yields
        // unknown.
        this.braceletTypeName = braceletType==0?"Nordic"
                :braceletType==1?"Dialog"
                :braceletType==2?"MTK"
                :braceletType==3?"Android"
                :braceletType==4?"Beken"
                :braceletType==5?"Pixart"
                :braceletType==6?"Realtek"
                :braceletType==7?"OnMicro"
                :braceletType==8?"Ralmetro"
                :braceletType==9?"SiFli"
                :braceletType==10?"Lorvevel"
                :"unknown";
    }

    @Override
    public String toString() {
        return "FirmwareInfo{" +
                "braceletTypeName='" + braceletTypeName + '\'' +
                ", platformCode=" + platformCode +
                ", version='" + version + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                '}';
    }
}
