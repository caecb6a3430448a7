/*
 * Maps Temperature entities to rows of the "Temperature_test" SQLite table for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues writes an entity into
 * statement parameters 1 to 9, and readKey and readEntity read the same fields back from cursor
 * positions offset+0 to offset+8. Four things must stay aligned: the column order in createTable,
 * the Property ordinals, the bind indices and the cursor offsets. Changing one without the others
 * shifts values into the wrong columns. After an insert, the SQLite row id becomes the entity's
 * key.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "Temperature_test".
*/
public class TemperatureDao extends AbstractDao<Temperature, Long> {

    public static final String TABLENAME = "Temperature_test";

    /**
     * Properties of entity Temperature.<br/>
     * Can be used for QueryBuilder and for referencing column names.*/
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, and its property name "id" is stored in column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The property name "Mac" differs in case from its column "mac", and SQL built from this
         * Property uses the column name.
         */
        public final static Property Mac = new Property(1, String.class, "Mac", false, "mac");
        public final static Property Date = new Property(2, String.class, "date", false, "date");
        /**
         * Stored as epoch milliseconds in an INTEGER column, not as text.
         */
        public final static Property Time = new Property(3, Date.class, "time", false, "time");
        public final static Property BodyTemperature = new Property(4, Double.class, "bodyTemperature", false, "bodyTemperature");
        public final static Property SurfaceTemperature = new Property(5, Double.class, "surfaceTemperature", false, "surfaceTemperature");
        public final static Property AmbientTemperature = new Property(6, Double.class, "ambientTemperature", false, "ambientTemperature");
        /**
         * The type is primitive int, so the column is NOT NULL and is read back without a null
         * check.
         */
        public final static Property MeasureMode = new Property(7, int.class, "measureMode", false, "measureMode");

        public final static Property OriginBodyTemperature = new Property(8, Double.class, "originBodyTemperature", false, "originBodyTemperature");
    }


    public TemperatureDao(DaoConfig config) {
        super(config);
    }
    
    public TemperatureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the SQL reads "CREATE TABLE IF NOT EXISTS ...", so repeated calls
        // do not fail on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL columns match the fields that bindValues binds unconditionally, while the REAL
        // temperature columns may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"Temperature_test\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"mac\" TEXT NOT NULL ," + // 1: Mac
                "\"date\" TEXT NOT NULL ," + // 2: date
                "\"time\" INTEGER NOT NULL ," + // 3: time
                "\"bodyTemperature\" REAL," + // 4: bodyTemperature
                "\"surfaceTemperature\" REAL," + // 5: surfaceTemperature
                "\"ambientTemperature\" REAL," + // 6: ambientTemperature
                "\"measureMode\" INTEGER NOT NULL ," + // 7: measureMode

                "\"originBodyTemperature\" REAL);"); // 8: originBodyTemperature
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Temperature_test\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Temperature entity) {
        // Null fields are skipped rather than bound, so clearing first leaves each skipped
        // parameter NULL instead of a value from an earlier use of this statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so AUTOINCREMENT assigns the id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without null checks, matching the NOT NULL mac and date columns.
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getDate());
        // The Date becomes epoch milliseconds, and readEntity rebuilds it from the same long.
        stmt.bindLong(4, entity.getTime().getTime());
 
        Double bodyTemperature = entity.getBodyTemperature();
        if (bodyTemperature != null) {
            stmt.bindDouble(5, bodyTemperature);
        }
 
        Double surfaceTemperature = entity.getSurfaceTemperature();
        if (surfaceTemperature != null) {
            stmt.bindDouble(6, surfaceTemperature);
        }
 
        Double ambientTemperature = entity.getAmbientTemperature();
        if (ambientTemperature != null) {
            stmt.bindDouble(7, ambientTemperature);
        }
        // The int is widened to long for the INTEGER column.
        stmt.bindLong(8, entity.getMeasureMode());
        
        Double originBodyTemperature = entity.getOriginBodyTemperature();
        if (originBodyTemperature != null) {
            stmt.bindDouble(9, originBodyTemperature);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Temperature entity) {
        // Does the same binding as the DatabaseStatement overload, but for a raw Android
        // SQLiteStatement, so both overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMac());
        stmt.bindString(3, entity.getDate());
        stmt.bindLong(4, entity.getTime().getTime());
 
        Double bodyTemperature = entity.getBodyTemperature();
        if (bodyTemperature != null) {
            stmt.bindDouble(5, bodyTemperature);
        }
 
        Double surfaceTemperature = entity.getSurfaceTemperature();
        if (surfaceTemperature != null) {
            stmt.bindDouble(6, surfaceTemperature);
        }
 
        Double ambientTemperature = entity.getAmbientTemperature();
        if (ambientTemperature != null) {
            stmt.bindDouble(7, ambientTemperature);
        }
        stmt.bindLong(8, entity.getMeasureMode());

        Double originBodyTemperature = entity.getOriginBodyTemperature();
        if (originBodyTemperature != null) {
            stmt.bindDouble(9, originBodyTemperature);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's slice of the row, and SQL NULL yields a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Temperature readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a row: with offset 3, id
        // comes from column 3 and originBodyTemperature from column 11.
        Temperature entity = new Temperature( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // Mac
            cursor.getString(offset + 2), // date
            new Date(cursor.getLong(offset + 3)), // time
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // bodyTemperature
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // surfaceTemperature
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // ambientTemperature
            cursor.getInt(offset + 7), // measureMode
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8) // originBodyTemperature
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Temperature entity, int offset) {
        // Refills an existing instance instead of allocating a new one, using the same column
        // mapping as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.getString(offset + 1));
        entity.setDate(cursor.getString(offset + 2));
        entity.setTime(new Date(cursor.getLong(offset + 3)));
        entity.setBodyTemperature(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setSurfaceTemperature(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setAmbientTemperature(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setMeasureMode(cursor.getInt(offset + 7));
        entity.setOriginBodyTemperature(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Temperature entity, long rowId) {
        // Stores the row id SQLite returned on insert, so later updates and deletes of this entity
        // target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Temperature entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Temperature entity) {
        // Requires a non-null entity, and a null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update existing rows of this table.
        return true;
    }
    
}
