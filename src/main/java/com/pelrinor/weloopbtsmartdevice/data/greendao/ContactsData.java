/*
 * A plain record of one contact, tied to a watch through mac and made Serializable so it can be
 * passed as a whole.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.io.Serializable;

/**
 * A frequently used contact that is pushed to the watch.
 */
public class ContactsData implements Serializable {
    private Long id;
    /**
     * mac ties the contact to one watch, so the same name and phone can appear once per watch.
     */
    private String mac;
    private String name;
    private String phone;

    /**
     * Fixed at 57L, so a serialized contact still reads back as long as this value stays
     * unchanged.
     */
    public static final long serialVersionUID = 57L;

    public ContactsData() {
    }

    public ContactsData(Long id, String mac, String name, String phone) {
        this.id = id;
        this.mac = mac;
        this.name = name;
        this.phone = phone;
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

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
