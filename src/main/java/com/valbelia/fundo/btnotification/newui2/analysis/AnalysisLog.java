/*
 * Records which detail pages the user opens, separately for each paired watch. updateAnalysisData
 * finds or creates an AppAnalysisData row keyed by device address, package name and version code.
 * It then appends the access time to that row's field for the page, which MethodUtil picks by the
 * page type's ordinal. Next it appends a timestamped line to a text log and stores that file's
 * path as the row's attachment. The class is a lazily created singleton, and init must run before
 * logs are written, because it fills the phone info map and default directory that saveLogToFile
 * reads. Async variants do the work on RxJava's single scheduler and report back on the main
 * thread.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.UniId;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.SystemUtil;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AppAnalysisData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AppAnalysisDataDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AnalysisLog {

    private static final String TAG = AnalysisLog.class.getSimpleName();

    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * From UniId; used as the log file name prefix in genLogFile, and null until init.
     */
    private String mUniId;
    /**
     * May be null when external storage is unavailable; genLogFile then gets a null parent and
     * builds a path relative to the working directory.
     */
    private File mDefaultLogFileSaveDir;
    /**
     * Application context, so this long-lived singleton does not hold on to an Activity.
     */
    private Context mContext;
    /**
     * Written once as the header of every new log file; the LinkedHashMap keeps the order of
     * collection.
     */
    private Map<String, String> mPhoneInfoMap;
    private String mPackageName;
    private int mPid;

    /**
     * Formats each log line's access time down to milliseconds; an instance field shared by all
     * calls on the singleton.
     */
    private final SimpleDateFormat TIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Keyed by AnalysisType ordinal so callers can pass the plain int type; a type with no entry,
     * such as DEFAULT, makes the log line end in the text "null".
     */
    private static Map<Integer, String> mLogs = new HashMap<>();

    static {
        mLogs.put(AnalysisType.STEP.ordinal(), "访问了计步详情页面");
        mLogs.put(AnalysisType.HEART.ordinal(), "访问了心率详情页面");
        mLogs.put(AnalysisType.SLEEP.ordinal(), "访问了睡眠详情页面");
        mLogs.put(AnalysisType.BLOOD_PRESSURE.ordinal(), "访问了血压详情页面");
        mLogs.put(AnalysisType.BLOOD_OXYGEN.ordinal(), "访问了血氧详情页面");
        mLogs.put(AnalysisType.BODY_TEMPERATURE.ordinal(), "访问了体温详情页面");
        mLogs.put(AnalysisType.ECG.ordinal(), "访问了心电检测页面");
        mLogs.put(AnalysisType.MENSTRUAL_CYCLE.ordinal(), "访问了生理周期详情页面");
        mLogs.put(AnalysisType.SPORT_DETAIL.ordinal(), "访问了运动历史详情详情页面");
        mLogs.put(AnalysisType.DIAL_PUSH.ordinal(), "访问了表盘推送页面");
        mLogs.put(AnalysisType.SPORT.ordinal(), "访问了运动历史列表页面");
    }

    /**
     * Private so the only instance is the one from getInstance.
     */
    private AnalysisLog() {}

    /**
     * JVM class initialization creates INSTANCE exactly once, on the first getInstance call, even
     * when callers are concurrent.
     */
    private static class AnalysisLogHolder {
        private static AnalysisLog INSTANCE = new AnalysisLog();
    }

    public static AnalysisLog getInstance() {
        return AnalysisLogHolder.INSTANCE;
    }

    /**
     * Collects phone info only once, so every log header shows the state at init time rather than
     * at write time.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mPid = android.os.Process.myPid();
        mPhoneInfoMap = collectPhoneInfo(mContext);
        // getExternalFilesDir can return null, hence the null check before mkdirs.
        mDefaultLogFileSaveDir = mContext.getExternalFilesDir("logs/analysis");
        if (mDefaultLogFileSaveDir != null && !mDefaultLogFileSaveDir.exists()) {
            mDefaultLogFileSaveDir.mkdirs();
        }
        mUniId = UniId.get(mContext);
    }

    //region updateAnalysisData
    public interface ResultListener {
        /**
         * Receives updateAnalysisData's return value: false when the context, device address or
         * package name is missing, true otherwise.
         */
        void onNext(Boolean result);
        /**
         * Called when updateAnalysisData throws; the throwable itself is not passed on.
         */
        void onError();
    }
    /**
     * Runs updateAnalysisData off the main thread and calls resultListener on the main thread;
     * resultListener may be null. The subscription is not kept, so the work cannot be cancelled
     * once started.
     */
    public void updateAnalysisDataAsync(final Context context, final int analysisType, final ResultListener resultListener) {
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // Any throwable becomes onError, so the observer's onError is the path that
                // reports failures to the listener.
                try {
                    boolean result = updateAnalysisData(context, analysisType);
                    emitter.onNext(result);
                    Log.i(TAG, "updateAnalysisData result = " + result);
                } catch (Throwable throwable) {
                    emitter.onError(throwable);
                    Log.w(TAG, "updateAnalysisData error", throwable);
                }
            }
        });
        Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean saveResult) {
                if (resultListener != null) {
                    resultListener.onNext(saveResult);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "updateAnalysisData onError");
                if (resultListener != null) {
                    resultListener.onError();
                }
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "updateAnalysisData onComplete");
            }
        };
        // Schedulers.single runs all queued updates one after another on the same background
        // thread, so two visits never read and write a row at the same time.
        observable.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Synchronous core, which needs a background thread because it queries and writes the
     * database. For a visit at time T1 with no matching row, it inserts a new row whose page field
     * is "T1". A later visit at T2 finds that row and changes the field to "T1,T2". Both visits
     * append a line to the same log file.
     */
    public boolean updateAnalysisData(Context context, int analysisType) {
        if (context == null) {
            Log.w(TAG, "updateAnalysisData context is null");
            return false;
        }

        // The version code is part of the row key, so each app version gets its own row for the
        // same watch.
        int version = SystemUtil.getVersionCode(context);
        final String packageName = context.getPackageName();
        final String deviceAddr = SharedPreUtil.getDeviceAddress(context);

        if (TextUtils.isEmpty(deviceAddr)) {
            Log.w(TAG, "updateAnalysisData deviceMac is null or empty");
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            Log.w(TAG, "updateAnalysisData packageName is null or empty");
            return false;
        }
        // The database is opened from the application instance rather than the context passed in.
        final DBHelper dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        // Several rows can match all three conditions, and each of them is updated below.
        List<AppAnalysisData> updateDataList = dbHelper.getAppAnalysisDao().queryBuilder()
                .where(AppAnalysisDataDao.Properties.DeviceMAC.eq(deviceAddr))
                .where(AppAnalysisDataDao.Properties.PackageName.eq(String.valueOf(packageName)))
                .where(AppAnalysisDataDao.Properties.VersionCode.eq(String.valueOf(version))).
                build().list();
        // A single Calendar supplies the stored timestamp, the log line time and a new row's time,
        // so all three agree.
        Calendar calendar = Calendar.getInstance();
        final long accessTime = calendar.getTimeInMillis();
        if (null != updateDataList && updateDataList.size() > 0) {
            for (int i = 0; i < updateDataList.size(); i++) {
                AppAnalysisData data = updateDataList.get(i);
                if (data != null) {
                    // Reads the current list through the annotated getter; null or a non-String
                    // result starts a new list.
                    Object o = MethodUtil.invokeMethod(data, analysisType, false);
                    StringBuffer sb = new StringBuffer();
                    if (o != null && o instanceof String) {
                        String accessTimes = (String) o;
                        sb.append(accessTimes);
                        sb.append(",");
                        sb.append(accessTime);
                    } else {
                        sb.append(accessTime);
                    }
                    // Writes the extended list back through the setter annotated for this type
                    // with isSet true.
                    MethodUtil.invokeMethod(data, analysisType, true, sb.toString());
                    // Passing the row lets saveLogToFile reuse its attachment path, so later
                    // visits append to the same file; if writing fails, the attachment becomes
                    // null and the next visit starts a new file.
                    String attachment = saveLogToFile(data, analysisType, calendar);
                    data.setAttachment(attachment);
                }
            }
            // Updates every matched row in one transaction.
            dbHelper.getAppAnalysisDao().updateInTx(updateDataList);
        } else {
            // No matching row: a new one is filled with a snapshot of the watch, phone and app
            // details taken at the first visit.
            int adaptationNumber = SharedPreUtil.getAdaptationNumber(context);
            String uniId = UniId.get(context);
            String phoneModel = SystemUtil.getSystemModel();
            String phoneSystemVersion = SystemUtil.getSystemVerionIncremental();
            String deviceFirmwareVersion = SharedPreUtil.getDeviceVersion(context);
            String systemLanguage = SystemUtil.getSystemLanguage();
            String systemRegion = SystemUtil.getSystemRegion();
            String androidVersionRelease = SystemUtil.getSystemVersion();
            int sdkInt = SystemUtil.getSystemSdkInt();
            String androidSdkInt = String.valueOf(sdkInt);
            String manufacturer = SystemUtil.getSystemManufacturer();
            // Coordinates come from the "weather" preferences.
            String locationLongitude = UTIL.readPre(context, "weather", "Longitude");
            String locationLatitude = UTIL.readPre(context, "weather", "Latitude");
            String deviceName = SharedPreUtil.getDeviceName(context);
            String deviceSoftwareVersion = SharedPreUtil.getDeviceProtocolVersion(context);
            String versionCode = String.valueOf(version);
            String versionName = SystemUtil.getVersionName(context);
            AppAnalysisData appAnalysisData = new AppAnalysisData();
            appAnalysisData.setDeviceMAC(deviceAddr);
            appAnalysisData.setDeviceAdaptiveNumber(String.valueOf(adaptationNumber));
            appAnalysisData.setApplicationUniqueNumber(uniId);
            appAnalysisData.setDeviceModel("");
            appAnalysisData.setPhoneModel(phoneModel);
            appAnalysisData.setPhoneSystemVersion(phoneSystemVersion);
            appAnalysisData.setDeviceFirmwareVersion(deviceFirmwareVersion);
            appAnalysisData.setSystemLanguage(systemLanguage);
            appAnalysisData.setSystemRegion(systemRegion);
            appAnalysisData.setAndroidVersionRelease(androidVersionRelease);
            appAnalysisData.setAndroidSdkInt(androidSdkInt);
            appAnalysisData.setManufacturer(manufacturer);
            appAnalysisData.setLongitude(locationLongitude);
            appAnalysisData.setLatitude(locationLatitude);
            appAnalysisData.setDeviceName(deviceName);
            appAnalysisData.setDeviceSoftwareVersion(deviceSoftwareVersion);
            appAnalysisData.setVersionCode(versionCode);
            appAnalysisData.setVersionName(versionName);
            appAnalysisData.setVersionNameInternal("3.4.10.7");
            appAnalysisData.setPackageName(packageName);
            appAnalysisData.setTime(calendar.getTime());
            // Only the field for this page type gets a value, here a single timestamp with no
            // comma.
            MethodUtil.invokeMethod(appAnalysisData, analysisType, true, String.valueOf(accessTime));
            String attachment = saveLogToFile(appAnalysisData, analysisType, calendar);
            appAnalysisData.setAttachment(attachment);
            dbHelper.getAppAnalysisDao().insertOrReplace(appAnalysisData);
        }
        return true;
    }
    //endregion

    //region save analysis log to file
    public Map<String, String> collectPhoneInfo(Context context) {
        // Builds an ordered map in four steps: app identity and locale, app version, the listed
        // Build and Build.VERSION values, and then any other declared Build field found by
        // reflection. A key already in the map is never overwritten.
        Map<String, String> map = new LinkedHashMap<>();
        // application info
        map.put("packageName", context.getPackageName());
        map.put("appName", context.getString(R.string.app_name));

        Locale locale;
        // API 24 and later expose a locale list, and the first entry is the primary locale; older
        // versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        map.put("language", locale.getLanguage() + "_" + locale.getCountry());

        // version info
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.w(TAG, "getPackageInfo", e);
        }
        // Fixed fallback values are used when the package info lookup fails.
        String versionCode = Integer.toString(pi == null ? 1488 : pi.versionCode);
        String versionName = pi == null ? "3.4.10" : pi.versionName;
        map.put("versionCode", versionCode);
        map.put("versionName", versionName);
        map.put("versionDetail", "3.4.10.7");

        map.put("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
        map.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        // These Build.VERSION fields exist only from API 23 (M); on older systems they are stored
        // as empty strings.
        map.put("VERSION.BASE_OS", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.BASE_OS : "");
        map.put("VERSION.SECURITY_PATCH", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
        map.put("VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        map.put("VERSION.PREVIEW_SDK_INT", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Integer.toString(Build.VERSION.PREVIEW_SDK_INT) : "");
        map.put("VERSION.CODENAME", Build.VERSION.CODENAME);

        map.put("ID", Build.ID);
        map.put("DISPLAY", Build.DISPLAY);
        map.put("PRODUCT", Build.PRODUCT);
        map.put("DEVICE", Build.DEVICE);
        map.put("BOARD", Build.BOARD);
        map.put("MANUFACTURER", Build.MANUFACTURER);
        map.put("BRAND", Build.BRAND);
        map.put("MODEL", Build.MODEL);
        map.put("BOOTLOADER", Build.BOOTLOADER);
        map.put("RADIO", Build.getRadioVersion());
        map.put("HARDWARE", Build.HARDWARE);
        // The ABI arrays exist only from API 21, so older systems have no such keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            map.put("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
            map.put("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
            map.put("SUPPORTED_64_BIT_ABIS", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
        }
        map.put("TYPE", Build.TYPE);
        map.put("TAGS", Build.TAGS);
        map.put("FINGERPRINT", Build.FINGERPRINT);
        map.put("TIME", Long.toString(Build.TIME));
        map.put("USER", Build.USER);
        map.put("HOST", Build.HOST);

        // Reflection adds Build fields not listed above; the containsKey check keeps the explicit
        // values for names already present.
        Field[] fields = Build.class.getDeclaredFields();
        //获取手机硬件信息
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                if (map.containsKey(name)) {
                    continue;
                }
                // get(null) reads a static field; a field that can't be read this way throws, is
                // logged and skipped.
                Object value = field.get(null);
                String stringValue;
                if (value != null && value.getClass().isArray()) {
                    // A primitive array can't be cast to Object[], so such a field throws here and
                    // is skipped by the catch.
                    Object[] objects = (Object[])value;
                    stringValue = Arrays.toString(objects);
                } else if (value != null) {
                    stringValue = value.toString();
                } else {
                    stringValue = "null";
                }

                map.put(name, stringValue);
            } catch (Exception e) {
                Log.w(TAG, "collectPhoneInfo: collect field: " + field, e);
            }
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            Log.v(TAG, "collectPhoneInfo: " + entry.getKey() + ": " + entry.getValue());
        }

        return map;
    }

    /**
     * Builds "<uniId>_<millis>.log", for example "abc_1234.log" for uniId "abc" and time 1234 ms.
     */
    public File genLogFile(File saveDir, Date now) {
        return new File(saveDir, mUniId + "_" + now.getTime() + ".log");
    }

    /**
     * Appends one line for this visit to the row's log file and returns its absolute path, or null
     * when either argument is null or writing fails. It does not set the attachment itself; the
     * caller stores the returned path.
     */
    public String saveLogToFile(AppAnalysisData appAnalysisData, int analysisType, Calendar accessTime) {
        if (appAnalysisData == null || accessTime == null) {
            return null;
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter osw = null;
        File logFile = null;
        try {
            // Used only to name a new file when the row has no attachment yet.
            Calendar whenClosed = Calendar.getInstance();
            String attachment = appAnalysisData.getAttachment();
            if (!TextUtils.isEmpty(attachment)) {
                logFile = new File(attachment);
            } else {
                logFile = genLogFile(mDefaultLogFileSaveDir, whenClosed.getTime());
            }
            File saveDir = logFile.getParentFile();
            if (saveDir != null && !saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Opened in append mode, so earlier entries stay and a missing file is created empty.
            fileOutputStream = new FileOutputStream(logFile, true);
            osw = new OutputStreamWriter(fileOutputStream);
            // write app info
            if (logFile.length() == 0L) {
                // Throws when init has not run, because mPhoneInfoMap is then null; the catch then
                // deletes the file and null is returned.
                for (Map.Entry<String, String> entry : mPhoneInfoMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    osw.write(key);
                    osw.write(": ");
                    if (value == null) {
                        osw.write("null");
                    } else {
                        osw.write(value);
                    }
                    osw.write("\r\n");
                }
                // write three empty line after the app info
                osw.write("\r\n\r\n\r\n");
            }

            // Each entry reads "yyyy-MM-dd HH:mm:ss.SSS : <page text>" followed by CRLF.
            StringBuilder sb = new StringBuilder();
            sb.append(TIME_FMT.format(accessTime.getTime()));
            sb.append(" : ");
            sb.append(mLogs.get(analysisType));
            sb.append("\r\n");
            osw.write(sb.toString());

            fileOutputStream.flush();
            // The writer must be flushed here because the finally block closes the file stream
            // before the writer, so text still buffered in the writer would never reach the file.
            osw.flush();

            return logFile.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "Can not write analysis log to file " + logFile, t);
            if (logFile != null && logFile.exists()) {
                logFile.delete();
            }
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if(osw != null){
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the log line on the single scheduler, then on the main thread stores the returned
     * path as the attachment and updates the row. It uses update rather than insert, so it targets
     * a row that is already stored.
     */
    public void saveLogToFileAsync(final AppAnalysisData analysisData, final int analysisType, final Calendar accessTime) {
        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String path = saveLogToFile(analysisData, analysisType, accessTime);
                Log.i(TAG, "save analysis log file path = " + path);
                emitter.onNext(path);
            }
        });
        Observer<String> observer = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String path) {
                analysisData.setAttachment(path);
                DBHelper.getInstance(BTNotificationApplication.getInstance()).getAppAnalysisDao().update(analysisData);
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "save app analysis data onError");
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "save app analysis data onComplete");
            }
        };
        observable.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
    //endregion

    public File zipFile(File svFile) {
        // Packs svFile as the only entry of "<path>.zip", for example "a.log" into "a.log.zip",
        // replacing any older archive. Returns the zip, or null when the source is missing or
        // writing fails.
        if (svFile == null || !svFile.exists()) {
            return null;
        }

        File zipFile = new File(svFile.getAbsolutePath() + ".zip");
        if (zipFile.exists()) {
            // An older archive is removed so the new one is not mixed with stale content.
            zipFile.delete();
        }
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry zipEntry = new ZipEntry(svFile.getName());
            // The entry keeps the source's modification time and size.
            zipEntry.setTime(svFile.lastModified());
            zipEntry.setSize(svFile.length());
            zos.putNextEntry(zipEntry);
            fis = new FileInputStream(svFile);
            FileUtils.copy(fis, zos);
            zos.closeEntry();
            // The finally block still runs before the caller gets the file, and closing zos there
            // finishes the archive.
            return zipFile;
        } catch (Throwable t) {
            // A partly written archive is removed so callers never see an incomplete zip.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            Log.w(TAG, "zipFile(" + zipFile + ") error", t);
        } finally {
            if (zos != null) {
                try {zos.close();   } catch (Exception e) {}
            }
            if (fis != null) {
                try {fis.close();   } catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Renames a file to the next numbered name before its extension. "a.log" becomes "a.1.log",
     * and "a.1.log" becomes "a.2.log". When the part before the extension is not a number, the
     * count starts at zero.
     */
    private void incFileName(File svFile) {
        if (svFile == null) {
            return;
        }

        String name = svFile.getAbsolutePath();
        int pos = name.lastIndexOf(".");
        String suffix = "";
        int cnt = 0;
        if (pos >= 0) {
            suffix = name.substring(pos);
            name = name.substring(0, pos);
            // Looks for a second dot, which marks an existing count such as ".1" in "a.1.log".
            pos = name.lastIndexOf(".");
            if (pos >= 0) {
                String cntStr = name.substring(pos + 1);
                try {
                    // If the text after that dot is not a number, parseInt throws, and the name is
                    // kept whole with the count at 0.
                    cnt = Integer.parseInt(cntStr);
                    name = name.substring(0, pos);
                } catch (Throwable t) {}
            }
        }
        cnt++;
        name = name + "." + cnt + suffix;
        File newFile = new File(name);
        if (newFile.exists()) {
            incFileName(newFile);
        } else {
            svFile.renameTo(newFile);
        }
    }
}
