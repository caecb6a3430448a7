package com.valbelia.fundo.net.LogFile;

/**
 * The payload of the uniapi/log upload reply (LogFileService.upload); no caller reads its fields.
 */
public class UploadResponse {
}
