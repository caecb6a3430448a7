/*
 * Converts GpsPointDetailData objects to and from rows of the SQLite table GpsPointDetail for
 * greenDAO's AbstractDao, which calls these methods when it inserts, updates, loads or deletes.
 * Properties gives each field an ordinal, a Java type and a column name, and createTable lays the
 * columns out in that same order. bindValues puts field n into statement parameter n + 1, and
 * readEntity takes field n from cursor column offset + n. The _id key is left for SQLite to assign
 * and is copied back by updateKeyAfterInsert. These four orderings must stay aligned: moving or
 * adding one column without the others shifts every later field into the wrong slot.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GpsPointDetail".
*/
public class GpsPointDetailDataDao extends AbstractDao<GpsPointDetailData, Long> {

    /**
     * Table name used by greenDAO's queries. createTable and dropTable spell "GpsPointDetail" out
     * literally, so a rename has to touch all three places.
     */
    public static final String TABLENAME = "GpsPointDetail";

    /**
     * Properties of entity GpsPointDetailData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (fourth argument true), mapped to column _id. It is the
         * value readKey, getKey and updateKeyAfterInsert handle, and a null Id means the entity
         * has no row yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "mac");
        public final static Property Mid = new Property(2, String.class, "mid", false, "mid");
        /**
         * Distance is the only floating-point field. As a primitive double it can never be null,
         * so bindValues binds it without a check into the REAL NOT NULL column.
         */
        public final static Property Distance = new Property(3, double.class, "distance", false, "distance");
        public final static Property Altitude = new Property(4, String.class, "altitude", false, "altitude");
        public final static Property Date = new Property(5, String.class, "date", false, "date");
        public final static Property Speed = new Property(6, String.class, "speed", false, "speed");
        public final static Property SportTime = new Property(7, String.class, "sportTime", false, "sportTime");
        public final static Property Calorie = new Property(8, String.class, "calorie", false, "calorie");
        public final static Property Duration = new Property(9, String.class, "duration", false, "duration");
        public final static Property ArrLat = new Property(10, String.class, "arrLat", false, "arrLat");
        public final static Property ArrLng = new Property(11, String.class, "arrLng", false, "arrLng");
        public final static Property CurrentSpeed = new Property(12, String.class, "currentSpeed", false, "currentSpeed");
        /**
         * The property name arrTotalSpeed and the column name ArrTotalSpeed differ in case.
         * Conditions built from this Property use the column name given in the last argument.
         */
        public final static Property ArrTotalSpeed = new Property(13, String.class, "arrTotalSpeed", false, "ArrTotalSpeed");
        /**
         * startTime is a Date stored as an INTEGER count of milliseconds from the epoch. It is
         * written with getTime() when binding and rebuilt with new Date(long) when reading.
         */
        public final static Property StartTime = new Property(14, Date.class, "startTime", false, "startTime");
        public final static Property SportType = new Property(15, String.class, "sportType", false, "sportType");
        public final static Property DeviceType = new Property(16, String.class, "deviceType", false, "deviceType");
        public final static Property HeartRate = new Property(17, String.class, "heartRate", false, "heartRate");
        public final static Property PauseNumber = new Property(18, String.class, "pauseNumber", false, "pauseNumber");
        public final static Property PauseTime = new Property(19, String.class, "pauseTime", false, "pauseTime");
        /**
         * From here on, property and column names stop matching: arrspeed is stored in arrSpeed,
         * min_step_width in minStepWidth and ave_step_width in avgStepWidth. Raw SQL must use the
         * column names, which are the last argument of each Property.
         */
        public final static Property Arrspeed = new Property(20, String.class, "arrspeed", false, "arrSpeed");
        public final static Property Arrcadence = new Property(21, String.class, "arrcadence", false, "arrCadence");
        public final static Property Arraltitude = new Property(22, String.class, "arraltitude", false, "arrAltitude");
        public final static Property ArrheartRate = new Property(23, String.class, "arrheartRate", false, "arrHeartRate");
        public final static Property Min_step_width = new Property(24, String.class, "min_step_width", false, "minStepWidth");
        public final static Property Max_step_width = new Property(25, String.class, "max_step_width", false, "maxStepWidth");
        public final static Property Ave_step_width = new Property(26, String.class, "ave_step_width", false, "avgStepWidth");
        public final static Property Step = new Property(27, String.class, "step", false, "step");
        public final static Property MinHeart = new Property(28, String.class, "minHeart", false, "minHeart");
        public final static Property AvgHeart = new Property(29, String.class, "avgHeart", false, "avgHeart");
        public final static Property MaxHeart = new Property(30, String.class, "maxHeart", false, "maxHeart");
        /**
         * Ordinals 31 to 37 and 39 to 42 are the nullable columns. The create statement gives them
         * no NOT NULL, bindValues binds them only when set, and readEntity turns a stored NULL
         * back into null.
         */
        public final static Property MinPace = new Property(31, String.class, "minPace", false, "minPace");
        public final static Property AvgPace = new Property(32, String.class, "avgPace", false, "avgPace");
        public final static Property MaxPace = new Property(33, String.class, "maxPace", false, "maxPace");
        public final static Property ArrHeartTimestamp = new Property(34, String.class, "arrHeartTimestamp", false, "arrHeartTimestamp");
        public final static Property ArrHeartDiffTime = new Property(35, String.class, "arrHeartDiffTime", false, "arrHeartDiffTime");
        public final static Property MinHeartTimeSec = new Property(36, String.class, "minHeartTimeSec", false, "minHeartTimeSec");
        public final static Property MaxHeartTimeSec = new Property(37, String.class, "maxHeartTimeSec", false, "maxHeartTimeSec");
        /**
         * A primitive boolean kept in an INTEGER NOT NULL column and written as 1 or 0.
         */
        public final static Property Deleted = new Property(38, boolean.class, "deleted", false, "deleted");
        /**
         * The cadence fields are boxed Long, so a missing value is stored as SQL NULL instead of
         * being forced to a number.
         */
        public final static Property MinCadence = new Property(39, Long.class, "minCadence", false, "minCadence");
        public final static Property AvgCadence = new Property(40, Long.class, "avgCadence", false, "avgCadence");
        public final static Property MaxCadence = new Property(41, Long.class, "maxCadence", false, "maxCadence");
        public final static Property ArrLatLngTime = new Property(42, String.class, "arrLatLngTime", false, "arrLatLngTime");
    }


    /**
     * Takes only the DaoConfig, which carries the table and column metadata, with no DaoSession
     * attached.
     */
    public GpsPointDetailDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Ties this DAO to the given DaoSession as well as to its DaoConfig.
     */
    public GpsPointDetailDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "GpsPointDetail"
        // (...), which does nothing when the table already exists. With false, running it a second
        // time makes SQLite report that the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns appear in Property ordinal order, as the trailing comments show. Because _id is
        // INTEGER PRIMARY KEY AUTOINCREMENT, it aliases SQLite's rowid, and new ids only grow and
        // never reuse a deleted one. Columns 1 to 30 and 38 are NOT NULL. minPace through
        // maxHeartTimeSec, the three cadence columns and arrLatLngTime accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GpsPointDetail\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"mac\" TEXT NOT NULL ," + // 1: mac
                "\"mid\" TEXT NOT NULL ," + // 2: mid
                "\"distance\" REAL NOT NULL ," + // 3: distance
                "\"altitude\" TEXT NOT NULL ," + // 4: altitude
                "\"date\" TEXT NOT NULL ," + // 5: date
                "\"speed\" TEXT NOT NULL ," + // 6: speed
                "\"sportTime\" TEXT NOT NULL ," + // 7: sportTime
                "\"calorie\" TEXT NOT NULL ," + // 8: calorie
                "\"duration\" TEXT NOT NULL ," + // 9: duration
                "\"arrLat\" TEXT NOT NULL ," + // 10: arrLat
                "\"arrLng\" TEXT NOT NULL ," + // 11: arrLng
                "\"currentSpeed\" TEXT NOT NULL ," + // 12: currentSpeed
                "\"ArrTotalSpeed\" TEXT NOT NULL ," + // 13: arrTotalSpeed
                "\"startTime\" INTEGER NOT NULL ," + // 14: startTime
                "\"sportType\" TEXT NOT NULL ," + // 15: sportType
                "\"deviceType\" TEXT NOT NULL ," + // 16: deviceType
                "\"heartRate\" TEXT NOT NULL ," + // 17: heartRate
                "\"pauseNumber\" TEXT NOT NULL ," + // 18: pauseNumber
                "\"pauseTime\" TEXT NOT NULL ," + // 19: pauseTime
                "\"arrSpeed\" TEXT NOT NULL ," + // 20: arrspeed
                "\"arrCadence\" TEXT NOT NULL ," + // 21: arrcadence
                "\"arrAltitude\" TEXT NOT NULL ," + // 22: arraltitude
                "\"arrHeartRate\" TEXT NOT NULL ," + // 23: arrheartRate
                "\"minStepWidth\" TEXT NOT NULL ," + // 24: min_step_width
                "\"maxStepWidth\" TEXT NOT NULL ," + // 25: max_step_width
                "\"avgStepWidth\" TEXT NOT NULL ," + // 26: ave_step_width
                "\"step\" TEXT NOT NULL ," + // 27: step
                "\"minHeart\" TEXT NOT NULL ," + // 28: minHeart
                "\"avgHeart\" TEXT NOT NULL ," + // 29: avgHeart
                "\"maxHeart\" TEXT NOT NULL ," + // 30: maxHeart
                "\"minPace\" TEXT," + // 31: minPace
                "\"avgPace\" TEXT," + // 32: avgPace
                "\"maxPace\" TEXT," + // 33: maxPace
                "\"arrHeartTimestamp\" TEXT," + // 34: arrHeartTimestamp
                "\"arrHeartDiffTime\" TEXT," + // 35: arrHeartDiffTime
                "\"minHeartTimeSec\" TEXT," + // 36: minHeartTimeSec
                "\"maxHeartTimeSec\" TEXT," + // 37: maxHeartTimeSec
                "\"deleted\" INTEGER NOT NULL ," + // 38: deleted
                "\"minCadence\" INTEGER," + // 39: minCadence
                "\"avgCadence\" INTEGER," + // 40: avgCadence
                "\"maxCadence\" INTEGER," + // 41: maxCadence
                "\"arrLatLngTime\" TEXT);"); // 42: arrLatLngTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement is a plain DROP TABLE, and SQLite reports an error if
        // the table is missing. With true it quietly does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GpsPointDetail\"";
        db.execSQL(sql);
    }

    /**
     * Fills a prepared statement from the entity, with parameter index equal to ordinal + 1: for
     * example distance, ordinal 3, goes to parameter 4. This overload takes greenDAO's
     * DatabaseStatement. The SQLiteStatement overload below takes Android's statement and must
     * bind exactly the same values.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GpsPointDetailData entity) {
        // The statement is reused across entities, and nullable fields are skipped rather than
        // bound. Clearing first resets every parameter to NULL; without it, a null minPace would
        // inherit the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the next _id. A set id is
        // written as the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameters 2 to 31 feed NOT NULL columns and are bound with no null check. The entity
        // must therefore supply non-null strings for all of them.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindDouble(4, entity.getDistance());
        stmt.bindString(5, entity.getAltitude());
        stmt.bindString(6, entity.getDate());
        stmt.bindString(7, entity.getSpeed());
        stmt.bindString(8, entity.getSportTime());
        stmt.bindString(9, entity.getCalorie());
        stmt.bindString(10, entity.getDuration());
        stmt.bindString(11, entity.getArrLat());
        stmt.bindString(12, entity.getArrLng());
        stmt.bindString(13, entity.getCurrentSpeed());
        stmt.bindString(14, entity.getArrTotalSpeed());
        // startTime has no null check, so a null Date throws NullPointerException here. A Date
        // 1000 ms after the epoch is stored as 1000.
        stmt.bindLong(15, entity.getStartTime().getTime());
        stmt.bindString(16, entity.getSportType());
        stmt.bindString(17, entity.getDeviceType());
        stmt.bindString(18, entity.getHeartRate());
        stmt.bindString(19, entity.getPauseNumber());
        stmt.bindString(20, entity.getPauseTime());
        stmt.bindString(21, entity.getArrspeed());
        stmt.bindString(22, entity.getArrcadence());
        stmt.bindString(23, entity.getArraltitude());
        stmt.bindString(24, entity.getArrheartRate());
        stmt.bindString(25, entity.getMin_step_width());
        stmt.bindString(26, entity.getMax_step_width());
        stmt.bindString(27, entity.getAve_step_width());
        stmt.bindString(28, entity.getStep());
        stmt.bindString(29, entity.getMinHeart());
        stmt.bindString(30, entity.getAvgHeart());
        stmt.bindString(31, entity.getMaxHeart());
 
        // For the nullable columns a null value simply skips the bind. The NULL left by
        // clearBindings is what gets stored.
        String minPace = entity.getMinPace();
        if (minPace != null) {
            stmt.bindString(32, minPace);
        }
 
        String avgPace = entity.getAvgPace();
        if (avgPace != null) {
            stmt.bindString(33, avgPace);
        }
 
        String maxPace = entity.getMaxPace();
        if (maxPace != null) {
            stmt.bindString(34, maxPace);
        }
 
        String arrHeartTimestamp = entity.getArrHeartTimestamp();
        if (arrHeartTimestamp != null) {
            stmt.bindString(35, arrHeartTimestamp);
        }
 
        String arrHeartDiffTime = entity.getArrHeartDiffTime();
        if (arrHeartDiffTime != null) {
            stmt.bindString(36, arrHeartDiffTime);
        }
 
        String minHeartTimeSec = entity.getMinHeartTimeSec();
        if (minHeartTimeSec != null) {
            stmt.bindString(37, minHeartTimeSec);
        }
 
        String maxHeartTimeSec = entity.getMaxHeartTimeSec();
        if (maxHeartTimeSec != null) {
            stmt.bindString(38, maxHeartTimeSec);
        }
        // true is stored as 1 and false as 0. readEntity treats any non-zero value as true.
        stmt.bindLong(39, entity.getDeleted() ? 1L: 0L);
 
        // The boxed Long is unboxed for bindLong only after the null check, since unboxing null
        // would throw.
        Long minCadence = entity.getMinCadence();
        if (minCadence != null) {
            stmt.bindLong(40, minCadence);
        }
 
        Long avgCadence = entity.getAvgCadence();
        if (avgCadence != null) {
            stmt.bindLong(41, avgCadence);
        }
 
        Long maxCadence = entity.getMaxCadence();
        if (maxCadence != null) {
            stmt.bindLong(42, maxCadence);
        }
 
        // arrLatLngTime, ordinal 42, is the last of 43 parameters. A new column would take
        // parameter 44, both here and in the other overload.
        String arrLatLngTime = entity.getArrLatLngTime();
        if (arrLatLngTime != null) {
            stmt.bindString(43, arrLatLngTime);
        }
    }

    /**
     * Runs the same binding sequence as the DatabaseStatement overload, but on an Android
     * SQLiteStatement. Any change to one must be copied to the other, or the two paths will store
     * different rows.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GpsPointDetailData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindDouble(4, entity.getDistance());
        stmt.bindString(5, entity.getAltitude());
        stmt.bindString(6, entity.getDate());
        stmt.bindString(7, entity.getSpeed());
        stmt.bindString(8, entity.getSportTime());
        stmt.bindString(9, entity.getCalorie());
        stmt.bindString(10, entity.getDuration());
        stmt.bindString(11, entity.getArrLat());
        stmt.bindString(12, entity.getArrLng());
        stmt.bindString(13, entity.getCurrentSpeed());
        stmt.bindString(14, entity.getArrTotalSpeed());
        // The same null precondition on startTime applies as in the other overload.
        stmt.bindLong(15, entity.getStartTime().getTime());
        stmt.bindString(16, entity.getSportType());
        stmt.bindString(17, entity.getDeviceType());
        stmt.bindString(18, entity.getHeartRate());
        stmt.bindString(19, entity.getPauseNumber());
        stmt.bindString(20, entity.getPauseTime());
        stmt.bindString(21, entity.getArrspeed());
        stmt.bindString(22, entity.getArrcadence());
        stmt.bindString(23, entity.getArraltitude());
        stmt.bindString(24, entity.getArrheartRate());
        stmt.bindString(25, entity.getMin_step_width());
        stmt.bindString(26, entity.getMax_step_width());
        stmt.bindString(27, entity.getAve_step_width());
        stmt.bindString(28, entity.getStep());
        stmt.bindString(29, entity.getMinHeart());
        stmt.bindString(30, entity.getAvgHeart());
        stmt.bindString(31, entity.getMaxHeart());
 
        String minPace = entity.getMinPace();
        if (minPace != null) {
            stmt.bindString(32, minPace);
        }
 
        String avgPace = entity.getAvgPace();
        if (avgPace != null) {
            stmt.bindString(33, avgPace);
        }
 
        String maxPace = entity.getMaxPace();
        if (maxPace != null) {
            stmt.bindString(34, maxPace);
        }
 
        String arrHeartTimestamp = entity.getArrHeartTimestamp();
        if (arrHeartTimestamp != null) {
            stmt.bindString(35, arrHeartTimestamp);
        }
 
        String arrHeartDiffTime = entity.getArrHeartDiffTime();
        if (arrHeartDiffTime != null) {
            stmt.bindString(36, arrHeartDiffTime);
        }
 
        String minHeartTimeSec = entity.getMinHeartTimeSec();
        if (minHeartTimeSec != null) {
            stmt.bindString(37, minHeartTimeSec);
        }
 
        String maxHeartTimeSec = entity.getMaxHeartTimeSec();
        if (maxHeartTimeSec != null) {
            stmt.bindString(38, maxHeartTimeSec);
        }
        stmt.bindLong(39, entity.getDeleted() ? 1L: 0L);
 
        Long minCadence = entity.getMinCadence();
        if (minCadence != null) {
            stmt.bindLong(40, minCadence);
        }
 
        Long avgCadence = entity.getAvgCadence();
        if (avgCadence != null) {
            stmt.bindLong(41, avgCadence);
        }
 
        Long maxCadence = entity.getMaxCadence();
        if (maxCadence != null) {
            stmt.bindLong(42, maxCadence);
        }
 
        String arrLatLngTime = entity.getArrLatLngTime();
        if (arrLatLngTime != null) {
            stmt.bindString(43, arrLatLngTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the reader still works when
        // other columns come before it in the row. A NULL _id yields null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GpsPointDetailData readEntity(Cursor cursor, int offset) {
        // Builds a new entity through its all-fields constructor, so the argument order here must
        // match that constructor's parameter order as well as the column order. NOT NULL columns
        // are read directly. Nullable ones are tested with isNull first, so a NULL cadence or pace
        // comes back as null rather than as a value.
        GpsPointDetailData entity = new GpsPointDetailData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getDouble(offset + 3), // distance
            cursor.getString(offset + 4), // altitude
            cursor.getString(offset + 5), // date
            cursor.getString(offset + 6), // speed
            cursor.getString(offset + 7), // sportTime
            cursor.getString(offset + 8), // calorie
            cursor.getString(offset + 9), // duration
            cursor.getString(offset + 10), // arrLat
            cursor.getString(offset + 11), // arrLng
            cursor.getString(offset + 12), // currentSpeed
            cursor.getString(offset + 13), // arrTotalSpeed
            new Date(cursor.getLong(offset + 14)), // startTime
            cursor.getString(offset + 15), // sportType
            cursor.getString(offset + 16), // deviceType
            cursor.getString(offset + 17), // heartRate
            cursor.getString(offset + 18), // pauseNumber
            cursor.getString(offset + 19), // pauseTime
            cursor.getString(offset + 20), // arrspeed
            cursor.getString(offset + 21), // arrcadence
            cursor.getString(offset + 22), // arraltitude
            cursor.getString(offset + 23), // arrheartRate
            cursor.getString(offset + 24), // min_step_width
            cursor.getString(offset + 25), // max_step_width
            cursor.getString(offset + 26), // ave_step_width
            cursor.getString(offset + 27), // step
            cursor.getString(offset + 28), // minHeart
            cursor.getString(offset + 29), // avgHeart
            cursor.getString(offset + 30), // maxHeart
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // minPace
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // avgPace
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // maxPace
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // arrHeartTimestamp
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // arrHeartDiffTime
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // minHeartTimeSec
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // maxHeartTimeSec
            cursor.getShort(offset + 38) != 0, // deleted
            cursor.isNull(offset + 39) ? null : cursor.getLong(offset + 39), // minCadence
            cursor.isNull(offset + 40) ? null : cursor.getLong(offset + 40), // avgCadence
            cursor.isNull(offset + 41) ? null : cursor.getLong(offset + 41), // maxCadence
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42) // arrLatLngTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GpsPointDetailData entity, int offset) {
        // Refreshes an existing entity in place from cursor columns offset through offset + 42. It
        // overwrites every field, including id, so nothing from the entity's earlier state
        // survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setDistance(cursor.getDouble(offset + 3));
        entity.setAltitude(cursor.getString(offset + 4));
        entity.setDate(cursor.getString(offset + 5));
        entity.setSpeed(cursor.getString(offset + 6));
        entity.setSportTime(cursor.getString(offset + 7));
        entity.setCalorie(cursor.getString(offset + 8));
        entity.setDuration(cursor.getString(offset + 9));
        entity.setArrLat(cursor.getString(offset + 10));
        entity.setArrLng(cursor.getString(offset + 11));
        entity.setCurrentSpeed(cursor.getString(offset + 12));
        entity.setArrTotalSpeed(cursor.getString(offset + 13));
        // Each read creates a fresh Date from the stored milliseconds, so the entity never shares
        // a Date with another read.
        entity.setStartTime(new Date(cursor.getLong(offset + 14)));
        entity.setSportType(cursor.getString(offset + 15));
        entity.setDeviceType(cursor.getString(offset + 16));
        entity.setHeartRate(cursor.getString(offset + 17));
        entity.setPauseNumber(cursor.getString(offset + 18));
        entity.setPauseTime(cursor.getString(offset + 19));
        entity.setArrspeed(cursor.getString(offset + 20));
        entity.setArrcadence(cursor.getString(offset + 21));
        entity.setArraltitude(cursor.getString(offset + 22));
        entity.setArrheartRate(cursor.getString(offset + 23));
        entity.setMin_step_width(cursor.getString(offset + 24));
        entity.setMax_step_width(cursor.getString(offset + 25));
        entity.setAve_step_width(cursor.getString(offset + 26));
        entity.setStep(cursor.getString(offset + 27));
        entity.setMinHeart(cursor.getString(offset + 28));
        entity.setAvgHeart(cursor.getString(offset + 29));
        entity.setMaxHeart(cursor.getString(offset + 30));
        entity.setMinPace(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setAvgPace(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setMaxPace(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setArrHeartTimestamp(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setArrHeartDiffTime(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setMinHeartTimeSec(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setMaxHeartTimeSec(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        // deleted is read as a short and compared with zero. A stored 1 gives true, 0 gives false,
        // and any other non-zero value also gives true.
        entity.setDeleted(cursor.getShort(offset + 38) != 0);
        entity.setMinCadence(cursor.isNull(offset + 39) ? null : cursor.getLong(offset + 39));
        entity.setAvgCadence(cursor.isNull(offset + 40) ? null : cursor.getLong(offset + 40));
        entity.setMaxCadence(cursor.isNull(offset + 41) ? null : cursor.getLong(offset + 41));
        entity.setArrLatLngTime(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GpsPointDetailData entity, long rowId) {
        // rowId is the rowid SQLite returned for the inserted row; because _id is INTEGER PRIMARY
        // KEY, it is the same number. Writing it into the entity lets later updates and deletes
        // target this row, and the return value serves as the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GpsPointDetailData entity) {
        // Unlike hasKey, getKey accepts a null entity and answers null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GpsPointDetailData entity) {
        // True once the entity has an id, whether set by the caller or filled in after insert. A
        // null entity throws NullPointerException here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows rows of this table to be updated through AbstractDao, not only
        // inserted and deleted.
        return true;
    }
    
}
