/*
 * Runs a screen for managing the eSIM profiles of a connected device through ESIMWrapper. It shows
 * the EID and lists profiles in a RecyclerView, and lets the user enable, disable or delete a
 * profile, or download one from a bottom popup menu or a scanned QR activation code. Results come
 * back two ways: async callbacks passed to enable, disable and delete, and EventBus events handled
 * on the main thread (EID, profile list, download notifications, device connectivity). The
 * handlers share mProfileList, one reusable progress dialog, and at most one tip dialog held in
 * mAlertDialog.
 */
package com.obvelio.fundo.eSIM;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.jwsd.libzxing.OnQRCodeScanCallback;
import com.jwsd.libzxing.QRCodeManager;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.model.ProfileInfo;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * an example showing how to use obvelio-guotong lpa
 */
public class GuotongEsimActivity extends BaseActivity implements View.OnClickListener, ProfileListAdapter.ProfileListener {
    private static final String TAG = GuotongEsimActivity.class.getSimpleName();
    /**
     * Request code used when opening the notification settings screen; onActivityResult does not
     * check it and passes every result on to QRCodeManager.
     */
    private static final int ACTIVITY_REQUEST_CODE_ENABLE_NOTIFICATIONS = 1;
    /**
     * Static but reassigned in every onCreate; used only to cancel the notification with id 2
     * after a failed notification event.
     */
    private static NotificationManagerCompat mNotificationManagerCompat;

    TextView eidTextView;

    /**
     * Refreshed in each onResume, so coming back from the settings screen changes what the menu
     * button does.
     */
    private boolean mIsNotificationsEnabled;
    /**
     * The adapter holds this same list instance, so it is refilled in place and never reassigned;
     * a state of 1 is read as "enabled" in every handler here.
     */
    private final List<ProfileInfo> mProfileList = new ArrayList<>();
    private ProfileListAdapter mProfileListAdapter;
    private ProgressDialog progressDialog;
    /**
     * Non-null while a tip or finish dialog is showing; both builders return early when it is set,
     * so only one such dialog is ever open. The dialog's dismiss listener clears it.
     */
    private AlertDialog mAlertDialog;
    private PopupWindow mPopupWindow;
    private ESIMWrapper mESIMWrapper;
    /**
     * Starts true, becomes false on a disconnect event, and becomes null once the finish dialog
     * for a disconnect is shown.
     */
    private Boolean btConnected = true;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wrapper is a singleton built from the Application, so its state outlives this
        // activity.
        mESIMWrapper = ESIMWrapper.getInstance(getApplication());
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_main_guotongdemo);

        @SuppressLint("InflateParams")
        View pop_view = LayoutInflater.from(this).inflate(R.layout.pop_menu_esim, null);
        // Passing focusable=true makes the popup take touches and key events while it is open.
        mPopupWindow = new PopupWindow(pop_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置PopupWindow弹出窗体可点击
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Setting a background drawable together with outside-touchable is what lets a touch
        // outside the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.infopopwindow_anim_style);


        eidTextView = findViewById(R.id.tvEid);

        // Every popup item, plus the menu and back views below, goes to the single onClick switch.
        pop_view.findViewById(R.id.pop_menu_item_scan_qr).setOnClickListener(this);
        pop_view.findViewById(R.id.pop_menu_item_china_unicom).setOnClickListener(this);
        pop_view.findViewById(R.id.pop_menu_item_china_mobile).setOnClickListener(this);
        pop_view.findViewById(R.id.pop_menu_item_china_telecom).setOnClickListener(this);
        pop_view.findViewById(R.id.pop_menu_item_china_unicom_plan_b).setOnClickListener(this);
        pop_view.findViewById(R.id.pop_menu_item_cancel).setOnClickListener(this);

        findViewById(R.id.tv_menu).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // Passing this as the ProfileListener routes row toggle and delete taps to
        // onClickSwitchProfile and onClickDeleteButton, each with a position into mProfileList.
        mProfileListAdapter = new ProfileListAdapter(mProfileList, this);
        RecyclerView profileList = findViewById(R.id.profileList);
        profileList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        profileList.setAdapter(mProfileListAdapter);

        // init notification
        mNotificationManagerCompat = NotificationManagerCompat.from(this);

        // Started before any query is issued; onDestroy makes the matching stopOperateSIMIfNeed
        // call.
        mESIMWrapper.startOperateSIM();

        // A sticky progress or notification event means an EID query, a profile query or a
        // download flow is already running from an earlier screen.
        MessageEvent.ESIM.QueryEid.Progress eidSticky = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Progress.class);
        MessageEvent.ESIM.QueryProfileInfo.Progress queryProfileInfoProgressSticky = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
        MessageEvent.ESIM.NotificationInfo notificationInfoSticky = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.NotificationInfo.class);

        // A finished EID query left as a sticky event fills the label at once, without querying
        // the device again.
        MessageEvent.ESIM.QueryEid.Finish eidEventSticky = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Finish.class);
        if(null != eidEventSticky) {
            eidTextView.setText(eidEventSticky.eid);
        }

        // Registering replays sticky events to the sticky subscribers below, so a running query
        // shows its progress dialog and the last profile list fills the adapter. The stickies were
        // read first so the choice below reflects what was pending before registration.
        EventBus.getDefault().register(this);
        // If work is in progress, wait for its events. If no EID is known, query it; the EID
        // Finish handler then queries profiles. If the EID is known, refresh the profiles
        // directly.
        if(null != eidSticky || null != queryProfileInfoProgressSticky || null != notificationInfoSticky) {
            ;  // ESIM is working, do nothing
        } else if(null == eidEventSticky) {
            // eid not loaded
            mESIMWrapper.queryEid();
        } else {
            mESIMWrapper.queryProfilesInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");
        // Read here, not in onCreate, so a user who enables notifications in settings and comes
        // back gets the popup menu on the next tap.
        mIsNotificationsEnabled = isNotificationEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy.
        mESIMWrapper.clearShouldPullUpApp();
        super.onDestroy();
        // Dismisses the progress dialog so it is not left showing on an activity that is being
        // destroyed.
        dismissProgressDialog();

        // Pairs with startOperateSIM in onCreate; the wrapper decides whether stopping is needed.
        mESIMWrapper.stopOperateSIMIfNeed();

        // If this was the last activity in its task, HomeActivity is started so the user lands on
        // the home screen instead of leaving the app.
        if(isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_esim, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so the QR library can deliver a scan to the callback registered in
        // doScanQrCode.
        QRCodeManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item is consumed without any action.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_menu:
                // The popup menu opens only when notifications were enabled at the last onResume;
                // otherwise the user is sent toward the settings screen.
                if(mIsNotificationsEnabled) {
                    showMoreDialog();
                } else {
                    showEnableNotificationDialog();
                }
                break;
            case R.id.pop_menu_item_scan_qr:
                mPopupWindow.dismiss();
                // The scan starts only after camera permission is granted; nothing here handles a
                // denial.
                Permissions.check(this, Manifest.permission.CAMERA, R.string.esim_need_camera_to_scan_qr_code, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        doScanQrCode();
                    }
                });
                break;
            // Each download item dismisses the popup and then refuses to continue, with a toast,
            // if any listed profile has state 1. With an empty list, the download goes ahead.
            case R.id.pop_menu_item_china_unicom:
                mPopupWindow.dismiss();
                if(!mProfileList.isEmpty()) {
                    for (ProfileInfo p : mProfileList) {
                        if(p.getState() == 1) {
                            toast(R.string.esim_profile_have_enabled_profile_please_disable, 0);
                            return;
                        }
                    }
                }
                // Download with the carrier type and the literal arguments as given; the trailing
                // true differs from the activation-code downloads, which pass false.
                mESIMWrapper.downloadProfile(ActiveType.CHINA_UNICOM, "瑞恒", "8606", true);
                break;
            case R.id.pop_menu_item_china_unicom_plan_b:
                mPopupWindow.dismiss();
                if(!mProfileList.isEmpty()) {
                    for (ProfileInfo p : mProfileList) {
                        if(p.getState() == 1) {
                            toast(R.string.esim_profile_have_enabled_profile_please_disable, 0);
                            return;
                        }
                    }
                }
                // This item asks for confirmation first. Cancel does nothing; confirm downloads
                // using the fixed activation code string with the flag false.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.esim_china_unicom_plan_b)
                        .setMessage(R.string.esim_china_unicom_plan_b_tip)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.esim_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mESIMWrapper.downloadProfile("1$esim.wo.com.cn$$1.3.6.1.4.1.47814.101.8", false);
                            }
                        }).show();
                break;
            case R.id.pop_menu_item_china_mobile:
                mPopupWindow.dismiss();
                if(!mProfileList.isEmpty()) {
                    for (ProfileInfo p : mProfileList) {
                        if(p.getState() == 1) {
                            toast(R.string.esim_profile_have_enabled_profile_please_disable, 0);
                            return;
                        }
                    }
                }
                mESIMWrapper.downloadProfile(ActiveType.CHINA_MOBILE, null, "8606", true);
                break;
            case R.id.pop_menu_item_china_telecom:
                mPopupWindow.dismiss();
                if(!mProfileList.isEmpty()) {
                    for (ProfileInfo p : mProfileList) {
                        if(p.getState() == 1) {
                            toast(R.string.esim_profile_have_enabled_profile_please_disable, 0);
                            return;
                        }
                    }
                }
                mESIMWrapper.downloadProfile(ActiveType.CHINA_TELECOM, null, "8606", true);
                break;
            case R.id.pop_menu_item_cancel:
                mPopupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickSwitchProfile(int position) {
        // The position indexes mProfileList, which is valid only because the adapter is bound to
        // this same list.
        final ProfileInfo profileInfo = mProfileList.get(position);
        // A profile in state 1 is disabled; any other state is enabled.
        if(profileInfo.getState() == 1) {
            // disable the profile
            showProgressDialog(R.string.esim_disabling);
            mESIMWrapper.disable(profileInfo.getIccid(), new AsyncCallback<Void>() {
                @Override
                public void onFinish(Void result) {
                    Log.v(TAG, "onClickSwitchProfile: mESIMWrapper.disable AsyncCallback.onFinish result=" + result);
                    // On success the local state is set to 0 instead of re-querying the device,
                    // and the activity is then closed through the finish dialog.
                    mESIMWrapper.setLocalProfileState(profileInfo.getIccid(), 0);
                    // The callback may arrive off the main thread, so the dialog work is posted to
                    // it.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            popActivityFinishTipDialog(R.string.esim_profile_disable_success_check_status_of_the_watch);
                        }
                    });
                }

                @Override
                public void onError(int returnCode, String message) {
                    Log.e(TAG, "onClickSwitchProfile: mESIMWrapper.disable AsyncCallback.onError code=" + returnCode + ", msg=" + message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Redraws the rows from mProfileList, which the failure did not
                            // change, then shows the error with its code. The OK button re-queries
                            // the profiles.
                            mProfileListAdapter.notifyDataSetChanged();
                            dismissProgressDialog();
                            popTipDialog(getString(R.string.esim_profile_disable_failed) + " code: " + returnCode + " " + message, new Runnable() {
                                @Override
                                public void run() {
                                    mESIMWrapper.queryProfilesInfo();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // enable the profile
            showProgressDialog(R.string.esim_enabling);
            mESIMWrapper.enable(profileInfo.getIccid(), new AsyncCallback<Void>() {
                @Override
                public void onFinish(Void result) {
                    Log.v(TAG, "onClickSwitchProfile: mESIMWrapper.enable AsyncCallback.onFinish result=" + result);
                    // The enable path mirrors the disable path, with the local state set to 1 on
                    // success.
                    mESIMWrapper.setLocalProfileState(profileInfo.getIccid(), 1);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            popActivityFinishTipDialog(R.string.esim_profile_enable_success_check_status_of_the_watch);
                        }
                    });
                }

                @Override
                public void onError(int returnCode, String message) {
                    Log.e(TAG, "onClickSwitchProfile: mESIMWrapper.enable AsyncCallback.onError code=" + returnCode + ", msg=" + message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProfileListAdapter.notifyDataSetChanged();
                            dismissProgressDialog();
                            // If another tip dialog is already open, popTipDialog drops this
                            // message, and its re-query, without showing anything.
                            popTipDialog(getString(R.string.esim_profile_enable_failed) + " code: " + returnCode + " " + message, new Runnable() {
                                @Override
                                public void run() {
                                    mESIMWrapper.queryProfilesInfo();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClickDeleteButton(int position) {
        final ProfileInfo profileInfo = mProfileList.get(position);
        // An enabled profile cannot be deleted; the user is told to disable it first and nothing
        // is sent.
        if(profileInfo.getState() == 1) {
            toast(R.string.esim_profile_delete_please_disable_first, 0);
            return;
        }

        // delete the profile
        showProgressDialog(R.string.esim_profile_deleting);
        mESIMWrapper.delete(profileInfo.getIccid(), new AsyncCallback<Void>() {
            @Override
            public void onFinish(Void result) {
                Log.v(TAG, "onClickDeleteButton: mESIMWrapper.delete AsyncCallback.onFinish result=" + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(R.string.esim_profile_delete_success, 0);
                        // The progress dialog stays open here; the profile-list Finish handler
                        // closes it only when its event is not implicit.
                        mESIMWrapper.queryProfilesInfo();  // here will dismiss the progress dialog
                    }
                });
            }

            @Override
            public void onError(int returnCode, String message) {
                Log.e(TAG, "onClickDeleteButton: mESIMWrapper.delete AsyncCallback.onError code=" + returnCode + ", msg=" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the progress dialog closes and an error tip appears; pressing
                        // OK re-queries the list so it matches the device.
                        mProfileListAdapter.notifyDataSetChanged();
                        dismissProgressDialog();
                        popTipDialog(getString(R.string.esim_profile_delete_failed) + " code: " + returnCode + " " + message, new Runnable() {
                            @Override
                            public void run() {
                                mESIMWrapper.queryProfilesInfo();
                            }
                        });
                    }
                });
            }
        });
    }


    // =========================================================================================================
    // 以下是本 DEMO 使用到的 event

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent event) {

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity deviceConnectivity) {
        // Only state 0 is handled; any other connectivity state is ignored.
        if(deviceConnectivity.state == 0) {
            // 连接断开
            __FLOW_DISCONNECTED__: do {
                btConnected = false;
                // If a progress or tip dialog is up, the disconnect only shows a toast and
                // btConnected stays false. Otherwise btConnected becomes null and a finish dialog
                // closes the activity when the user presses OK.
                if(progressDialogIsShowing() || null != mAlertDialog) {
                    toast(R.string.esim_device_disconnected);
                    break __FLOW_DISCONNECTED__;
                }

                btConnected = null;
                popActivityFinishTipDialog(R.string.esim_device_disconnected);
            } while (false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEid(MessageEvent.ESIM.QueryEid.Progress progress) {
        // Sticky, so an EID query already running when the activity registers shows its spinner
        // right away.
        showProgressDialog(R.string.esim_refresh_profile_data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEid(MessageEvent.ESIM.QueryEid.Finish eidEvent) {
        eidTextView.setText(eidEvent.eid);
        // The profile query is chained after the EID arrives; the spinner from the EID progress
        // stays up until the list result or an error.
        mESIMWrapper.queryProfilesInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEidError(MessageEvent.ESIM.QueryEid.Error error) {
        dismissProgressDialog();
        // Closes the spinner and shows the EID error code and message in a tip dialog.
        popTipDialog(getString(R.string.esim_refresh_profile_data_error) + " code: " + error.code + " " + error.message);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEid(MessageEvent.ESIM.QueryProfileInfo.Progress sticky) {
        // Sticky for the same reason as the EID progress event: a profile query that is already
        // running shows its spinner on registration.
        showProgressDialog(R.string.esim_refresh_profile_data);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetProfilesInfo(MessageEvent.ESIM.QueryProfileInfo.Finish profileListEvent) {
        // Contents are replaced in place because the adapter holds this list; an empty result
        // clears the rows.
        mProfileList.clear();
        mProfileList.addAll(profileListEvent.profileInfoList);
        mProfileListAdapter.notifyDataSetChanged();
        // An implicit result refreshes the rows without closing a spinner that some other
        // operation may still need.
        if(!profileListEvent.implicit) {
            dismissProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetProfilesInfoError(MessageEvent.ESIM.QueryProfileInfo.Error error) {
        // The list is left as it was; the adapter is only redrawn before the error tip is shown.
        mProfileListAdapter.notifyDataSetChanged();
        dismissProgressDialog();
        popTipDialog(getString(R.string.esim_refresh_profile_data_error) + " code: " + error.code + " " + error.message);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNotificationInfo(MessageEvent.ESIM.NotificationInfo notificationInfo) {
        // Values 1 and 4 show the event's content as the spinner message and keep the event
        // sticky. Value 2 only drops the sticky. Value 5 reports success and closes the activity
        // on OK. Values 3 and 6 show the content as a tip whose OK button cancels notification 2
        // and re-queries profiles. Any other value is ignored.
        switch (notificationInfo.ev) {
            case 1:
            case 4:
                showProgressDialog(notificationInfo.content);
                break;
            case 2:
                // Removing the sticky matters because onCreate treats any NotificationInfo sticky
                // as "work in progress" and then skips its own queries.
                EventBus.getDefault().removeStickyEvent(notificationInfo);
                break;
            case 5:
                EventBus.getDefault().removeStickyEvent(notificationInfo);
                dismissProgressDialog();
                popActivityFinishTipDialog(R.string.esim_written_number_success);
                break;
            case 6:
            case 3:
                EventBus.getDefault().removeStickyEvent(notificationInfo);
                dismissProgressDialog();
                popTipDialog(notificationInfo.content, new Runnable() {
                    @Override
                    public void run() {
                        mNotificationManagerCompat.cancel(2);
                        mESIMWrapper.queryProfilesInfo();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotInstallOperatorApp(MessageEvent.ESIM.NotInstallOperatorApp event) {
        // Shown with no follow-up action; it is dropped if another tip dialog is already open.
        popTipDialog(event.message);
    }


    // =========================================================================================================
    // 其他普通方法

    private void showEnableNotificationDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.notificationlistener_prompt_title)
                .setMessage(R.string.please_enable_app_notification)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        // On API 26 and later, the app's notification settings page is tried
                        // first. If no activity resolves it, or on older versions, the app details
                        // screen is opened instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, GuotongEsimActivity.this.getPackageName());
                            if (GuotongEsimActivity.this.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                                intent = null;
                        }
                        if (null == intent) {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", GuotongEsimActivity.this.getPackageName(), null));
                        }
                        // The result comes back to onActivityResult, but the notification flag
                        // itself is refreshed by onResume.
                        GuotongEsimActivity.this.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ENABLE_NOTIFICATIONS);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void showMoreDialog() {
        // Anchored to the activity's content root and shown at the bottom, full width as set in
        // onCreate.
        mPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }

    private void doScanQrCode() {
        QRCodeManager.getInstance()
                .with(this)
                .setReqeustType(1)
                .scanningQRCode(new OnQRCodeScanCallback() {

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "scan cancel");
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(TAG, "scan error", error);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GuotongEsimActivity.this, R.string.esim_scan_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCompleted(final String scanResult) {
                        Log.i(TAG, "Scan result: " + scanResult);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 扫描成功,返回码的处理
                                String activationCode = null;
                                if(scanResult.toUpperCase().startsWith("LPA:")) {
                                    activationCode = scanResult.substring(4);
                                } else if(scanResult.toLowerCase().startsWith("esim://")) {
                                    ; // not supported now
                                } else {
                                    // Pattern.matches must match the whole string: "1$a$b" is
                                    // accepted, while "2$a$b" and "1$a" are rejected.
                                    if(Pattern.matches("1\\$.+\\$.+", scanResult)) {
                                        activationCode = scanResult;
                                    }
                                }

                                // Both a null and an empty code lead to the invalid-code dialog; a
                                // valid code is shown to the user for confirmation before any
                                // download.
                                if(TextUtils.isEmpty(activationCode)) {
                                    new AlertDialog.Builder(GuotongEsimActivity.this)
                                            .setMessage(R.string.esim_invalid_activation_code_2)
                                            .setPositiveButton(R.string.app_sure, null)
                                            .show();
                                } else {
                                    final String finalActivationCode = activationCode;
                                    new AlertDialog.Builder(GuotongEsimActivity.this)
                                            .setMessage(getString(R.string.esim_confirm_activation_code_to_download, activationCode))
                                            .setPositiveButton(R.string.app_sure, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The enabled-profile check runs when the user
                                                    // confirms, using the list as it stands then, so a
                                                    // profile enabled after the scan still blocks the
                                                    // download.
                                                    if(!mProfileList.isEmpty()) {
                                                        for (ProfileInfo p : mProfileList) {
                                                            if(p.getState() == 1) {
                                                                toast(R.string.esim_profile_have_enabled_profile_please_disable, 0);
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    // The spinner is left for the download's event
                                                    // handlers to close; the confirmation dialog is
                                                    // dismissed right after the download request is
                                                    // sent.
                                                    showProgressDialog(R.string.esim_loading_profile_data_please_wait);
                                                    mESIMWrapper.downloadProfile(finalActivationCode, false);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                }

                            }
                        });

                    }
                });
    }

    private void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    /**
     * One ProgressDialog is created lazily and reused, so each call only swaps the message. It
     * cannot be cancelled, so it stays until a handler dismisses it.
     */
    synchronized private void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private boolean progressDialogIsShowing() {
        // Safe to call before any dialog exists; it returns false while the field is still null.
        return null != this.progressDialog && progressDialog.isShowing();
    }

    synchronized private void dismissProgressDialog() {
        // A no-op if the dialog was never created or is already hidden, so handlers can call it
        // unconditionally.
        if (progressDialogIsShowing()) {
            progressDialog.dismiss();
        }
    }

    private void popTipDialog(int messageResId) {
        popTipDialog(getText(messageResId));
    }

    private void popTipDialog(final CharSequence message) {
        popTipDialog(message, null);
    }

    private void popTipDialog(int messageResId, Runnable runnable) {
        popTipDialog(getString(messageResId), runnable);
    }

    private void popTipDialog(final CharSequence message, final Runnable runnable) {
        // While another tip or finish dialog is open, this call is dropped along with its
        // runnable.
        if (null != mAlertDialog) {
            return;
        }
        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field on dismiss is what allows the next tip or finish
                        // dialog to be shown.
                        mAlertDialog = null;
                        if(null != btConnected) {
                            btConnected.booleanValue();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button listener runs before the dialog dismisses, so mAlertDialog is
                        // still set while the runnable runs.
                        if(null != runnable) {
                            runnable.run();
                        }
                    }
                }).create();
        mAlertDialog.show();
    }


    private void popActivityFinishTipDialog(int stringId) {
        popActivityFinishTipDialog(getString(stringId));
    }

    synchronized private void popActivityFinishTipDialog(final CharSequence message) {
        // Shares the one-dialog guard with popTipDialog, so a finish dialog is dropped if a tip
        // dialog is already open.
        if (null != mAlertDialog) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAlertDialog = null;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cannot be cancelled, so pressing OK is the only way out, and it always
                        // ends the activity.
                        GuotongEsimActivity.this.finish();
                    }
                }).create();
        mAlertDialog.show();
    }
}
