/*
 * Maps ContactsData objects to the CommonContacts SQLite table for greenDAO's AbstractDao, which
 * calls these methods when inserting, loading and updating. Four columns (_id, Mac, Name, Phone)
 * appear in the same order in createTable, the Properties ordinals, the 1-based indexes in
 * bindValues and the 0-based offsets in readEntity. Any column change must be made in all four
 * places, and in the schema version held by DaoMaster. All fields other than the key are nullable
 * text. The key is assigned by SQLite and copied back by updateKeyAfterInsert.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CommonContacts".
*/
public class ContactsDataDao extends AbstractDao<ContactsData, Long> {

    /**
     * Has to equal the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CommonContacts";

    /**
     * Properties of entity ContactsData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 3 are the cursor positions relative to offset that readEntity uses for
         * each field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "Mac");
        public final static Property Name = new Property(2, String.class, "name", false, "Name");
        public final static Property Phone = new Property(3, String.class, "phone", false, "Phone");
    }


    public ContactsDataDao(DaoConfig config) {
        super(config);
    }
    
    public ContactsDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true. Otherwise creating a table that
        // already exists fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id means SQLite never reuses a key, even after rows are deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"CommonContacts\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Mac\" TEXT," + // 1: mac
                "\"Name\" TEXT," + // 2: name
                "\"Phone\" TEXT);"); // 3: phone
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CommonContacts\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactsData entity) {
        // Clearing first makes every field skipped below for being null end up as NULL, since the
        // statement object is reused across entities.
        stmt.clearBindings();
 
        // Bind index 1 is the _id column. An unbound id becomes NULL, and SQLite then generates
        // the key.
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
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(4, phone);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactsData entity) {
        // Identical binding for the Android SQLiteStatement path. Any edit to the other overload
        // must be repeated here.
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
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(4, phone);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Adds offset so the key is found when this entity's columns start after other columns in
        // a cursor. For example, offset 4 reads the key from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ContactsData readEntity(Cursor cursor, int offset) {
        // Only the id check matters for keeping null, since getLong would turn NULL into 0.
        ContactsData entity = new ContactsData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // phone
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ContactsData entity, int offset) {
        // Same positions as the constructing readEntity, writing through setters into an entity
        // the caller already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ContactsData entity, long rowId) {
        // Copies the generated key onto the entity, so that hasKey and getKey report it
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ContactsData entity) {
        // Tolerates a null entity by returning null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactsData entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
