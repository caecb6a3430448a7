/*
 * Exercises DBOpenHelper and the greenDAO DaoMaster built on it. One test creates a fresh database
 * and round-trips a filled entity through every DAO. The other builds a schema-55 file with plain
 * SQLite and lets the helper upgrade it. Both go through open. The helpers fill, accessor and
 * sample set and read entity properties by the names in each DAO's Property list, so a new column
 * or entity is covered without changing the tests.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DBOpenHelperTest {

    private static DaoSession open(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // Opening the helper on a file whose stored version is older runs the upgrade before the
        // session is made, which the second test relies on.
        return new DaoMaster(new DBOpenHelper(context, name).getWritableDb()).newSession();
    }

    /** Each DAO writes every property of its entity to its own column and reads it back. */
    @Test
    public void everyEntityRoundTripsThroughItsDao() throws Exception {
        DaoSession session = open("roundtrip.db");
        Map<AbstractDao<Object, ?>, Object> stored = new LinkedHashMap<>();
        // One counter runs across all DAOs, so every property of every entity gets a distinct
        // sample, and a value landing in the wrong column shows up as a mismatch.
        int n = 0;
        for (AbstractDao<?, ?> d : session.getAllDaos()) {
            @SuppressWarnings("unchecked")
            AbstractDao<Object, ?> dao = (AbstractDao<Object, ?>) d;
            // The entity class is read from the first type argument of the DAO's generic
            // superclass, AbstractDao<Entity, Key>, and must have a no-argument constructor.
            Type entityType = ((ParameterizedType) dao.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            Object entity = ((Class<?>) entityType).getDeclaredConstructor().newInstance();
            for (Property p : dao.getProperties()) {
                if (!p.primaryKey) {
                    accessor(entity, "set", p).invoke(entity, sample(p.type, ++n));
                }
            }
            dao.insert(entity);
            stored.put(dao, entity);
        }
        // 20 is the number of DAOs the session holds; adding an entity changes it.
        assertEquals(20, stored.size());

        // Clearing the session's identity scope makes loadAll read rows back from the database.
        // Otherwise it would hand out the instances just inserted, and every comparison would
        // pass.
        session.clear();
        for (Map.Entry<AbstractDao<Object, ?>, Object> e : stored.entrySet()) {
            List<Object> rows = e.getKey().loadAll();
            assertEquals(e.getKey().getTablename(), 1, rows.size());
            for (Property p : e.getKey().getProperties()) {
                // The key getter is compared too, since greenDAO writes the generated key back
                // into the entity on insert.
                Object expected = accessor(e.getValue(), "get", p).invoke(e.getValue());
                Object actual = accessor(rows.get(0), "get", p).invoke(rows.get(0));
                String what = e.getKey().getTablename() + "." + p.columnName;
                if (expected instanceof byte[]) {
                    assertArrayEquals(what, (byte[]) expected, (byte[]) actual);
                } else {
                    assertEquals(what, expected, actual);
                }
            }
        }
    }

    /** Upgrading from schema 55 converts the stored alarms (MigrationV56) and keeps sport records. */
    @Test
    public void upgradeFrom55ConvertsAlarmsAndKeepsSports() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The old file is written with plain SQLite, set to version 55 and closed. DBOpenHelper
        // then opens it as an existing database and runs the migration to the current schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("upgrade.db"), null);
        old.execSQL("CREATE TABLE \"ALARMCLOCK\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"UPLOAD\" TEXT NOT NULL ,\"TIME\" TEXT NOT NULL ,\"TYPE\" TEXT NOT NULL ,\"CYCLE\" TEXT NOT NULL ,\"ALARM_TIME\" TEXT NOT NULL ,\"REMIND\" TEXT NOT NULL );");
        old.execSQL("INSERT INTO ALARMCLOCK VALUES (1,'mac','mid','1','07:30','1','1000001','2020-01-02 07:30','3')");
        old.execSQL("INSERT INTO ALARMCLOCK VALUES (2,'mac','mid','1','08:00','1','0000000','','0')");
        old.execSQL("INSERT INTO ALARMCLOCK VALUES (3,'mac','mid','1','06:05','0','01','bad','2')");
        old.execSQL("CREATE TABLE \"GpsPointDetail\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"mid\" TEXT NOT NULL ,\"distance\" REAL NOT NULL ,\"altitude\" TEXT NOT NULL ,\"date\" TEXT NOT NULL ,\"speed\" TEXT NOT NULL ,\"sportTime\" TEXT NOT NULL ,\"calorie\" TEXT NOT NULL ,\"duration\" TEXT NOT NULL ,\"arrLat\" TEXT NOT NULL ,\"arrLng\" TEXT NOT NULL ,\"currentSpeed\" TEXT NOT NULL ,\"ArrTotalSpeed\" TEXT NOT NULL ,\"startTime\" INTEGER NOT NULL ,\"sportType\" TEXT NOT NULL ,\"deviceType\" TEXT NOT NULL ,\"heartRate\" TEXT NOT NULL ,\"pauseNumber\" TEXT NOT NULL ,\"pauseTime\" TEXT NOT NULL ,\"arrSpeed\" TEXT NOT NULL ,\"arrCadence\" TEXT NOT NULL ,\"arrAltitude\" TEXT NOT NULL ,\"arrHeartRate\" TEXT NOT NULL ,\"minStepWidth\" TEXT NOT NULL ,\"maxStepWidth\" TEXT NOT NULL ,\"avgStepWidth\" TEXT NOT NULL ,\"step\" TEXT NOT NULL ,\"minHeart\" TEXT NOT NULL ,\"avgHeart\" TEXT NOT NULL ,\"maxHeart\" TEXT NOT NULL ,\"minPace\" TEXT,\"avgPace\" TEXT,\"maxPace\" TEXT,\"arrHeartTimestamp\" TEXT,\"arrHeartDiffTime\" TEXT,\"minHeartTimeSec\" TEXT,\"maxHeartTimeSec\" TEXT,\"deleted\" INTEGER NOT NULL ,\"minCadence\" INTEGER,\"avgCadence\" INTEGER,\"maxCadence\" INTEGER);");
        old.execSQL("INSERT INTO GpsPointDetail (mac,mid,distance,altitude,date,speed,sportTime,calorie,duration,arrLat,arrLng,currentSpeed,ArrTotalSpeed,startTime,sportType,deviceType,heartRate,pauseNumber,pauseTime,arrSpeed,arrCadence,arrAltitude,arrHeartRate,minStepWidth,maxStepWidth,avgStepWidth,step,minHeart,avgHeart,maxHeart,deleted)"
                + " VALUES ('mac','mid',2.5,'','2020-01-02','','07:00','100','1800','','','','',1577948400000,'1','1','','','','','','','','','','','3000','','','',0)");
        old.setVersion(55);
        old.close();

        DaoSession session = open("upgrade.db");
        // Ordering by id puts row 1 first and row 3 second; row 2, the 08:00 alarm, is the one
        // that is gone.
        List<AlarmClockData> alarms = session.getAlarmClockDataDao().queryBuilder().orderAsc(
                com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AlarmClockDataDao.Properties.Id).list();
        // the alarm of type 0 is dropped
        assertEquals(2, alarms.size());
        AlarmClockData first = alarms.get(0);
        // 07:30 packs to (7 << 8) | 30, which is 1822; the time point comes from the full
        // ALARM_TIME column.
        assertEquals((7 << 8) | 30, first.getHourMinute());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse("2020-01-02 07:30"), first.getTimePoint());
        // A '1' at character i of CYCLE becomes bit i of the repeat mask. '1000001' gives bits 0
        // and 6, which is 65, and '01' below gives bit 1.
        assertEquals(1 | (1 << 6), first.getRepeat());
        assertTrue(first.getEnable());
        assertEquals(3, first.getType());
        // without a full alarm time the "HH:mm" column gives the time; "0" turns the alarm off
        AlarmClockData third = alarms.get(1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(third.getTimePoint());
        assertEquals(6, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals((6 << 8) | 5, third.getHourMinute());
        assertEquals(1 << 1, third.getRepeat());
        assertFalse(third.getEnable());

        List<GpsPointDetailData> sports = session.getGpsPointDetailDataDao().loadAll();
        assertEquals(1, sports.size());
        assertEquals(2.5, sports.get(0).getDistance(), 0);
        // The schema-55 sports table has no column for arrLatLngTime, so the migrated row reads it
        // as null, while old values such as the distance stay.
        assertNull(sports.get(0).getArrLatLngTime());
        // the upgraded tables take new rows of the current entities
        session.getWatchInfoDataDao().insert(fill(new com.pelrinor.weloopbtsmartdevice.data.WatchInfoData(), session.getWatchInfoDataDao()));
        session.getMotionDataEntityDao().insert(new com.valbelia.fundo.btnotification.newui2.motion.running.MotionDataEntity());
        session.getMotionDataEntityDao().insert(new com.valbelia.fundo.btnotification.newui2.motion.running.MotionDataEntity());
        assertEquals(2, session.getMotionDataEntityDao().count());
        assertEquals(1, session.getWatchInfoDataDao().count());
    }

    private static <T> T fill(T entity, AbstractDao<T, ?> dao) throws Exception {
        int n = 0;
        for (Property p : dao.getProperties()) {
            if (!p.primaryKey) {
                accessor(entity, "set", p).invoke(entity, sample(p.type, ++n));
            }
        }
        return entity;
    }

    private static Method accessor(Object entity, String prefix, Property p) throws NoSuchMethodException {
        // Builds the bean name from the property name, so distance gives setDistance or
        // getDistance. Setters are looked up with the property's exact type, so int and Integer
        // are not interchangeable.
        String name = prefix + Character.toUpperCase(p.name.charAt(0)) + p.name.substring(1);
        return "set".equals(prefix) ? entity.getClass().getMethod(name, p.type) : entity.getClass().getMethod(name);
    }

    private static Object sample(Class<?> type, int i) {
        // Each type gets a value derived from i. Doubles carry .5, so a column that drops the
        // fraction fails; booleans are always true; dates add i milliseconds to a fixed base.
        if (type == String.class) return "v" + i;
        if (type == int.class || type == Integer.class) return i;
        if (type == long.class || type == Long.class) return (long) i;
        if (type == double.class || type == Double.class) return i + 0.5;
        if (type == boolean.class || type == Boolean.class) return true;
        if (type == Date.class) return new Date(1700000000000L + i);
        if (type == byte[].class) return new byte[]{1, (byte) i};
        throw new AssertionError(type);
    }
}
