/*
 * Connects the history activity's fields to views in its layout and routes clicks on ll_left to
 * its onClick. The constructor looks up each view by id in the given source, or in the window's
 * decor view, casts it to the field's type and assigns it. Only ll_left gets a click listener, a
 * debouncing one, and the view is kept in view7f0903c3 so unbind can remove it. unbind clears
 * every bound field and that listener and may run only once.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.SelectDateView;

public class HeartCheckHistoryActivityUI2_ViewBinding implements Unbinder {
  private HeartCheckHistoryActivityUI2 target;

  private View view7f0903c3;

  public HeartCheckHistoryActivityUI2_ViewBinding(HeartCheckHistoryActivityUI2 target) {
    // Searching the decor view only finds the layout's views after setContentView has run, as the
    // activity's onCreate does before binding.
    this(target, target.getWindow().getDecorView());
  }

  public HeartCheckHistoryActivityUI2_ViewBinding(final HeartCheckHistoryActivityUI2 target,
      View source) {
    this.target = target;

    View view;
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    // findRequiredView throws when the id is absent, so a layout without ll_left fails at bind
    // time instead of leaving a null field.
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    // Kept so unbind can detach this listener later.
    view7f0903c3 = view;
    // DebouncingOnClickListener drops clicks that come too close together, on top of the
    // activity's own fast-double-click check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    target.selectDateView = Utils.findRequiredViewAsType(source, R.id.select_date_view, "field 'selectDateView'", SelectDateView.class);
    target.rv_history = Utils.findRequiredViewAsType(source, R.id.rv_history, "field 'rv_history'", RecyclerView.class);
    target.tv_no_data = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tv_no_data'", TextView.class);
  }

  @Override
  public void unbind() {
    HeartCheckHistoryActivityUI2 target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
    target.selectDateView = null;
    target.rv_history = null;
    target.tv_no_data = null;

    // Removing the listener stops the view from holding the activity through the click callback
    // after unbind.
    view7f0903c3.setOnClickListener(null);
    view7f0903c3 = null;
  }
}
