/*
 * Connects the views of the dial screen's layout to DialPushActivityUI3MixMtk's fields and wires
 * the back item to its onClick; unbind later reverses both. It must run after the layout is set,
 * because every lookup is required and fails when a view id is absent.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

/**
 * Binds the dial screen's title bar and dial list onto the activity; the back item sends its
 * clicks to the activity's onClick.
 */
public class DialPushActivityUI3MixMtk_ViewBinding implements Unbinder {
    private DialPushActivityUI3MixMtk target;

    private View viewLlLeft;

    public DialPushActivityUI3MixMtk_ViewBinding(DialPushActivityUI3MixMtk target) {
        // With no explicit root, views are looked up in the whole window.
        this(target, target.getWindow().getDecorView());
    }

    public DialPushActivityUI3MixMtk_ViewBinding(final DialPushActivityUI3MixMtk target, View source) {
        this.target = target;

        // Throws if ll_left is missing; the quoted text names the field and method in that error.
        View view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
        target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
        // Kept only so that unbind can remove the listener later.
        viewLlLeft = view;
        // The debouncing listener ignores a second click that arrives before the first has been
        // handled, so a double tap does not call onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
        target.rv_dial_push = Utils.findRequiredViewAsType(source, R.id.rv_dial_push, "field 'rv_dial_push'", RecyclerView.class);
        target.tv_no_data = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tv_no_data'", TextView.class);
    }

    @Override
    public void unbind() {
        DialPushActivityUI3MixMtk target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared first, so any later unbind call hits the check above.
        this.target = null;

        target.llLeft = null;
        target.tvLeft = null;
        target.ivLeft = null;
        target.llMiddle = null;
        target.tvTitle = null;
        target.llRight = null;
        target.ivRight = null;
        target.tvRight = null;
        target.titleDivider = null;
        target.rv_dial_push = null;
        target.tv_no_data = null;

        // The anonymous listener holds the activity, so removing it stops the view from
        // referencing the activity.
        viewLlLeft.setOnClickListener(null);
        viewLlLeft = null;
    }
}
