/*
 * Builds its message from the text plus the response and request in upper-case hex, or the request
 * op code as four hex digits.
 */
package com.obvelio.fundo.dfu.internal.exception;

import java.util.Locale;

/**
 * The device answered a command with something the DFU step does not understand.
 */
public class UnknownResponseException extends Exception {

    public UnknownResponseException(final String message, final byte[] response, final byte[] request) {
        super(message + " (response: 0x" + hex(response) + ", request: 0x" + hex(request) + ")");
    }

    public UnknownResponseException(final String message, final byte[] response, final int requestOpCode) {
        super(message + String.format(Locale.US, " (response: 0x%s, request op code: 0x%04X)", hex(response), requestOpCode));
    }

    /**
     * Two digits per byte, so {0x10, 0x01} gives 1001. Null gives an empty string, and the message
     * then shows a bare 0x.
     */
    private static String hex(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }
}
