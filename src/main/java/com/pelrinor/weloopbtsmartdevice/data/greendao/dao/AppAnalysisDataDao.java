/*
 * Maps AppAnalysisData objects to rows of the SQLite table AppAnalysis and back, for the greenDAO
 * framework, which drives it through the AbstractDao hooks it overrides. createTable and dropTable
 * manage the schema. On writes the framework calls one of the two bindValues overloads to copy the
 * entity's 34 fields into a prepared statement, then calls updateKeyAfterInsert to store the new
 * row id on the entity. On reads it calls readKey and readEntity to turn a cursor row into a new
 * entity or to refill an existing one. Column order is the shared contract: the Properties
 * ordinals, the CREATE TABLE column list, the bind indexes (ordinal plus one) and the cursor
 * positions (offset plus ordinal) must all agree, so a column added or moved in one place must be
 * changed in every one of them.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.AppAnalysisData;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AppAnalysis".
*/
public class AppAnalysisDataDao extends AbstractDao<AppAnalysisData, Long> {

    /**
     * Name of the table this DAO reads and writes. createTable and dropTable spell the name out as
     * a literal instead of using this constant, so a rename has to change those strings as well.
     */
    public static final String TABLENAME = "AppAnalysis";

    /**
     * Properties of entity AppAnalysisData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, entity field name, primary-key flag and column
         * name. Only Id is flagged as the key, and it maps to the column _id rather than Id. The
         * ordinal is also the column's position within this entity's block of a cursor row in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ApplicationUniqueNumber = new Property(1, String.class, "applicationUniqueNumber", false, "ApplicationUniqueNumber");
        public final static Property DeviceAdaptiveNumber = new Property(2, String.class, "deviceAdaptiveNumber", false, "DeviceAdaptiveNumber");
        /**
         * The ActionHistories properties, ordinals 3 to 13, are all String-typed TEXT columns;
         * this DAO stores and returns whatever string the entity holds without parsing it.
         */
        public final static Property StepByStepActionHistories = new Property(3, String.class, "stepByStepActionHistories", false, "StepByStepActionHistories");
        public final static Property HeartBeatActionHistories = new Property(4, String.class, "heartBeatActionHistories", false, "HeartBeatActionHistories");
        public final static Property SleepActionHistories = new Property(5, String.class, "sleepActionHistories", false, "SleepActionHistories");
        public final static Property BloodPressureActionHistories = new Property(6, String.class, "bloodPressureActionHistories", false, "BloodPressureActionHistories");
        public final static Property BloodOxygenActionHistories = new Property(7, String.class, "bloodOxygenActionHistories", false, "BloodOxygenActionHistories");
        public final static Property BodyTemperatureActionHistories = new Property(8, String.class, "bodyTemperatureActionHistories", false, "BodyTemperatureActionHistories");
        public final static Property EcgActionHistories = new Property(9, String.class, "ecgActionHistories", false, "EcgActionHistories");
        public final static Property MenstrualCycleActionHistories = new Property(10, String.class, "menstrualCycleActionHistories", false, "MenstrualCycleActionHistories");
        public final static Property SportActionHistories = new Property(11, String.class, "sportActionHistories", false, "SportActionHistories");
        public final static Property SportDetailActionHistories = new Property(12, String.class, "sportDetailActionHistories", false, "SportDetailActionHistories");
        public final static Property DialPushActionHistories = new Property(13, String.class, "dialPushActionHistories", false, "DialPushActionHistories");
        /**
         * DeviceMAC is the one column declared UNIQUE in createTable, so a query such as
         * Properties.DeviceMAC.eq(mac) matches at most one row for a non-null MAC. SQLite still
         * allows any number of rows whose MAC is NULL.
         */
        public final static Property DeviceMAC = new Property(14, String.class, "deviceMAC", false, "DeviceMAC");
        public final static Property DeviceModel = new Property(15, String.class, "deviceModel", false, "DeviceModel");
        public final static Property PhoneModel = new Property(16, String.class, "phoneModel", false, "PhoneModel");
        public final static Property PhoneSystemVersion = new Property(17, String.class, "phoneSystemVersion", false, "PhoneSystemVersion");
        public final static Property DeviceFirmwareVersion = new Property(18, String.class, "deviceFirmwareVersion", false, "DeviceFirmwareVersion");
        public final static Property SystemLanguage = new Property(19, String.class, "systemLanguage", false, "SystemLanguage");
        public final static Property SystemRegion = new Property(20, String.class, "systemRegion", false, "SystemRegion");
        public final static Property AndroidVersionRelease = new Property(21, String.class, "androidVersionRelease", false, "AndroidVersionRelease");
        /**
         * AndroidSdkInt is held as a String, not a number, so sorting on this column orders by
         * text: for example '9' sorts after '33'.
         */
        public final static Property AndroidSdkInt = new Property(22, String.class, "androidSdkInt", false, "AndroidSdkInt");
        public final static Property Manufacturer = new Property(23, String.class, "manufacturer", false, "Manufacturer");
        /**
         * Longitude and Latitude are also plain text here; the DAO does no numeric conversion on
         * either of them.
         */
        public final static Property Longitude = new Property(24, String.class, "longitude", false, "Longitude");
        public final static Property Latitude = new Property(25, String.class, "latitude", false, "Latitude");
        public final static Property Attachment = new Property(26, String.class, "attachment", false, "Attachment");
        public final static Property DeviceName = new Property(27, String.class, "deviceName", false, "DeviceName");
        public final static Property DeviceSoftwareVersion = new Property(28, String.class, "deviceSoftwareVersion", false, "DeviceSoftwareVersion");
        public final static Property VersionCode = new Property(29, String.class, "versionCode", false, "VersionCode");
        public final static Property VersionName = new Property(30, String.class, "versionName", false, "VersionName");
        public final static Property VersionNameInternal = new Property(31, String.class, "versionNameInternal", false, "VersionNameInternal");
        /**
         * Time is the only Date property. It is stored as an INTEGER count of milliseconds since
         * the epoch, written with Date.getTime() and read back with new Date(long).
         */
        public final static Property Time = new Property(32, java.util.Date.class, "time", false, "Time");
        public final static Property PackageName = new Property(33, String.class, "packageName", false, "PackageName");
    }


    /**
     * Creates the DAO from table metadata only, without a session.
     */
    public AppAnalysisDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above but also hands the DaoSession to AbstractDao.
     */
    public AppAnalysisDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "AppAnalysis", so
        // calling it when the table already exists changes nothing. With false, an existing table
        // makes the statement fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the id when none is bound
        // and does not reuse ids of deleted rows. Every other column is TEXT except Time, which is
        // INTEGER. Only DeviceMAC has a UNIQUE constraint: a second row with the same non-null MAC
        // fails on a plain insert, while INSERT OR REPLACE deletes the older row first.
        db.execSQL("CREATE TABLE " + constraint + "\"AppAnalysis\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ApplicationUniqueNumber\" TEXT," + // 1: applicationUniqueNumber
                "\"DeviceAdaptiveNumber\" TEXT," + // 2: deviceAdaptiveNumber
                "\"StepByStepActionHistories\" TEXT," + // 3: stepByStepActionHistories
                "\"HeartBeatActionHistories\" TEXT," + // 4: heartBeatActionHistories
                "\"SleepActionHistories\" TEXT," + // 5: sleepActionHistories
                "\"BloodPressureActionHistories\" TEXT," + // 6: bloodPressureActionHistories
                "\"BloodOxygenActionHistories\" TEXT," + // 7: bloodOxygenActionHistories
                "\"BodyTemperatureActionHistories\" TEXT," + // 8: bodyTemperatureActionHistories
                "\"EcgActionHistories\" TEXT," + // 9: ecgActionHistories
                "\"MenstrualCycleActionHistories\" TEXT," + // 10: menstrualCycleActionHistories
                "\"SportActionHistories\" TEXT," + // 11: sportActionHistories
                "\"SportDetailActionHistories\" TEXT," + // 12: sportDetailActionHistories
                "\"DialPushActionHistories\" TEXT," + // 13: dialPushActionHistories
                "\"DeviceMAC\" TEXT UNIQUE ," + // 14: deviceMAC
                "\"DeviceModel\" TEXT," + // 15: deviceModel
                "\"PhoneModel\" TEXT," + // 16: phoneModel
                "\"PhoneSystemVersion\" TEXT," + // 17: phoneSystemVersion
                "\"DeviceFirmwareVersion\" TEXT," + // 18: deviceFirmwareVersion
                "\"SystemLanguage\" TEXT," + // 19: systemLanguage
                "\"SystemRegion\" TEXT," + // 20: systemRegion
                "\"AndroidVersionRelease\" TEXT," + // 21: androidVersionRelease
                "\"AndroidSdkInt\" TEXT," + // 22: androidSdkInt
                "\"Manufacturer\" TEXT," + // 23: manufacturer
                "\"Longitude\" TEXT," + // 24: longitude
                "\"Latitude\" TEXT," + // 25: latitude
                "\"Attachment\" TEXT," + // 26: attachment
                "\"DeviceName\" TEXT," + // 27: deviceName
                "\"DeviceSoftwareVersion\" TEXT," + // 28: deviceSoftwareVersion
                "\"VersionCode\" TEXT," + // 29: versionCode
                "\"VersionName\" TEXT," + // 30: versionName
                "\"VersionNameInternal\" TEXT," + // 31: versionNameInternal
                "\"Time\" INTEGER," + // 32: time
                "\"PackageName\" TEXT);"); // 33: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist fails; with true it does
        // nothing in that case. Either way every stored row of the table is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AppAnalysis\"";
        db.execSQL(sql);
    }

    /**
     * Copies the entity into a prepared statement whose parameters follow the table's column
     * order. Parameter n holds the column with ordinal n - 1, so id is 1 and packageName is 34. A
     * null field is left unbound, which SQLite treats as NULL. The SQLiteStatement overload below
     * must bind the same values at the same positions.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AppAnalysisData entity) {
        // Null fields are skipped rather than bound, so clearing first is what makes them NULL. If
        // a statement is reused for another entity without this step, a null field would keep the
        // value bound for the previous one.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the next AUTOINCREMENT id,
        // which updateKeyAfterInsert then writes back to the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Each String field follows this pattern: bind at its ordinal plus one if non-null,
        // otherwise leave the parameter NULL from clearBindings.
        String applicationUniqueNumber = entity.getApplicationUniqueNumber();
        if (applicationUniqueNumber != null) {
            stmt.bindString(2, applicationUniqueNumber);
        }
 
        String deviceAdaptiveNumber = entity.getDeviceAdaptiveNumber();
        if (deviceAdaptiveNumber != null) {
            stmt.bindString(3, deviceAdaptiveNumber);
        }
 
        String stepByStepActionHistories = entity.getStepByStepActionHistories();
        if (stepByStepActionHistories != null) {
            stmt.bindString(4, stepByStepActionHistories);
        }
 
        String heartBeatActionHistories = entity.getHeartBeatActionHistories();
        if (heartBeatActionHistories != null) {
            stmt.bindString(5, heartBeatActionHistories);
        }
 
        String sleepActionHistories = entity.getSleepActionHistories();
        if (sleepActionHistories != null) {
            stmt.bindString(6, sleepActionHistories);
        }
 
        String bloodPressureActionHistories = entity.getBloodPressureActionHistories();
        if (bloodPressureActionHistories != null) {
            stmt.bindString(7, bloodPressureActionHistories);
        }
 
        String bloodOxygenActionHistories = entity.getBloodOxygenActionHistories();
        if (bloodOxygenActionHistories != null) {
            stmt.bindString(8, bloodOxygenActionHistories);
        }
 
        String bodyTemperatureActionHistories = entity.getBodyTemperatureActionHistories();
        if (bodyTemperatureActionHistories != null) {
            stmt.bindString(9, bodyTemperatureActionHistories);
        }
 
        String ecgActionHistories = entity.getEcgActionHistories();
        if (ecgActionHistories != null) {
            stmt.bindString(10, ecgActionHistories);
        }
 
        String menstrualCycleActionHistories = entity.getMenstrualCycleActionHistories();
        if (menstrualCycleActionHistories != null) {
            stmt.bindString(11, menstrualCycleActionHistories);
        }
 
        String sportActionHistories = entity.getSportActionHistories();
        if (sportActionHistories != null) {
            stmt.bindString(12, sportActionHistories);
        }
 
        String sportDetailActionHistories = entity.getSportDetailActionHistories();
        if (sportDetailActionHistories != null) {
            stmt.bindString(13, sportDetailActionHistories);
        }
 
        String dialPushActionHistories = entity.getDialPushActionHistories();
        if (dialPushActionHistories != null) {
            stmt.bindString(14, dialPushActionHistories);
        }
 
        // deviceMAC has ordinal 14, so it goes to parameter 15. It is the UNIQUE column, so
        // binding a MAC already stored in another row makes a plain insert fail.
        String deviceMAC = entity.getDeviceMAC();
        if (deviceMAC != null) {
            stmt.bindString(15, deviceMAC);
        }
 
        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(16, deviceModel);
        }
 
        String phoneModel = entity.getPhoneModel();
        if (phoneModel != null) {
            stmt.bindString(17, phoneModel);
        }
 
        String phoneSystemVersion = entity.getPhoneSystemVersion();
        if (phoneSystemVersion != null) {
            stmt.bindString(18, phoneSystemVersion);
        }
 
        String deviceFirmwareVersion = entity.getDeviceFirmwareVersion();
        if (deviceFirmwareVersion != null) {
            stmt.bindString(19, deviceFirmwareVersion);
        }
 
        String systemLanguage = entity.getSystemLanguage();
        if (systemLanguage != null) {
            stmt.bindString(20, systemLanguage);
        }
 
        String systemRegion = entity.getSystemRegion();
        if (systemRegion != null) {
            stmt.bindString(21, systemRegion);
        }
 
        String androidVersionRelease = entity.getAndroidVersionRelease();
        if (androidVersionRelease != null) {
            stmt.bindString(22, androidVersionRelease);
        }
 
        String androidSdkInt = entity.getAndroidSdkInt();
        if (androidSdkInt != null) {
            stmt.bindString(23, androidSdkInt);
        }
 
        String manufacturer = entity.getManufacturer();
        if (manufacturer != null) {
            stmt.bindString(24, manufacturer);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(25, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(26, latitude);
        }
 
        String attachment = entity.getAttachment();
        if (attachment != null) {
            stmt.bindString(27, attachment);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(28, deviceName);
        }
 
        String deviceSoftwareVersion = entity.getDeviceSoftwareVersion();
        if (deviceSoftwareVersion != null) {
            stmt.bindString(29, deviceSoftwareVersion);
        }
 
        String versionCode = entity.getVersionCode();
        if (versionCode != null) {
            stmt.bindString(30, versionCode);
        }
 
        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(31, versionName);
        }
 
        String versionNameInternal = entity.getVersionNameInternal();
        if (versionNameInternal != null) {
            stmt.bindString(32, versionNameInternal);
        }
 
        // Time, ordinal 32, binds at 33 as epoch milliseconds; a Date 1000 ms after the epoch is
        // stored as the integer 1000.
        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(33, time.getTime());
        }
 
        // packageName, ordinal 33, is the last column, so 34 is the highest parameter index bound.
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(34, packageName);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for Android's own SQLiteStatement. Both
     * must call the same getters at the same indexes, or rows written through the two paths would
     * put values in different columns.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AppAnalysisData entity) {
        // Cleared for the same reason as in the other overload: skipped null fields must not keep
        // values bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String applicationUniqueNumber = entity.getApplicationUniqueNumber();
        if (applicationUniqueNumber != null) {
            stmt.bindString(2, applicationUniqueNumber);
        }
 
        String deviceAdaptiveNumber = entity.getDeviceAdaptiveNumber();
        if (deviceAdaptiveNumber != null) {
            stmt.bindString(3, deviceAdaptiveNumber);
        }
 
        String stepByStepActionHistories = entity.getStepByStepActionHistories();
        if (stepByStepActionHistories != null) {
            stmt.bindString(4, stepByStepActionHistories);
        }
 
        String heartBeatActionHistories = entity.getHeartBeatActionHistories();
        if (heartBeatActionHistories != null) {
            stmt.bindString(5, heartBeatActionHistories);
        }
 
        String sleepActionHistories = entity.getSleepActionHistories();
        if (sleepActionHistories != null) {
            stmt.bindString(6, sleepActionHistories);
        }
 
        String bloodPressureActionHistories = entity.getBloodPressureActionHistories();
        if (bloodPressureActionHistories != null) {
            stmt.bindString(7, bloodPressureActionHistories);
        }
 
        String bloodOxygenActionHistories = entity.getBloodOxygenActionHistories();
        if (bloodOxygenActionHistories != null) {
            stmt.bindString(8, bloodOxygenActionHistories);
        }
 
        String bodyTemperatureActionHistories = entity.getBodyTemperatureActionHistories();
        if (bodyTemperatureActionHistories != null) {
            stmt.bindString(9, bodyTemperatureActionHistories);
        }
 
        String ecgActionHistories = entity.getEcgActionHistories();
        if (ecgActionHistories != null) {
            stmt.bindString(10, ecgActionHistories);
        }
 
        String menstrualCycleActionHistories = entity.getMenstrualCycleActionHistories();
        if (menstrualCycleActionHistories != null) {
            stmt.bindString(11, menstrualCycleActionHistories);
        }
 
        String sportActionHistories = entity.getSportActionHistories();
        if (sportActionHistories != null) {
            stmt.bindString(12, sportActionHistories);
        }
 
        String sportDetailActionHistories = entity.getSportDetailActionHistories();
        if (sportDetailActionHistories != null) {
            stmt.bindString(13, sportDetailActionHistories);
        }
 
        String dialPushActionHistories = entity.getDialPushActionHistories();
        if (dialPushActionHistories != null) {
            stmt.bindString(14, dialPushActionHistories);
        }
 
        // Parameter 15 again for deviceMAC; an index that drifted from the other overload would
        // silently store the MAC in a different column.
        String deviceMAC = entity.getDeviceMAC();
        if (deviceMAC != null) {
            stmt.bindString(15, deviceMAC);
        }
 
        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(16, deviceModel);
        }
 
        String phoneModel = entity.getPhoneModel();
        if (phoneModel != null) {
            stmt.bindString(17, phoneModel);
        }
 
        String phoneSystemVersion = entity.getPhoneSystemVersion();
        if (phoneSystemVersion != null) {
            stmt.bindString(18, phoneSystemVersion);
        }
 
        String deviceFirmwareVersion = entity.getDeviceFirmwareVersion();
        if (deviceFirmwareVersion != null) {
            stmt.bindString(19, deviceFirmwareVersion);
        }
 
        String systemLanguage = entity.getSystemLanguage();
        if (systemLanguage != null) {
            stmt.bindString(20, systemLanguage);
        }
 
        String systemRegion = entity.getSystemRegion();
        if (systemRegion != null) {
            stmt.bindString(21, systemRegion);
        }
 
        String androidVersionRelease = entity.getAndroidVersionRelease();
        if (androidVersionRelease != null) {
            stmt.bindString(22, androidVersionRelease);
        }
 
        String androidSdkInt = entity.getAndroidSdkInt();
        if (androidSdkInt != null) {
            stmt.bindString(23, androidSdkInt);
        }
 
        String manufacturer = entity.getManufacturer();
        if (manufacturer != null) {
            stmt.bindString(24, manufacturer);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(25, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(26, latitude);
        }
 
        String attachment = entity.getAttachment();
        if (attachment != null) {
            stmt.bindString(27, attachment);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(28, deviceName);
        }
 
        String deviceSoftwareVersion = entity.getDeviceSoftwareVersion();
        if (deviceSoftwareVersion != null) {
            stmt.bindString(29, deviceSoftwareVersion);
        }
 
        String versionCode = entity.getVersionCode();
        if (versionCode != null) {
            stmt.bindString(30, versionCode);
        }
 
        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(31, versionName);
        }
 
        String versionNameInternal = entity.getVersionNameInternal();
        if (versionNameInternal != null) {
            stmt.bindString(32, versionNameInternal);
        }
 
        // Same epoch-millisecond encoding as in the other overload, so readEntity rebuilds an
        // equal Date whichever path wrote the row.
        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(33, time.getTime());
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(34, packageName);
        }
    }

    /**
     * Reads the primary key from the first column of this entity's block in the row, at position
     * offset. A NULL there gives null instead of a number.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from the 34 columns starting at offset. A non-zero offset lets this
     * entity's columns follow other columns in the same row: with offset 5, id is read from column
     * 5 and packageName from column 38. Values are passed to the constructor in ordinal order, so
     * the constructor's parameter order must match the Properties ordinals.
     */
    @Override
    public AppAnalysisData readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL column always becomes a null field
        // rather than a value read from NULL.
        AppAnalysisData entity = new AppAnalysisData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // applicationUniqueNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceAdaptiveNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stepByStepActionHistories
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // heartBeatActionHistories
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // sleepActionHistories
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // bloodPressureActionHistories
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // bloodOxygenActionHistories
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // bodyTemperatureActionHistories
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ecgActionHistories
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // menstrualCycleActionHistories
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // sportActionHistories
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // sportDetailActionHistories
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // dialPushActionHistories
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // deviceMAC
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // deviceModel
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // phoneModel
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // phoneSystemVersion
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // deviceFirmwareVersion
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // systemLanguage
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // systemRegion
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // androidVersionRelease
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // androidSdkInt
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // manufacturer
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // longitude
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // latitude
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // attachment
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // deviceName
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // deviceSoftwareVersion
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // versionCode
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // versionName
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // versionNameInternal
            cursor.isNull(offset + 32) ? null : new java.util.Date(cursor.getLong(offset + 32)), // time
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33) // packageName
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row at offset, using the same column
     * positions as the other readEntity. A NULL column sets its field to null, so no earlier value
     * of that entity survives the call.
     */
    @Override
    public void readEntity(Cursor cursor, AppAnalysisData entity, int offset) {
        // The id is overwritten too, so after this call the entity refers to whichever row the
        // cursor was on.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setApplicationUniqueNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceAdaptiveNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStepByStepActionHistories(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHeartBeatActionHistories(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSleepActionHistories(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBloodPressureActionHistories(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBloodOxygenActionHistories(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBodyTemperatureActionHistories(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEcgActionHistories(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMenstrualCycleActionHistories(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSportActionHistories(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSportDetailActionHistories(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDialPushActionHistories(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // deviceMAC comes from column offset + 14, matching ordinal 14 and bind index 15.
        entity.setDeviceMAC(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeviceModel(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPhoneModel(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPhoneSystemVersion(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDeviceFirmwareVersion(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setSystemLanguage(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setSystemRegion(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setAndroidVersionRelease(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setAndroidSdkInt(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setManufacturer(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setLongitude(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setLatitude(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setAttachment(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setDeviceName(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setDeviceSoftwareVersion(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setVersionCode(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setVersionName(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setVersionNameInternal(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        // Time is rebuilt from epoch milliseconds, the inverse of time.getTime() in bindValues.
        entity.setTime(cursor.isNull(offset + 32) ? null : new java.util.Date(cursor.getLong(offset + 32)));
        entity.setPackageName(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
     }
    
    /**
     * Receives SQLite's row id after an insert. Because _id is INTEGER PRIMARY KEY, that row id is
     * the _id value, so storing it on the entity lets later updates and deletes by key reach the
     * inserted row. The same value is returned as the entity's key.
     */
    @Override
    protected final Long updateKeyAfterInsert(AppAnalysisData entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns the entity's id, or null both for a null entity and for an entity whose id is not
     * set.
     */
    @Override
    public Long getKey(AppAnalysisData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the entity has an id, whether set by the caller or written by
     * updateKeyAfterInsert. Unlike getKey, a null entity is not checked here and causes a
     * NullPointerException.
     */
    @Override
    public boolean hasKey(AppAnalysisData entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true declares that entities of this type can be changed after construction, which
     * the setters used by updateKeyAfterInsert and the three-argument readEntity depend on.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
