/*
 * Ties all DAO classes of the schema together. createAllTables runs each DAO's createTable in
 * turn, and the constructor registers each DAO class so greenDAO can build a configuration per
 * table. Those configurations are then handed to every DaoSession made by newSession. OpenHelper
 * builds a fresh database by calling createAllTables from onCreate. A DAO added to the schema must
 * appear in both lists, and SCHEMA_VERSION must rise with it.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.content.Context;

import com.valbelia.bluetooth.utils.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 59): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The version of the last migration in DBOpenHelper.
     */
    public static final int SCHEMA_VERSION = 59;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Issues one CREATE TABLE per DAO. With ifNotExists false, the first table that already
        // exists raises an error and stops the remaining calls.
        MotionDataEntityDao.createTable(db, ifNotExists);
        WatchInfoDataDao.createTable(db, ifNotExists);
        AlarmClockDataDao.createTable(db, ifNotExists);
        AppAnalysisDataDao.createTable(db, ifNotExists);
        BloodpressureDao.createTable(db, ifNotExists);
        ConnectHistoryDataDao.createTable(db, ifNotExists);
        ContactsDataDao.createTable(db, ifNotExists);
        CustomerDao.createTable(db, ifNotExists);
        DataSyncStatusDao.createTable(db, ifNotExists);
        EcgDao.createTable(db, ifNotExists);
        GPSInterconnDao.createTable(db, ifNotExists);
        GpsPointDataDao.createTable(db, ifNotExists);
        GpsPointDetailDataDao.createTable(db, ifNotExists);
        HearDataDao.createTable(db, ifNotExists);
        OrderDao.createTable(db, ifNotExists);
        OxygenDao.createTable(db, ifNotExists);
        RunDataDao.createTable(db, ifNotExists);
        SleepDataDao.createTable(db, ifNotExists);
        StressDao.createTable(db, ifNotExists);
        TemperatureDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        // Passing SCHEMA_VERSION to the base class ties this master to version 59. Each
        // registerDaoClass below adds a DaoConfig to daoConfigMap, which sessions use to create
        // their DAO instances.
        super(db, SCHEMA_VERSION);
        registerDaoClass(MotionDataEntityDao.class);
        registerDaoClass(WatchInfoDataDao.class);
        registerDaoClass(AlarmClockDataDao.class);
        registerDaoClass(AppAnalysisDataDao.class);
        registerDaoClass(BloodpressureDao.class);
        registerDaoClass(ConnectHistoryDataDao.class);
        registerDaoClass(ContactsDataDao.class);
        registerDaoClass(CustomerDao.class);
        registerDaoClass(DataSyncStatusDao.class);
        registerDaoClass(EcgDao.class);
        registerDaoClass(GPSInterconnDao.class);
        registerDaoClass(GpsPointDataDao.class);
        registerDaoClass(GpsPointDetailDataDao.class);
        registerDaoClass(HearDataDao.class);
        registerDaoClass(OrderDao.class);
        registerDaoClass(OxygenDao.class);
        registerDaoClass(RunDataDao.class);
        registerDaoClass(SleepDataDao.class);
        registerDaoClass(StressDao.class);
        registerDaoClass(TemperatureDao.class);
    }

    public DaoSession newSession() {
        // The default Session identity scope makes a session return the same object for a key that
        // has already been loaded in that session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the identity scope, for example IdentityScopeType.None to skip
        // per-session caching.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}; upgrades
     * are left to the subclass (DBOpenHelper).
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Handing SCHEMA_VERSION to DatabaseOpenHelper makes the database carry version 59. A
            // stored database with a lower version triggers the upgrade path instead of onCreate.
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because onCreate runs only on a new, empty database, where no table
            // can exist yet.
            createAllTables(db, false);
        }
    }

}
