/*
 * Carries the four firmware fields as strings with getters only. Nothing here assigns them, so
 * each is null until a parser fills it.
 */
package com.valbelia.fundo.entity;

/**
 * The newest firmware for a watch, as reported by the fota endpoint.
 */
public class FirmwareInfoEntity {
    /** Version name such as "V1.1.8". */
    private String name;
    /** Download url of the firmware file. */
    private String file;
    /**
     * Kept as text; parse it before comparing or computing with it.
     */
    private String fileSize;
    /** "0" for no reminder; higher levels ask more strongly for the upgrade. */
    private String remindLevel;

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getRemindLevel() {
        return remindLevel;
    }
}
