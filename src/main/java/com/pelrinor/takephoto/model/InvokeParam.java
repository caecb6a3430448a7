/*
 * Carries the reflected Method of an intercepted call to the InvokeListener. The listener then
 * decides from that method alone.
 */
package com.pelrinor.takephoto.model;

import java.lang.reflect.Method;

/**
 * A TakePhoto call that asks whether it may run: the TakePhoto method called.
 */
public class InvokeParam {
    private final Method method;

    public InvokeParam(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
