/*
 * Base adapter that turns a list into RecyclerView rows: onCreateViewHolder inflates the layout a
 * subclass picks for each view type, and onBindViewHolder hands the item at that position to the
 * subclass's typed bind method. The list is held by reference, so getItemCount follows its current
 * size. ViewHolder wraps each inflated row and caches its child views by id.
 */
package com.obvelio.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private List<T> mData;

    public RecyclerViewAdapter(List<T> data) {
        mData = data;
    }

    public void setData(List<T> data) {
        // Only a different list instance triggers a full refresh; passing the same list again
        // after editing it in place notifies nothing.
        if (data != mData) {
            mData = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolder.create(parent, getLayoutId(viewType));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindViewHolder(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public abstract int getLayoutId(int viewType);

    public abstract void onBindViewHolder(ViewHolder holder, T t, int position);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private SparseArrayCompat<View> mViews;

        public static ViewHolder create(ViewGroup parent, int layoutId) {
            // Inflates against the parent so its layout params apply, but without attaching, since
            // RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ViewHolder(v);
        }

        public ViewHolder(View view) {
            super(view);
            mViews = new SparseArrayCompat<View>();
        }

        /**
         * Looks an id up once per holder and then reuses the cached view; a null result is not
         * reused, so a missing id is searched again on each call.
         */
        public <T extends View> T findViewById(int id) {
            View v = mViews.get(id);
            if (v == null) {
                v = itemView.findViewById(id);
                mViews.put(id, v);
            }
            return (T)v;
        }

        public void setTag(Object tag) {
            itemView.setTag(tag);
        }

        public void setOnClickListener(View.OnClickListener l) {
            itemView.setOnClickListener(l);
        }

    }
}
