package com.valbelia.fundo.net.LogFile;

/**
 * The payload of the log service's reply to an upload. Nothing reads it yet, so it holds no fields.
 */
public class UploadResponse {
}
