/*
 * Wraps an answer as an int error code plus a payload of type T, which is read through isSuccess
 * and getData.
 */
package com.pelrinor.weloopbtsmartdevice.data;

/**
 * The envelope of a server answer (also used by the adaption table that comes with the app):
 * an error code and the data.
 */
public class BaseEntity<T> {
    private int errcode;
    private T data;

    /**
     * The answer carries data when its error code is 0.
     */
    public boolean isSuccess() {
        return errcode == 0;
    }

    public T getData() {
        return data;
    }
}
