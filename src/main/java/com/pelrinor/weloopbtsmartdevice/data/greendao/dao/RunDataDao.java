/*
 * Maps RunData rows to the RUN table through greenDAO's AbstractDao. bindValues writes parameters
 * 1 to 15, and readEntity reads cursor columns offset+0 to offset+14 in Property order. Every
 * value field, including counts such as step and distance, is a String stored in a TEXT NOT NULL
 * column, so no numbers are converted here and each field must be non-null before writing. The two
 * bindValues overloads serve the two statement types and must stay identical, and
 * updateKeyAfterInsert puts the row id assigned on insert back into the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RUN".
*/
public class RunDataDao extends AbstractDao<RunData, Long> {

    /**
     * Holds the same name that createTable and dropTable spell out literally, so renaming the
     * table means changing all three.
     */
    public static final String TABLENAME = "RUN";

    /**
     * Properties of entity RunData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Upload = new Property(3, String.class, "upload", false, "UPLOAD");
        public final static Property Times = new Property(4, String.class, "times", false, "TIMES");
        public final static Property BinTime = new Property(5, String.class, "binTime", false, "BIN_TIME");
        public final static Property Date = new Property(6, String.class, "date", false, "DATE");
        public final static Property Hour = new Property(7, String.class, "hour", false, "HOUR");
        /**
         * Step, DayStep, Calorie, Distance, DayCalorie and DayDistance are declared as String, so
         * SQL comparisons and ORDER BY on them are textual; for example, "9" sorts after "10"
         * because '9' is greater than '1'.
         */
        public final static Property Step = new Property(8, String.class, "step", false, "STEP");
        public final static Property DayStep = new Property(9, String.class, "dayStep", false, "DAY_STEP");
        public final static Property Calorie = new Property(10, String.class, "calorie", false, "CALORIE");
        public final static Property Distance = new Property(11, String.class, "distance", false, "DISTANCE");
        public final static Property DayCalorie = new Property(12, String.class, "dayCalorie", false, "DAY_CALORIE");
        public final static Property DayDistance = new Property(13, String.class, "dayDistance", false, "DAY_DISTANCE");
        /**
         * Data is the last column, at ordinal 14, so it is bound at parameter 15 and read at
         * offset+14.
         */
        public final static Property Data = new Property(14, String.class, "data", false, "DATA");
    }


    public RunDataDao(DaoConfig config) {
        super(config);
    }
    
    public RunDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The column order below must follow Property ordinals 0 to 14, because binding and
        // reading are both positional.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RUN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAC\" TEXT NOT NULL ," + // 1: mac
                "\"MID\" TEXT NOT NULL ," + // 2: mid
                "\"UPLOAD\" TEXT NOT NULL ," + // 3: upload
                "\"TIMES\" TEXT NOT NULL ," + // 4: times
                "\"BIN_TIME\" TEXT NOT NULL ," + // 5: binTime
                "\"DATE\" TEXT NOT NULL ," + // 6: date
                "\"HOUR\" TEXT NOT NULL ," + // 7: hour
                "\"STEP\" TEXT NOT NULL ," + // 8: step
                "\"DAY_STEP\" TEXT NOT NULL ," + // 9: dayStep
                "\"CALORIE\" TEXT NOT NULL ," + // 10: calorie
                "\"DISTANCE\" TEXT NOT NULL ," + // 11: distance
                "\"DAY_CALORIE\" TEXT NOT NULL ," + // 12: dayCalorie
                "\"DAY_DISTANCE\" TEXT NOT NULL ," + // 13: dayDistance
                "\"DATA\" TEXT NOT NULL );"); // 14: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table along with every stored row; with ifExists false, the call fails when
        // the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RUN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RunData entity) {
        // Clearing first keeps a reused statement from carrying the previous entity's values into
        // this one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so the INTEGER PRIMARY KEY receives a row id from SQLite; a set
        // id targets that exact row.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The fourteen strings are bound without checks at indices 2 to 15; a null getter result
        // is not turned into SQL NULL here, and the NOT NULL columns would reject it anyway.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getUpload());
        stmt.bindString(5, entity.getTimes());
        stmt.bindString(6, entity.getBinTime());
        stmt.bindString(7, entity.getDate());
        stmt.bindString(8, entity.getHour());
        stmt.bindString(9, entity.getStep());
        stmt.bindString(10, entity.getDayStep());
        stmt.bindString(11, entity.getCalorie());
        stmt.bindString(12, entity.getDistance());
        stmt.bindString(13, entity.getDayCalorie());
        stmt.bindString(14, entity.getDayDistance());
        stmt.bindString(15, entity.getData());
    }

    /**
     * Performs the same positional binding as the DatabaseStatement overload, for Android's
     * SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RunData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException for null, so every field must
        // be filled in before this path runs.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getUpload());
        stmt.bindString(5, entity.getTimes());
        stmt.bindString(6, entity.getBinTime());
        stmt.bindString(7, entity.getDate());
        stmt.bindString(8, entity.getHour());
        stmt.bindString(9, entity.getStep());
        stmt.bindString(10, entity.getDayStep());
        stmt.bindString(11, entity.getCalorie());
        stmt.bindString(12, entity.getDistance());
        stmt.bindString(13, entity.getDayCalorie());
        stmt.bindString(14, entity.getDayDistance());
        stmt.bindString(15, entity.getData());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RunData readEntity(Cursor cursor, int offset) {
        // Only the id is null-checked; the other columns are read with getString directly, relying
        // on the NOT NULL constraints, and the stored text is kept as is, so a STEP of "1200"
        // comes back as the String "1200".
        RunData entity = new RunData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getString(offset + 3), // upload
            cursor.getString(offset + 4), // times
            cursor.getString(offset + 5), // binTime
            cursor.getString(offset + 6), // date
            cursor.getString(offset + 7), // hour
            cursor.getString(offset + 8), // step
            cursor.getString(offset + 9), // dayStep
            cursor.getString(offset + 10), // calorie
            cursor.getString(offset + 11), // distance
            cursor.getString(offset + 12), // dayCalorie
            cursor.getString(offset + 13), // dayDistance
            cursor.getString(offset + 14) // data
        );
        return entity;
    }
     
    /**
     * Overwrites all fifteen fields of an existing entity, in the same order as the constructor
     * form.
     */
    @Override
    public void readEntity(Cursor cursor, RunData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setUpload(cursor.getString(offset + 3));
        entity.setTimes(cursor.getString(offset + 4));
        entity.setBinTime(cursor.getString(offset + 5));
        entity.setDate(cursor.getString(offset + 6));
        entity.setHour(cursor.getString(offset + 7));
        entity.setStep(cursor.getString(offset + 8));
        entity.setDayStep(cursor.getString(offset + 9));
        entity.setCalorie(cursor.getString(offset + 10));
        entity.setDistance(cursor.getString(offset + 11));
        entity.setDayCalorie(cursor.getString(offset + 12));
        entity.setDayDistance(cursor.getString(offset + 13));
        entity.setData(cursor.getString(offset + 14));
     }
    
    /**
     * Sets the entity's id to the row id of the insert and returns it, so later key-based updates
     * and deletes can find the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(RunData entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one that has not been inserted yet.
     */
    @Override
    public Long getKey(RunData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Dereferences entity directly, so the entity must not be null.
     */
    @Override
    public boolean hasKey(RunData entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true marks RunData as mutable, which the setters used above require.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
