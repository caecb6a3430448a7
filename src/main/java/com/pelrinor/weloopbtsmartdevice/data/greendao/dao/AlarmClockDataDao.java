/*
 * Maps AlarmClockData objects to rows of the ALARMCLOCK table through the hooks that greenDAO's
 * AbstractDao calls. createTable and dropTable manage the schema, and bindValues writes an
 * entity's fields into an insert or update statement. readEntity and readKey turn a cursor row
 * back into an object, and updateKeyAfterInsert copies the new row id into the entity. Column
 * order is shared by all of them, so the Properties ordinal, the CREATE TABLE order, the 0-based
 * cursor offset and the 1-based bind index must move together when a column is added.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ALARMCLOCK".
*/
public class AlarmClockDataDao extends AbstractDao<AlarmClockData, Long> {

    public static final String TABLENAME = "ALARMCLOCK";

    /**
     * Properties of entity AlarmClockData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is also the cursor offset in readEntity, while bindValues binds this column at
         * index 1; each later column follows the same shift of one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Upload = new Property(3, String.class, "upload", false, "UPLOAD");
        /**
         * These columns keep camel-case names while the first three are upper case, so queries
         * should use the Property column names rather than hand-typed ones.
         */
        public final static Property HourMinute = new Property(4, int.class, "hourMinute", false, "hourMinute");
        /**
         * Stored as epoch milliseconds in an INTEGER column.
         */
        public final static Property TimePoint = new Property(5, Date.class, "timePoint", false, "timePoint");
        public final static Property Repeat = new Property(6, int.class, "repeat", false, "repeat");
        /**
         * Stored as 1 or 0 in an INTEGER column.
         */
        public final static Property Enable = new Property(7, boolean.class, "enable", false, "enable");
        public final static Property Type = new Property(8, int.class, "type", false, "type");
        public final static Property Label = new Property(9, String.class, "label", false, "label");
    }


    public AlarmClockDataDao(DaoConfig config) {
        super(config);
    }
    
    public AlarmClockDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table and its rows are left as they are; without it, the
        // statement fails when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, and every column except
        // _id and label is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ALARMCLOCK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAC\" TEXT NOT NULL ," + // 1: mac
                "\"MID\" TEXT NOT NULL ," + // 2: mid
                "\"UPLOAD\" TEXT NOT NULL ," + // 3: upload
                "\"hourMinute\" INTEGER NOT NULL ," + // 4: hourMinute
                "\"timePoint\" INTEGER NOT NULL ," + // 5: timePoint
                "\"repeat\" INTEGER NOT NULL ," + // 6: repeat
                "\"enable\" INTEGER NOT NULL ," + // 7: enable
                "\"type\" INTEGER NOT NULL ," + // 8: type
                "\"label\" TEXT);"); // 9: label
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ALARMCLOCK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AlarmClockData entity) {
        // The statement is reused across rows, so clearing first stops a skipped id or label from
        // carrying over from the previous row. An unbound _id is NULL, which lets SQLite pick a
        // new id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // mac, mid, upload and timePoint must not be null, because they are passed straight to the
        // bind calls and their columns are NOT NULL.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getUpload());
        stmt.bindLong(5, entity.getHourMinute());
        // Converts the Date to epoch milliseconds; a null timePoint throws NullPointerException
        // here.
        stmt.bindLong(6, entity.getTimePoint().getTime());
        stmt.bindLong(7, entity.getRepeat());
        stmt.bindLong(8, entity.getEnable() ? 1L: 0L);
        stmt.bindLong(9, entity.getType());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(10, label);
        }
    }

    /**
     * The same binding for the platform SQLiteStatement; the two overloads must stay identical in
     * order and index.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AlarmClockData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getUpload());
        stmt.bindLong(5, entity.getHourMinute());
        stmt.bindLong(6, entity.getTimePoint().getTime());
        stmt.bindLong(7, entity.getRepeat());
        stmt.bindLong(8, entity.getEnable() ? 1L: 0L);
        stmt.bindLong(9, entity.getType());
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(10, label);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AlarmClockData readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so with offset 0 the id is
        // column 0 and the label is column 9.
        AlarmClockData entity = new AlarmClockData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getString(offset + 3), // upload
            cursor.getInt(offset + 4), // hourMinute
            new Date(cursor.getLong(offset + 5)), // timePoint
            cursor.getInt(offset + 6), // repeat
            cursor.getShort(offset + 7) != 0, // enable
            cursor.getInt(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // label
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AlarmClockData entity, int offset) {
        // Overwrites every field of an existing object from the row, so nothing set on it before
        // survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setUpload(cursor.getString(offset + 3));
        entity.setHourMinute(cursor.getInt(offset + 4));
        entity.setTimePoint(new Date(cursor.getLong(offset + 5)));
        entity.setRepeat(cursor.getInt(offset + 6));
        entity.setEnable(cursor.getShort(offset + 7) != 0);
        entity.setType(cursor.getInt(offset + 8));
        entity.setLabel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(AlarmClockData entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes find the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AlarmClockData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AlarmClockData entity) {
        // Unlike getKey, this does not check for a null entity and throws NullPointerException if
        // given one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
