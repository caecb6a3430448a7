/*
 * Connects NewAlarmActivityUI2's fields to the views with matching ids under a root view. Clicks
 * on the save icon, the back area and the repeat row are routed to the activity's onClick. The
 * constructor looks up each view, casts it to the field's type and fails if it is missing. It also
 * keeps the three clickable views so that unbind can detach their listeners. unbind nulls every
 * field and listener, and it is allowed only once per binding.
 */
package com.valbelia.fundo.btnotification.newui2.alarm;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class NewAlarmActivityUI2_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, where null marks the binding as already released.
   */
  private NewAlarmActivityUI2 target;

  private View ivRightClickView;
  private View llLeftClickView;
  private View rlRepeatSettingClickView;

  @UiThread
  public NewAlarmActivityUI2_ViewBinding(NewAlarmActivityUI2 target) {
    // Uses the window's decor view as the root, so any view in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewAlarmActivityUI2_ViewBinding(final NewAlarmActivityUI2 target, View source) {
    this.target = target;

    View view;
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'ivRight' and method 'onClick'");
    target.ivRight = Utils.castView(view, R.id.iv_right, "field 'ivRight'", ImageView.class);
    ivRightClickView = view;
    // DebouncingOnClickListener drops repeated clicks, on top of the activity's own
    // isFastDoubleClick check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    // Looked up without a cast because the field's declared type is a plain View.
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    target.flPickerContent = Utils.findRequiredViewAsType(source, R.id.fl_picker_content, "field 'flPickerContent'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.rl_repeat_setting, "field 'rlRepeatSetting' and method 'onClick'");
    target.rlRepeatSetting = Utils.castView(view, R.id.rl_repeat_setting, "field 'rlRepeatSetting'", RelativeLayout.class);
    rlRepeatSettingClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvRepeatResult = Utils.findRequiredViewAsType(source, R.id.tv_repeat_setting_week, "field 'tvRepeatResult'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewAlarmActivityUI2 target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the check above.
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
    target.flPickerContent = null;
    target.rlRepeatSetting = null;
    target.tvRepeatResult = null;

    // Removing the listeners drops their references to the activity.
    ivRightClickView.setOnClickListener(null);
    ivRightClickView = null;
    llLeftClickView.setOnClickListener(null);
    llLeftClickView = null;
    rlRepeatSettingClickView.setOnClickListener(null);
    rlRepeatSettingClickView = null;
  }
}
