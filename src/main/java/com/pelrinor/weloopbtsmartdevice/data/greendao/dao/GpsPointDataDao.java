/*
 * Maps GpsPointData objects to the GpsPoint SQLite table for greenDAO's AbstractDao. Besides its
 * key, a GpsPointData has nine string fields (mac, mid, arrlat, arrlng, arrspeed, arrbuping,
 * arraltitude, timemillis, bufulist). Each is stored in a TEXT column declared NOT NULL. Because
 * of that, bindValues binds every data field without a null check, and readEntity reads every data
 * column without an isNull test. Only the autoincrement key is optional. The column order in
 * createTable is shared by the Properties ordinals, the 1-based bind indexes and the 0-based
 * cursor offsets, so a new or reordered field has to be changed in all of them.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GpsPoint".
*/
public class GpsPointDataDao extends AbstractDao<GpsPointData, Long> {

    /**
     * Equal to the quoted name in the CREATE and DROP statements.
     */
    public static final String TABLENAME = "GpsPoint";

    /**
     * Properties of entity GpsPointData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag put id in column _id. Ordinals 1 to 9 follow
         * createTable order and give each field's cursor position relative to offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Arrlat = new Property(3, String.class, "arrlat", false, "ARRLAT");
        public final static Property Arrlng = new Property(4, String.class, "arrlng", false, "ARRLNG");
        public final static Property Arrspeed = new Property(5, String.class, "arrspeed", false, "ARRSPEED");
        public final static Property Arrbuping = new Property(6, String.class, "arrbuping", false, "ARRBUPING");
        public final static Property Arraltitude = new Property(7, String.class, "arraltitude", false, "ARRALTITUDE");
        /**
         * Timemillis is typed String and stored as TEXT, not INTEGER. Comparisons on this column
         * in a query therefore follow SQLite text ordering.
         */
        public final static Property Timemillis = new Property(8, String.class, "timemillis", false, "TIMEMILLIS");
        public final static Property Bufulist = new Property(9, String.class, "bufulist", false, "BUFULIST");
    }


    public GpsPointDataDao(DaoConfig config) {
        super(config);
    }
    
    public GpsPointDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating GpsPoint when it already exists is an error. With true,
        // the call does nothing in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All nine data columns are NOT NULL. A row can only be inserted when every string field
        // has a value.
        db.execSQL("CREATE TABLE " + constraint + "\"GpsPoint\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAC\" TEXT NOT NULL ," + // 1: mac
                "\"MID\" TEXT NOT NULL ," + // 2: mid
                "\"ARRLAT\" TEXT NOT NULL ," + // 3: arrlat
                "\"ARRLNG\" TEXT NOT NULL ," + // 4: arrlng
                "\"ARRSPEED\" TEXT NOT NULL ," + // 5: arrspeed
                "\"ARRBUPING\" TEXT NOT NULL ," + // 6: arrbuping
                "\"ARRALTITUDE\" TEXT NOT NULL ," + // 7: arraltitude
                "\"TIMEMILLIS\" TEXT NOT NULL ," + // 8: timemillis
                "\"BUFULIST\" TEXT NOT NULL );"); // 9: bufulist
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Adding IF EXISTS avoids an error when GpsPoint is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GpsPoint\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GpsPointData entity) {
        // Clears earlier parameters so that a null id is really left NULL for SQLite to fill.
        stmt.clearBindings();
 
        // A null id stays unbound so SQLite allocates the AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // From here on every field is bound unconditionally, at index = property ordinal + 1 (mac
        // 2 through bufulist 10). The entity must have all nine strings set, to match the NOT NULL
        // columns.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getArrlat());
        stmt.bindString(5, entity.getArrlng());
        stmt.bindString(6, entity.getArrspeed());
        stmt.bindString(7, entity.getArrbuping());
        stmt.bindString(8, entity.getArraltitude());
        stmt.bindString(9, entity.getTimemillis());
        stmt.bindString(10, entity.getBufulist());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GpsPointData entity) {
        // Same ten bindings as the DatabaseStatement overload, for Android's SQLiteStatement. Any
        // change to indexes or fields must be repeated in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getMid());
        stmt.bindString(4, entity.getArrlat());
        stmt.bindString(5, entity.getArrlng());
        stmt.bindString(6, entity.getArrspeed());
        stmt.bindString(7, entity.getArrbuping());
        stmt.bindString(8, entity.getArraltitude());
        stmt.bindString(9, entity.getTimemillis());
        stmt.bindString(10, entity.getBufulist());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at offset, the start of this entity's ten columns. Offset 0 means the
        // first cursor column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GpsPointData readEntity(Cursor cursor, int offset) {
        // Only the id is wrapped in an isNull test. The nine string columns are read directly
        // because the schema forbids NULL in them. Each getString position is offset plus the
        // field's ordinal, for example arrspeed at offset + 5.
        GpsPointData entity = new GpsPointData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mac
            cursor.getString(offset + 2), // mid
            cursor.getString(offset + 3), // arrlat
            cursor.getString(offset + 4), // arrlng
            cursor.getString(offset + 5), // arrspeed
            cursor.getString(offset + 6), // arrbuping
            cursor.getString(offset + 7), // arraltitude
            cursor.getString(offset + 8), // timemillis
            cursor.getString(offset + 9) // bufulist
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GpsPointData entity, int offset) {
        // Overwrites all ten fields of an existing object, using the same positions as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setMid(cursor.getString(offset + 2));
        entity.setArrlat(cursor.getString(offset + 3));
        entity.setArrlng(cursor.getString(offset + 4));
        entity.setArrspeed(cursor.getString(offset + 5));
        entity.setArrbuping(cursor.getString(offset + 6));
        entity.setArraltitude(cursor.getString(offset + 7));
        entity.setTimemillis(cursor.getString(offset + 8));
        entity.setBufulist(cursor.getString(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GpsPointData entity, long rowId) {
        // The inserted row's id becomes the entity's key, so hasKey now returns true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GpsPointData entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GpsPointData entity) {
        // Calls getId directly, so the entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO set keys and reloaded values on existing GpsPointData objects through
        // their setters.
        return true;
    }
    
}
