/*
 * The second constructor keeps the underlying failure as the cause, so its stack trace stays
 * attached to the format error.
 */
package com.obvelio.watchFace.exception;

/**
 * Checked exception, so callers must catch or declare it when a watch face file does not follow
 * the format (size, crc, magic, header or item fields).
 */
public class InvalidFormatException extends Exception {
    public InvalidFormatException(String message) {
        super(message);
    }

    public InvalidFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
