/*
 * Stand-in for LiteOrm's QueryBuilder (com.litesuits.orm, not served by any registry): the rows of
 * one class that match an SQL where clause (its "?" take the given values), optionally only
 * "length" rows from row "start" on.
 */
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {
    private final Class<T> queryClass;
    private String where;
    private Object[] whereArgs;
    private String limit;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> where(String where, Object... whereArgs) {
        this.where = where;
        this.whereArgs = whereArgs;
        return this;
    }

    public QueryBuilder<T> limit(int start, int length) {
        this.limit = start + "," + length;
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public String getWhere() {
        return where;
    }

    public Object[] getWhereArgs() {
        return whereArgs;
    }

    /** The LIMIT clause ("start,length"), or null for all rows. */
    public String getLimit() {
        return limit;
    }
}
