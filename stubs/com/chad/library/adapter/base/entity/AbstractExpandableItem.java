/*
 * Stand-in for BaseRecyclerViewAdapterHelper's AbstractExpandableItem (no registry serves the
 * library): a group item holding its sub items and whether it is expanded.
 */
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's class, which implements IExpandable, this stub implements no interface.
 */
public abstract class AbstractExpandableItem<T> {
    private boolean mExpanded = false;
    private List<T> mSubItems;

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /** Null until the first sub item is added. */
    public List<T> getSubItems() {
        return mSubItems;
    }

    public void addSubItem(T subItem) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(subItem);
    }

    /** Nesting level of the item, named by its subclass. */
    public abstract int getLevel();
}
