/*
 * Binds TemperatureActivityUI2's title bar views, divider and temperature RecyclerView into its
 * fields through ButterKnife. Clicks on ll_left are routed through a debouncing listener to
 * target.onClick. unbind reverses this: it nulls every bound field and detaches the click
 * listener, and it can succeed only once per binding.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class TemperatureActivityUI2_ViewBinding implements Unbinder {
    private TemperatureActivityUI2 target;

    /**
     * Holds the ll_left view so that unbind can remove its click listener.
     */
    private View view7f0903c3;

    public TemperatureActivityUI2_ViewBinding(TemperatureActivityUI2 target) {
        // Without an explicit root, views are looked up in the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public TemperatureActivityUI2_ViewBinding(final TemperatureActivityUI2 target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws an exception naming the field when the id is missing or the
        // view has another type.
        target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
        target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
        view7f0903c3 = view;
        // The debouncing listener ignores further clicks until its reset runs on a later main-loop
        // pass, then forwards the click to target.onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
        target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
        target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
        target.rv_temperature = Utils.findRequiredViewAsType(source, R.id.rv_temperature, "field 'rv_temperature'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        TemperatureActivityUI2 target = this.target;
        // A second unbind throws, because the first one has already cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvLeft = null;
        target.tvRight = null;
        target.tvTitle = null;
        target.ivLeft = null;
        target.ivRight = null;
        target.llLeft = null;
        target.llRight = null;
        target.llMiddle = null;
        target.titleDivider = null;
        target.rv_temperature = null;

        // Detaching the listener stops the bound view from keeping a reference back to the
        // activity.
        view7f0903c3.setOnClickListener(null);
        view7f0903c3 = null;
    }
}
