/*
 * Builds one session over a database that owns a data-access object for each of twenty entity
 * tables and hands them out. The constructor copies each table's shared configuration from the map
 * it is given, gives each copy an identity scope of the requested type, builds the DAO on that
 * copy with this session as its owner, and registers it under its entity class so the inherited
 * generic session methods can find it. clear() empties those per-session caches, and the getters
 * return the same DAO instances for the session's whole life.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import com.valbelia.fundo.btnotification.newui2.motion.running.MotionDataEntity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AppAnalysisData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ConnectHistoryData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Customer;
import com.pelrinor.weloopbtsmartdevice.data.greendao.DataSyncStatus;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Order;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * One configuration copy per table, cloned from the shared map in the constructor; each holds
     * that table's identity scope, which the matching DAO below reads and clear() empties.
     */
    private final DaoConfig motionDataEntityDaoConfig;
    private final DaoConfig watchInfoDataDaoConfig;
    private final DaoConfig alarmClockDataDaoConfig;
    private final DaoConfig appAnalysisDataDaoConfig;
    private final DaoConfig bloodpressureDaoConfig;
    private final DaoConfig connectHistoryDataDaoConfig;
    private final DaoConfig contactsDataDaoConfig;
    private final DaoConfig customerDaoConfig;
    private final DaoConfig dataSyncStatusDaoConfig;
    private final DaoConfig ecgDaoConfig;
    private final DaoConfig gPSInterconnDaoConfig;
    private final DaoConfig gpsPointDataDaoConfig;
    private final DaoConfig gpsPointDetailDataDaoConfig;
    private final DaoConfig hearDataDaoConfig;
    private final DaoConfig orderDaoConfig;
    private final DaoConfig oxygenDaoConfig;
    private final DaoConfig runDataDaoConfig;
    private final DaoConfig sleepDataDaoConfig;
    private final DaoConfig stressDaoConfig;
    private final DaoConfig temperatureDaoConfig;

    /**
     * The DAOs, each built on the config of the same name above and bound to this session; being
     * final, a session keeps the same instances until it is discarded.
     */
    private final MotionDataEntityDao motionDataEntityDao;
    private final WatchInfoDataDao watchInfoDataDao;
    private final AlarmClockDataDao alarmClockDataDao;
    private final AppAnalysisDataDao appAnalysisDataDao;
    private final BloodpressureDao bloodpressureDao;
    private final ConnectHistoryDataDao connectHistoryDataDao;
    private final ContactsDataDao contactsDataDao;
    private final CustomerDao customerDao;
    private final DataSyncStatusDao dataSyncStatusDao;
    private final EcgDao ecgDao;
    private final GPSInterconnDao gPSInterconnDao;
    private final GpsPointDataDao gpsPointDataDao;
    private final GpsPointDetailDataDao gpsPointDetailDataDao;
    private final HearDataDao hearDataDao;
    private final OrderDao orderDao;
    private final OxygenDao oxygenDao;
    private final RunDataDao runDataDao;
    private final SleepDataDao sleepDataDao;
    private final StressDao stressDao;
    private final TemperatureDao temperatureDao;

    /**
     * The map must hold an entry for every DAO class used below: a missing one makes get return
     * null and the clone call after it throw a NullPointerException, so the session cannot be
     * built. The type argument decides how each DAO caches loaded entities, for example whether
     * loading the same key twice yields the same object.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The parent keeps db for session-level work such as running transactions.
        super(db);

        // Cloning gives this session its own copy, so its identity scope is not shared with other
        // sessions built from the same map; initIdentityScope then creates the cache for this
        // copy. The same two steps repeat for each table below.
        motionDataEntityDaoConfig = daoConfigMap.get(MotionDataEntityDao.class).clone();
        motionDataEntityDaoConfig.initIdentityScope(type);

        watchInfoDataDaoConfig = daoConfigMap.get(WatchInfoDataDao.class).clone();
        watchInfoDataDaoConfig.initIdentityScope(type);

        alarmClockDataDaoConfig = daoConfigMap.get(AlarmClockDataDao.class).clone();
        alarmClockDataDaoConfig.initIdentityScope(type);

        appAnalysisDataDaoConfig = daoConfigMap.get(AppAnalysisDataDao.class).clone();
        appAnalysisDataDaoConfig.initIdentityScope(type);

        bloodpressureDaoConfig = daoConfigMap.get(BloodpressureDao.class).clone();
        bloodpressureDaoConfig.initIdentityScope(type);

        connectHistoryDataDaoConfig = daoConfigMap.get(ConnectHistoryDataDao.class).clone();
        connectHistoryDataDaoConfig.initIdentityScope(type);

        contactsDataDaoConfig = daoConfigMap.get(ContactsDataDao.class).clone();
        contactsDataDaoConfig.initIdentityScope(type);

        customerDaoConfig = daoConfigMap.get(CustomerDao.class).clone();
        customerDaoConfig.initIdentityScope(type);

        dataSyncStatusDaoConfig = daoConfigMap.get(DataSyncStatusDao.class).clone();
        dataSyncStatusDaoConfig.initIdentityScope(type);

        ecgDaoConfig = daoConfigMap.get(EcgDao.class).clone();
        ecgDaoConfig.initIdentityScope(type);

        gPSInterconnDaoConfig = daoConfigMap.get(GPSInterconnDao.class).clone();
        gPSInterconnDaoConfig.initIdentityScope(type);

        gpsPointDataDaoConfig = daoConfigMap.get(GpsPointDataDao.class).clone();
        gpsPointDataDaoConfig.initIdentityScope(type);

        gpsPointDetailDataDaoConfig = daoConfigMap.get(GpsPointDetailDataDao.class).clone();
        gpsPointDetailDataDaoConfig.initIdentityScope(type);

        hearDataDaoConfig = daoConfigMap.get(HearDataDao.class).clone();
        hearDataDaoConfig.initIdentityScope(type);

        orderDaoConfig = daoConfigMap.get(OrderDao.class).clone();
        orderDaoConfig.initIdentityScope(type);

        oxygenDaoConfig = daoConfigMap.get(OxygenDao.class).clone();
        oxygenDaoConfig.initIdentityScope(type);

        runDataDaoConfig = daoConfigMap.get(RunDataDao.class).clone();
        runDataDaoConfig.initIdentityScope(type);

        sleepDataDaoConfig = daoConfigMap.get(SleepDataDao.class).clone();
        sleepDataDaoConfig.initIdentityScope(type);

        stressDaoConfig = daoConfigMap.get(StressDao.class).clone();
        stressDaoConfig.initIdentityScope(type);

        temperatureDaoConfig = daoConfigMap.get(TemperatureDao.class).clone();
        temperatureDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, because each DAO takes
        // its cache from the config when it is constructed; building one earlier would leave it
        // without that cache.
        motionDataEntityDao = new MotionDataEntityDao(motionDataEntityDaoConfig, this);
        watchInfoDataDao = new WatchInfoDataDao(watchInfoDataDaoConfig, this);
        alarmClockDataDao = new AlarmClockDataDao(alarmClockDataDaoConfig, this);
        appAnalysisDataDao = new AppAnalysisDataDao(appAnalysisDataDaoConfig, this);
        bloodpressureDao = new BloodpressureDao(bloodpressureDaoConfig, this);
        connectHistoryDataDao = new ConnectHistoryDataDao(connectHistoryDataDaoConfig, this);
        contactsDataDao = new ContactsDataDao(contactsDataDaoConfig, this);
        customerDao = new CustomerDao(customerDaoConfig, this);
        dataSyncStatusDao = new DataSyncStatusDao(dataSyncStatusDaoConfig, this);
        ecgDao = new EcgDao(ecgDaoConfig, this);
        gPSInterconnDao = new GPSInterconnDao(gPSInterconnDaoConfig, this);
        gpsPointDataDao = new GpsPointDataDao(gpsPointDataDaoConfig, this);
        gpsPointDetailDataDao = new GpsPointDetailDataDao(gpsPointDetailDataDaoConfig, this);
        hearDataDao = new HearDataDao(hearDataDaoConfig, this);
        orderDao = new OrderDao(orderDaoConfig, this);
        oxygenDao = new OxygenDao(oxygenDaoConfig, this);
        runDataDao = new RunDataDao(runDataDaoConfig, this);
        sleepDataDao = new SleepDataDao(sleepDataDaoConfig, this);
        stressDao = new StressDao(stressDaoConfig, this);
        temperatureDao = new TemperatureDao(temperatureDaoConfig, this);

        // Registration maps each entity class to its DAO so the inherited generic methods, such as
        // inserting an entity or loading by entity class and key, can dispatch to the right DAO; a
        // class not registered here would not be found by those methods.
        registerDao(MotionDataEntity.class, motionDataEntityDao);
        registerDao(WatchInfoData.class, watchInfoDataDao);
        registerDao(AlarmClockData.class, alarmClockDataDao);
        registerDao(AppAnalysisData.class, appAnalysisDataDao);
        registerDao(Bloodpressure.class, bloodpressureDao);
        registerDao(ConnectHistoryData.class, connectHistoryDataDao);
        registerDao(ContactsData.class, contactsDataDao);
        registerDao(Customer.class, customerDao);
        registerDao(DataSyncStatus.class, dataSyncStatusDao);
        registerDao(Ecg.class, ecgDao);
        registerDao(GPSInterconn.class, gPSInterconnDao);
        registerDao(GpsPointData.class, gpsPointDataDao);
        registerDao(GpsPointDetailData.class, gpsPointDetailDataDao);
        registerDao(HearData.class, hearDataDao);
        registerDao(Order.class, orderDao);
        registerDao(Oxygen.class, oxygenDao);
        registerDao(RunData.class, runDataDao);
        registerDao(SleepData.class, sleepDataDao);
        registerDao(Stress.class, stressDao);
        registerDao(Temperature.class, temperatureDao);
    }
    
    /**
     * Empties every table's identity scope, so later loads read rows from the database again
     * instead of returning cached objects; the DAOs and the rows in the tables are left as they
     * are. Objects handed out before keep their values, but loading the same key afterwards yields
     * a new object.
     */
    public void clear() {
        motionDataEntityDaoConfig.clearIdentityScope();
        watchInfoDataDaoConfig.clearIdentityScope();
        alarmClockDataDaoConfig.clearIdentityScope();
        appAnalysisDataDaoConfig.clearIdentityScope();
        bloodpressureDaoConfig.clearIdentityScope();
        connectHistoryDataDaoConfig.clearIdentityScope();
        contactsDataDaoConfig.clearIdentityScope();
        customerDaoConfig.clearIdentityScope();
        dataSyncStatusDaoConfig.clearIdentityScope();
        ecgDaoConfig.clearIdentityScope();
        gPSInterconnDaoConfig.clearIdentityScope();
        gpsPointDataDaoConfig.clearIdentityScope();
        gpsPointDetailDataDaoConfig.clearIdentityScope();
        hearDataDaoConfig.clearIdentityScope();
        orderDaoConfig.clearIdentityScope();
        oxygenDaoConfig.clearIdentityScope();
        runDataDaoConfig.clearIdentityScope();
        sleepDataDaoConfig.clearIdentityScope();
        stressDaoConfig.clearIdentityScope();
        temperatureDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single DAO made in the constructor, so every caller of this session
     * shares that DAO's identity scope.
     */
    public MotionDataEntityDao getMotionDataEntityDao() {
        return motionDataEntityDao;
    }

    public WatchInfoDataDao getWatchInfoDataDao() {
        return watchInfoDataDao;
    }

    public AlarmClockDataDao getAlarmClockDataDao() {
        return alarmClockDataDao;
    }

    public AppAnalysisDataDao getAppAnalysisDataDao() {
        return appAnalysisDataDao;
    }

    public BloodpressureDao getBloodpressureDao() {
        return bloodpressureDao;
    }

    public ConnectHistoryDataDao getConnectHistoryDataDao() {
        return connectHistoryDataDao;
    }

    public ContactsDataDao getContactsDataDao() {
        return contactsDataDao;
    }

    public CustomerDao getCustomerDao() {
        return customerDao;
    }

    public DataSyncStatusDao getDataSyncStatusDao() {
        return dataSyncStatusDao;
    }

    public EcgDao getEcgDao() {
        return ecgDao;
    }

    public GPSInterconnDao getGPSInterconnDao() {
        return gPSInterconnDao;
    }

    public GpsPointDataDao getGpsPointDataDao() {
        return gpsPointDataDao;
    }

    public GpsPointDetailDataDao getGpsPointDetailDataDao() {
        return gpsPointDetailDataDao;
    }

    public HearDataDao getHearDataDao() {
        return hearDataDao;
    }

    public OrderDao getOrderDao() {
        return orderDao;
    }

    public OxygenDao getOxygenDao() {
        return oxygenDao;
    }

    public RunDataDao getRunDataDao() {
        return runDataDao;
    }

    public SleepDataDao getSleepDataDao() {
        return sleepDataDao;
    }

    public StressDao getStressDao() {
        return stressDao;
    }

    public TemperatureDao getTemperatureDao() {
        return temperatureDao;
    }

}
