/*
 * Holds one order as a plain mutable bean: a nullable boxed id, a date, and the customer it
 * belongs to.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import java.util.Date;

/**
 * An order of a customer, kept in the ORDERS table.
 */
public class Order {
    private Long id;
    private Date date;
    /**
     * A primitive long, so it is never null and is 0 after the empty constructor.
     */
    private long customerId;

    public Order() {
    }

    public Order(Long id, Date date, long customerId) {
        this.id = id;
        this.date = date;
        this.customerId = customerId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

}
