package com.valbelia.fundo.net.LogFile;

/**
 * The envelope of a uniapi reply, as LogFileService.upload declares it; {@code T} is the type of its payload.
 * No caller reads the reply's fields.
 */
public class UniApiResponse<T> {
}
