/*
 * Carries only a message; as an IOException subclass it goes through the same catch and throws
 * paths as other I/O failures.
 */
package com.obvelio.glide;

import java.io.IOException;

/**
 * An HTTP failure while loading an image from the dial server.
 */
public class CustomHttpException extends IOException {
    public CustomHttpException(String message) {
        super(message);
    }
}
