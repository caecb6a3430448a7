/*
 * Connects TemperatureAutoCheckSettingActivity's @BindView fields and its @OnClick handler to
 * views inside a root view. The constructor looks up each view by id and assigns it to the
 * matching activity field, failing on any missing view. The three clickable views get listeners
 * that forward to target.onClick. References to those clickable views are kept so unbind can
 * remove their listeners and null every field; after that the binding can't be used again.
 */
package com.valbelia.fundo.btnotification.newui2.temperature.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.activity.PickerView;

public class TemperatureAutoCheckSettingActivity_ViewBinding implements Unbinder {
  private TemperatureAutoCheckSettingActivity target;

  /**
   * Held only so unbind can detach the listeners set in the constructor.
   */
  private View ivRightClickView;

  private View llLeftClickView;

  private View rlNotifySwitchClickView;

  public TemperatureAutoCheckSettingActivity_ViewBinding(
      TemperatureAutoCheckSettingActivity target) {
    // Binds against the activity's window decor view, so the content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public TemperatureAutoCheckSettingActivity_ViewBinding(
      final TemperatureAutoCheckSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is absent from source or the
    // view has another type, and the message names the field.
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    // iv_right is both a field and a click target, so it is looked up once, cast, and then given a
    // listener.
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'ivRight' and method 'onClick'");
    target.ivRight = Utils.castView(view, R.id.iv_right, "field 'ivRight'", ImageView.class);
    ivRightClickView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap on finish doesn't run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    target.tv_notify_switch = Utils.findRequiredViewAsType(source, R.id.tv_notify_switch, "field 'tv_notify_switch'", TextView.class);
    target.tb_notify_switch = Utils.findRequiredViewAsType(source, R.id.tb_notify_switch, "field 'tb_notify_switch'", ToggleButton.class);
    target.intervalLayout = Utils.findRequiredView(source, R.id.interval, "field 'intervalLayout'");
    target.intervalLabel = Utils.findRequiredViewAsType(source, R.id.interval_label, "field 'intervalLabel'", TextView.class);
    target.intervalPicker = Utils.findRequiredViewAsType(source, R.id.interval_picker, "field 'intervalPicker'", PickerView.class);
    // rl_notify_switch has no field; it is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.rl_notify_switch, "method 'onClick'");
    rlNotifySwitchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    TemperatureAutoCheckSettingActivity target = this.target;
    // A second unbind fails, because the first one clears target.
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
    target.tv_notify_switch = null;
    target.tb_notify_switch = null;
    target.intervalLayout = null;
    target.intervalLabel = null;
    target.intervalPicker = null;

    // Removing the listeners drops their reference to the activity, so these views no longer keep
    // it reachable.
    ivRightClickView.setOnClickListener(null);
    ivRightClickView = null;
    llLeftClickView.setOnClickListener(null);
    llLeftClickView = null;
    rlNotifySwitchClickView.setOnClickListener(null);
    rlNotifySwitchClickView = null;
  }
}
