/*
 * Maps Stress objects to the Stress table. The Properties ordinals give each field's column
 * position, createTable lays out the columns in that order, bindValues writes at ordinal + 1 and
 * readEntity reads at offset + ordinal. Alongside text and integers it stores a Date as epoch
 * milliseconds in an INTEGER column and the raw stress values as a BLOB. MainService.saveHistory
 * keeps one row per watch and day: it deletes rows whose Mac and StressDate match, then inserts
 * the day anew.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Stress".
*/
public class StressDao extends AbstractDao<Stress, Long> {

    /**
     * createTable and dropTable write this name literally, so a rename must change those strings
     * too.
     */
    public static final String TABLENAME = "Stress";

    /**
     * Properties of entity Stress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "Mac");
        public final static Property Year = new Property(2, int.class, "year", false, "Year");
        /**
         * Year, Month and Day are Java ints stored as INTEGER; MainService writes Month as 1 to
         * 12, the Calendar month plus one.
         */
        public final static Property Month = new Property(3, int.class, "month", false, "Month");
        public final static Property Day = new Property(4, int.class, "day", false, "Day");
        /**
         * A java.util.Date field kept as INTEGER milliseconds since 1970; bindValues and
         * readEntity convert in each direction.
         */
        public final static Property TimeMillis = new Property(5, Date.class, "timeMillis", false, "TimeMillis");
        /**
         * The raw values as a byte array, stored as a BLOB and read back as a new array by
         * getBlob.
         */
        public final static Property StressRaw = new Property(6, byte[].class, "stressRaw", false, "StressRaw");
        public final static Property Stress = new Property(7, String.class, "stress", false, "Stress");
        /**
         * The day as "yyyy-MM-dd" text; MainService matches on it together with Mac to replace a
         * day's row.
         */
        public final static Property StressDate = new Property(8, String.class, "stressDate", false, "StressDate");
    }


    public StressDao(DaoConfig config) {
        super(config);
    }
    
    public StressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table exists, instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on every column but _id: a Stress with a null mac, timeMillis, stressRaw,
        // stress or stressDate cannot be stored.
        db.execSQL("CREATE TABLE " + constraint + "\"Stress\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Mac\" TEXT NOT NULL ," + // 1: mac
                "\"Year\" INTEGER NOT NULL ," + // 2: year
                "\"Month\" INTEGER NOT NULL ," + // 3: month
                "\"Day\" INTEGER NOT NULL ," + // 4: day
                "\"TimeMillis\" INTEGER NOT NULL ," + // 5: timeMillis
                "\"StressRaw\" BLOB NOT NULL ," + // 6: stressRaw
                "\"Stress\" TEXT NOT NULL ," + // 7: stress
                "\"StressDate\" TEXT NOT NULL );"); // 8: stressDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Stress\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Stress entity) {
        // Cleared first so an id bound for an earlier entity does not stay at position 1 when this
        // entity's id is null, which would stop AUTOINCREMENT from assigning one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        // The int fields widen to long for bindLong; getInt narrows them back on reading, which
        // holds for every value an int can have.
        stmt.bindLong(3, entity.getYear());
        stmt.bindLong(4, entity.getMonth());
        stmt.bindLong(5, entity.getDay());
        // The Date becomes milliseconds since 1970; a null timeMillis throws here before any
        // insert, so the field must always be set.
        stmt.bindLong(6, entity.getTimeMillis().getTime());
        stmt.bindBlob(7, entity.getStressRaw());
        stmt.bindString(8, entity.getStress());
        stmt.bindString(9, entity.getStressDate());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Stress entity) {
        // Must stay identical to the DatabaseStatement form above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindLong(3, entity.getYear());
        stmt.bindLong(4, entity.getMonth());
        stmt.bindLong(5, entity.getDay());
        stmt.bindLong(6, entity.getTimeMillis().getTime());
        stmt.bindBlob(7, entity.getStressRaw());
        stmt.bindString(8, entity.getStress());
        stmt.bindString(9, entity.getStressDate());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; the key is the first of
        // them and may be NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Stress readEntity(Cursor cursor, int offset) {
        // Only the id can be NULL; the other columns are NOT NULL and are read directly.
        Stress entity = new Stress( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getInt(offset + 2), // year
            cursor.getInt(offset + 3), // month
            cursor.getInt(offset + 4), // day
            new Date(cursor.getLong(offset + 5)), // timeMillis
            cursor.getBlob(offset + 6), // stressRaw
            cursor.getString(offset + 7), // stress
            cursor.getString(offset + 8) // stressDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Stress entity, int offset) {
        // Refills an object already held, reading the columns in the same order as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setYear(cursor.getInt(offset + 2));
        entity.setMonth(cursor.getInt(offset + 3));
        entity.setDay(cursor.getInt(offset + 4));
        entity.setTimeMillis(new Date(cursor.getLong(offset + 5)));
        entity.setStressRaw(cursor.getBlob(offset + 6));
        entity.setStress(cursor.getString(offset + 7));
        entity.setStressDate(cursor.getString(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Stress entity, long rowId) {
        // Storing the id SQLite assigned makes hasKey true, so the next save of this object
        // updates its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Stress entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Stress entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO update and refresh rows of this table.
        return true;
    }
    
}
