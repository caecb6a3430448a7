/*
 * Owns the process-wide greenDAO DaoMaster and DaoSession, built on one writable connection to the
 * database file, and hands out that session's DAOs plus a few save and update helpers. Every
 * getter returns a DAO of the same session, so all callers share its entity cache and connection.
 * The first getInstance call must bring a usable Context; later calls reuse the instance and
 * ignore the Context they pass.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.content.Context;

import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.DBOpenHelper;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AppAnalysisDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.BloodpressureDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.ContactsDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoSession;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.HearDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.OxygenDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.SleepDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.StressDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.TemperatureDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.WatchInfoDataDao;

import java.util.List;

/**
 * The app's one way into the local database: it opens the database through DBOpenHelper (which
 * creates or upgrades the tables) once per process and hands out the DAOs of one session.
 */
public class DBHelper {

    /**
     * Changing this name opens a different, empty database file instead of the existing data.
     */
    public static final String DB_NAME = "btsmartdevice.db";

    private static DBHelper instance;

    private final DaoMaster mDaoMaster;
    private final DaoSession mDaoSession;

    /**
     * getWritableDb opens the database here, creating or upgrading it as needed, so the first
     * getInstance call does disk work on the calling thread.
     */
    private DBHelper(Context context) {
        DBOpenHelper helper = new DBOpenHelper(context, DB_NAME);
        mDaoMaster = new DaoMaster(helper.getWritableDb());
        mDaoSession = mDaoMaster.newSession();
    }

    /**
     * synchronized so two threads racing on the first call cannot open the database twice.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    public DaoMaster getDaoMaster() {
        return mDaoMaster;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public RunDataDao getRunDao() {
        return mDaoSession.getRunDataDao();
    }

    public SleepDataDao getSleepDao() {
        return mDaoSession.getSleepDataDao();
    }

    public HearDataDao getHearDao() {
        return mDaoSession.getHearDataDao();
    }

    public BloodpressureDao getBloodpressureDao() {
        return mDaoSession.getBloodpressureDao();
    }

    public OxygenDao getOxygenDao() {
        return mDaoSession.getOxygenDao();
    }

    public TemperatureDao getTemperatureDao() {
        return mDaoSession.getTemperatureDao();
    }

    public StressDao getStressDao() {
        return mDaoSession.getStressDao();
    }

    public GpsPointDetailDataDao getGpsPointDetailDao() {
        return mDaoSession.getGpsPointDetailDataDao();
    }

    public GPSInterconnDao getGpsInterconnDao() {
        return mDaoSession.getGPSInterconnDao();
    }

    public ContactsDataDao getContactsDataDao() {
        return mDaoSession.getContactsDataDao();
    }

    public WatchInfoDataDao getWatchInfoDataDao() {
        return mDaoSession.getWatchInfoDataDao();
    }

    public AppAnalysisDataDao getAppAnalysisDao() {
        return mDaoSession.getAppAnalysisDataDao();
    }

    /**
     * Stores the adaption table; a model ("number", unique in WATCHINFO) already stored is
     * replaced by its new row.
     */
    public void saveWatchInfoDataList(List<WatchInfoData> list) {
        // insertOrReplaceInTx writes the whole list in one transaction, so either every row lands
        // or none does; an empty list changes nothing.
        getWatchInfoDataDao().insertOrReplaceInTx(list);
    }

    /**
     * A deleted sport record stays in the table with deleted set, so the screens that query
     * deleted = false no longer show it.
     */
    public void markDeleteGpsPointDetailData(long id) {
        // An id with no row is ignored; otherwise only the deleted flag changes and the row keeps
        // all its other values.
        GpsPointDetailData data = getGpsPointDetailDao().load(id);
        if (data != null) {
            data.setDeleted(true);
            getGpsPointDetailDao().update(data);
        }
    }

    public void saveAlarmClockData(AlarmClockData alarmClockData) {
        // A plain insert: unlike saveWatchInfoDataList it does not replace an existing row, so an
        // alarm already stored goes through updataAlarmClockData instead.
        mDaoSession.getAlarmClockDataDao().insert(alarmClockData);
    }

    public void updataAlarmClockData(AlarmClockData alarmClockData) {
        // Updates the row whose key the entity carries, so the entity must already have been
        // stored.
        mDaoSession.getAlarmClockDataDao().update(alarmClockData);
    }
}
