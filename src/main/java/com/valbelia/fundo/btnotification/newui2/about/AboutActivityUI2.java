/*
 * onCreate binds the views, fills their defaults in initView and only then subscribes to EventBus
 * itself, so the sticky upgrade event always finds views to update. Clicks go through one handler:
 * the version check is delegated to every open HomeActivity, the agreement rows open their
 * activities, and the environment row flips a stored flag. Uploading a log runs in two
 * asynchronous steps, first fetching a zipped log file and then posting it, with the upload row
 * disabled until either step ends. onDestroy cancels any upload in flight before the views are
 * unbound.
 */
package com.valbelia.fundo.btnotification.newui2.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.utils.UniId;
import com.pelrinor.weloopbtsmartdevice.activity.UserPrivacyProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UserUseProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.view.CirclePointView;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.SystemUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * About the app (the last row of the Mine tab): name and version, the app-version check (the home
 * screen runs it and posts the sticky OnAppEvent, whose level 1 or higher shows the red point and
 * the new version), the user and privacy agreements, and the upload of the current log file to the
 * log service. A long press on the logo shows the switch between the production and the test
 * servers, the "name_test"/"key_is_test" setting that the network code reads ("1" = test).
 */
public class AboutActivityUI2 extends BaseActivity {

    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = AboutActivityUI2.class.getSimpleName();

    @BindView(R.id.tv_left) TextView tvLeft;
    @BindView(R.id.tv_right) TextView tvRight;
    @BindView(R.id.tv_title) TextView tvTitle;
    @BindView(R.id.iv_left) ImageView ivLeft;
    @BindView(R.id.iv_right) ImageView ivRight;
    @BindView(R.id.ll_left) LinearLayout llLeft;
    @BindView(R.id.ll_right) LinearLayout llRight;
    @BindView(R.id.ll_middle) LinearLayout llMiddle;
    @BindView(R.id.title_divider) View titleDivider;
    @BindView(R.id.iv_about_logo) ImageView ivAboutLogo;
    @BindView(R.id.tv_app_name) TextView tvAppName;
    @BindView(R.id.tv_version_name) TextView tvVersionName;
    @BindView(R.id.divider_check_new_version) View dividerCheckNewVersion;
    @BindView(R.id.ll_check_new_version) LinearLayout llCheckNewVersion;
    @BindView(R.id.red_point) CirclePointView redPoint;
    @BindView(R.id.tv_check_new_version) TextView tvCheckNewVersion;
    @BindView(R.id.tv_privacy_policy) TextView tvPrivacyPrivacy;
    @BindView(R.id.tv_user_policy) TextView tvUserPolicy;
    @BindView(R.id.divider_user_policy) View dividerUserPolicy;
    @BindView(R.id.upload_log) TextView uploadLogTextView;
    @BindView(R.id.dev_env) TextView devEnvTextView;

    /**
     * Released in onDestroy; the bound view fields must not be used after that.
     */
    private Unbinder mUnbinder;
    /**
     * Holds the upload subscription so that onDestroy can cancel it.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_about);
        // Must come before initView, which reads the bound fields.
        mUnbinder = ButterKnife.bind(this);
        initView();
        // Registered only now: the sticky OnAppEvent arrives at once and touches the views.
        registerEventBus();
    }

    /** The base class would register before the views exist. */
    @Override
    protected boolean useEventBus() {
        return false;
    }

    private void initView() {
        tvTitle.setText(R.string.about);
        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.GONE);
        tvAppName.setText(R.string.app_name);
        tvVersionName.setText("V" + SystemUtil.getVersionName(this));
        // Stays hidden until onAppUpgradeRemind reports a level of 1 or higher.
        redPoint.setVisibility(View.INVISIBLE);
        tvCheckNewVersion.setText(R.string.about_check_new_version);
        // Stays hidden until the logo is long-pressed, and nothing in this class hides it again.
        devEnvTextView.setVisibility(View.GONE);
        // The label is set even while hidden, so it is already correct when the long press shows
        // it.
        refreshDevEnv();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the unbind, so an upload finishing late cannot call back into unbound
        // views.
        mCompositeDisposable.clear();
        super.onDestroy();
        mUnbinder.unbind();
    }

    @OnClick({R.id.ll_left, R.id.iv_about_logo, R.id.tv_app_name, R.id.tv_version_name, R.id.ll_check_new_version,
            R.id.tv_check_new_version, R.id.tv_privacy_policy, R.id.tv_user_policy, R.id.upload_log, R.id.dev_env})
    public void onClick(View view) {
        // A second tap that ButtonUtils counts as a fast double click is ignored.
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }
        // The logo, app name and version name are bound here but have no case, so a click on them
        // does nothing.
        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
            case R.id.ll_check_new_version:
            case R.id.tv_check_new_version:
                // The answer comes back as the sticky OnAppEvent (onAppUpgradeRemind).
                for (BaseActivity home : BaseActivity.getActivity(HomeActivity.class)) {
                    ((HomeActivity) home).checkUpdateForApp();
                }
                break;
            case R.id.tv_privacy_policy:
                startActivity(new Intent(this, UserPrivacyProtocolActivity.class));
                break;
            case R.id.tv_user_policy:
                startActivity(new Intent(this, UserUseProtocolActivity.class));
                break;
            case R.id.upload_log:
                uploadLog();
                break;
            case R.id.dev_env:
                // Anything other than "1", including no stored value, counts as production, so the
                // first tap writes "1".
                boolean isTest = "1".equals(SharedPreUtil.readPre(this, "name_test", "key_is_test"));
                SharedPreUtil.savePre(this, "name_test", "key_is_test", isTest ? "0" : "1");
                refreshDevEnv();
                break;
        }
    }

    @OnLongClick(R.id.iv_about_logo)
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the logo's click does not also fire.
        devEnvTextView.setVisibility(View.VISIBLE);
        return true;
    }

    private void refreshDevEnv() {
        // Same rule as the toggle: only the stored "1" means the test servers.
        boolean isTest = "1".equals(SharedPreUtil.readPre(this, "name_test", "key_is_test"));
        devEnvTextView.setText(isTest ? R.string.about_env_test : R.string.about_env_formal);
    }

    /**
     * Sticky, so on registration the last posted event is delivered straight away, and MAIN runs
     * it on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppUpgradeRemind(MessageEvent.OnUpgradeRemindEvent.OnAppEvent event) {
        // Level 0 or below counts as being up to date.
        boolean hasNewVersion = event.remindLevel >= 1;
        redPoint.setVisibility(hasNewVersion ? View.VISIBLE : View.INVISIBLE);
        if (hasNewVersion) {
            // The new version number is filled into the about_new_version string.
            tvCheckNewVersion.setText(getString(R.string.about_new_version, event.version));
        } else {
            tvCheckNewVersion.setText(R.string.about_latest_version);
        }
    }

    /**
     * Zips the current default log file (Log writes it when logging to file is on) and sends it with
     * this installation's id; a missing log file or a failed upload ends in the failure toast.
     */
    private void uploadLog() {
        // Disabled so taps cannot start a second upload; every outcome below enables it again.
        uploadLogTextView.setEnabled(false);
        // Both callbacks switch to the UI thread before they touch views or start the upload.
        Log.getInstance(this).getCurrentDefaultLogFile(
                zipFile -> runOnUiThread(() -> upload(zipFile)),
                error -> runOnUiThread(() -> {
                    Log.w(TAG, "uploadLog: no log file", error);
                    uploadLogTextView.setEnabled(true);
                    toast(R.string.about_upload_log_failed);
                }));
    }

    private void upload(File zipFile) {
        Map<String, RequestBody> parts = new HashMap<>();
        // Multipart fields: the installation id as plain text and the zip as its own part.
        parts.put("uniId", RequestBody.create(MediaType.parse("text/plain"), UniId.get(this)));
        parts.put("file", RequestBody.create(MediaType.parse("application/zip"), zipFile));
        // The request runs on the io scheduler and the result is handled on the main thread, where
        // views may be touched.
        mCompositeDisposable.add(RetrofitFactory.logFileService.upload(parts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The zip is deleted on success and on failure alike, so every upload zips the
                    // log anew.
                    zipFile.delete();
                    uploadLogTextView.setEnabled(true);
                    // Only a success flag that is exactly TRUE counts; false or null shows the
                    // failure toast.
                    toast(Boolean.TRUE.equals(response.getSuccess()) ? R.string.about_upload_log_success : R.string.about_upload_log_failed);
                }, throwable -> {
                    Log.w(TAG, "uploadLog: " + throwable, throwable);
                    zipFile.delete();
                    uploadLogTextView.setEnabled(true);
                    toast(R.string.about_upload_log_failed);
                }));
    }
}
