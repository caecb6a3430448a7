/*
 * Both fields are boxed and only read here, so getSuccess returns null when a reply lacks the
 * field and must be checked before unboxing.
 */
package com.valbelia.fundo.entity;

/**
 * The envelope of every reply of the main service: success says whether the request was served,
 * data carries the payload.
 */
public class BaseDialResponse<T> {
    private Boolean success;
    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
