/*
 * Connects the activity's annotated fields and click handler to the layout in the ButterKnife
 * style. The constructor looks up each view by id and stores it on the activity. It wires the push
 * button and the back icon to the activity's onClick through debouncing listeners. unbind clears
 * those fields and listeners and can only succeed once.
 */
package com.valbelia.fundo.btnotification.newui2.about;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;

public class WeatherPushActivity_ViewBinding implements Unbinder {
  private WeatherPushActivity target;

  private View pushButtonView;
  private View icBackView;

  public WeatherPushActivity_ViewBinding(WeatherPushActivity target) {
    // Without an explicit root, views are searched in the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public WeatherPushActivity_ViewBinding(final WeatherPushActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails if the id is missing from the layout or the view has the wrong
    // type.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.lowTempEdit = Utils.findRequiredViewAsType(source, R.id.low_temp_edit, "field 'lowTempEdit'", EditText.class);
    target.highTempEdit = Utils.findRequiredViewAsType(source, R.id.high_temp_edit, "field 'highTempEdit'", EditText.class);
    target.weatherPhenomenon = Utils.findRequiredViewAsType(source, R.id.weather_phenomenon, "field 'weatherPhenomenon'", Spinner.class);
    target.currTempEdit = Utils.findRequiredViewAsType(source, R.id.curr_temp_edit, "field 'currTempEdit'", EditText.class);
    target.geoEdit = Utils.findRequiredViewAsType(source, R.id.geo_address_edit, "field 'geoEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.push_button, "field 'pushButton' and method 'onClick'");
    target.pushButton = Utils.castView(view, R.id.push_button, "field 'pushButton'", Button.class);
    pushButtonView = view;
    // Debouncing drops clicks that arrive too close together, on top of the activity's own
    // isFastDoubleClick check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ic_back, "method 'onClick'");
    icBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    WeatherPushActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.lowTempEdit = null;
    target.highTempEdit = null;
    target.weatherPhenomenon = null;
    target.currTempEdit = null;
    target.geoEdit = null;
    target.pushButton = null;

    // Removing the listeners stops the views from keeping the activity reachable after unbinding.
    pushButtonView.setOnClickListener(null);
    pushButtonView = null;
    icBackView.setOnClickListener(null);
    icBackView = null;
  }
}
