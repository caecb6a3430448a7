/*
 * Maps DataSyncStatus entities to rows of a table holding, for each pair of mac and dataCategory,
 * a stored lastSyncedTime timestamp. createTable makes the table plus a unique index on that pair,
 * so there is at most one row per pair; the bindValues overloads write an entity into the four
 * columns and the readEntity methods rebuild it from a cursor, both in the column order fixed by
 * Properties. Inserted rows get their id from SQLite, and updateKeyAfterInsert copies it back into
 * the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.DataSyncStatus;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DataSyncStatus".
*/
public class DataSyncStatusDao extends AbstractDao<DataSyncStatus, Long> {

    public static final String TABLENAME = "DataSyncStatus";

    /**
     * Properties of entity DataSyncStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 are the column positions that bindValues (as slots 1 to 4) and
         * readEntity (as offset + 0 to 3) rely on; changing one means changing all three.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "mac");
        public final static Property DataCategory = new Property(2, int.class, "dataCategory", false, "dataCategory");
        public final static Property LastSyncedTime = new Property(3, Date.class, "lastSyncedTime", false, "lastSyncedTime");
    }


    public DataSyncStatusDao(DaoConfig config) {
        super(config);
    }
    
    public DataSyncStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on the index statement, so calling with ifNotExists true on an
        // existing schema skips both statements instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The index built next makes a plain insert of a second row with an existing mac and
        // dataCategory pair fail with a constraint error; it must run after the table exists.
        db.execSQL("CREATE TABLE " + constraint + "\"DataSyncStatus\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"mac\" TEXT NOT NULL ," + // 1: mac
                "\"dataCategory\" INTEGER NOT NULL ," + // 2: dataCategory
                "\"lastSyncedTime\" INTEGER NOT NULL );"); // 3: lastSyncedTime
        // 建立UNIQUE索引
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DataSyncStatus_mac_dataCategory " +
                "ON \"DataSyncStatus\"" +
                " (\"mac\" ASC,\"dataCategory\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops a table's indexes along with it, so the unique index needs no separate
        // statement.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DataSyncStatus\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DataSyncStatus entity) {
        // Clearing first matters because the statement is reused: without it, an entity with a
        // null id would inherit the previous entity's id in slot 1. Left unbound, slot 1 is NULL
        // and SQLite assigns the next AUTOINCREMENT value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindLong(3, entity.getDataCategory());
        // The date is stored as milliseconds since the epoch, e.g. a Date whose getTime() is 1500
        // is stored as 1500 and read back by readEntity as an equal Date; a null lastSyncedTime
        // throws a NullPointerException here.
        stmt.bindLong(4, entity.getLastSyncedTime().getTime());
    }

    /**
     * Same binding for the platform SQLiteStatement type; its slots and conversions must stay
     * identical to the overload above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DataSyncStatus entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindLong(3, entity.getDataCategory());
        stmt.bindLong(4, entity.getLastSyncedTime().getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query on this
        // table, higher when the row comes from a query that selects other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DataSyncStatus readEntity(Cursor cursor, int offset) {
        // id becomes null when its column is NULL, while the other three columns are declared NOT
        // NULL and are read directly.
        DataSyncStatus entity = new DataSyncStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getInt(offset + 2), // dataCategory
            new Date(cursor.getLong(offset + 3)) // lastSyncedTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DataSyncStatus entity, int offset) {
        // Refills an existing entity in place, with the same column mapping as the constructor
        // call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setDataCategory(cursor.getInt(offset + 2));
        entity.setLastSyncedTime(new Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DataSyncStatus entity, long rowId) {
        // Copies the row id SQLite generated into the entity so it can later be updated or deleted
        // by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DataSyncStatus entity) {
        // Returns null both for a null entity and for one that has no id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DataSyncStatus entity) {
        // True when the entity carries an id, whether it came from an insert, a load or the
        // caller.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
