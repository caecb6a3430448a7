/*
 * Maps Oxygen readings to the Oxygen_test table through greenDAO's AbstractDao. bindValues fills
 * parameters 1 to 7 from the entity, and readEntity reads cursor columns offset+0 to offset+6 back
 * in the same order. Apart from the id, every field is a String in a TEXT NOT NULL column and is
 * bound without a null check, so all six must be set before an entity is inserted or updated.
 * After an insert, the new row id is copied back into the entity.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Oxygen_test".
*/
public class OxygenDao extends AbstractDao<Oxygen, Long> {

    /**
     * The table name is mixed-case and quoted in all SQL here, so it must be written exactly as
     * declared.
     */
    public static final String TABLENAME = "Oxygen_test";

    /**
     * Properties of entity Oxygen.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "Mac");
        /**
         * The Java property is named date but its column is Data, so raw SQL must use Data while
         * QueryBuilder code uses Properties.Date.
         */
        public final static Property Date = new Property(2, String.class, "date", false, "Data");
        public final static Property Hour = new Property(3, String.class, "hour", false, "Hour");
        public final static Property MinOxygen = new Property(4, String.class, "minOxygen", false, "MinOxygen");
        public final static Property HeightOxygen = new Property(5, String.class, "heightOxygen", false, "HeightOxygen");
        public final static Property Oxygen = new Property(6, String.class, "oxygen", false, "Oxygen");
    }


    public OxygenDao(DaoConfig config) {
        super(config);
    }
    
    public OxygenDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // All six value columns are TEXT NOT NULL, so SQLite rejects any insert that leaves one of
        // them NULL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"Oxygen_test\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Mac\" TEXT NOT NULL ," + // 1: mac
                "\"Data\" TEXT NOT NULL ," + // 2: date
                "\"Hour\" TEXT NOT NULL ," + // 3: hour
                "\"MinOxygen\" TEXT NOT NULL ," + // 4: minOxygen
                "\"HeightOxygen\" TEXT NOT NULL ," + // 5: heightOxygen
                "\"Oxygen\" TEXT NOT NULL );"); // 6: oxygen
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Oxygen_test\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Oxygen entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Binds the values in column order Mac, Data, Hour, MinOxygen, HeightOxygen, Oxygen at
        // indices 2 to 7, each index being the Property ordinal plus one.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getDate());
        stmt.bindString(4, entity.getHour());
        stmt.bindString(5, entity.getMinOxygen());
        stmt.bindString(6, entity.getHeightOxygen());
        stmt.bindString(7, entity.getOxygen());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Oxygen entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException for null, so on this path a
        // missing value fails at bind time, before the NOT NULL constraint is ever reached.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getDate());
        stmt.bindString(4, entity.getHour());
        stmt.bindString(5, entity.getMinOxygen());
        stmt.bindString(6, entity.getHeightOxygen());
        stmt.bindString(7, entity.getOxygen());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Oxygen readEntity(Cursor cursor, int offset) {
        // The string columns are read without isNull because the NOT NULL constraints guarantee a
        // value; only the id is checked.
        Oxygen entity = new Oxygen( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // date
            cursor.getString(offset + 3), // hour
            cursor.getString(offset + 4), // minOxygen
            cursor.getString(offset + 5), // heightOxygen
            cursor.getString(offset + 6) // oxygen
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity using the same column order as the constructor form.
     */
    @Override
    public void readEntity(Cursor cursor, Oxygen entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setDate(cursor.getString(offset + 2));
        entity.setHour(cursor.getString(offset + 3));
        entity.setMinOxygen(cursor.getString(offset + 4));
        entity.setHeightOxygen(cursor.getString(offset + 5));
        entity.setOxygen(cursor.getString(offset + 6));
     }
    
    /**
     * Stores the new row id in the entity and returns it as the key.
     */
    @Override
    protected final Long updateKeyAfterInsert(Oxygen entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Oxygen entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity, and returns true once an id exists.
     */
    @Override
    public boolean hasKey(Oxygen entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
