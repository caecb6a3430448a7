/*
 * Connects the views of an AboutActivityUI2 to its fields and routes their clicks to it, then
 * undoes all of that in unbind. The constructor looks up each view by id in a source view and
 * casts it to the field's type. It attaches a debounced click listener that forwards to
 * target.onClick on the ten views that need one, plus a long-click listener on the logo. Each of
 * those views is also kept in a bound field, so unbind can still detach the listeners after it has
 * nulled the target's fields. unbind works once per instance, and a second call throws.
 */
package com.valbelia.fundo.btnotification.newui2.about;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CirclePointView;

public class AboutActivityUI2_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which relies on this being null to detect a repeated call.
   */
  private AboutActivityUI2 target;

  /**
   * Kept apart from target.llLeft so its click listener can still be removed after the target's
   * fields are cleared. The other bound fields do the same for their views.
   */
  private View boundLlLeft;

  private View boundIvAboutLogo;

  private View boundTvAppName;

  private View boundTvVersionName;

  private View boundLlCheckNewVersion;

  private View boundTvCheckNewVersion;

  private View boundTvPrivacyPolicy;

  private View boundTvUserPolicy;

  private View boundUploadLog;

  private View boundDevEnv;

  /**
   * Searches the activity window's decor view, so the activity's content must already be set when
   * this runs or the required lookups fail.
   */
  public AboutActivityUI2_ViewBinding(AboutActivityUI2 target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: a missing id or a view of the wrong type throws. The quoted
   * description names the field and methods in that error message.
   */
  public AboutActivityUI2_ViewBinding(final AboutActivityUI2 target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener.
    View view;
    target.tvLeft = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
    target.tvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    // Looked up untyped first so the same view can be cast for the field, then stored and given a
    // listener.
    view = Utils.findRequiredView(source, R.id.ll_left, "field 'llLeft' and method 'onClick'");
    target.llLeft = Utils.castView(view, R.id.ll_left, "field 'llLeft'", LinearLayout.class);
    boundLlLeft = view;
    // DebouncingOnClickListener drops rapid repeat clicks before calling doClick. doClick hands
    // the clicked view to target.onClick, the single handler shared by all ten clickable views.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.llRight = Utils.findRequiredViewAsType(source, R.id.ll_right, "field 'llRight'", LinearLayout.class);
    target.llMiddle = Utils.findRequiredViewAsType(source, R.id.ll_middle, "field 'llMiddle'", LinearLayout.class);
    // Divider views are bound as plain View, with no cast and no listener.
    target.titleDivider = Utils.findRequiredView(source, R.id.title_divider, "field 'titleDivider'");
    // The logo is the only view with both a click handler and a long-click handler.
    view = Utils.findRequiredView(source, R.id.iv_about_logo, "field 'ivAboutLogo', method 'onClick', and method 'onLongClick'");
    target.ivAboutLogo = Utils.castView(view, R.id.iv_about_logo, "field 'ivAboutLogo'", ImageView.class);
    boundIvAboutLogo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // This listener is not debounced and returns the boolean from target.onLongClick. On Android a
    // true result consumes the press, so no click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_app_name, "field 'tvAppName' and method 'onClick'");
    target.tvAppName = Utils.castView(view, R.id.tv_app_name, "field 'tvAppName'", TextView.class);
    boundTvAppName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_version_name, "field 'tvVersionName' and method 'onClick'");
    target.tvVersionName = Utils.castView(view, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
    boundTvVersionName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.dividerCheckNewVersion = Utils.findRequiredView(source, R.id.divider_check_new_version, "field 'dividerCheckNewVersion'");
    view = Utils.findRequiredView(source, R.id.ll_check_new_version, "field 'llCheckNewVersion' and method 'onClick'");
    target.llCheckNewVersion = Utils.castView(view, R.id.ll_check_new_version, "field 'llCheckNewVersion'", LinearLayout.class);
    boundLlCheckNewVersion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // redPoint is bound by type only and gets no listener.
    target.redPoint = Utils.findRequiredViewAsType(source, R.id.red_point, "field 'redPoint'", CirclePointView.class);
    view = Utils.findRequiredView(source, R.id.tv_check_new_version, "field 'tvCheckNewVersion' and method 'onClick'");
    target.tvCheckNewVersion = Utils.castView(view, R.id.tv_check_new_version, "field 'tvCheckNewVersion'", TextView.class);
    boundTvCheckNewVersion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The field is tvPrivacyPrivacy while the id and bound field use privacy_policy. The
    // description string follows the field name.
    view = Utils.findRequiredView(source, R.id.tv_privacy_policy, "field 'tvPrivacyPrivacy' and method 'onClick'");
    target.tvPrivacyPrivacy = Utils.castView(view, R.id.tv_privacy_policy, "field 'tvPrivacyPrivacy'", TextView.class);
    boundTvPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_policy, "field 'tvUserPolicy' and method 'onClick'");
    target.tvUserPolicy = Utils.castView(view, R.id.tv_user_policy, "field 'tvUserPolicy'", TextView.class);
    boundTvUserPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.dividerUserPolicy = Utils.findRequiredView(source, R.id.divider_user_policy, "field 'dividerUserPolicy'");
    // upload_log and dev_env bind to uploadLogTextView and devEnvTextView and still route their
    // clicks to the same onClick.
    view = Utils.findRequiredView(source, R.id.upload_log, "field 'uploadLogTextView' and method 'onClick'");
    target.uploadLogTextView = Utils.castView(view, R.id.upload_log, "field 'uploadLogTextView'", TextView.class);
    boundUploadLog = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dev_env, "field 'devEnvTextView' and method 'onClick'");
    target.devEnvTextView = Utils.castView(view, R.id.dev_env, "field 'devEnvTextView'", TextView.class);
    boundDevEnv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local so this.target can be nulled first. A second unbind then finds null and
    // throws rather than touching the fields again.
    AboutActivityUI2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every target view field lets the views be collected even while the activity lives
    // on.
    target.tvLeft = null;
    target.tvRight = null;
    target.tvTitle = null;
    target.ivLeft = null;
    target.ivRight = null;
    target.llLeft = null;
    target.llRight = null;
    target.llMiddle = null;
    target.titleDivider = null;
    target.ivAboutLogo = null;
    target.tvAppName = null;
    target.tvVersionName = null;
    target.dividerCheckNewVersion = null;
    target.llCheckNewVersion = null;
    target.redPoint = null;
    target.tvCheckNewVersion = null;
    target.tvPrivacyPrivacy = null;
    target.tvUserPolicy = null;
    target.dividerUserPolicy = null;
    target.uploadLogTextView = null;
    target.devEnvTextView = null;

    // Listeners are removed through the bound fields because the target fields above are already
    // null. Each removal drops the listener's reference to the target.
    boundLlLeft.setOnClickListener(null);
    boundLlLeft = null;
    boundIvAboutLogo.setOnClickListener(null);
    // The logo also has a long-click listener, so both listeners are cleared.
    boundIvAboutLogo.setOnLongClickListener(null);
    boundIvAboutLogo = null;
    boundTvAppName.setOnClickListener(null);
    boundTvAppName = null;
    boundTvVersionName.setOnClickListener(null);
    boundTvVersionName = null;
    boundLlCheckNewVersion.setOnClickListener(null);
    boundLlCheckNewVersion = null;
    boundTvCheckNewVersion.setOnClickListener(null);
    boundTvCheckNewVersion = null;
    boundTvPrivacyPolicy.setOnClickListener(null);
    boundTvPrivacyPolicy = null;
    boundTvUserPolicy.setOnClickListener(null);
    boundTvUserPolicy = null;
    boundUploadLog.setOnClickListener(null);
    boundUploadLog = null;
    boundDevEnv.setOnClickListener(null);
    boundDevEnv = null;
  }
}
