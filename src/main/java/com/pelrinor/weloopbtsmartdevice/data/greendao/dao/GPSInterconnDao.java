/*
 * Maps GPSInterconn location records to the GPSINTERCONN SQLite table for greenDAO's AbstractDao.
 * Unlike the all-text DAOs, this one converts types. The int transactionId is bound as a long, and
 * the two Date fields are stored as INTEGER milliseconds from getTime() and rebuilt with new
 * Date(long) when read. The nullable Double coordinates are bound only when present.
 * TRANSACTION_ID, both times and MAC are NOT NULL, so bindValues binds them without null checks,
 * and readEntity reads them without isNull tests. The column order in createTable is shared by the
 * Properties ordinals, the bind indexes and the cursor offsets.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GPSINTERCONN".
*/
public class GPSInterconnDao extends AbstractDao<GPSInterconn, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "GPSINTERCONN";

    /**
     * Properties of entity GPSInterconn.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared as primitive int, so the field always has a value. A NULL column would read
         * back as 0.
         */
        public final static Property TransactionId = new Property(1, int.class, "transactionId", false, "TRANSACTION_ID");
        /**
         * Property type is Date, but the column is INTEGER. Queries against it compare millisecond
         * values.
         */
        public final static Property SportStartTime = new Property(2, Date.class, "sportStartTime", false, "SPORT_START_TIME");
        public final static Property LocationTime = new Property(3, Date.class, "locationTime", false, "LOCATION_TIME");
        /**
         * Double (boxed) rather than double, which allows a missing coordinate stored as NULL.
         */
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Mac = new Property(6, String.class, "mac", false, "MAC");
    }


    public GPSInterconnDao(DaoConfig config) {
        super(config);
    }
    
    public GPSInterconnDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Selects between CREATE TABLE and CREATE TABLE IF NOT EXISTS for GPSINTERCONN.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The REAL columns LATITUDE and LONGITUDE are the only nullable data columns. The others
        // are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GPSINTERCONN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER NOT NULL ," + // 1: transactionId
                "\"SPORT_START_TIME\" INTEGER NOT NULL ," + // 2: sportStartTime
                "\"LOCATION_TIME\" INTEGER NOT NULL ," + // 3: locationTime
                "\"LATITUDE\" REAL," + // 4: latitude
                "\"LONGITUDE\" REAL," + // 5: longitude
                "\"MAC\" TEXT NOT NULL );"); // 6: mac
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GPSINTERCONN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GPSInterconn entity) {
        // Resetting all parameters lets skipped null coordinates and a null id become NULL,
        // instead of values bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The int widens to long for bindLong. For example, transactionId 7 is stored as INTEGER
        // 7.
        stmt.bindLong(2, entity.getTransactionId());
        // Stores the Date as its millisecond count, so a Date built from 1000 ms becomes 1000 in
        // SPORT_START_TIME. Both Date fields must be non-null, because getTime() is called on them
        // directly.
        stmt.bindLong(3, entity.getSportStartTime().getTime());
        stmt.bindLong(4, entity.getLocationTime().getTime());
 
        // Coordinates are the only optional data fields. When null, their parameters stay NULL
        // after clearBindings.
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(5, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
        // MAC is bound without a check, so the entity's mac must be non-null to satisfy the NOT
        // NULL column.
        stmt.bindString(7, entity.getMac());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GPSInterconn entity) {
        // Same conversions and indexes as the DatabaseStatement overload, for Android's
        // SQLiteStatement. Keep the two in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransactionId());
        stmt.bindLong(3, entity.getSportStartTime().getTime());
        stmt.bindLong(4, entity.getLocationTime().getTime());
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(5, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
        stmt.bindString(7, entity.getMac());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Key position is offset + 0, the first of this entity's seven columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GPSInterconn readEntity(Cursor cursor, int offset) {
        // new Date(long) reverses the getTime() conversion made when binding: a stored 1000
        // becomes a Date at 1000 ms. Only id, latitude and longitude are tested for NULL, matching
        // the nullable columns.
        GPSInterconn entity = new GPSInterconn( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // transactionId
            new Date(cursor.getLong(offset + 2)), // sportStartTime
            new Date(cursor.getLong(offset + 3)), // locationTime
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // longitude
            cursor.getString(offset + 6) // mac
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GPSInterconn entity, int offset) {
        // Refills an existing GPSInterconn from the same seven positions, with the same
        // long-to-Date conversion.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.getInt(offset + 1));
        entity.setSportStartTime(new Date(cursor.getLong(offset + 2)));
        entity.setLocationTime(new Date(cursor.getLong(offset + 3)));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setMac(cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GPSInterconn entity, long rowId) {
        // Assigns the generated row id, so the object now identifies its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GPSInterconn entity) {
        // A null entity results in a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GPSInterconn entity) {
        // Requires a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
