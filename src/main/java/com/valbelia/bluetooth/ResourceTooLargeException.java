/*
 * A checked exception, so code that pushes dial images must catch or declare it.
 */
package com.valbelia.bluetooth;

/**
 * A resource to push (a dial's preview or background) is larger than the device accepts.
 */
public class ResourceTooLargeException extends Exception {
    public ResourceTooLargeException(String message) {
        super(message);
    }
}
