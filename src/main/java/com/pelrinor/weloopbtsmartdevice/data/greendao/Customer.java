/*
 * A plain record of an id and a name, with no checks on either.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

/**
 * A customer of the ORDERS table.
 */
public class Customer {
    private Long id;
    private String name;

    public Customer() {
    }

    public Customer(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
