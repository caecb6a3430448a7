/*
 * Routes log calls from static helpers to one process-wide instance that writes each message to
 * logcat, to a daily default file, to extra registered files and to registered ILogger listeners.
 * Until getInstance has created that instance, the static helpers fall straight through to
 * android.util.Log. The default file is opened by setLogToDefaultFile and starts with a header of
 * app and device properties collected once at construction. It is switched to a new dated file on
 * the first message of a new day, and each switch starts a background thread that compresses
 * earlier logs and deletes old ones. Default-file state is guarded by one lock, while registered
 * files and listeners live in maps that log copies before writing.
 */
package com.valbelia.bluetooth.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.util.Consumer;

import com.obvelio.utils.FileUtils;
import com.obvelio.utils.Res;
import com.valbelia.bluetooth.callback.ILogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The static helpers only see the instance stored in sInstance by getInstance; an object built
 * directly with the public constructor is not reached by them.
 */
@SuppressWarnings("WeakerAccess")
public class Log {
    /**
     * Tag for this class's own warnings, such as failures while collecting device info or opening
     * the log file.
     */
    private static final String TAG = "Log";
    // android.util.Log.VERBOSE = 2
    public static final int VERBOSE = android.util.Log.VERBOSE;
    // android.util.Log.DEBUG = 3
    public static final int DEBUG = android.util.Log.DEBUG;
    // android.util.Log.INFO = 4
    public static final int INFO = android.util.Log.INFO;
    // android.util.Log.WARN = 5
    public static final int WARN = android.util.Log.WARN;
    // android.util.Log.ERROR = 6
    public static final int ERROR = android.util.Log.ERROR;
    // android.util.Log.ASSERT = 7
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * Every console line is printed under this one tag, with the caller's tag moved into the text
     * as "tag: msg"; file records carry it too.
     */
    private static final String SDK_TAG = "[FunDoSDK]";
    /**
     * Day-only pattern used by genLogFile, so every rotation on the same calendar day maps to the
     * same file name and appends to it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    private static final SimpleDateFormat LOG_FILE_DATETIME_FMT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    private final Context mContext;
    private final String packageName;
    private final int pid;
    /**
     * Per-instance formatter for record timestamps; log locks on it while formatting because
     * SimpleDateFormat keeps mutable state.
     */
    private final SimpleDateFormat TIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Filled once in the constructor and written as the header of each default log file opened by
     * rotateDefaultLogFile.
     */
    private final Map<String, String> mPhoneInfoMap;
    /**
     * Null when external storage is unavailable, in which case rotateDefaultLogFile returns false
     * and the default file cannot be enabled.
     */
    private final File mDefaultLogFileSaveDir;
    /**
     * These three fields describe the open default file and are changed only while
     * mDefaultLogFileLock is held; the file and its day keep their values after
     * setLogToDefaultFile(false) closes the writer.
     */
    private File mDefaultLogFile;
    private Calendar mDefaultLogFileDay;
    private OutputStreamWriter mDefaultLogFileWriter;

    /**
     * Checked by the static helpers on every call to choose between this class and
     * android.util.Log.
     */
    private static volatile Log sInstance;
    /**
     * When true, each message also goes to logcat under SDK_TAG; file and listener output do not
     * depend on it.
     */
    private boolean logToConsole = true;
    private final Object mDefaultLogFileLock = new Object();
    /**
     * Extra files added by register(File), each with its own writer; log copies the writers under
     * the map's monitor before writing.
     */
    private final ConcurrentHashMap<File, OutputStreamWriter> logToFileMap = new ConcurrentHashMap<>();
    /**
     * Maps each registered ILogger to its Logger wrapper, so the listener can be removed by its
     * own reference.
     */
    private final ConcurrentHashMap<ILogger, Logger> loggerMap = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from both constructing it. Only the first
     * caller's context is used; later contexts are ignored.
     */
    public static Log getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Log.class) {
                if (sInstance == null) {
                    sInstance = new Log(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Keeps the application context rather than the caller's. The default file is not opened here;
     * setLogToDefaultFile(true) must be called before anything is written to it.
     */
    public Log(Context context) {
        mContext = context.getApplicationContext();
        packageName = mContext.getPackageName();
        pid = android.os.Process.myPid();
        mPhoneInfoMap = collectPhoneInfo(mContext);
        // rotateDefaultLogFile creates the directory again if it is missing at rotation time.
        mDefaultLogFileSaveDir = mContext.getExternalFilesDir("logs/FunDoSDK");
        if (mDefaultLogFileSaveDir != null && !mDefaultLogFileSaveDir.exists()) {
            mDefaultLogFileSaveDir.mkdirs();
        }
    }

    /**
     * Sink behind every instance log call: prints to logcat, writes one formatted record to the
     * default file and each registered file, then passes the raw tag and message to every
     * registered listener.
     */
    private final Logger sLogger = new Logger() {
        @Override
        public void log(int priority, String tag, String msg) {
            // Taken once so the rotation check and the record timestamp use the same instant.
            Calendar now = Calendar.getInstance();
            if (logToConsole) android.util.Log.println(priority, SDK_TAG, tag + ": " + msg);

            List<OutputStreamWriter> writers = new ArrayList<>();

            // 写入默认文件
            synchronized (mDefaultLogFileLock) {
                // Rotation runs only while the default file is enabled and now falls on a
                // different year or day of year than the day the file was opened. Example: a file
                // opened on day 100 stays in use until the first message on day 101, which closes
                // it and opens the file named for the new date.
                if (mDefaultLogFileWriter != null && (mDefaultLogFileDay == null
                        || now.get(Calendar.YEAR) != mDefaultLogFileDay.get(Calendar.YEAR)
                        || now.get(Calendar.DAY_OF_YEAR) != mDefaultLogFileDay.get(Calendar.DAY_OF_YEAR))) {
                    rotateDefaultLogFile();
                }
                // rotateDefaultLogFile can fail and leave the writer null, so it is checked again
                // before use.
                if (mDefaultLogFileWriter != null) writers.add(mDefaultLogFileWriter);
            }

            // 写入用户指定文件
            synchronized (logToFileMap) {
                // Writers are copied into a local list so the actual writes happen outside both
                // locks.
                writers.addAll(logToFileMap.values());
            }

            // The record is only built when some file will receive it; console-only logging skips
            // this work.
            if (!writers.isEmpty()) {
                String time;
                synchronized (TIME_FMT) {
                    time = TIME_FMT.format(now.getTime());
                }
                // Record layout: timestamp, process id and thread id joined by a dash, one-letter
                // priority, SDK tag, caller tag and message, ended with CRLF.
                String record = time
                        + " " + pid + "-" + android.os.Process.myTid()
                        + " " + priorityString(priority) + "/" + SDK_TAG + ": "
                        + tag + ": " + msg + "\r\n";
                for (OutputStreamWriter writer : writers) {
                    try {
                        writer.write(record);
                        // Flushed after every record so the file holds all records when it is
                        // copied or zipped; a writer that throws is skipped and the others still
                        // get the record.
                        writer.flush();
                    } catch (Throwable t) {
                    }
                }
            }

            // 将日志转发给自定义的 Logger
            List<Logger> loggers;
            synchronized (loggerMap) {
                // Copied under the lock so the loop runs on a fixed snapshot even if listeners are
                // added or removed meanwhile.
                loggers = new ArrayList<>(loggerMap.values());
            }
            for (Logger logger : loggers) {
                // Listeners get the caller's tag and message, not the formatted record, and an
                // exception thrown here reaches the caller of log.
                logger.log(priority, tag, msg);
            }
        }

        // Maps platform priority constants to the one-letter codes used in file records; for
        // example ERROR gives "E" and any value outside 2..7 gives "?".
        private String priorityString(int priority) {
            switch (priority) {
                case android.util.Log.VERBOSE:
                    return "V";
                case android.util.Log.DEBUG:
                    return "D";
                case android.util.Log.INFO:
                    return "I";
                case android.util.Log.WARN:
                    return "W";
                case android.util.Log.ERROR:
                    return "E";
                case android.util.Log.ASSERT:
                    return "A";
                default:
                    return "?";
            }
        }
    };

    /**
     * Builds an ordered map of app and device properties; LinkedHashMap keeps insertion order,
     * which is the order of the header lines in each default log file.
     */
    public Map<String, String> collectPhoneInfo(Context ctx) {
        Map<String, String> infoMap = new LinkedHashMap<>();

        infoMap.put("packageName", ctx.getPackageName());
        infoMap.put("appName", Res.getString(ctx, "app_name"));
        final Locale locale;
        // Uses the first locale of the configuration's list where available, and the single
        // deprecated locale field on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = ctx.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = ctx.getResources().getConfiguration().locale;
        }
        infoMap.put("language", locale.getLanguage() + "_" + locale.getCountry());
        PackageInfo pi = null;
        try {
            pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            // When reached from the constructor during the first getInstance call, sInstance is
            // still null, so this warning goes straight to android.util.Log.
            Log.w(TAG, "getPackageInfo", e);
        }
        // Without package info both version entries are empty strings. From API 28 the long
        // version code is used; earlier releases use the int field.
        String versionCode = pi != null ? Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode) : "";
        String versionName = pi != null ? pi.versionName : "";
        infoMap.put("versionCode", versionCode);
        infoMap.put("versionName", versionName);

        infoMap.put("FunDoSDK_versionCode", Integer.toString(62));
        infoMap.put("FunDoSDK_versionName", "2.1.0");

        /* 设置系统版本 */
        infoMap.put("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
        infoMap.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        // Fields added in API 23 are stored as empty strings on older releases, so those keys are
        // still present there.
        infoMap.put("VERSION.BASE_OS", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.BASE_OS : "");
        infoMap.put("VERSION.SECURITY_PATCH", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
        infoMap.put("VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        infoMap.put("VERSION.PREVIEW_SDK_INT", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Integer.toString(Build.VERSION.PREVIEW_SDK_INT) : "");
        infoMap.put("VERSION.CODENAME", Build.VERSION.CODENAME);
        /* 设置手机型号 */
        infoMap.put("ID", Build.ID);
        infoMap.put("DISPLAY", Build.DISPLAY);
        infoMap.put("PRODUCT", Build.PRODUCT);
        infoMap.put("DEVICE", Build.DEVICE);
        infoMap.put("BOARD", Build.BOARD);
        infoMap.put("MANUFACTURER", Build.MANUFACTURER);
        infoMap.put("BRAND", Build.BRAND);
        infoMap.put("MODEL", Build.MODEL);
        infoMap.put("BOOTLOADER", Build.BOOTLOADER);
        infoMap.put("RADIO", Build.getRadioVersion());
        infoMap.put("HARDWARE", Build.HARDWARE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            infoMap.put("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
            infoMap.put("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
            infoMap.put("SUPPORTED_64_BIT_ABIS", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
        }
        infoMap.put("TYPE", Build.TYPE);
        infoMap.put("TAGS", Build.TAGS);
        infoMap.put("FINGERPRINT", Build.FINGERPRINT);
        infoMap.put("TIME", Long.toString(Build.TIME));
        infoMap.put("USER", Build.USER);
        infoMap.put("HOST", Build.HOST);

        // Adds every other declared field of Build by reflection, skipping names already set above
        // so the explicit values win. Arrays become their Arrays.toString form and null values the
        // text "null"; a field that fails is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                if (!infoMap.containsKey(name)) {
                    Object value = field.get(null);
                    infoMap.put(name, value != null ? (value.getClass().isArray() ? Arrays.toString((Object[]) value) : value.toString()) : "null");
                }
            } catch (Exception e) {
                Log.w(TAG, "collectPhoneInfo: collect field: " + field, e);
            }
        }

        // Also dumps the collected values to logcat at verbose level, directly through
        // android.util.Log.
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            android.util.Log.v(TAG, "collectPhoneInfo: " + entry.getKey() + ": " + entry.getValue());
        }

        return infoMap;
    }

    public void setLogToConsole(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

    /**
     * Enabling opens today's file through rotateDefaultLogFile unless a writer is already open,
     * and returns whether it is open afterwards. Disabling closes the writer but keeps
     * mDefaultLogFile, so getDefaultLogFile and getCurrentDefaultLogFile still refer to the last
     * file.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean setLogToDefaultFile(boolean enable) {
        synchronized (mDefaultLogFileLock) {
            if (enable) {
                if (mDefaultLogFileWriter != null) return true;

                return rotateDefaultLogFile();
            } else {
                if (mDefaultLogFileWriter != null) {
                    FileUtils.close(mDefaultLogFileWriter);
                    mDefaultLogFileWriter = null;
                }
                return true;
            }
        }
    }

    public File getDefaultLogFileSaveDir() {
        return mDefaultLogFileSaveDir;
    }

    /**
     * Null until the default file has been opened successfully at least once.
     */
    public File getDefaultLogFile() {
        synchronized (mDefaultLogFileLock) {
            return mDefaultLogFile;
        }
    }

    /**
     * 生成默认日志文件名
     *
     * @param saveDir 保存日志文件的目录
     * @param date    日志日期
     * @return 日志文件对象
     */
    public File genLogFile(File saveDir, Date date) {
        // The name holds the package name and the day in yyyyMMdd form, so every rotation on one
        // day reopens the same file and zipDelOldLogFile's name pattern recognises it.
        String datetime = dateFormat.format(date.getTime());
        return new File(saveDir, "FunDoSDK_" + packageName + "_" + datetime + ".log");
    }

    /**
     * Zips a copy of the current default file on a new thread and hands the zip to onSuccess, or
     * the failure to onError, both on that thread. If no default file was ever opened, onError
     * runs on the caller's thread and receives null.
     */
    public void getCurrentDefaultLogFile(final Consumer<File> onSuccess, final Consumer<Throwable> onError) {
        InputStream inputStream = null;
        File currentLogFile = null;
        File currentZipFile = null;
        Throwable error = null;

        // The stream is opened under the lock so it reads the file mDefaultLogFile names at that
        // moment, even if a rotation follows right after.
        synchronized (mDefaultLogFileLock) {
            if (mDefaultLogFile != null) {
                try {
                    inputStream = new FileInputStream(mDefaultLogFile);
                    currentLogFile = mDefaultLogFile;
                    // The .copy.zip suffix makes the next rotation's cleanup delete this copy.
                    currentZipFile = new File(mDefaultLogFile.getAbsolutePath() + ".copy.zip");
                } catch (Throwable t) {
                    error = t;
                }
            }
        }

        if (inputStream == null) {
            if (onError != null) {
                onError.accept(error);
            }
            return;
        }

        final File finalCurrentLogFile = currentLogFile;
        final File finalCurrentZipFile = currentZipFile;
        final InputStream finalInputStream = inputStream;
        // The input stream opened above is handed to this thread, which closes it on both the
        // success and the failure path.
        new Thread() {
            public void run() {
                ZipOutputStream zipOutputStream = null;

                try {
                    zipOutputStream = new ZipOutputStream(new FileOutputStream(finalCurrentZipFile));

                    ZipEntry zipEntry = new ZipEntry(finalCurrentLogFile.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    long fileSize = FileUtils.copy(finalInputStream, zipOutputStream, false);
                    // Size and time are set on the entry after copying, from the byte count
                    // FileUtils.copy returns.
                    zipEntry.setSize(fileSize);
                    zipEntry.setTime(System.currentTimeMillis());
                    zipOutputStream.closeEntry();
                } catch (Throwable t) {
                    try {
                        // A partly written zip is removed before onError is told about the
                        // failure.
                        finalCurrentZipFile.delete();

                        if (onError != null) {
                            onError.accept(t);
                        }
                    } finally {
                        FileUtils.close(zipOutputStream);
                        FileUtils.close(finalInputStream);
                    }
                    return;
                }

                FileUtils.close(zipOutputStream);
                FileUtils.close(finalInputStream);

                if (onSuccess != null) {
                    onSuccess.accept(finalCurrentZipFile);
                }
            }
        }.start();
    }

    /**
     * Caller must hold mDefaultLogFileLock. Closes the current writer, opens today's dated file in
     * append mode, writes the device header and, on success, starts a background cleanup of other
     * logs. Returns false, leaving the writer null, when there is no save directory or the file
     * cannot be written.
     */
    private boolean rotateDefaultLogFile() {
        if (mDefaultLogFileSaveDir == null) return false;

        FileUtils.close(mDefaultLogFileWriter);
        mDefaultLogFileWriter = null;
        mDefaultLogFile = null;

        final Calendar now = Calendar.getInstance();
        final File newFile = genLogFile(mDefaultLogFileSaveDir, now.getTime());
        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        // Recorded before the write attempt, so even a failed rotation marks today as the file's
        // day.
        mDefaultLogFileDay = (Calendar) now.clone();
        // The length before opening tells the failure path whether the file already held content.
        final long previousLength = newFile.length();
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(newFile, true));
            // When appending to a file that already has content from earlier that day, six line
            // breaks separate the new header from the previous session.
            if (newFile.length() != 0) {
                writer.write("\r\n");
                writer.write("\r\n");
                writer.write("\r\n");
                writer.write("\r\n");
                writer.write("\r\n");
                writer.write("\r\n");
            }
            for (Map.Entry<String, String> entry : mPhoneInfoMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                writer.write(key);
                writer.write(": ");
                writer.write(value != null ? value : "null");
                writer.write("\r\n");
            }
            // Three line breaks separate the header from the first log record.
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write("\r\n");

            // Set only after the header is fully written, so log never picks up a writer whose
            // header failed.
            mDefaultLogFile = newFile;
            mDefaultLogFileWriter = writer;
        } catch (Throwable t) {
            Log.w(TAG, "Can not write log to file " + newFile, t);
            FileUtils.close(writer);
            // A new file with a half-written header is removed. Earlier content of today's file
            // is kept.
            if (previousLength == 0) newFile.delete();
            return false;
        }

        // Zip-Del 旧日志文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    zipDelOldLogFile(newFile, now.getTimeInMillis());
                } catch (Throwable t) {
                }
            }
        }).start();

        return true;
    }

    /**
     * Handles every other log-related file in the new file's directory. Copies named .log.copy.zip
     * are deleted. The rest are walked newest first: files from the last 15 days are kept and, if
     * plain .log, replaced by a zip; older files are kept only while fewer than 16 files have been
     * counted, and deleted after that.
     */
    private void zipDelOldLogFile(final File nowWorkingFile, final long nowMillis) {
        final long daysMillis = 15 * 24 * 60 * 60 * 1000L;//15days
        File[] oldLogs = nowWorkingFile.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // Matches names with the log prefix ending in .log, optionally followed by a zip
                // suffix such as .zip, .copy.zip or .1.zip, and skips the file now in use.
                return !pathname.equals(nowWorkingFile) && name.matches("FunDoSDK_.+\\.log(\\.(.+)?zip)?$");
            }
        });
        if (oldLogs.length == 0) return;

        // Descending order by lastModified, so the newest files are counted first.
        Arrays.sort(oldLogs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long lm1 = o1.lastModified();
                long lm2 = o2.lastModified();
                // 降序
                return (lm2 < lm1) ? -1 : ((lm2 == lm1) ? 0 : 1);
            }
        });

        // 最大保留数量
        final int maxCount = 15;
        int count = 0;
        for (int i = 0; i < oldLogs.length; i++) {
            File oldLog = oldLogs[i];
            // Copies made by getCurrentDefaultLogFile are deleted regardless of age and are not
            // counted.
            if (oldLog.getName().endsWith(".log.copy.zip")) {
                oldLog.delete();
                continue;
            }
            long lastModified = oldLog.lastModified();
            if (lastModified < nowMillis - daysMillis) {
                // Example: with 20 files all older than 15 days, the first 16 raise count from 0
                // to 16 and survive, and the remaining 4 are deleted.
                if (count <= maxCount) {
                    count++;
                } else {
                    oldLog.delete();
                }
                continue;
            }
            // Recent files always count toward the limit but are never deleted here.
            count++;
            String name = oldLog.getName();
            // Only uncompressed logs older than the rotation instant are zipped. The zip takes the
            // original's modification time so later runs still sort and age it correctly, and the
            // .log is deleted only after zipping succeeds.
            if (name.endsWith(".log") && lastModified < nowMillis) {
                try {
                    File zipFile = zipFile(oldLog);
                    zipFile.setLastModified(lastModified);
                    oldLog.delete();
                } catch (Throwable t) {
                    Log.w(TAG, "zipFile(" + oldLog + ") error", t);
                }
            }
        }
    }

    /**
     * Writes the file into file.zip as a single entry with the original name, time and size, after
     * incFileName renames aside any existing zip of that name. On failure the partial zip is
     * deleted and the error rethrown; both streams are closed on either path.
     */
    private File zipFile(File file) throws Throwable {
        File zipFile = new File(file.getAbsolutePath() + ".zip");
        if (zipFile.exists()) {
            incFileName(zipFile);
        }

        ZipOutputStream zipOutputStream = null;
        FileInputStream inputStream = null;

        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipEntry.setTime(file.lastModified());
            zipEntry.setSize(file.length());
            zipOutputStream.putNextEntry(zipEntry);
            inputStream = new FileInputStream(file);
            FileUtils.copy(inputStream, zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (Throwable t) {
            try {
                zipFile.delete();
                throw t;
            } finally {
                FileUtils.close(zipOutputStream);
                FileUtils.close(inputStream);
            }
        }

        FileUtils.close(zipOutputStream);
        FileUtils.close(inputStream);

        return zipFile;
    }

    /**
     * Moves the file to the next free numbered name before its extension, first shifting any file
     * already there by recursion. Example: for a.log.zip the text after the last dot of a.log is
     * log, not a number, so num becomes 1 and the target is a.log.1.zip; if that exists it first
     * moves to a.log.2.zip, since its suffix 1 is stripped and increased.
     */
    private void incFileName(File file) {
        if (file == null) return;

        String filePath = file.getAbsolutePath();

        int dotIndex = filePath.lastIndexOf(".");
        // name holds the extension with its dot, such as .zip; filePath keeps everything before
        // it.
        String name = dotIndex >= 0 ? filePath.substring(dotIndex) : "";
        filePath = dotIndex >= 0 ? filePath.substring(0, dotIndex) : filePath;
        int num = 0;
        // A second dot is looked for only if an extension was found; the text after it counts as a
        // counter when it parses as an integer.
        int index = dotIndex >= 0 && (dotIndex = filePath.lastIndexOf(".")) >= 0 ? dotIndex : -1;
        if (index >= 0) {
            try {
                num = Integer.parseInt(filePath.substring(index + 1));
                try {
                    filePath = filePath.substring(0, index);
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
                // not a numeric suffix: start numbering at 1
            }
        }
        num++;
        filePath += "." + num + name;

        File newFile = new File(filePath);
        if (newFile.exists()) {
            incFileName(newFile);
        }
        // Runs after the recursive call, so by then the target name has been vacated.
        file.renameTo(newFile);
    }

    /**
     * Adds an extra file that receives every formatted record from now on. It is opened without
     * append, so existing content is replaced; a file already registered keeps its current writer.
     * Opening errors surface as IOException, and only a null file returns false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean register(File logFile) throws IOException {
        if (logFile == null) return false;

        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }
        synchronized (logToFileMap) {
            if (!logToFileMap.containsKey(logFile)) {
                logToFileMap.put(logFile, new OutputStreamWriter(new FileOutputStream(logFile)));
            }
        }

        return true;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean unregister(File logFile) {
        if (logFile == null) return true;

        synchronized (logToFileMap) {
            FileUtils.close(logToFileMap.remove(logFile));
        }

        return true;
    }

    /**
     * Unregisters every extra file except one whose File reference is the current default file.
     * Keys are collected first because unregister takes the same lock and removes from the map.
     */
    public void unregisterFiles() {
        List<File> files = new ArrayList<>();
        synchronized (logToFileMap) {
            for (File file : logToFileMap.keySet()) {
                if (file == mDefaultLogFile) continue;
                files.add(file);
            }
        }
        for (File file : files) {
            unregister(file);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean register(ILogger logger) {
        if (logger == null) return false;

        synchronized (loggerMap) {
            if (!loggerMap.containsKey(logger)) {
                loggerMap.put(logger, new Logger() {
                    @Override
                    public void log(int priority, String tag, String msg) {
                        logger.log(priority, tag + ": " + msg);
                    }
                });
            }
        }

        return true;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean unregister(ILogger logger) {
        if (logger == null) return true;

        synchronized (loggerMap) {
            loggerMap.remove(logger);
        }

        return true;
    }

    /**
     * Drops every listener; registered files and the default file are unaffected.
     */
    public void unregisterLoggers() {
        synchronized (loggerMap) {
            loggerMap.clear();
        }
    }

    /**
     * With a throwable, its stack trace is appended to the message after a CRLF, so console, files
     * and listeners all get it as part of the message text.
     */
    public void log(int priority, String tag, String msg, Throwable t) {
        if (t == null) {
            sLogger.log(priority, tag, msg);
        } else {
            sLogger.log(priority, tag, msg + "\r\n" + android.util.Log.getStackTraceString(t));
        }
    }

    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    /**
     * Only asks the platform; logToConsole and other instance settings play no part.
     */
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * This and the static helpers below share one rule: once getInstance has run, messages go
     * through the instance and all its outputs; before that, they go straight to android.util.Log
     * under the caller's tag.
     */
    public static void println(int priority, String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(priority, tag, msg);
        } else {
            android.util.Log.println(priority, tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.VERBOSE, tag, msg, t);
        } else {
            android.util.Log.v(tag, msg, t);
        }
    }

    public static void v(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.VERBOSE, tag, msg, null);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.DEBUG, tag, msg, t);
        } else {
            android.util.Log.d(tag, msg, t);
        }
    }

    public static void d(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.DEBUG, tag, msg, null);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.INFO, tag, msg, t);
        } else {
            android.util.Log.i(tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.INFO, tag, msg, null);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.WARN, tag, msg, t);
        } else {
            android.util.Log.w(tag, msg, t);
        }
    }

    public static void w(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.WARN, tag, msg, null);
        } else {
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * The empty message makes the written text start with CRLF followed by the stack trace.
     */
    public static void w(String tag, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.WARN, tag, "", t);
        } else {
            android.util.Log.w(tag, t);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.ERROR, tag, msg, t);
        } else {
            android.util.Log.e(tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.ERROR, tag, msg, null);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Logs through the instance at ERROR level and then always calls android.util.Log.wtf, so with
     * console output on the message reaches logcat twice, once under SDK_TAG.
     */
    public static void wtf(String tag, String msg, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.ERROR, tag, msg, t);
        }
        android.util.Log.wtf(tag, msg, t);
    }

    public static void wtf(String tag, String msg) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.ERROR, tag, msg, null);
        }
        android.util.Log.wtf(tag, msg);
    }

    /**
     * The throwable's message becomes the text; a null message is concatenated as the word null
     * before the stack trace.
     */
    public static void wtf(String tag, Throwable t) {
        if (sInstance != null) {
            sInstance.log(android.util.Log.ERROR, tag, t.getMessage(), t);
        }
        android.util.Log.wtf(tag, t);
    }

    /**
     * Common shape of the internal sink and the ILogger wrappers kept in loggerMap.
     */
    public interface Logger {
        void log(int priority, String tag, String msg);
    }
}
