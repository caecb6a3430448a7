/*
 * ButterKnife view binding for ContinuousHeartMonitoringActivity. The constructor looks up each
 * view by id in a source view, which defaults to the window's decor view, and stores it in the
 * activity's fields. Four of those views also get debounced click listeners that forward to the
 * activity's onClick. unbind nulls every field and removes the listeners, and it may run only
 * once.
 */
package com.valbelia.fundo.btnotification.newui2.heart.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class ContinuousHeartMonitoringActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; null marks the bindings as cleared.
     */
    private ContinuousHeartMonitoringActivity target;

    /**
     * The four clickable views are kept here so unbind can detach their listeners.
     */
    private View viewLlLeft;
    private View viewIvContinuousHeartCheck;
    private View viewLlSmart;
    private View viewLlRealtime;

    public ContinuousHeartMonitoringActivity_ViewBinding(ContinuousHeartMonitoringActivity target) {
        // Relies on the decor view already holding the layout, which is why the activity binds
        // after setContentView.
        this(target, target.getWindow().getDecorView());
    }

    public ContinuousHeartMonitoringActivity_ViewBinding(final ContinuousHeartMonitoringActivity target, View source) {
        this.target = target;

        View view;
        // Throws when the id is missing or the view has the wrong type; the quoted text names the
        // field in that error.
        target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
        target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
        // Lookup and cast are split because the same view must also be kept and given a click
        // listener.
        view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
        target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
        viewLlLeft = view;
        // The debouncing listener filters rapid repeated clicks before doClick runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // All four listeners call the same onClick, which tells the taps apart by view id.
                target.onClick(v);
            }
        });
        target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
        // titleDivider is a plain View, so no cast is needed.
        target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
        target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_continuous_heart_check, "field 'ivContinuousHeartCheck' and method 'onClick'");
        target.ivContinuousHeartCheck = Utils.castView(view, R.id.iv_continuous_heart_check, "field 'ivContinuousHeartCheck'", ImageView.class);
        viewIvContinuousHeartCheck = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.ivSmart = Utils.findRequiredViewAsType(source, R.id.iv_smart, "field 'ivSmart'", ImageView.class);
        target.tvMethodTitle = Utils.findRequiredViewAsType(source, R.id.tv_method_title, "field 'tvMethodTitle'", TextView.class);
        target.tvSmartText = Utils.findRequiredViewAsType(source, R.id.tv_smart_text, "field 'tvSmartText'", TextView.class);
        target.tvRealtimeText = Utils.findRequiredViewAsType(source, R.id.tv_realtime_text, "field 'tvRealtimeText'", TextView.class);
        target.ivRealtime = Utils.findRequiredViewAsType(source, R.id.iv_realtime, "field 'ivRealtime'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.ll_smart, "field 'llSmart' and method 'onClick'");
        target.llSmart = Utils.castView(view, R.id.ll_smart, "field 'llSmart'", LinearLayout.class);
        viewLlSmart = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_realtime, "field 'llRealtime' and method 'onClick'");
        target.llRealtime = Utils.castView(view, R.id.ll_realtime, "field 'llRealtime'", LinearLayout.class);
        viewLlRealtime = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        ContinuousHeartMonitoringActivity target = this.target;
        // A second unbind call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the activity drop its references to the views.
        target.tvLeft = null;
        target.tvRight = null;
        target.tvTitle = null;
        target.ivLeft = null;
        target.ivRight = null;
        target.llLeft = null;
        target.llRight = null;
        target.titleDivider = null;
        target.llMiddle = null;
        target.ivContinuousHeartCheck = null;
        target.ivSmart = null;
        target.tvMethodTitle = null;
        target.tvSmartText = null;
        target.tvRealtimeText = null;
        target.ivRealtime = null;
        target.llSmart = null;
        target.llRealtime = null;

        // The listeners capture target, so removing them also drops that reference from the views.
        viewLlLeft.setOnClickListener(null);
        viewLlLeft = null;
        viewIvContinuousHeartCheck.setOnClickListener(null);
        viewIvContinuousHeartCheck = null;
        viewLlSmart.setOnClickListener(null);
        viewLlSmart = null;
        viewLlRealtime.setOnClickListener(null);
        viewLlRealtime = null;
    }
}
