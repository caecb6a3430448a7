/*
 * Checked exception that only passes an optional message and cause on to Exception, so callers
 * must catch or declare it.
 */
package com.obvelio.watchFace.exception;

public class UnsupportedException extends Exception{
    public UnsupportedException() {
    }

    public UnsupportedException(String message) {
        super(message);
    }

    public UnsupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedException(Throwable cause) {
        super(cause);
    }
}
