/*
 * Stand-in for base-adapter's ViewHolder (com.zhy.adapter.abslistview; no registry serves the
 * library): the holder of one list row, finding its views by id and keeping them.
 */
package com.zhy.adapter.abslistview;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    final View mConvertView;

    ViewHolder(View convertView) {
        this.mConvertView = convertView;
        convertView.setTag(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }
}
