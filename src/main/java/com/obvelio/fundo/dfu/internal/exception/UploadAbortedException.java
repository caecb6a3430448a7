/*
 * A checked exception with the fixed message Upload aborted.
 */
package com.obvelio.fundo.dfu.internal.exception;

/**
 * The user aborted the update.
 */
public class UploadAbortedException extends Exception {

    public UploadAbortedException() {
        super("Upload aborted");
    }
}
