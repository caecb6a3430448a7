/*
 * Fills MenstrualActivity's view fields from its layout and attaches its listeners, keeping each
 * view that has a listener so unbind can detach it. Every lookup is required, so a missing id
 * fails at bind time with the quoted field and method names. The two switches get both a click and
 * a touch listener, while ll_left and ll_title get a click listener but no field. unbind nulls the
 * fields, then clears every listener, and can run only once.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.menstrual.CustomSwitchView;

/**
 * Binds MenstrualActivity: the calendar, its two switches (onClick and onTouchEvent), the title
 * row and the day's content rows.
 */
public class MenstrualActivity_ViewBinding implements Unbinder {
  private MenstrualActivity target;

  private View tbPeriodView;
  private View tbLoveView;
  private View tvRightView;
  private View llTemperatureView;
  private View llLeftView;
  private View llTitleView;

  public MenstrualActivity_ViewBinding(MenstrualActivity target) {
    // Looks the views up in the window's decor view, that is, the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Suppresses the lint warning for touch listeners set on views that may not call performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public MenstrualActivity_ViewBinding(final MenstrualActivity target, View source) {
    this.target = target;

    View view;
    target.calendarView = Utils.findRequiredViewAsType(source, R.id.calendarView, "field 'calendarView'", CalendarView.class);
    view = Utils.findRequiredView(source, R.id.tb_period, "field 'tbPeriod', method 'onClick', and method 'onTouchEvent'");
    target.tbPeriod = Utils.castView(view, R.id.tb_period, "field 'tbPeriod'", CustomSwitchView.class);
    tbPeriodView = view;
    // Clicks are debounced, so a repeated tap that comes before the first is handled reaches
    // onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The touch listener sees each touch before the view handles it. When onTouchEvent returns
    // true, the switch never receives the touch itself, so its click listener above does not fire
    // for that touch.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onTouchEvent(touched, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.tb_love, "field 'tbLove', method 'onClick', and method 'onTouchEvent'");
    target.tbLove = Utils.castView(view, R.id.tb_love, "field 'tbLove'", CustomSwitchView.class);
    tbLoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // Same pairing as tb_period: the value returned by onTouchEvent decides whether this switch's
    // onClick still runs.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onTouchEvent(touched, event);
      }
    });
    target.calendarLayout = Utils.findRequiredViewAsType(source, R.id.calendarLayout, "field 'calendarLayout'", CalendarLayout.class);
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    // tv_right is both a field and a click source, so its view is kept for unbind.
    view = Utils.findRequiredView(source, R.id.tv_right, "field 'tvRight' and method 'onClick'");
    target.tvRight = Utils.castView(view, R.id.tv_right, "field 'tvRight'", TextView.class);
    tvRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.tvSelectDate = Utils.findRequiredViewAsType(source, R.id.tv_select_date, "field 'tvSelectDate'", TextView.class);
    target.llPeriodContent = Utils.findRequiredViewAsType(source, R.id.ll_period_content, "field 'llPeriodContent'", LinearLayout.class);
    target.llPeriodFuture = Utils.findRequiredViewAsType(source, R.id.ll_period_future, "field 'llPeriodFuture'", LinearLayout.class);
    target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tv_temperature, "field 'tvTemperature'", TextView.class);
    target.tvPeriodStatus = Utils.findRequiredViewAsType(source, R.id.tv_period_status, "field 'tvPeriodStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_temperature, "field 'llTemperature' and method 'onClick'");
    target.llTemperature = Utils.castView(view, R.id.ll_temperature, "field 'llTemperature'", LinearLayout.class);
    llTemperatureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.tvPeriodFuture = Utils.findRequiredViewAsType(source, R.id.tv_period_future, "field 'tvPeriodFuture'", TextView.class);
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'nestedScrollView'", NestedScrollView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    // ll_left and ll_title are only click sources; the activity holds no field for them, so only
    // their views are stored here.
    view = Utils.findRequiredView(source, R.id.ll_left, "method 'onClick'");
    llLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_title, "method 'onClick'");
    llTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MenstrualActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second unbind hits the check above and throws.
    this.target = null;

    target.calendarView = null;
    target.tbPeriod = null;
    target.tbLove = null;
    target.calendarLayout = null;
    target.tvLeft = null;
    target.tvRight = null;
    target.tvSelectDate = null;
    target.llPeriodContent = null;
    target.llPeriodFuture = null;
    target.tvTemperature = null;
    target.tvPeriodStatus = null;
    target.llTemperature = null;
    target.tvPeriodFuture = null;
    target.nestedScrollView = null;
    target.ivLeft = null;

    // Both listeners are removed from each switch, because both anonymous listeners hold the
    // activity.
    tbPeriodView.setOnClickListener(null);
    tbPeriodView.setOnTouchListener(null);
    tbPeriodView = null;
    tbLoveView.setOnClickListener(null);
    tbLoveView.setOnTouchListener(null);
    tbLoveView = null;
    tvRightView.setOnClickListener(null);
    tvRightView = null;
    llTemperatureView.setOnClickListener(null);
    llTemperatureView = null;
    llLeftView.setOnClickListener(null);
    llLeftView = null;
    llTitleView.setOnClickListener(null);
    llTitleView = null;
  }
}
