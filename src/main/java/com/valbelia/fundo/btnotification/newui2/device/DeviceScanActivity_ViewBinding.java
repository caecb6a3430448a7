/*
 * Binds DeviceScanActivity's views with ButterKnife: the constructor finds the title, list,
 * scanning indicator and search text by id and stores them in the activity's fields. It also sends
 * debounced clicks on the search text and back icon to the activity's onClick. unbind reverses
 * this by nulling the fields and detaching both listeners, and it may run only once.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class DeviceScanActivity_ViewBinding implements Unbinder {
    private DeviceScanActivity target;

    private View view7f0907ba;
    private View view7f0900b7;

    public DeviceScanActivity_ViewBinding(DeviceScanActivity target) {
        // Searches from the window's decor view, so the activity's content view must already be
        // set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    public DeviceScanActivity_ViewBinding(final DeviceScanActivity target, View source) {
        this.target = target;

        View view;
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
        target.scanningIndicate = Utils.findRequiredViewAsType(source, R.id.scanning_indicate, "field 'scanningIndicate'", TextView.class);
        // Fetched as a plain View first because it serves both the field and the click listener.
        view = Utils.findRequiredView(source, R.id.tv_search, "field 'tvSearch' and method 'onClick'");
        target.tvSearch = Utils.castView(view, R.id.tv_search, "field 'tvSearch'", TextView.class);
        view7f0907ba = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The back icon only gets a click handler; no activity field holds it.
        view = Utils.findRequiredView(source, R.id.back_icon, "method 'onClick'");
        view7f0900b7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        DeviceScanActivity target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.listView = null;
        target.scanningIndicate = null;
        target.tvSearch = null;

        // Detaching the listeners releases the anonymous classes, which hold the activity as their
        // captured target.
        view7f0907ba.setOnClickListener(null);
        view7f0907ba = null;
        view7f0900b7.setOnClickListener(null);
        view7f0900b7 = null;
    }
}
