/*
 * A checked exception that carries, besides its message, an error number fixed at construction.
 */
package com.obvelio.fundo.dfu.internal.exception;

/**
 * A DFU step failed; the error number is what the progress listeners get in onError.
 */
public class DfuException extends Exception {
    private final int mError;

    public DfuException(final String message, final int errorNumber) {
        super(message);
        mError = errorNumber;
    }

    public int getErrorNumber() {
        return mError;
    }
}
