/*
 * Connects MenstrualRemindSettingActivity to its views through ButterKnife's Unbinder contract.
 * The constructor looks up each title-bar view under the source view, type-checks it and stores it
 * on the activity. It also attaches a debouncing click listener to each clickable row, and every
 * one forwards to target.onClick. The clicked views are kept in private fields so unbind can
 * detach their listeners after it nulls the activity's fields; unbind may run once only.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class MenstrualRemindSettingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null and uses that as its already-cleared check.
   */
  private MenstrualRemindSettingActivity target;

  /**
   * Kept apart from the activity's fields because four of these five rows have no field on the
   * activity, yet unbind must still remove their listeners.
   */
  private View llLeftView;
  private View llPeriodStartSelectView;
  private View llPeriodEndSelectView;
  private View llPregnantStartSelectView;
  private View llPregnantEndSelectView;

  /**
   * Searches from the window's decor view, so the activity's content must already be set, and
   * every required id must exist in that layout.
   */
  public MenstrualRemindSettingActivity_ViewBinding(MenstrualRemindSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MenstrualRemindSettingActivity_ViewBinding(final MenstrualRemindSettingActivity target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not of the given class; the
    // quoted text names the field in that error.
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    View view;
    // ll_left is both a field and a click target, so it is found once, cast for the field, and
    // kept for listener removal.
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftView = view;
    // ButterKnife's debouncing listener drops clicks that follow closely on one that just fired,
    // so a fast double tap on the back row reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    // Bound for its click only: no activity field is set, so this held view is the only handle
    // unbind has on it.
    view = Utils.findRequiredView(source, R.id.ll_period_start_select, "method 'onClick'");
    llPeriodStartSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_period_end_select, "method 'onClick'");
    llPeriodEndSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_pregnant_start_select, "method 'onClick'");
    llPregnantStartSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_pregnant_end_select, "method 'onClick'");
    llPregnantEndSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MenstrualRemindSettingActivity target = this.target;
    // A second unbind fails here rather than calling setOnClickListener on references that are
    // already null.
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

    // Clearing the listeners drops their captured reference to the activity, so these views no
    // longer keep it reachable.
    llLeftView.setOnClickListener(null);
    llLeftView = null;
    llPeriodStartSelectView.setOnClickListener(null);
    llPeriodStartSelectView = null;
    llPeriodEndSelectView.setOnClickListener(null);
    llPeriodEndSelectView = null;
    llPregnantStartSelectView.setOnClickListener(null);
    llPregnantStartSelectView = null;
    llPregnantEndSelectView.setOnClickListener(null);
    llPregnantEndSelectView = null;
  }
}
