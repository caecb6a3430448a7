/*
 * Maps Bloodpressure objects to rows of the Bloodpressure table through the hooks of greenDAO's
 * AbstractDao. Every field except the id is a String, bound with bindString and stored in a NOT
 * NULL TEXT column, so each must be set before an insert or update. The Properties ordinal, the
 * CREATE TABLE order, the 0-based cursor offset and the 1-based bind index must change together.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Bloodpressure".
*/
public class BloodpressureDao extends AbstractDao<Bloodpressure, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "Bloodpressure";

    /**
     * Properties of entity Bloodpressure.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HeightBlood = new Property(1, String.class, "heightBlood", false, "HeightBlood");
        public final static Property MinBlood = new Property(2, String.class, "minBlood", false, "MinBlood");
        public final static Property Hour = new Property(3, String.class, "hour", false, "Hour");
        public final static Property Date = new Property(4, String.class, "date", false, "Date");
        public final static Property Mac = new Property(5, String.class, "mac", false, "Mac");
        /**
         * Property Count maps to the column "Conunt", the name createTable uses, so code should
         * query through Properties.Count to keep the two matched.
         */
        public final static Property Count = new Property(6, String.class, "count", false, "Conunt");
    }


    public BloodpressureDao(DaoConfig config) {
        super(config);
    }
    
    public BloodpressureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists, an existing table is left as it is. All six value columns are NOT
        // NULL, so a row needs every field.
        db.execSQL("CREATE TABLE " + constraint + "\"Bloodpressure\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HeightBlood\" TEXT NOT NULL ," + // 1: heightBlood
                "\"MinBlood\" TEXT NOT NULL ," + // 2: minBlood
                "\"Hour\" TEXT NOT NULL ," + // 3: hour
                "\"Date\" TEXT NOT NULL ," + // 4: date
                "\"Mac\" TEXT NOT NULL ," + // 5: mac
                "\"Conunt\" TEXT NOT NULL );"); // 6: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Bloodpressure\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Bloodpressure entity) {
        // Clears the previous row's bindings; an _id left unbound is NULL, so SQLite assigns a new
        // id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Indexes 2 to 7 follow column order, and a null field fails either here or on the NOT
        // NULL constraint.
        stmt.bindString(2, entity.getHeightBlood());
        stmt.bindString(3, entity.getMinBlood());
        stmt.bindString(4, entity.getHour());
        stmt.bindString(5, entity.getDate());
        stmt.bindString(6, entity.getMac());
        stmt.bindString(7, entity.getCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Bloodpressure entity) {
        // The same binding for the platform SQLiteStatement; keep it in step with the overload
        // above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getHeightBlood());
        stmt.bindString(3, entity.getMinBlood());
        stmt.bindString(4, entity.getHour());
        stmt.bindString(5, entity.getDate());
        stmt.bindString(6, entity.getMac());
        stmt.bindString(7, entity.getCount());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Bloodpressure readEntity(Cursor cursor, int offset) {
        // Reads columns from offset onward, so with offset 0 the count comes from column 6, the
        // "Conunt" column.
        Bloodpressure entity = new Bloodpressure( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // heightBlood
            cursor.getString(offset + 2), // minBlood
            cursor.getString(offset + 3), // hour
            cursor.getString(offset + 4), // date
            cursor.getString(offset + 5), // mac
            cursor.getString(offset + 6) // count
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Bloodpressure entity, int offset) {
        // Refreshes an existing object in place, overwriting every field from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHeightBlood(cursor.getString(offset + 1));
        entity.setMinBlood(cursor.getString(offset + 2));
        entity.setHour(cursor.getString(offset + 3));
        entity.setDate(cursor.getString(offset + 4));
        entity.setMac(cursor.getString(offset + 5));
        entity.setCount(cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Bloodpressure entity, long rowId) {
        // Stores the id SQLite assigned, so later updates and deletes of this object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Bloodpressure entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Bloodpressure entity) {
        // Needs a non-null entity; a null id means no row id is known for the object.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
