package com.pelrinor.weloopbtsmartdevice.trajectory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelrinor.weloopbtsmartdevice.util.SqliteControl;

/**
 * Wraps one SQLiteDatabase taken from the SqliteControl instance. open() must be called first;
 * until then dbHelper and db are null and every other method fails.
 */
public class DBTool {
	/**
	 * 上下文对象
	 */
	private Context mCtx = null;

	/**
	 * 数据库帮助类对象
	 */
	private SqliteControl dbHelper = null;

	/**
	 * 数据库对象
	 */
	private SQLiteDatabase db = null;

	/**
	 * 构造方法
	 *
	 * @param mCtx
	 */
	public DBTool(Context mCtx) {
		this.mCtx = mCtx;
	}

	/**
	 * 打开数据库，通过数据库帮助类SqliteControl获得SQLiteDatabase的实例
	 *
	 * @return DBTool
	 * @throws SQLException
	 */
	public DBTool open() throws SQLException {
		dbHelper = SqliteControl.getInstence(mCtx);
		db = dbHelper.getWritableDatabase(); // 实例化数据库
		return this;
	}

	/**
	 * 查询所有数据
	 *
	 * @param tableName 表名
	 * @param columns   查询字段
	 * @param where     查询条件
	 * @param groupby   分组
	 * @param orderBy   排序
	 * @return Cursor
	 */
	public Cursor getAll(String tableName, String[] columns, String where, String groupby, String orderBy) {
		// Reopens the database if close() was called earlier. This query is not wrapped in
		// synchronized (dbHelper).
		if (!db.isOpen()) { // 如果数据库关闭，打开数据库
			db = dbHelper.getWritableDatabase();
		}

		return db.query(tableName, columns, where, null, groupby, null, orderBy);
	}

	public Cursor getAll(String sql) {
		if (!db.isOpen()) { // 如果数据库关闭，打开数据库
			db = dbHelper.getWritableDatabase();
		}
		// Locks on the helper object, so every DBTool built on the same helper shares this lock.
		synchronized (dbHelper) {
			return db.rawQuery(sql, null);
		}

	}

	/**
	 * 根据ID查询数据
	 *
	 * @param id
	 * @param tableName 表名
	 * @param where     查询条件
	 * @param columns   查询字段
	 * @param orderBy   未使用
	 * @param groupby   分组
	 * @param order     排序
	 * @return Cursor
	 */
	public Cursor get(long id, String tableName, String where, String[] columns, String orderBy, String groupby, String order) {
		if (!db.isOpen()) { // 如果数据库关闭，打开数据库
			db = dbHelper.getWritableDatabase();
		}
		synchronized (dbHelper) {
			// where must be a column name; the filter is built as "column=id". For example, where
			// "_id" with id 5 gives "_id=5".
			Cursor cr = db.query(tableName, columns,
					where + "=" + id, null, groupby, null, order);
			// The cursor is moved to the first row before returning, so callers can read columns
			// directly. They still need to check the cursor is not empty.
			if (cr != null)
				cr.moveToFirst();
			return cr;
		}
	}

	/**
	 * 根据查询语句取出对象
	 *
	 * @param sql
	 * @return
	 */
	public Cursor get(String sql) {
		if (!db.isOpen()) { // 如果数据库关闭，打开数据库
			db = dbHelper.getWritableDatabase();
		}
		synchronized (dbHelper) {
			// sql is run as-is, with no bound arguments.
			Cursor cr = db.rawQuery(sql, null);
			if (cr != null) {
				cr.moveToFirst();
			}
			return cr;
		}
	}

	/**
	 * 更新数据
	 *
	 * @param id
	 * @param tableName 表名
	 * @param where     查询条件
	 * @return 是否有数据被更新
	 */
	public boolean update(long id, String tableName, String where, ContentValues values) {
		synchronized (dbHelper) {
			if (!db.isOpen()) { // 如果数据库关闭，打开数据库
				db = dbHelper.getWritableDatabase();
			}

			boolean returnBool = false;
			// If an exception is thrown, setTransactionSuccessful is skipped and endTransaction
			// rolls back. The method then returns false.
			db.beginTransaction();
			try {
				int rawsAffected = db.update(tableName, values, where + "="
						+ id, null);
				returnBool = rawsAffected > 0;
				db.setTransactionSuccessful();
			} catch (SQLException e) {
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}

			return returnBool;
		}
	}

	public boolean update(String tableName, ContentValues values) {
		synchronized (dbHelper) {
			if (!db.isOpen()) { // 如果数据库关闭，打开数据库
				db = dbHelper.getWritableDatabase();
			}

			boolean returnBool = false;
			db.beginTransaction();
			try {
				// A null where clause updates every row in the table.
				int rawsAffected = db.update(tableName, values, null,
						null);
				returnBool = rawsAffected > 0;
				db.setTransactionSuccessful();
			} catch (SQLException e) {
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}

			return returnBool;
		}
	}

	/**
	 * 插入数据
	 *
	 * @param tableName(表名)
	 * @param values     列名和值
	 * @return long
	 */
	public long insert(String tableName, ContentValues values) {
		synchronized (dbHelper) {
			if (!db.isOpen()) { // 如果数据库关闭，打开数据库
				db = dbHelper.getWritableDatabase();
			}

			// Stays -1 if the insert fails or throws. db.insert itself also returns -1 on failure.
			long rowId = -1;
			db.beginTransaction();
			try {
				rowId = db.insert(tableName, null, values);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			return rowId;
		}
	}

	/**
	 * 根据ID删除数据
	 *
	 * @param id
	 * @param tableName
	 * @param where
	 * @return
	 */
	public boolean delete(long id, String tableName, String where) {
		synchronized (dbHelper) {
			if (!db.isOpen()) { // 如果数据库关闭，打开数据库
				db = dbHelper.getWritableDatabase();
			}

			boolean returnBool = false;
			db.beginTransaction();
			try {
				// Deletes rows where the column named by where equals id. Returns false when no
				// row matched or an error occurred.
				int rowsAffected = db.delete(tableName, where + "=" + id, null);
				returnBool = rowsAffected > 0;
				db.setTransactionSuccessful();
			} catch (SQLException e) {

			} catch (Exception e) {

			} finally {
				db.endTransaction();
			}

			return returnBool;
		}
	}

	/**
	 * 删除表中所有数据
	 *
	 * @param tableName
	 * @return
	 */
	public boolean delete(String tableName) {
		synchronized (dbHelper) {
			if (!db.isOpen()) { // 如果数据库关闭，打开数据库
				db = dbHelper.getWritableDatabase();
			}

			boolean returnBool = false;
			db.beginTransaction();
			try {
				// A null where clause deletes every row in the table.
				int rowsAffected = db.delete(tableName, null, null);
				returnBool = rowsAffected > 0;
				db.setTransactionSuccessful();
			} catch (SQLException e) {

			} catch (Exception e) {

			} finally {
				db.endTransaction();
			}

			return returnBool;
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// Closes the database handle taken from the helper. Later calls on this object reopen it
		// through the isOpen checks.
		if (db != null) {
			if (db.isOpen()) // 如果数据库打开，关闭数据库
			{
				db.close();
			}
		}
	}

}
