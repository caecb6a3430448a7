/*
 * Stand-in for BaseRecyclerViewAdapterHelper's SectionMultiEntity (no registry serves the library):
 * a section item (header or row) whose subclass names its item type.
 */
package com.chad.library.adapter.base.entity;

public abstract class SectionMultiEntity<T> extends SectionEntity<T> implements MultiItemEntity {

    public SectionMultiEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionMultiEntity(T t) {
        super(t);
    }
}
