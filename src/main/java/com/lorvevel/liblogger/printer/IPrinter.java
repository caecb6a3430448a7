package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

/**
 * A log sink registered with LorvevelLogger.addPrinter; the print thread hands it every queued entry.
 */
public interface IPrinter {
    String getPrinterName();

    void print(LogInfo logInfo);

    /**
     * Called when the printer is removed, to release what it holds.
     */
    void destroy();
}
