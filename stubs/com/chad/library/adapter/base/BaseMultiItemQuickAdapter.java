/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseMultiItemQuickAdapter (no registry serves the
 * library): rows take the layout registered for their item's type, and a group item
 * (AbstractExpandableItem) can be expanded into its sub items and collapsed again.
 */
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int index) {
        return mData.get(index).getItemType();
    }

    @Override
    protected int getLayoutId(int viewType) {
        // A type never given to addItemType gives 0 here, the SparseIntArray default, while the
        // library gives its TYPE_NOT_FOUND value.
        return layouts.get(viewType);
    }

    /** Inserts the group's sub items after it. The position is the adapter position (headers counted). */
    @SuppressWarnings("unchecked")
    public void expand(int position) {
        int index = position - getHeaderLayoutCount();
        AbstractExpandableItem<?> group = groupAt(index);
        if (group == null || group.isExpanded()) {
            return;
        }
        group.setExpanded(true);
        List<?> subItems = group.getSubItems();
        int count = subItems == null ? 0 : subItems.size();
        if (count > 0) {
            mData.addAll(index + 1, (List<T>) subItems);
        }
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, count);
    }

    /** Removes the group's sub items that follow it. The position is the adapter position. */
    public void collapse(int position) {
        int index = position - getHeaderLayoutCount();
        AbstractExpandableItem<?> group = groupAt(index);
        if (group == null || !group.isExpanded()) {
            return;
        }
        group.setExpanded(false);
        int count = group.getSubItems() == null ? 0 : group.getSubItems().size();
        // Only the group's own sub items are removed. A sub item that is itself expanded leaves
        // its sub items in the list, whereas the library's collapse removes those as well.
        mData.subList(index + 1, index + 1 + count).clear();
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
    }

    /** From the last item back, so that the indexes still to come are not moved by the insertions. */
    public void expandAll() {
        for (int i = mData.size() - 1; i >= 0; i--) {
            expand(i + getHeaderLayoutCount());
        }
    }

    private AbstractExpandableItem<?> groupAt(int index) {
        if (index < 0 || index >= mData.size() || !(mData.get(index) instanceof AbstractExpandableItem)) {
            return null;
        }
        return (AbstractExpandableItem<?>) mData.get(index);
    }
}
