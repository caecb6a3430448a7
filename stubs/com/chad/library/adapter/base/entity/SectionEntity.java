/*
 * Stand-in for BaseRecyclerViewAdapterHelper's SectionEntity (no registry serves the library): an
 * item of a sectioned list, either a header with its title or a row carrying its content t.
 */
package com.chad.library.adapter.base.entity;

public abstract class SectionEntity<T> {
    public boolean isHeader;
    public T t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(T t) {
        this.isHeader = false;
        this.t = t;
    }
}
