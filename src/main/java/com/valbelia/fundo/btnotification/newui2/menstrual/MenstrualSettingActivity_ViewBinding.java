/*
 * Connects MenstrualSettingActivity's views and callbacks through ButterKnife. The constructor
 * resolves each id under the source view, type-checks it and stores it on the activity. The
 * clickable rows, the start button and the remind toggle each get a debouncing click listener that
 * forwards to target.onClick, and the toggle also forwards check changes to
 * target.onCheckedChange. Every view that gets a listener is also held in a private field, so
 * unbind can detach those listeners after it nulls the activity's fields; a second unbind throws.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class MenstrualSettingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null and treats a null value as already cleared.
   */
  private MenstrualSettingActivity target;

  /**
   * One reference for each view that received a listener, eight in all, used only by unbind to
   * remove those listeners.
   */
  private View llLeftView;
  private View llPeriodLengthSelectView;
  private View llCycleLengthSelectView;
  private View llLastPeriodSelectView;
  private View llBirthSelectView;
  private View btnStartUseView;
  private View toggleRemindSettingView;
  private View llRemindSettingSelectView;

  /**
   * Searches from the window's decor view, so the activity must already have its content set; any
   * required id missing from that layout throws at this point.
   */
  public MenstrualSettingActivity_ViewBinding(MenstrualSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MenstrualSettingActivity_ViewBinding(final MenstrualSettingActivity target, View source) {
    this.target = target;

    // Title-bar views that only need display access: each is found, type-checked and stored, with
    // no listener attached.
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    View view;
    // Views that are both fields and click targets use findRequiredView and then castView, so one
    // view object serves as the field, the listener owner and the handle kept for unbind.
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    // title_divider is stored as a plain View, so no class check applies to it.
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    view = Utils.findRequiredView(source, R.id.ll_period_length_select, "field 'll_period_length_select' and method 'onClick'");
    target.ll_period_length_select = Utils.castView(view, R.id.ll_period_length_select, "field 'll_period_length_select'", LinearLayout.class);
    llPeriodLengthSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_cycle_length_select, "field 'll_cycle_length_select' and method 'onClick'");
    target.ll_cycle_length_select = Utils.castView(view, R.id.ll_cycle_length_select, "field 'll_cycle_length_select'", LinearLayout.class);
    llCycleLengthSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Plain text views are bound between the clickable rows; the order affects only which missing
    // id is reported first.
    target.tv_last_period_reminder = Utils.findRequiredViewAsType(source, R.id.tv_last_period_reminder, "field 'tv_last_period_reminder'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_last_period_select, "field 'll_last_period_select' and method 'onClick'");
    target.ll_last_period_select = Utils.castView(view, R.id.ll_last_period_select, "field 'll_last_period_select'", LinearLayout.class);
    llLastPeriodSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_birth_select, "field 'll_birth_select' and method 'onClick'");
    target.ll_birth_select = Utils.castView(view, R.id.ll_birth_select, "field 'll_birth_select'", LinearLayout.class);
    llBirthSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_start_use, "field 'btn_start_use' and method 'onClick'");
    target.btn_start_use = Utils.castView(view, R.id.btn_start_use, "field 'btn_start_use'", Button.class);
    btnStartUseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.tv_protocol_tips = Utils.findRequiredViewAsType(source, R.id.tv_protocol_tips, "field 'tv_protocol_tips'", TextView.class);
    target.tv_period_length = Utils.findRequiredViewAsType(source, R.id.tv_period_length, "field 'tv_period_length'", TextView.class);
    target.tv_cycle_length = Utils.findRequiredViewAsType(source, R.id.tv_cycle_length, "field 'tv_cycle_length'", TextView.class);
    target.tv_last_period = Utils.findRequiredViewAsType(source, R.id.tv_last_period, "field 'tv_last_period'", TextView.class);
    target.tv_birth = Utils.findRequiredViewAsType(source, R.id.tv_birth, "field 'tv_birth'", TextView.class);
    // The toggle gets two listeners. On a user tap, CompoundButton toggles its state before it
    // runs the click, so onCheckedChange fires before onClick. A setChecked call from code fires
    // only onCheckedChange.
    view = Utils.findRequiredView(source, R.id.tb_remind_setting, "field 'tb_remind_setting', method 'onCheckedChange', and method 'onClick'");
    target.tb_remind_setting = Utils.castView(view, R.id.tb_remind_setting, "field 'tb_remind_setting'", ToggleButton.class);
    toggleRemindSettingView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCheckedChange(button, isChecked);
      }
    });
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.tv_period_tips = Utils.findRequiredViewAsType(source, R.id.tv_period_tips, "field 'tv_period_tips'", TextView.class);
    target.tv_remind_setting = Utils.findRequiredViewAsType(source, R.id.tv_remind_setting, "field 'tv_remind_setting'", TextView.class);
    target.tv_remind_setting_reminder = Utils.findRequiredViewAsType(source, R.id.tv_remind_setting_reminder, "field 'tv_remind_setting_reminder'", TextView.class);
    // This row forwards to the same onClick as all the others, and the activity tells them apart
    // by view id.
    view = Utils.findRequiredView(source, R.id.ll_remind_setting_select, "field 'll_remind_setting_select' and method 'onClick'");
    target.ll_remind_setting_select = Utils.castView(view, R.id.ll_remind_setting_select, "field 'll_remind_setting_select'", LinearLayout.class);
    llRemindSettingSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MenstrualSettingActivity target = this.target;
    // Guards against a double unbind, which would otherwise call methods on holder fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field the constructor set is nulled, including views that never had a listener, so the
    // activity keeps no view references after unbind.
    target.tvLeft = null;
    target.tvRight = null;
    target.tvTitle = null;
    target.ivLeft = null;
    target.ivRight = null;
    target.llLeft = null;
    target.llRight = null;
    target.llMiddle = null;
    target.titleDivider = null;
    target.ll_period_length_select = null;
    target.ll_cycle_length_select = null;
    target.tv_last_period_reminder = null;
    target.ll_last_period_select = null;
    target.ll_birth_select = null;
    target.btn_start_use = null;
    target.tv_protocol_tips = null;
    target.tv_period_length = null;
    target.tv_cycle_length = null;
    target.tv_last_period = null;
    target.tv_birth = null;
    target.tb_remind_setting = null;
    target.tv_period_tips = null;
    target.tv_remind_setting = null;
    target.tv_remind_setting_reminder = null;
    target.ll_remind_setting_select = null;

    // Listeners are removed through the held views, not the activity's fields, which are already
    // null at this point.
    llLeftView.setOnClickListener(null);
    llLeftView = null;
    llPeriodLengthSelectView.setOnClickListener(null);
    llPeriodLengthSelectView = null;
    llCycleLengthSelectView.setOnClickListener(null);
    llCycleLengthSelectView = null;
    llLastPeriodSelectView.setOnClickListener(null);
    llLastPeriodSelectView = null;
    llBirthSelectView.setOnClickListener(null);
    llBirthSelectView = null;
    btnStartUseView.setOnClickListener(null);
    btnStartUseView = null;
    ((CompoundButton) toggleRemindSettingView).setOnCheckedChangeListener(null);
    // Together with the check-change listener cleared just above, this removes both callbacks the
    // toggle was given; leaving either one in place keeps the activity reachable from the view.
    toggleRemindSettingView.setOnClickListener(null);
    toggleRemindSettingView = null;
    llRemindSettingSelectView.setOnClickListener(null);
    llRemindSettingSelectView = null;
  }
}
