/*
 * Maps ConnectHistoryData objects to rows of the ConnectHistory SQLite table for greenDAO's
 * AbstractDao, which calls the methods here. createTable and dropTable manage the schema.
 * bindValues copies an entity's fields into a prepared statement by position, and readKey and the
 * two readEntity methods rebuild keys and objects from a cursor row. The column order fixed in
 * createTable (_id, Mac, Name, PlatformCode, Version) is shared by the Properties ordinals, the
 * 1-based bind indexes and the 0-based cursor offsets, so all four must change together. After an
 * insert, updateKeyAfterInsert writes the generated row id back onto the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.ConnectHistoryData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ConnectHistory".
*/
public class ConnectHistoryDataDao extends AbstractDao<ConnectHistoryData, Long> {

    /**
     * Must match the quoted table name written into createTable and dropTable.
     */
    public static final String TABLENAME = "ConnectHistory";

    /**
     * Properties of entity ConnectHistoryData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks id as the primary key, stored in column _id. Each
         * ordinal equals the cursor position that readEntity reads for that field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "Mac");
        public final static Property Name = new Property(2, String.class, "name", false, "Name");
        public final static Property PlatformCode = new Property(3, String.class, "platformCode", false, "PlatformCode");
        public final static Property Version = new Property(4, String.class, "version", false, "Version");
    }


    public ConnectHistoryDataDao(DaoConfig config) {
        super(config);
    }
    
    public ConnectHistoryDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "ConnectHistory"
        // and does nothing when the table already exists. With false, SQLite raises an error if
        // the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is nullable TEXT, so all four string fields are optional in
        // storage.
        db.execSQL("CREATE TABLE " + constraint + "\"ConnectHistory\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Mac\" TEXT," + // 1: mac
                "\"Name\" TEXT," + // 2: name
                "\"PlatformCode\" TEXT," + // 3: platformCode
                "\"Version\" TEXT);"); // 4: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists plays the same role as ifNotExists in createTable: without it, dropping a
        // missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ConnectHistory\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConnectHistoryData entity) {
        // clearBindings resets every parameter to NULL. A field skipped below because it is null
        // is therefore stored as NULL, not as a value left over from the last entity bound to this
        // reused statement.
        stmt.clearBindings();
 
        // Leaving the id parameter unbound when id is null lets SQLite assign the next
        // AUTOINCREMENT value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String platformCode = entity.getPlatformCode();
        if (platformCode != null) {
            stmt.bindString(4, platformCode);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(5, version);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConnectHistoryData entity) {
        // Binds the same values at the same indexes as the DatabaseStatement overload, but for the
        // raw Android statement. The two overloads must stay identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String platformCode = entity.getPlatformCode();
        if (platformCode != null) {
            stmt.bindString(4, platformCode);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(5, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. With offset 0 the key is
        // column 0; with offset 5, such as after five columns of another entity in a joined row,
        // it is column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ConnectHistoryData readEntity(Cursor cursor, int offset) {
        // The isNull check on the id keeps a NULL key as null, because getLong alone would return
        // 0.
        ConnectHistoryData entity = new ConnectHistoryData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // platformCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // version
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ConnectHistoryData entity, int offset) {
        // Refills an existing object in place, reading the same column positions as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlatformCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVersion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ConnectHistoryData entity, long rowId) {
        // rowId is the key SQLite gave the new row. Storing it on the entity makes hasKey true, so
        // a later update or delete targets this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ConnectHistoryData entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ConnectHistoryData entity) {
        // Unlike getKey, there is no null-entity guard here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO write keys and reloaded column values into existing entity
        // objects through their setters.
        return true;
    }
    
}
