/*
 * Holds one blood oxygen reading as a plain mutable bean of Strings. Values pass through the
 * constructor and setters unchanged and unparsed, and the empty constructor leaves them all null.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * One blood oxygen reading: the value, the lowest and highest value, the time ("HH:mm:ss") and the
 * day ("yyyy-MM-dd"); the day is kept in the column "Data".
 */
public class Oxygen {
    private Long id;
    private String mac;
    /**
     * In "yyyy-MM-dd" form the text sorts in calendar order, so days can be compared as Strings.
     */
    private String date;
    private String hour;
    /**
     * The three readings are text, so callers must parse them before any arithmetic, and a null or
     * empty value fails that parse.
     */
    private String minOxygen;
    private String heightOxygen;
    private String oxygen;

    public Oxygen() {
    }

    /**
     * Seven positional arguments, six of them Strings, so swapping two of them (minOxygen and
     * heightOxygen, say) compiles without error.
     */
    public Oxygen(Long id, String mac, String date, String hour, String minOxygen, String heightOxygen, String oxygen) {
        this.id = id;
        this.mac = mac;
        this.date = date;
        this.hour = hour;
        this.minOxygen = minOxygen;
        this.heightOxygen = heightOxygen;
        this.oxygen = oxygen;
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

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHour() {
        return this.hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinOxygen() {
        return this.minOxygen;
    }

    public void setMinOxygen(String minOxygen) {
        this.minOxygen = minOxygen;
    }

    public String getHeightOxygen() {
        return this.heightOxygen;
    }

    public void setHeightOxygen(String heightOxygen) {
        this.heightOxygen = heightOxygen;
    }

    public String getOxygen() {
        return this.oxygen;
    }

    public void setOxygen(String oxygen) {
        this.oxygen = oxygen;
    }

}
