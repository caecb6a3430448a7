/*
 * Stand-in for LiteOrm (com.litesuits.orm), an object store that no registry serves: it keeps the
 * objects of each class in a table of an android.database.sqlite database, one column a field.
 * Only the members that com.valbelia.utils.LiteOrmDBUtil calls are here.
 *
 * - The table of a class is named after the class (dots as "_") and is created on first use.
 * - A field is stored when it is not static or transient and is a primitive, its box, String,
 *   byte[] or Date (as milliseconds); other fields are left out.
 * - A field named "id" is the key: a number is given by the database when it is 0 or null on
 *   insert (and written back to the object), a String is kept as it is. Updating or deleting an
 *   object needs that field.
 * - Objects are read back with the class's no-argument constructor. Related objects are not
 *   stored with their owner.
 */
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LiteOrm {
    private static final String TAG = "LiteOrm";
    private static final String KEY = "id";

    private final Context context;
    private final String dbName;
    private final Set<String> createdTables = new HashSet<>();
    private SQLiteDatabase db;
    private boolean debugged;

    private LiteOrm(Context context, String dbName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dbName = dbName;
    }

    /**
     * Opens (or creates) the database dbName: a file name in the app's database folder or an
     * absolute path.
     */
    public static LiteOrm newCascadeInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    /** Logs each statement when true. */
    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    // ---------------------------------------------------------------- writing

    /** Inserts the object, or replaces the row with its key. Returns the row id, -1 on failure. */
    public <T> long save(T entity) {
        return insert(entity, ConflictAlgorithm.Replace);
    }

    public <T> int save(Collection<T> collection) {
        return insert(collection, ConflictAlgorithm.Replace);
    }

    public <T> long insert(T entity, ConflictAlgorithm conflictAlgorithm) {
        Class<?> claxx = entity.getClass();
        String table = tableOf(claxx);
        Map<String, Field> fields = fieldsOf(claxx);
        ContentValues values = toValues(entity, fields, null);
        Field key = fields.get(KEY);
        boolean autoKey = key != null && isNumber(key.getType()) && isZero(values.get(KEY));
        if (autoKey) {
            values.remove(KEY);
        }
        log("insert into " + table + " " + values);
        long rowId = db().insertWithOnConflict(table, null, values, conflictAlgorithm.getAlgorithm());
        if (autoKey && rowId != -1) {
            setNumber(entity, key, rowId);
        }
        return rowId;
    }

    /** Returns the number of objects stored. */
    public <T> int insert(Collection<T> collection, ConflictAlgorithm conflictAlgorithm) {
        int count = 0;
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (T entity : collection) {
                if (insert(entity, conflictAlgorithm) != -1) {
                    count++;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /** Rewrites the row with the object's key. Returns the number of rows changed. */
    public <T> int update(T entity, ConflictAlgorithm conflictAlgorithm) {
        return update(entity, null, conflictAlgorithm);
    }

    /** Rewrites only the given columns of the row with the object's key. */
    public <T> int update(T entity, ColumnsValue columnsValue, ConflictAlgorithm conflictAlgorithm) {
        Class<?> claxx = entity.getClass();
        String table = tableOf(claxx);
        Map<String, Field> fields = fieldsOf(claxx);
        Object id = keyOf(entity, fields);
        ContentValues values = toValues(entity, fields, columnsValue);
        values.remove(KEY);
        log("update " + table + " " + values + " where id=" + id);
        return db().updateWithOnConflict(table, values, KEY + "=?", new String[]{String.valueOf(id)},
                conflictAlgorithm.getAlgorithm());
    }

    public <T> int update(Collection<T> collection, ConflictAlgorithm conflictAlgorithm) {
        return update(collection, null, conflictAlgorithm);
    }

    public <T> int update(Collection<T> collection, ColumnsValue columnsValue, ConflictAlgorithm conflictAlgorithm) {
        int count = 0;
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (T entity : collection) {
                count += update(entity, columnsValue, conflictAlgorithm);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /** Sets the given columns to the given values in every row that matches. */
    public int update(WhereBuilder where, ColumnsValue columnsValue, ConflictAlgorithm conflictAlgorithm) {
        Class<?> claxx = where.getTableClass();
        String table = tableOf(claxx);
        Map<String, Field> fields = fieldsOf(claxx);
        ContentValues values = new ContentValues();
        String[] columns = columnsValue.getColumns();
        for (int i = 0; i < columns.length; i++) {
            put(values, columns[i], fields.get(columns[i]).getType(), columnsValue.getValues()[i]);
        }
        log("update " + table + " " + values + " where " + where.getWhere());
        return db().updateWithOnConflict(table, values, where.getWhere(), toArgs(where.getWhereArgs()),
                conflictAlgorithm.getAlgorithm());
    }

    // ---------------------------------------------------------------- reading

    public <T> T queryById(long id, Class<T> claxx) {
        return queryById(String.valueOf(id), claxx);
    }

    public <T> T queryById(String id, Class<T> claxx) {
        ArrayList<T> list = query(new QueryBuilder<>(claxx).where(KEY + "=?", id));
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> long queryCount(Class<T> claxx) {
        return queryCount(new QueryBuilder<>(claxx));
    }

    public long queryCount(QueryBuilder<?> builder) {
        String table = tableOf(builder.getQueryClass());
        String sql = "SELECT COUNT(*) FROM \"" + table + "\""
                + (builder.getWhere() != null ? " WHERE " + builder.getWhere() : "");
        log(sql);
        Cursor cursor = db().rawQuery(sql, toArgs(builder.getWhereArgs()));
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> claxx = builder.getQueryClass();
        String table = tableOf(claxx);
        Map<String, Field> fields = fieldsOf(claxx);
        log("query " + table + " where " + builder.getWhere() + " limit " + builder.getLimit());
        Cursor cursor = db().query(table, null, builder.getWhere(), toArgs(builder.getWhereArgs()),
                null, null, null, builder.getLimit());
        ArrayList<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor, claxx, fields));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- deleting

    public int delete(WhereBuilder where) {
        String table = tableOf(where.getTableClass());
        log("delete from " + table + " where " + where.getWhere());
        return db().delete(table, where.getWhere(), toArgs(where.getWhereArgs()));
    }

    /** Deletes length rows from row start on, the rows ordered by orderColumn. */
    public <T> int delete(Class<T> claxx, long start, long length, String orderColumn) {
        String table = tableOf(claxx);
        String where = "rowid IN (SELECT rowid FROM \"" + table + "\" ORDER BY \"" + orderColumn
                + "\" LIMIT ? OFFSET ?)";
        log("delete from " + table + " where " + where);
        return db().delete(table, where, new String[]{String.valueOf(length), String.valueOf(start)});
    }

    /** Deletes every row of the class's table. */
    public <T> int delete(Class<T> claxx) {
        String table = tableOf(claxx);
        log("delete from " + table);
        return db().delete(table, null, null);
    }

    public <T> int deleteAll(Class<T> claxx) {
        return delete(claxx);
    }

    /** Deletes the rows with the objects' keys. */
    public <T> int delete(Collection<T> collection) {
        int count = 0;
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            for (T entity : collection) {
                Class<?> claxx = entity.getClass();
                String table = tableOf(claxx);
                Object id = keyOf(entity, fieldsOf(claxx));
                log("delete from " + table + " where id=" + id);
                count += database.delete(table, KEY + "=?", new String[]{String.valueOf(id)});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    public boolean dropTable(Class<?> claxx) {
        return dropTable(tableName(claxx));
    }

    public boolean dropTable(String tableName) {
        log("drop table " + tableName);
        db().execSQL("DROP TABLE IF EXISTS \"" + tableName + "\"");
        createdTables.remove(tableName);
        return true;
    }

    /** Closes and deletes this database; the next call opens a new, empty one. */
    public boolean deleteDatabase() {
        close();
        File file = dbFile();
        return file != null ? SQLiteDatabase.deleteDatabase(file) : context.deleteDatabase(dbName);
    }

    public boolean deleteDatabase(File file) {
        File own = dbFile();
        if (own == null) {
            own = context.getDatabasePath(dbName);
        }
        if (own.getAbsolutePath().equals(file.getAbsolutePath())) {
            close();
        }
        return SQLiteDatabase.deleteDatabase(file);
    }

    // ---------------------------------------------------------------- helpers

    private synchronized SQLiteDatabase db() {
        if (db == null || !db.isOpen()) {
            File file = dbFile();
            if (file != null) {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
            } else {
                db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            }
            createdTables.clear();
        }
        return db;
    }

    private synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
        createdTables.clear();
    }

    /** The database file when dbName is an absolute path, else null. */
    private File dbFile() {
        File file = new File(dbName);
        return file.isAbsolute() ? file : null;
    }

    private void log(String message) {
        if (debugged) {
            Log.d(TAG, message);
        }
    }

    private static String tableName(Class<?> claxx) {
        return claxx.getName().replace('.', '_');
    }

    /** The table of the class, created with one column a stored field when it is missing. */
    private String tableOf(Class<?> claxx) {
        String table = tableName(claxx);
        SQLiteDatabase database = db();
        synchronized (createdTables) {
            if (!createdTables.contains(table)) {
                // An existing table is left as it is, so a field added to the class later gets no
                // column, whereas LiteOrm itself adds such missing columns to the table.
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
                boolean first = true;
                for (Field field : fieldsOf(claxx).values()) {
                    if (!first) {
                        sql.append(',');
                    }
                    first = false;
                    sql.append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
                    if (KEY.equals(field.getName())) {
                        sql.append(isNumber(field.getType()) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                    }
                }
                sql.append(')');
                log(sql.toString());
                database.execSQL(sql.toString());
                createdTables.add(table);
            }
        }
        return table;
    }

    /** The stored fields of the class and its superclasses, by name. */
    private static Map<String, Field> fieldsOf(Class<?> claxx) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // LiteOrm's @Column, @PrimaryKey and @Ignore annotations change nothing here: only
                // the modifiers, the type and the name "id" decide how a field is stored.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null || fields.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (isNumber(type) || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static boolean isNumber(Class<?> type) {
        return type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class;
    }

    private static boolean isZero(Object value) {
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0);
    }

    private static Object keyOf(Object entity, Map<String, Field> fields) {
        Field key = fields.get(KEY);
        if (key == null) {
            throw new IllegalArgumentException(entity.getClass().getName() + " has no field \"" + KEY + "\"");
        }
        try {
            return key.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values of the stored fields, or of the columns that columnsValue names. */
    private static ContentValues toValues(Object entity, Map<String, Field> fields, ColumnsValue columnsValue) {
        ContentValues values = new ContentValues();
        try {
            if (columnsValue == null) {
                for (Field field : fields.values()) {
                    put(values, field.getName(), field.getType(), field.get(entity));
                }
            } else {
                String[] columns = columnsValue.getColumns();
                Object[] given = columnsValue.getValues();
                for (int i = 0; i < columns.length; i++) {
                    Field field = fields.get(columns[i]);
                    put(values, columns[i], field.getType(), given != null ? given[i] : field.get(entity));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void put(ContentValues values, String column, Class<?> type, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, String.valueOf(value));
        }
    }

    private static String[] toArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                strings[i] = (Boolean) arg ? "1" : "0";
            } else if (arg instanceof Date) {
                strings[i] = String.valueOf(((Date) arg).getTime());
            } else {
                strings[i] = String.valueOf(arg);
            }
        }
        return strings;
    }

    private static void setNumber(Object entity, Field field, long value) {
        try {
            Class<?> type = field.getType();
            if (type == long.class || type == Long.class) {
                field.set(entity, value);
            } else if (type == int.class || type == Integer.class) {
                field.set(entity, (int) value);
            } else if (type == short.class || type == Short.class) {
                field.set(entity, (short) value);
            } else {
                field.set(entity, (byte) value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T fromCursor(Cursor cursor, Class<T> claxx, Map<String, Field> fields) {
        try {
            Constructor<T> constructor = claxx.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : fields.values()) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                field.set(entity, read(cursor, index, field.getType()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }
}
