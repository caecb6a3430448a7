/*
 * Sends log messages to Android's Log at once. When any printer is registered, it also queues them
 * as LogInfo entries, which a background PrintThread hands to every registered printer in order.
 * The single instance is created eagerly. The first addPrinter starts the thread and removing the
 * last printer stops it, and the caller threads and the print thread share mIsRunning. The level
 * methods filter by mLogLevel, while the raw methods skip both the filter and Android's Log.
 */
package com.lorvevel.liblogger;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lorvevel.liblogger.printer.IPrinter;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelLogger {
    public static final int LOG_LEVEL_V = 1; //verbose
    public static final int LOG_LEVEL_D = 2; //debug
    public static final int LOG_LEVEL_I = 3; //info
    public static final int LOG_LEVEL_W = 4; //warning
    public static final int LOG_LEVEL_E = 5; //error

    static final String TAG = "LorvevelLogger";
    private static LorvevelLogger gSingletonInstance = new LorvevelLogger();
    private boolean mIsRunning = false;
    /**
     * The default is LOG_LEVEL_E, so until setLogLevel is called only error messages pass the
     * level methods.
     */
    private int mLogLevel = LOG_LEVEL_E;

    private ArrayList<IPrinter> mPrinterList = new ArrayList<IPrinter>();
    private ConcurrentLinkedQueue<LogInfo> mLogQueue = new ConcurrentLinkedQueue<LogInfo>();
    private PrintThread mPrintThread;

    public static LorvevelLogger getInstance() {
        return gSingletonInstance;
    }

    private LorvevelLogger() {
    }

    public void addPrinter(IPrinter a_rPrinter) {
        String printerName = a_rPrinter.getPrinterName();
        synchronized (mPrinterList) {
            for (IPrinter printer : mPrinterList) {
                if (printer.getPrinterName() == printerName) {
                    Log.d(TAG, "addPrinter: " + printerName + " is existed");
                    return;
                }
            }

            // The first printer starts the print thread; entries logged before any printer existed
            // were never kept, because addLogToQueue drops them while the list is empty.
            if (mPrinterList.isEmpty()) {
                //start the printing thread
                startThread();
            }
            mPrinterList.add(a_rPrinter);
        }
    }

    public void removePrinter(String a_rPrinterName) {
        synchronized (mPrinterList) {
            for (IPrinter printer : mPrinterList) {
                if (TextUtils.equals(printer.getPrinterName(), a_rPrinterName)) {
                    // Gives the print thread up to 11 sleeps of about 1 ms each to empty the queue
                    // before the printer is destroyed.
                    int waitTime = 0;
                    while (!mLogQueue.isEmpty()) {
                        //dont over 10ms, which is too long
                        SystemClock.sleep(1);
                        waitTime++;
                        if (waitTime > 10) {
                            break;
                        }
                    }
                    printer.destroy();
                    mPrinterList.remove(printer);
                    // Leaving the loop right after remove keeps the for-each iterator from
                    // advancing over the modified list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            if (mPrinterList.isEmpty()) {
                //stop the printing thread
                stopThread();
            }
        }
    }

    public void clearLog() {
        mLogQueue.clear();
    }

    public void setLogLevel(int a_iLogLevel) {
        mLogLevel = a_iLogLevel;
    }

    public void v(String a_rTag, String a_rText) {
        // A message passes when its level is at or above mLogLevel: after
        // setLogLevel(LOG_LEVEL_W), only w and e get through.
        if (LOG_LEVEL_V >= mLogLevel) {
            Log.v(a_rTag, a_rText);
            addLogToQueue(LorvevelLogger.LOG_LEVEL_V, a_rTag, a_rText);
        }
    }

    public void v(String a_rTag, byte[] a_rRaw) {
        // Checking the level before the hex conversion avoids converting bytes that would be
        // discarded.
        if (LOG_LEVEL_V >= mLogLevel) {
            v(a_rTag, Converter.byte2HexStr(a_rRaw));
        }
    }

    public void d(String a_rTag, String a_rText) {
        if (LOG_LEVEL_D >= mLogLevel) {
            Log.d(a_rTag, a_rText);
            addLogToQueue(LorvevelLogger.LOG_LEVEL_D, a_rTag, a_rText);
        }
    }

    public void d(String a_rTag, byte[] a_rRaw) {
        if (LOG_LEVEL_D >= mLogLevel) {
            d(a_rTag, Converter.byte2HexStr(a_rRaw));
        }
    }

    public void i(String a_rTag, String a_rText) {
        if (LOG_LEVEL_I >= mLogLevel) {
            Log.i(a_rTag, a_rText);
            addLogToQueue(LorvevelLogger.LOG_LEVEL_I, a_rTag, a_rText);
        }
    }

    public void i(String a_rTag, byte[] a_rRaw) {
        if (LOG_LEVEL_I >= mLogLevel) {
            i(a_rTag, Converter.byte2HexStr(a_rRaw));
        }
    }

    public void w(String a_rTag, String a_rText) {
        if (LOG_LEVEL_W >= mLogLevel) {
            Log.w(a_rTag, a_rText);
            addLogToQueue(LorvevelLogger.LOG_LEVEL_W, a_rTag, a_rText);
        }
    }

    public void w(String a_rTag, byte[] a_rRaw) {
        if (LOG_LEVEL_W >= mLogLevel) {
            w(a_rTag, Converter.byte2HexStr(a_rRaw));
        }
    }

    public void e(String a_rTag, String a_rText) {
        if (LOG_LEVEL_E >= mLogLevel) {
            Log.e(a_rTag, a_rText);
            addLogToQueue(LorvevelLogger.LOG_LEVEL_E, a_rTag, a_rText);
        }
    }

    public void e(String a_rTag, byte[] a_rRaw) {
        if (LOG_LEVEL_E >= mLogLevel) {
            e(a_rTag, Converter.byte2HexStr(a_rRaw));
        }
    }

    /**
     * Skips the level check and Android's Log; the printer name is only stored in the entry, and
     * PrintThread still passes the entry to every printer.
     */
    public void raw(String a_rPrinterName, String a_rTag, String a_rText) {
        addLogToQueue(a_rPrinterName, a_rTag, a_rText);
    }

    public void raw(String a_rPrinterName, String a_rTag, byte[] a_rRaw) {
        addLogToQueue(a_rPrinterName, a_rTag, a_rRaw);
    }

    /**
     * Asks any previous thread to stop and waits up to 1000 ms for it to end, then drops pending
     * entries so the new thread starts with an empty queue.
     */
    void startThread() {
        try {
            if (mPrintThread != null) {
                mIsRunning = false;
                mPrintThread.join(1000);
            }
            clearLog();
            mIsRunning = true;
            mPrintThread = new PrintThread();
            mPrintThread.start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    void stopThread() {
        // Only clears the flag: the thread finishes the entry it is printing and exits, and
        // entries left in the queue are cleared by the next startThread.
        mIsRunning = false;
    }

    public void addLogToQueue(int a_iLogLevel, String a_rTag, String a_rText) {
        if (mPrinterList.isEmpty()) {
            return;
        }
        mLogQueue.add(new LogInfo(a_iLogLevel, a_rTag, a_rText));
    }

    public void addLogToQueue(String a_rPrinterName, String a_rTag, String a_rRaw) {
        if (mPrinterList.isEmpty()) {
            return;
        }
        mLogQueue.add(new LogInfo(a_rPrinterName,  a_rTag, a_rRaw));
    }

    public void addLogToQueue(String a_rPrinterName, String a_rTag, byte[] a_rRaw) {
        if (mPrinterList.isEmpty()) {
            return;
        }
        mLogQueue.add(new LogInfo(a_rPrinterName,  a_rTag, a_rRaw));
    }

    class PrintThread extends Thread {

        @Override
        public void run() {
            while (mIsRunning) {
                if (mLogQueue.isEmpty()) {
                    SystemClock.sleep(1);
                    continue;
                }

                // Rechecking mIsRunning lets stopThread end a long drain early.
                while (mIsRunning && !mLogQueue.isEmpty()) {
                    LogInfo logElement = mLogQueue.poll();
                    // poll can still return null if clearLog empties the queue after the isEmpty
                    // check.
                    if (logElement == null) {
                        continue;
                    }

                    synchronized (mPrinterList) {
                        for (IPrinter printer : mPrinterList) {
                            // Printing under the printer-list lock means no printer can be added
                            // or removed while an entry is being delivered.
                            printer.print(logElement);
                        }
                    }
                }
            }
        }
    }
}
