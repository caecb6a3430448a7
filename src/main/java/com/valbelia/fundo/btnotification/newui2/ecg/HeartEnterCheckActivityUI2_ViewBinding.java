/*
 * Implements ButterKnife's Unbinder for the activity. Required views are looked up by id under a
 * root view and assigned to the activity's fields, with each lookup failing if its view is missing
 * or of the wrong type. The four clickable views are wired to the activity's single onClick
 * handler. unbind reverses all of this, clearing fields and listeners so the views no longer reach
 * the activity.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.EcgTextureViewUI2_Fix;

public class HeartEnterCheckActivityUI2_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which marks the bindings as cleared.
   */
  private HeartEnterCheckActivityUI2 target;

  /**
   * Clickable views are kept so that unbind can remove their listeners after the activity fields
   * are nulled.
   */
  private View mIvRightView;
  private View mLlLeftView;
  private View mTvOpenReportView;
  private View mTvRepeatCheckView;

  public HeartEnterCheckActivityUI2_ViewBinding(HeartEnterCheckActivityUI2 target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public HeartEnterCheckActivityUI2_ViewBinding(final HeartEnterCheckActivityUI2 target,
      View source) {
    this.target = target;

    View view;
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    // One lookup serves both the field and the click wiring, and the description names both in any
    // failure message.
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'ivRight' and method 'onClick'");
    target.ivRight = Utils.castView(view, R.id.iv_right, "field 'ivRight'", ImageView.class);
    mIvRightView = view;
    // ButterKnife's debouncing listener ignores further clicks until the next frame. This is a
    // separate guard from the isFastDoubleClick check inside onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    mLlLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    target.ecg_view = Utils.findRequiredViewAsType(source, R.id.ecg_view, "field 'ecg_view'", EcgTextureViewUI2_Fix.class);
    target.iv_ecg_guide = Utils.findRequiredViewAsType(source, R.id.iv_ecg_guide, "field 'iv_ecg_guide'", ImageView.class);
    target.tv_state = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'tv_state'", TextView.class);
    target.ll_finish = Utils.findRequiredViewAsType(source, R.id.ll_finish, "field 'll_finish'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_repeat_check, "field 'tv_repeat_check' and method 'onClick'");
    target.tv_repeat_check = Utils.castView(view, R.id.tv_repeat_check, "field 'tv_repeat_check'", TextView.class);
    mTvRepeatCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_open_report, "field 'tv_open_report' and method 'onClick'");
    target.tv_open_report = Utils.castView(view, R.id.tv_open_report, "field 'tv_open_report'", TextView.class);
    mTvOpenReportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    HeartEnterCheckActivityUI2 target = this.target;
    // A second call fails instead of silently doing nothing.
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
    target.ecg_view = null;
    target.iv_ecg_guide = null;
    target.tv_state = null;
    target.ll_finish = null;
    target.tv_repeat_check = null;
    target.tv_open_report = null;

    // Removing the listeners drops the anonymous classes that hold the activity through the
    // captured target.
    mIvRightView.setOnClickListener(null);
    mIvRightView = null;
    mLlLeftView.setOnClickListener(null);
    mLlLeftView = null;
    mTvOpenReportView.setOnClickListener(null);
    mTvOpenReportView = null;
    mTvRepeatCheckView.setOnClickListener(null);
    mTvRepeatCheckView = null;
  }
}
