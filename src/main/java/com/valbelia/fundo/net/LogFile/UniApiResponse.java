/*
 * Only success is mapped: no field uses T, so the payload of the reply is not kept, and success is
 * null when the reply lacks it.
 */
package com.valbelia.fundo.net.LogFile;

/**
 * The envelope of a uniapi reply, as LogFileService.upload declares it; {@code T} is the type of its payload.
 * success says whether the server took the upload (the About screen's log upload reads it).
 */
public class UniApiResponse<T> {
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }
}
