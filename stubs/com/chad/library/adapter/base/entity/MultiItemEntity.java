/*
 * Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity (no registry serves the library): an
 * item that tells a multi-type adapter which of its layouts to use.
 */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
