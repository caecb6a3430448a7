/*
 * Converts HearData objects to and from rows of the SQLite table HEART through greenDAO's
 * AbstractDao. It follows the same layout rule: Property ordinal n is column n in createTable,
 * statement parameter n + 1 in bindValues and cursor column offset + n in readEntity. Each row
 * holds a required time and an optional measureTime, both stored as epoch milliseconds, plus the
 * integers measureMode and heartRate. SQLite assigns _id on insert, and updateKeyAfterInsert
 * writes it back into the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "HEART".
*/
public class HearDataDao extends AbstractDao<HearData, Long> {

    /**
     * The table name HEART does not follow the class name. createTable and dropTable repeat it
     * literally, so a rename must change all three.
     */
    public static final String TABLENAME = "HEART";

    /**
     * Properties of entity HearData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "mac");
        public final static Property Mid = new Property(2, String.class, "mid", false, "mid");
        public final static Property Date = new Property(3, String.class, "date", false, "date");
        /**
         * time is a required Date, while measureTime, ordinal 5, may be null. Both are kept as
         * INTEGER milliseconds.
         */
        public final static Property Time = new Property(4, Date.class, "time", false, "time");
        public final static Property MeasureTime = new Property(5, Date.class, "measureTime", false, "measureTime");
        /**
         * Primitive ints, bound with bindLong (widened to long) and read back with getInt.
         */
        public final static Property MeasureMode = new Property(6, int.class, "measureMode", false, "measureMode");
        public final static Property HeartRate = new Property(7, int.class, "heartRate", false, "heartRate");
    }


    public HearDataDao(DaoConfig config) {
        super(config);
    }
    
    public HearDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only measureTime lacks NOT NULL. With ifNotExists true, an existing HEART table is left
        // as it is.
        db.execSQL("CREATE TABLE " + constraint + "\"HEART\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"mac\" TEXT NOT NULL ," + // 1: mac
                "\"mid\" TEXT NOT NULL ," + // 2: mid
                "\"date\" TEXT NOT NULL ," + // 3: date
                "\"time\" INTEGER NOT NULL ," + // 4: time
                "\"measureTime\" INTEGER," + // 5: measureTime
                "\"measureMode\" INTEGER NOT NULL ," + // 6: measureMode
                "\"heartRate\" INTEGER NOT NULL );"); // 7: heartRate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HEART\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HearData entity) {
        // Clearing first matters because a null measureTime is skipped. Without it, parameter 6
        // would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getDate());
        // A null time throws NullPointerException. A Date 60000 ms after the epoch is stored as
        // 60000.
        stmt.bindLong(5, entity.getTime().getTime());
 
        // With no measureTime, parameter 6 stays NULL from clearBindings.
        Date measureTime = entity.getMeasureTime();
        if (measureTime != null) {
            stmt.bindLong(6, measureTime.getTime());
        }
        stmt.bindLong(7, entity.getMeasureMode());
        stmt.bindLong(8, entity.getHeartRate());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HearData entity) {
        // Must bind the same values as the DatabaseStatement overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getDate());
        stmt.bindLong(5, entity.getTime().getTime());
 
        Date measureTime = entity.getMeasureTime();
        if (measureTime != null) {
            stmt.bindLong(6, measureTime.getTime());
        }
        stmt.bindLong(7, entity.getMeasureMode());
        stmt.bindLong(8, entity.getHeartRate());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public HearData readEntity(Cursor cursor, int offset) {
        // measureTime is checked with isNull, so a NULL column gives a null Date. time is read
        // directly because its column is NOT NULL.
        HearData entity = new HearData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getString(offset + 3), // date
            new Date(cursor.getLong(offset + 4)), // time
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // measureTime
            cursor.getInt(offset + 6), // measureMode
            cursor.getInt(offset + 7) // heartRate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HearData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setDate(cursor.getString(offset + 3));
        entity.setTime(new Date(cursor.getLong(offset + 4)));
        entity.setMeasureTime(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setMeasureMode(cursor.getInt(offset + 6));
        entity.setHeartRate(cursor.getInt(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(HearData entity, long rowId) {
        // rowId equals the new row's _id, since _id is INTEGER PRIMARY KEY. It becomes the
        // entity's id and its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HearData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HearData entity) {
        // A null entity throws NullPointerException here, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
