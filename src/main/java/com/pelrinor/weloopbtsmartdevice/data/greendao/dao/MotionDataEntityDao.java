/*
 * Maps MotionDataEntity objects to rows of the MOTION_DATA_ENTITY SQLite table for greenDAO's
 * AbstractDao, which runs insert, update, load and query through the overrides here. Writing goes
 * from entity to bindValues, which fills statement parameters 1 to 16. Reading goes from cursor to
 * readEntity, which takes columns offset+0 to offset+15 in the same order. The Properties
 * ordinals, the CREATE TABLE column order, the bind indices and the cursor offsets must therefore
 * all line up. Nullable fields become SQL NULL by being left unbound, sportStartTime is stored as
 * epoch milliseconds, and updateKeyAfterInsert copies the new row id back into the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.valbelia.fundo.btnotification.newui2.motion.running.MotionDataEntity;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MOTION_DATA_ENTITY".
*/
public class MotionDataEntityDao extends AbstractDao<MotionDataEntity, Long> {

    /**
     * Queries use this table name, and the column names inside it mix cases (mac and arrLat, but
     * SPORT_START_TIME), so raw SQL must spell each one exactly as declared.
     */
    public static final String TABLENAME = "MOTION_DATA_ENTITY";

    /**
     * Properties of entity MotionDataEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, which equals the cursor offset used in
         * readEntity and is one less than the bind index used in bindValues; Id is the primary key
         * and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "mac");
        public final static Property Mid = new Property(2, String.class, "mid", false, "mid");
        public final static Property ArrLat = new Property(3, String.class, "arrLat", false, "arrLat");
        public final static Property ArrLng = new Property(4, String.class, "arrLng", false, "arrLng");
        public final static Property ArrAltitude = new Property(5, String.class, "arrAltitude", false, "arrAltitude");
        public final static Property ArrPace = new Property(6, String.class, "arrPace", false, "arrPace");
        public final static Property ArrHeart = new Property(7, String.class, "arrHeart", false, "arrHeart");
        public final static Property ArrStride = new Property(8, String.class, "arrStride", false, "arrStride");
        /**
         * The entity holds this as a Date, but the table declares it INTEGER because it is stored
         * as Date.getTime() milliseconds.
         */
        public final static Property SportStartTime = new Property(9, Date.class, "sportStartTime", false, "SPORT_START_TIME");
        /**
         * Step, Distance, Calorie and Duration have primitive types, so they can never be null and
         * their columns are declared NOT NULL.
         */
        public final static Property Step = new Property(10, int.class, "step", false, "STEP");
        public final static Property Distance = new Property(11, double.class, "distance", false, "DISTANCE");
        public final static Property Calorie = new Property(12, double.class, "calorie", false, "CALORIE");
        public final static Property Duration = new Property(13, int.class, "duration", false, "duration");
        public final static Property SportType = new Property(14, String.class, "sportType", false, "sportType");
        public final static Property DeviceType = new Property(15, String.class, "deviceType", false, "deviceType");
    }


    /**
     * Passes only the config to AbstractDao; the other constructor also hands over the DaoSession.
     */
    public MotionDataEntityDao(DaoConfig config) {
        super(config);
    }
    
    public MotionDataEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MOTION_DATA_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"mac\" TEXT," + // 1: mac
                "\"mid\" TEXT," + // 2: mid
                "\"arrLat\" TEXT," + // 3: arrLat
                "\"arrLng\" TEXT," + // 4: arrLng
                "\"arrAltitude\" TEXT," + // 5: arrAltitude
                "\"arrPace\" TEXT," + // 6: arrPace
                "\"arrHeart\" TEXT," + // 7: arrHeart
                "\"arrStride\" TEXT," + // 8: arrStride
                "\"SPORT_START_TIME\" INTEGER," + // 9: sportStartTime
                "\"STEP\" INTEGER NOT NULL ," + // 10: step
                "\"DISTANCE\" REAL NOT NULL ," + // 11: distance
                "\"CALORIE\" REAL NOT NULL ," + // 12: calorie
                "\"duration\" INTEGER NOT NULL ," + // 13: duration
                "\"sportType\" TEXT," + // 14: sportType
                "\"deviceType\" TEXT);"); // 15: deviceType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail; with true,
        // the call is a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MOTION_DATA_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity, with parameter n holding the column of
     * ordinal n-1. clearBindings must run first because a statement may be reused; without it, a
     * field that is null now would keep the value bound for the previous entity instead of
     * becoming NULL.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MotionDataEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite assigns the key through AUTOINCREMENT; a
        // set id writes that exact row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(3, mid);
        }
 
        String arrLat = entity.getArrLat();
        if (arrLat != null) {
            stmt.bindString(4, arrLat);
        }
 
        String arrLng = entity.getArrLng();
        if (arrLng != null) {
            stmt.bindString(5, arrLng);
        }
 
        String arrAltitude = entity.getArrAltitude();
        if (arrAltitude != null) {
            stmt.bindString(6, arrAltitude);
        }
 
        String arrPace = entity.getArrPace();
        if (arrPace != null) {
            stmt.bindString(7, arrPace);
        }
 
        String arrHeart = entity.getArrHeart();
        if (arrHeart != null) {
            stmt.bindString(8, arrHeart);
        }
 
        String arrStride = entity.getArrStride();
        if (arrStride != null) {
            stmt.bindString(9, arrStride);
        }
 
        Date sportStartTime = entity.getSportStartTime();
        // The date is stored as milliseconds since the epoch; for example, a Date whose getTime()
        // is 1500 is written as the integer 1500.
        if (sportStartTime != null) {
            stmt.bindLong(10, sportStartTime.getTime());
        }
        // These four values are bound without a null check because their getters return
        // primitives, which also satisfies the NOT NULL columns.
        stmt.bindLong(11, entity.getStep());
        stmt.bindDouble(12, entity.getDistance());
        stmt.bindDouble(13, entity.getCalorie());
        stmt.bindLong(14, entity.getDuration());
 
        String sportType = entity.getSportType();
        if (sportType != null) {
            stmt.bindString(15, sportType);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(16, deviceType);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for Android's
     * SQLiteStatement; both overloads must keep identical indices, or rows written through one
     * path would land in different columns than rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MotionDataEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(3, mid);
        }
 
        String arrLat = entity.getArrLat();
        if (arrLat != null) {
            stmt.bindString(4, arrLat);
        }
 
        String arrLng = entity.getArrLng();
        if (arrLng != null) {
            stmt.bindString(5, arrLng);
        }
 
        String arrAltitude = entity.getArrAltitude();
        if (arrAltitude != null) {
            stmt.bindString(6, arrAltitude);
        }
 
        String arrPace = entity.getArrPace();
        if (arrPace != null) {
            stmt.bindString(7, arrPace);
        }
 
        String arrHeart = entity.getArrHeart();
        if (arrHeart != null) {
            stmt.bindString(8, arrHeart);
        }
 
        String arrStride = entity.getArrStride();
        if (arrStride != null) {
            stmt.bindString(9, arrStride);
        }
 
        Date sportStartTime = entity.getSportStartTime();
        if (sportStartTime != null) {
            stmt.bindLong(10, sportStartTime.getTime());
        }
        stmt.bindLong(11, entity.getStep());
        stmt.bindDouble(12, entity.getDistance());
        stmt.bindDouble(13, entity.getCalorie());
        stmt.bindLong(14, entity.getDuration());
 
        String sportType = entity.getSportType();
        if (sportType != null) {
            stmt.bindString(15, sportType);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(16, deviceType);
        }
    }

    /**
     * Reads the primary key from the first column of this entity's block in the cursor; offset is
     * where that block starts, for example 0 for a plain query on this table.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MotionDataEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset+0 through offset+15 in Property order. Nullable
        // columns are checked with isNull first so that SQL NULL becomes Java null, and a non-null
        // SPORT_START_TIME becomes new Date(millis).
        MotionDataEntity entity = new MotionDataEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // arrLat
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // arrLng
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // arrAltitude
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // arrPace
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // arrHeart
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // arrStride
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // sportStartTime
            cursor.getInt(offset + 10), // step
            cursor.getDouble(offset + 11), // distance
            cursor.getDouble(offset + 12), // calorie
            cursor.getInt(offset + 13), // duration
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // sportType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // deviceType
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the cursor, using the same column order
     * and null handling as the constructor-based readEntity, so an in-memory object is refreshed
     * without creating a new one.
     */
    @Override
    public void readEntity(Cursor cursor, MotionDataEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArrLat(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setArrLng(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setArrAltitude(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setArrPace(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setArrHeart(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setArrStride(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSportStartTime(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setStep(cursor.getInt(offset + 10));
        entity.setDistance(cursor.getDouble(offset + 11));
        entity.setCalorie(cursor.getDouble(offset + 12));
        entity.setDuration(cursor.getInt(offset + 13));
        entity.setSportType(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeviceType(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /**
     * Copies the row id returned by the insert into the entity and returns it as the key, so
     * getId() holds the new _id afterwards; for example, the first insert into a table that never
     * held a row gives rowId 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(MotionDataEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Accepts null and returns null for it; otherwise the key is whatever getId() holds, which
     * stays null until the entity is inserted or loaded.
     */
    @Override
    public Long getKey(MotionDataEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this expects a non-null entity, and it returns true only once an id is set.
     */
    @Override
    public boolean hasKey(MotionDataEntity entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true declares entities of this type mutable, which matches the setters that
     * updateKeyAfterInsert and the in-place readEntity call.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
