/*
 * Stand-in for LiteOrm's ColumnsValue (com.litesuits.orm, not served by any registry): the columns an
 * update writes, with their new values, or, when no values are given, the values the updated
 * object holds.
 */
package com.litesuits.orm.db.model;

public class ColumnsValue {
    private final String[] columns;
    private final Object[] values;

    public ColumnsValue(String[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public String[] getColumns() {
        return columns;
    }

    /** The new values in the order of the columns, or null to take them from the object. */
    public Object[] getValues() {
        return values;
    }
}
