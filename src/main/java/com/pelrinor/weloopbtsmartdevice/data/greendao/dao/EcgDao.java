/*
 * Maps Ecg objects to the Ecg_test SQLite table for greenDAO's AbstractDao. An Ecg holds a key and
 * five string fields: mac, date, binTime, hearts and ecgs. Writing goes through the two bindValues
 * overloads, which place each non-null field at its 1-based parameter. Reading goes through
 * readKey and the readEntity pair, which take each field from its 0-based position after offset.
 * Both use the column order fixed in createTable and the Properties ordinals. All five data
 * columns are nullable, so a row may be stored with any of them missing. updateKeyAfterInsert
 * gives the entity its generated key.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Ecg_test".
*/
public class EcgDao extends AbstractDao<Ecg, Long> {

    /**
     * Kept equal to the quoted name in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "Ecg_test";

    /**
     * Properties of entity Ecg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * id is ordinal 0 and the primary key, column _id. The remaining ordinals 1 to 5 match the
         * columns Mac through Ecgs in createTable order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "Mac");
        public final static Property Date = new Property(2, String.class, "date", false, "Date");
        public final static Property BinTime = new Property(3, String.class, "binTime", false, "BinTime");
        public final static Property Hearts = new Property(4, String.class, "hearts", false, "Hearts");
        public final static Property Ecgs = new Property(5, String.class, "ecgs", false, "Ecgs");
    }


    public EcgDao(DaoConfig config) {
        super(config);
    }
    
    public EcgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint yields a plain CREATE TABLE, which fails when Ecg_test already
        // exists. "IF NOT EXISTS " makes it a no-op in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every data column is plain TEXT with no NOT NULL, so all string fields may be absent.
        db.execSQL("CREATE TABLE " + constraint + "\"Ecg_test\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Mac\" TEXT," + // 1: mac
                "\"Date\" TEXT," + // 2: date
                "\"BinTime\" TEXT," + // 3: binTime
                "\"Hearts\" TEXT," + // 4: hearts
                "\"Ecgs\" TEXT);"); // 5: ecgs
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists guards against an error when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Ecg_test\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Ecg entity) {
        // Clearing all parameters first makes every null field below become NULL in the row,
        // instead of carrying a value bound for an earlier entity.
        stmt.clearBindings();
 
        // A null id is left unbound so SQLite allocates the AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }
 
        String binTime = entity.getBinTime();
        if (binTime != null) {
            stmt.bindString(4, binTime);
        }
 
        // Parameter 5 is the Hearts column: bind index = property ordinal + 1.
        String hearts = entity.getHearts();
        if (hearts != null) {
            stmt.bindString(5, hearts);
        }
 
        String ecgs = entity.getEcgs();
        if (ecgs != null) {
            stmt.bindString(6, ecgs);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Ecg entity) {
        // Mirrors the DatabaseStatement overload for Android's own statement type. Indexes and
        // null checks must match it exactly.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }
 
        String binTime = entity.getBinTime();
        if (binTime != null) {
            stmt.bindString(4, binTime);
        }
 
        String hearts = entity.getHearts();
        if (hearts != null) {
            stmt.bindString(5, hearts);
        }
 
        String ecgs = entity.getEcgs();
        if (ecgs != null) {
            stmt.bindString(6, ecgs);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset n the key sits at column n. For example, offset 0 for a plain query of this
        // table, or later when the row also carries other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Ecg readEntity(Cursor cursor, int offset) {
        // Only the id needs the isNull branch to stay null, because getLong maps NULL to 0.
        Ecg entity = new Ecg( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // binTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // hearts
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // ecgs
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Ecg entity, int offset) {
        // Overwrites every field of an existing Ecg from the same six positions used by the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBinTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHearts(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEcgs(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Ecg entity, long rowId) {
        // The rowId returned by the insert becomes the entity's key, so hasKey turns true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Ecg entity) {
        // Gives null for a null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Ecg entity) {
        // Expects a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True allows greenDAO to push keys and reloaded values back into Ecg objects through
        // setters.
        return true;
    }
    
}
