/*
 * Connects the activity's fields to the views in its layout and wires its one click handler. The
 * constructor looks up each id in the source view, casts the view to the field's type and assigns
 * it on the target. A missing or wrongly typed view fails with a message that names the field.
 * Only ll_left gets a listener, and it forwards to the activity's onClick. unbind reverses all of
 * this and may be called only once per binding.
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

public class HeartCheckDetailActivityUI2_ViewBinding implements Unbinder {
  /**
   * Kept only until unbind. unbind then sets it to null and uses that null to detect a second
   * call.
   */
  private HeartCheckDetailActivityUI2 target;

  /**
   * Held so unbind can remove the listener even after target.llLeft has been cleared.
   */
  private View llLeftClickView;

  public HeartCheckDetailActivityUI2_ViewBinding(HeartCheckDetailActivityUI2 target) {
    // For an activity, views are searched from the window's decor view, which holds the content
    // set by setContentView. The layout must therefore be set before this binding is created.
    this(target, target.getWindow().getDecorView());
  }

  public HeartCheckDetailActivityUI2_ViewBinding(final HeartCheckDetailActivityUI2 target,
      View source) {
    this.target = target;

    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    View view;
    // ll_left is looked up once as a plain View, so the same object is both cast into the field
    // and given the click listener.
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    llLeftClickView = view;
    // DebouncingOnClickListener drops a click that arrives right after another one. The activity's
    // own fast-double-click check then runs inside onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    target.tv_height = Utils.findRequiredViewAsType(source, R.id.tv_height, "field 'tv_height'", TextView.class);
    target.tv_height_name = Utils.findRequiredViewAsType(source, R.id.tv_height_name, "field 'tv_height_name'", TextView.class);
    target.tv_weight = Utils.findRequiredViewAsType(source, R.id.tv_weight, "field 'tv_weight'", TextView.class);
    target.tv_weight_name = Utils.findRequiredViewAsType(source, R.id.tv_weight_name, "field 'tv_weight_name'", TextView.class);
    target.tv_heart = Utils.findRequiredViewAsType(source, R.id.tv_heart, "field 'tv_heart'", TextView.class);
    target.tv_heart_name = Utils.findRequiredViewAsType(source, R.id.tv_heart_name, "field 'tv_heart_name'", TextView.class);
    target.tv_speed = Utils.findRequiredViewAsType(source, R.id.tv_speed, "field 'tv_speed'", TextView.class);
    target.tv_increase = Utils.findRequiredViewAsType(source, R.id.tv_increase, "field 'tv_increase'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.rv_detail = Utils.findRequiredViewAsType(source, R.id.rv_detail, "field 'rv_detail'", RecyclerView.class);
    target.tv_speed_name = Utils.findRequiredViewAsType(source, R.id.tv_speed_name, "field 'tv_speed_name'", TextView.class);
    target.tv_increase_name = Utils.findRequiredViewAsType(source, R.id.tv_increase_name, "field 'tv_increase_name'", TextView.class);
    target.tv_time_name = Utils.findRequiredViewAsType(source, R.id.tv_time_name, "field 'tv_time_name'", TextView.class);
  }

  @Override
  public void unbind() {
    HeartCheckDetailActivityUI2 target = this.target;
    // A second unbind fails here instead of clearing fields on a target that is already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field means the activity no longer refers to these views after unbinding.
    target.tvLeft = null;
    target.tvRight = null;
    target.tvTitle = null;
    target.ivLeft = null;
    target.ivRight = null;
    target.llLeft = null;
    target.llRight = null;
    target.llMiddle = null;
    target.titleDivider = null;
    target.tv_height = null;
    target.tv_height_name = null;
    target.tv_weight = null;
    target.tv_weight_name = null;
    target.tv_heart = null;
    target.tv_heart_name = null;
    target.tv_speed = null;
    target.tv_increase = null;
    target.tv_time = null;
    target.rv_detail = null;
    target.tv_speed_name = null;
    target.tv_increase_name = null;
    target.tv_time_name = null;

    // Removes the forwarding listener, which captured target, before dropping the view reference.
    llLeftClickView.setOnClickListener(null);
    llLeftClickView = null;
  }
}
