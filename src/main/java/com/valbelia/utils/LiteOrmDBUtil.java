/*
 * Holds one shared, static LiteOrm cascade instance. createDb opens it, and every other helper
 * forwards to it, so createDb must run first or the helpers hit a NullPointerException on the null
 * field. The query, count, delete and update helpers build LiteOrm QueryBuilder or WhereBuilder
 * conditions, either from a column name compared with "=?" or from a whole where clause with ?
 * placeholders. All updates use the Replace conflict algorithm.
 */
package com.valbelia.utils;

import android.content.Context;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.io.File;
import java.util.List;

/**********************************************************
* @功能介绍：数据库管理类
***********************************************************/
public class LiteOrmDBUtil {

    /**
     * Passed to setDebugged on each createDb call; it stays false here, so LiteOrm debug logging
     * is off.
     */
    private static boolean isLiteOrmDebug=false;
    /**
     * Null until createDb runs; public, so callers can also reach it directly besides getLiteOrm.
     */
    public static  LiteOrm liteOrm;


    public static void createDb(Context context, String dbName) {
        // 单例模式创建Lite-ORM对象
        if (liteOrm == null) {

            // Only the first createDb builds an instance; later calls with another name keep the
            // existing database and only reapply the debug flag.
            liteOrm = LiteOrm.newCascadeInstance(context, dbName);

        }
        //调试模式  输出数据库log日志
        liteOrm.setDebugged(isLiteOrmDebug);
    }

    /**
     * 按照用户创建对应数据库
     */
    public static void createDb(Context context, Object userObject) {
        // 单例模式创建Lite-ORM对象
        String dbName=context.getExternalCacheDir().getAbsolutePath()+userObject.toString()+".db";
        // The path joins the external cache directory's absolute path, the user object's
        // toString() and ".db" exactly as they are, and it is ignored once an instance exists.
        if (liteOrm == null) {

            liteOrm = LiteOrm.newCascadeInstance(context, dbName);

        }
        //调试模式  输出数据库log日志
        liteOrm.setDebugged(isLiteOrmDebug);
    }


    /**
     * 获取对应的数据库操作对象
     */
    public static LiteOrm getLiteOrm() {

        return liteOrm;

    }

    /**
     * 插入数据库
     */
    public static <T> void insert(T o) {
        //存入数据
        liteOrm.save(o);

    }

    /**
     * 批量插入数据库
     */
    public static <T> void insertAll(List<T> o) {

        //存入数据
        liteOrm.save(o);

    }

    /**
     * 单条插入数据，冲突时中止
     */
    public static <T> void singleInsert(T o) {
        //存入数据
        liteOrm.insert(o, ConflictAlgorithm.Abort);

    }

    /**
     * 批量插入数据，冲突时中止
     */
    public static <T> void singleInsertAll(List<T> o) {
        //存入数据
        liteOrm.insert(o, ConflictAlgorithm.Abort);

    }

    /**
     * 按id查询数据
     */
    public <T> T getQureyById(long id, Class<T> cls) {


        // Unlike most helpers these are instance methods, though they only use the static liteOrm.
        return liteOrm.queryById(id, cls);

    }

    /**
     * 按id查询数据
     */
    public <T> T getQureyById(String id, Class<T> cls) {


        return liteOrm.queryById(id, cls);

    }


    /**
     * 查出数据库表格长度,可以用于判断是否查出有数据
     */
    public static <T> long getQueryCount(Class<T> cls) {

        return liteOrm.queryCount(cls);
    }

    /**
     * 按照对应条件，查出数据库表格长度,可以用于判断是否查出有数据
     */
    public static <T> long getQueryCount(Class<T> cls, String whereCase,Object value) {

        // Appends "=?" to the column name. Java picks this fixed-arity overload over the varargs
        // one whenever exactly one value is passed, so a single value always means column = value.
        return liteOrm.queryCount(
                new QueryBuilder<T>(cls)
                        .where(whereCase + "=?", value));    }

    /**
     * 按照对应条件，查出数据库表格长度,可以用于判断是否查出有数据
     */
    public static <T> long getQueryCount(Class<T> cls, String sqlPhase,Object... whereValue) {

        // The clause is passed whole; its ? placeholders are bound to whereValue in order.
        return liteOrm.queryCount(
                new QueryBuilder<T>(cls)
                        .where(sqlPhase, whereValue));
    }

    /**
     * 获取数据库中的全部数据
     */
    public static <T> List<T> getQueryAll(Class<T> cls) {
        return liteOrm.query(cls);
    }

    /**
     * 获取数据库中符合要求的数据
     */
    public static <T> List<T> getQueryByWhere(Class<T> cls, String fieldName, Object value) {
        // The string goes in unchanged as the where clause, so it must carry its own ?
        // placeholder; no "=?" is appended here.
        return liteOrm.query(new QueryBuilder<T>(cls).where(fieldName, value));
    }

    /**
     *
     * @param sqlPhase     SQL where子句
     * @param whereValue   对应 where 子句的值
     */
    public static <T> List<T> getQueryByWhere(Class<T> cls, String sqlPhase,Object... whereValue) {
        return liteOrm.query(new QueryBuilder<T>(cls).where(sqlPhase, whereValue));
    }
    /**
     * 获取数据库中结果的限定长度的列表
     */
    public static <T> List<T> getQueryByWhereLength(Class<T> cls, int start, int length, String fieldName, Object value) {
        // Equality match, then limit(start, length) skips start rows and returns at most length
        // rows.
        return liteOrm.query(new QueryBuilder<T>(cls).where(fieldName + "=?", value).limit(start, length));
    }

    public static <T> List<T> getQueryByWhereLength(Class<T> cls, int start, int length, String sqlPhase,Object... whereValue) {
        return liteOrm.query(new QueryBuilder<T>(cls).where(sqlPhase, whereValue).limit(start, length));
    }

    /**
     * 删除数据库中的符合要求的数据
     */
    public static <T> void deleteWhere(Class<T> cls, String fieldName, Object value) {
        // Equality delete; as with the count helpers, a single value selects this overload.
        liteOrm.delete(WhereBuilder.create(cls).where(fieldName + "=?", value));
    }
    public static <T> void deleteWhere(Class<T> cls, String whereCase,Object... whereValue) {
        liteOrm.delete(WhereBuilder.create(cls).where(whereCase, whereValue));

    }

    public static <T> void deleteLength(Class<T> cls, int start, int length, String fieldName) {
        liteOrm.delete(cls, start, length, fieldName);
    }

    /**
     * 删除出对应表格中的所有数据
     */
    public static <T> void delete(Class<T> cls) {
        liteOrm.delete(cls);
    }
    public static <T> void deleteAll(Class<T> cls) {
        liteOrm.deleteAll(cls);
    }
    public static <T> void delete(List<T> mlist) {

        liteOrm.delete(mlist);
    }


    /**
     * 用新的传入参数代替原数据
     */
    public static <T> void update(T newSma) {

        // With SQLite's REPLACE resolution, a row that conflicts on a unique constraint is removed
        // so that the update can proceed.
        liteOrm.update(newSma,ConflictAlgorithm.Replace);
    }

    public static <T> void updateALL(List<T> mlist) {


        liteOrm.update(mlist,ConflictAlgorithm.Replace);

    }
    public static <T> void update(T newSma,ColumnsValue mColumnsValue) {

        // mColumnsValue restricts the update to the listed columns.
        liteOrm.update(newSma, mColumnsValue,ConflictAlgorithm.Replace);
    }

    public static <T> void updateALL(List<T> mlist,ColumnsValue mColumnsValue) {


        liteOrm.update(mlist,mColumnsValue,ConflictAlgorithm.Replace);

    }

    public static <T> void updateWhere(ColumnsValue mColumnsValue,Class<T> cls, String whereCase, Object whereValue) {
        // Appends "=?", so whereCase names a single column; a lone whereValue always resolves to
        // this overload rather than the varargs one.
        liteOrm.update(WhereBuilder.create(cls).where(whereCase + "=?", whereValue), mColumnsValue,ConflictAlgorithm.Replace);
    }

    public static <T> void updateWhere(ColumnsValue mColumnsValue,Class<T> cls, String sqlPhase,Object... whereValue) {
        liteOrm.update(WhereBuilder.create(cls).where(sqlPhase, whereValue), mColumnsValue,ConflictAlgorithm.Replace);
    }

    public static <T> void dropTable(Class<T> cls) {
        liteOrm.dropTable(cls);
    }

    public static void dropTable(String sqlTableName) {
        liteOrm.dropTable(sqlTableName);
    }

    public static void deleteDatabase() {
        liteOrm.deleteDatabase();
    }


    public static void deleteDatabase(File filePath) {
        liteOrm.deleteDatabase(filePath);
    }

}
