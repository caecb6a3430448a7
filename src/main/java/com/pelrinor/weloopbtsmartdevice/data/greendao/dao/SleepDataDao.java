/*
 * Maps SleepData objects to rows of the SLEEP table for greenDAO. The Properties ordinals give
 * each field's column position, and createTable lays out the columns in that same order.
 * bindValues writes an entity into a statement at position ordinal + 1, and both readEntity
 * methods read it back from a cursor at offset + ordinal. A null _id is left unbound so SQLite
 * assigns one, and updateKeyAfterInsert copies that row id back into the entity.
 * MainService.saveHistory is the writer shown: one row per sleep segment, with start and end as
 * "yyyy-MM-dd HH:mm:ss" text and the length in milliseconds as text.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SLEEP".
*/
public class SleepDataDao extends AbstractDao<SleepData, Long> {

    /**
     * createTable and dropTable write this name literally in their SQL, so renaming the table
     * means changing those strings as well.
     */
    public static final String TABLENAME = "SLEEP";

    /**
     * Properties of entity SleepData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in every statement and cursor row, and the
         * fourth marks the primary key; only _id has it set.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Starttimes = new Property(3, String.class, "starttimes", false, "STARTTIMES");
        public final static Property EndTime = new Property(4, String.class, "endTime", false, "ENDTIME");
        public final static Property Sleepmillisecond = new Property(5, String.class, "sleepmillisecond", false, "SLEEPMILLISECOND");
        /**
         * MainService fills DATE with the day the segment began, as "yyyy-MM-dd", taken from its
         * begin time even when the segment ends after midnight.
         */
        public final static Property Date = new Property(6, String.class, "date", false, "DATE");
        public final static Property Deepsleep = new Property(7, String.class, "deepsleep", false, "DEEPSLEEP");
        public final static Property Lightsleep = new Property(8, String.class, "lightsleep", false, "LIGHTSLEEP");
        public final static Property Autosleep = new Property(9, String.class, "autosleep", false, "AUTOSLEEP");
        /**
         * MainService stores the watch's sleep mode number here as text; DEEPSLEEP, LIGHTSLEEP and
         * AUTOSLEEP are written as empty strings on that path.
         */
        public final static Property Sleeptype = new Property(10, String.class, "sleeptype", false, "SLEEPTYPE");
    }


    public SleepDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The form that also receives the DaoSession; the one-argument constructor above has no
     * session.
     */
    public SleepDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when SLEEP is already there, instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but _id is NOT NULL, so storing a SleepData with any of its ten string
        // fields null fails; the column order must match the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"SLEEP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAC\" TEXT NOT NULL ," + // 1: mac
                "\"MID\" TEXT NOT NULL ," + // 2: mid
                "\"STARTTIMES\" TEXT NOT NULL ," + // 3: starttimes
                "\"ENDTIME\" TEXT NOT NULL ," + // 4: endTime
                "\"SLEEPMILLISECOND\" TEXT NOT NULL ," + // 5: sleepmillisecond
                "\"DATE\" TEXT NOT NULL ," + // 6: date
                "\"DEEPSLEEP\" TEXT NOT NULL ," + // 7: deepsleep
                "\"LIGHTSLEEP\" TEXT NOT NULL ," + // 8: lightsleep
                "\"AUTOSLEEP\" TEXT NOT NULL ," + // 9: autosleep
                "\"SLEEPTYPE\" TEXT NOT NULL );"); // 10: sleeptype
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists a missing table is not an error; any rows are lost either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SLEEP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SleepData entity) {
        // Clearing first matters because the id is bound only when set: a statement bound earlier
        // for another entity would otherwise keep that entity's id at position 1.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 as NULL, which lets INTEGER PRIMARY KEY AUTOINCREMENT pick
        // the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Positions are ordinal + 1 because SQL parameters count from 1, so mac (ordinal 1) goes
        // to 2 and sleeptype (ordinal 10) goes to 11.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getStarttimes());
        stmt.bindString(5, entity.getEndTime());
        stmt.bindString(6, entity.getSleepmillisecond());
        stmt.bindString(7, entity.getDate());
        stmt.bindString(8, entity.getDeepsleep());
        stmt.bindString(9, entity.getLightsleep());
        stmt.bindString(10, entity.getAutosleep());
        stmt.bindString(11, entity.getSleeptype());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SleepData entity) {
        // Same binding as the DatabaseStatement form above, for the platform SQLiteStatement; the
        // two must stay identical or rows written through one path would differ.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getStarttimes());
        stmt.bindString(5, entity.getEndTime());
        stmt.bindString(6, entity.getSleepmillisecond());
        stmt.bindString(7, entity.getDate());
        stmt.bindString(8, entity.getDeepsleep());
        stmt.bindString(9, entity.getLightsleep());
        stmt.bindString(10, entity.getAutosleep());
        stmt.bindString(11, entity.getSleeptype());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns; offset is where those columns begin in the
        // cursor row, which is not 0 when other columns come before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SleepData readEntity(Cursor cursor, int offset) {
        // Only the id is null-checked: the other columns are NOT NULL, so getString returns their
        // text directly.
        SleepData entity = new SleepData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getString(offset + 3), // starttimes
            cursor.getString(offset + 4), // endTime
            cursor.getString(offset + 5), // sleepmillisecond
            cursor.getString(offset + 6), // date
            cursor.getString(offset + 7), // deepsleep
            cursor.getString(offset + 8), // lightsleep
            cursor.getString(offset + 9), // autosleep
            cursor.getString(offset + 10) // sleeptype
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SleepData entity, int offset) {
        // Refills an object already held, in place, reading the same columns in the same order as
        // the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setStarttimes(cursor.getString(offset + 3));
        entity.setEndTime(cursor.getString(offset + 4));
        entity.setSleepmillisecond(cursor.getString(offset + 5));
        entity.setDate(cursor.getString(offset + 6));
        entity.setDeepsleep(cursor.getString(offset + 7));
        entity.setLightsleep(cursor.getString(offset + 8));
        entity.setAutosleep(cursor.getString(offset + 9));
        entity.setSleeptype(cursor.getString(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SleepData entity, long rowId) {
        // rowId is the id SQLite assigned; once it is stored, hasKey is true and later saves of
        // this object update its row instead of inserting another.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SleepData entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SleepData entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO update rows of this table and refresh entities in place through
        // readEntity(cursor, entity, offset).
        return true;
    }
    
}
