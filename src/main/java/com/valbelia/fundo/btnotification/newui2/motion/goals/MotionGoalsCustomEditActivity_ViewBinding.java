/*
 * Looks up the edit screen's views by id, stores them in the given activity's fields, and sends
 * clicks on the right icon and the left layout to the activity's onClick through debouncing
 * listeners. unbind() clears every field and detaches both listeners, so a second call throws
 * IllegalStateException.
 */
package com.valbelia.fundo.btnotification.newui2.motion.goals;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class MotionGoalsCustomEditActivity_ViewBinding implements Unbinder {
  private MotionGoalsCustomEditActivity target;

  private View ivRightClickable;

  private View llLeftClickable;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set or the required lookups fail.
   */
  public MotionGoalsCustomEditActivity_ViewBinding(MotionGoalsCustomEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MotionGoalsCustomEditActivity_ViewBinding(final MotionGoalsCustomEditActivity target,
      View source) {
    this.target = target;

    View view;
    target.etValue = Utils.findRequiredViewAsType(source, R.id.et_value, "field 'etValue'", EditText.class);
    target.tvUnit = Utils.findRequiredViewAsType(source, R.id.tv_unit, "field 'tvUnit'", TextView.class);
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    // The found view is kept in ivRightClickable as well as cast into the field, so that unbind
    // can later detach its listener even after the field has been nulled.
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'ivRight' and method 'onClick'");
    target.ivRight = Utils.castView(view, R.id.iv_right, "field 'ivRight'", ImageView.class);
    ivRightClickable = view;
    // Forwards the clicked view itself, so the activity's onClick must tell the right icon and the
    // left layout apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
  }

  @Override
  public void unbind() {
    MotionGoalsCustomEditActivity target = this.target;
    // Clearing target here makes unbinding one-shot: a repeated call fails fast instead of
    // touching a detached activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etValue = null;
    target.tvUnit = null;
    target.tvLeft = null;
    target.tvRight = null;
    target.tvTitle = null;
    target.ivLeft = null;
    target.ivRight = null;
    target.llLeft = null;
    target.llRight = null;
    target.llMiddle = null;
    target.titleDivider = null;

    // Removing the listeners releases the anonymous classes, which hold the activity as target.
    ivRightClickable.setOnClickListener(null);
    ivRightClickable = null;
    llLeftClickable.setOnClickListener(null);
    llLeftClickable = null;
  }
}
