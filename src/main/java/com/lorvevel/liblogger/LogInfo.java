/*
 * Holds one log entry for the printers, stamped with the time it was built. The entry is one of
 * three kinds: a text entry with a level, a text entry aimed at a named printer, or a binary entry
 * aimed at a named printer.
 */
package com.lorvevel.liblogger;

import java.util.Calendar;
import java.util.Date;

public class LogInfo {
    public enum LOG_TYPE {
        TEXT,
        BINARY,
    };

    private String TargetPrinterName;
    private Date TimeStamp;
    private LOG_TYPE LogType;
    private int LogLevel;
    private String Tag;
    private String Text;
    private byte[] Raw;

    /**
     * Leaves TargetPrinterName and Raw null.
     */
    public LogInfo(int a_iLogLevel, String a_rTag, String a_rText) {
        LogType = LOG_TYPE.TEXT;
        TimeStamp = Calendar.getInstance().getTime();
        LogLevel = a_iLogLevel;
        Tag = a_rTag;
        Text = a_rText;
    }

    /**
     * LogLevel stays 0 and Raw stays null; raw text logging builds entries this way, bypassing the
     * level filter.
     */
    public LogInfo(String a_rPrinterName, String a_rTag, String a_rText) {
        TargetPrinterName = a_rPrinterName;
        TimeStamp = Calendar.getInstance().getTime();
        LogType = LOG_TYPE.TEXT;
        Tag = a_rTag;
        Text = a_rText;
    }

    /**
     * Text stays null and LogLevel stays 0, so a printer reads getRaw for BINARY entries.
     */
    public LogInfo(String a_rPrinterName, String a_rTag, byte[] a_rRaw) {
        TargetPrinterName = a_rPrinterName;
        TimeStamp = Calendar.getInstance().getTime();
        LogType = LOG_TYPE.BINARY;
        Tag = a_rTag;
        Raw = a_rRaw;
    }

    public String getTargetPrinterName(){
        return TargetPrinterName;
    }

    public LOG_TYPE getLogType() {
        return LogType;
    }

    public Date getTimeStamp() {
        return TimeStamp;
    }

    public int getLogLevel() {
        return LogLevel;
    }

    public String getTag() {
        return Tag;
    }

    public String getText() {
        return Text;
    }

    public byte[] getRaw() {
        return Raw;
    }
}
