/*
 * Wraps an object in a java.lang.reflect.Proxy so that every interface call goes through invoke().
 * There, the listener is asked first whether the call may run. When the listener answers WAIT, the
 * call is dropped and returns null. Otherwise it runs on the delegate. bind() has to run before
 * the proxy is used, because it stores the delegate and creates the proxy.
 */
package com.pelrinor.takephoto.permission;

import com.pelrinor.takephoto.model.InvokeParam;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a TakePhoto so that each call first asks the listener (which checks the permissions the
 * call needs); a call that has to wait for a permission does not run.
 */
public class TakePhotoInvocationHandler implements InvocationHandler {
    private final InvokeListener listener;
    /**
     * This field is set only by bind(). A handler that has not been bound has no target for
     * invoke().
     */
    private Object delegate;

    private TakePhotoInvocationHandler(InvokeListener listener) {
        this.listener = listener;
    }

    public static TakePhotoInvocationHandler of(InvokeListener listener) {
        return new TakePhotoInvocationHandler(listener);
    }

    /** Returns a proxy of delegate's interfaces that goes through this handler. */
    public Object bind(Object delegate) {
        this.delegate = delegate;
        // The proxy implements only the interfaces declared directly on the delegate's class, not
        // those of its superclasses. It can be cast only to those interfaces.
        return Proxy.newProxyInstance(delegate.getClass().getClassLoader(), delegate.getClass().getInterfaces(), this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (PermissionManager.TPermissionType.WAIT.equals(listener.invoke(new InvokeParam(method)))) {
            // A call that must wait returns null and never reaches the delegate. A proxied method
            // with a primitive return type cannot return null, so the proxy throws
            // NullPointerException there.
            return null;
        }
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the delegate's own exception, as
            // it would from a direct call.
            throw e.getCause();
        }
    }
}
