package com.valbelia.fundo.net.LogFile;

/**
 * The reply envelope of the log service (uniapi/log); data is the payload of type T. Nothing reads
 * the reply yet, so it holds no fields.
 */
public class UniApiResponse<T> {
}
