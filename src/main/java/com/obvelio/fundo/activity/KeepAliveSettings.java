/*
 * Builds a settings screen that lists steps for keeping the app running in the background, with
 * one row per step. Each row shows a title and a message, an optional status line and an optional
 * action button. initData fills a shared list with a generic power-saving hint, a
 * battery-optimization exemption row on newer Android releases, and rows chosen by the lowercased
 * device manufacturer. Most action buttons try a chain of system or vendor settings screens and
 * fall through to the next one when a launch throws. When every target fails, a toast says the
 * phone is not supported. The list is redrawn on resume and on every activity result, so status
 * lines are re-evaluated after the user returns from a settings screen.
 */
package com.obvelio.fundo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvelio.base.adapter.RecyclerViewAdapter;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.valbelia.bluetooth.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Screen activity that owns the row list and adapter. It handles the back button click itself and
 * leaves each row's button to that row's own listener.
 */
public class KeepAliveSettings extends BaseActivity implements View.OnClickListener {

    private static final String TAG = KeepAliveSettings.class.getSimpleName();

    private View back;
    private RecyclerView list;

    /**
     * Row list shared by reference with the adapter built in initView. It is filled only once, in
     * initData, which runs after the adapter exists, so the first layout pass sees the rows
     * without an explicit notify.
     */
    private List<Item> data = new ArrayList<>();
    private RecyclerViewAdapter<Item> adapter;

    /**
     * Request codes only tag which launch produced a result. onActivityResult never reads them and
     * just redraws every row.
     */
    private static final int ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations         = 1;
    private static final int ACTIVITY_REQUEST_CODE_runInBackground                      = 2;
    private static final int ACTIVITY_REQUEST_CODE_backgroundUnlimited                  = 3;
    private static final int ACTIVITY_REQUEST_CODE_autoLaunch                           = 4;
    private static final int ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume           = 5;
    private static final int ACTIVITY_REQUEST_CODE_freeze                               = 6;
    private static final int ACTIVITY_REQUEST_CODE_ACCESSIBILITY_SETTINGS               = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_alive_settings);

        // Order matters here: initView must create the adapter before onResume or onActivityResult
        // call notifyDataSetChanged on it, and before initData adds rows to the list the adapter
        // wraps.
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding every row reruns each statusCheck. A setting changed in another app while this
        // screen was paused then shows up, for example the battery exemption row flipping from a
        // button to its status text.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored. Whether the user changed anything is found out
        // only by rechecking statuses during the rebind.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is routed here. Row buttons get their own listeners in
        // onBindViewHolder.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    private void initView() {
        back = findViewById(R.id.iv_back);
        list = findViewById(R.id.list_view);


        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Binds each Item to a recycled row view. Every visibility and listener is set on every
        // bind, so a recycled holder never keeps the state of the row it showed before.
        adapter = new RecyclerViewAdapter<Item>(data) {
            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, Item data, int position) {
                ((TextView) holder.findViewById(R.id.item_title)).setText(data.title);
                ((TextView) holder.findViewById(R.id.item_content)).setText(data.message);

                TextView textView = holder.findViewById(R.id.item_status);
                // The status line starts hidden on each bind. It becomes visible only when a
                // status check returns non-empty text, so a recycled view never shows a stale
                // status.
                textView.setVisibility(View.INVISIBLE);
                if (data.statusCheck != null) {
                    try {
                        // The status check runs synchronously on the UI thread during binding. Any
                        // exception is swallowed and simply leaves the status hidden, which in
                        // turn lets the button show.
                        CharSequence text = data.statusCheck.call();
                        if (!TextUtils.isEmpty(text)) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignored) {}
                }

                Button button = holder.findViewById(R.id.item_button);
                // A visible status means the step is already done, so the button is hidden. For
                // the battery exemption row: once the app is exempt, the status text appears and
                // the button disappears; otherwise the text is empty and the button is shown.
                if (textView.getVisibility() == View.VISIBLE) {
                    button.setVisibility(View.INVISIBLE);
                } else if (data.onClickListener != null) {
                    button.setVisibility(View.VISIBLE);
                    // The listener is reassigned on each bind because holders are recycled between
                    // rows with different actions.
                    button.setOnClickListener(data.onClickListener);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public int getLayoutId(int viewType) {
                return R.layout.keep_alive_settings_item;
            }
        };
        list.setAdapter(adapter);
    }

    private void initEvent() {
        back.setOnClickListener(this);
    }

    private void initData() {
        // Informational row with no status check and no action. Both its status and button stay
        // invisible.
        data.add(new Item(R.string.app_keepalive_donot_power_saving_mode, getText(R.string.app_keepalive_donot_power_saving_mode_message), null, null));
        // Battery-optimization exemption requests and isIgnoringBatteryOptimizations exist only
        // from API 23, so the row is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reference to this activity captured by the row lambdas for starting activities.
            KeepAliveSettings self = this;
            data.add(new Item(    R.string.app_keepalive_ignoring_battery_optimizations
                                ,   getText(R.string.app_keepalive_ignoring_battery_optimizations_message)
                                ,   () -> {
                                    // Returning "" rather than null keeps TextUtils.isEmpty true,
                                    // which hides the status and shows the request button.
                                    return isIgnoringBatteryOptimizations() ? getText(R.string.app_keepalive_status_en) : "";
                                }
                                ,   (v) -> {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        // The package URI limits the exemption request to this
                                        // app.
                                        intent.setData(Uri.parse("package:" + self.getPackageName()));
                                        self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations);
                                    } catch (Throwable th) {
                                        Log.d(TAG, "requestIgnoreBatteryOptimizations: " + Utils.getThrowableMessage(th));
                                        toast(R.string.app_keepalive_your_phone_not_supported);
                                    }
                                }
                            ));
        }

        // The manufacturer string is matched in lowercase against a fixed set of names. Any other
        // value falls to other(), and a null value adds no vendor rows at all.
        if(Build.MANUFACTURER!=null) {
            switch (Build.MANUFACTURER.toLowerCase()) {
                case "huawei": {
                    huawei(this);
                    break;
                }
                case "xiaomi": {
                    xiaomi(this);
                    break;
                }
                case "oppo": {
                    oppo(this);
                    break;
                }
                case "vivo": {
                    vivo(this);
                    break;
                }
                case "samsung": {
                    samsung(this);
                    break;
                }
                case "meizu": {
                    meizu(this);
                    break;
                }
                default: {
                    other(this);
                    break;
                }
            }
        }
    }

    /**
     * Adds one background-run row. Its button tries a first vendor screen, then a second one
     * reached by changing only the component of the same intent, and it toasts when both launches
     * throw.
     */
    private void huawei(KeepAliveSettings self) {
        data.add(new Item(    R.string.app_keepalive_run_in_background_huawei
                            ,   getText(R.string.app_keepalive_run_in_background_message_for_huawei)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                // In unflattenFromString, a class part starting with "." is
                                // resolved relative to the package before the slash.
                                intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
                                } catch (Throwable th) {
                                    Log.d(TAG, "huawei: com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity: " + Utils.getThrowableMessage(th));
                                    intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity"));
                                    try {
                                        self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "huawei: com.huawei.systemmanager/.optimize.bootstart.BootStartActivity: " + Utils.getThrowableMessage(th1));
                                        toast(R.string.app_keepalive_your_phone_not_supported);
                                    }
                                }
                            }
                            ));
    }

    /**
     * Adds two rows, one for unrestricted background use and one for auto-launch. Each row tries a
     * single vendor screen and toasts when that launch throws.
     */
    private void xiaomi(KeepAliveSettings self) {
        data.add(new Item(    R.string.app_keepalive_background_unlimited
                            ,   getText(R.string.app_keepalive_background_unlimited_message)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                // The extras pass this app's package name and display label to the
                                // target screen under the keys that screen reads.
                                intent.putExtra("package_name", self.getPackageName());
                                intent.putExtra("package_label", self.getString(R.string.app_name));
                                intent.setComponent(ComponentName.unflattenFromString("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_backgroundUnlimited);
                                } catch (Throwable th) {
                                    Log.d(TAG, "xiaomi: com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity: " + Utils.getThrowableMessage(th));
                                    toast(R.string.app_keepalive_your_phone_not_supported);
                                }
                            }
                            ));

        data.add(new Item(    R.string.app_keepalive_auto_launch
                            ,   getText(R.string.app_keepalive_auto_launch_message)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                intent.setComponent(ComponentName.unflattenFromString("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                } catch (Throwable th) {
                                    Log.d(TAG, "xiaomi: com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity: " + Utils.getThrowableMessage(th));
                                    toast(R.string.app_keepalive_your_phone_not_supported);
                                }
                            }
                            ));
    }

    /**
     * Adds a freeze-disable row, a background-run row only when its screen resolves, and an
     * auto-launch row, in that order.
     */
    private void oppo(KeepAliveSettings self) {
        int messageId;
        int titleId;
        // Title and message depend on the API level. At 26 or above both use the _O variants. From
        // 23 to 25 the message uses the _M variant and the title the plain one. Below 23 both use
        // the plain strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageId = R.string.app_keepalive_disable_freeze_message_O;
            titleId = R.string.app_keepalive_disable_freeze_O;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            messageId = R.string.app_keepalive_disable_freeze_message_M;
            titleId = R.string.app_keepalive_disable_freeze;
        } else {
            messageId = R.string.app_keepalive_disable_freeze_message;
            titleId = R.string.app_keepalive_disable_freeze;
        }
        data.add(new Item(    titleId
                            ,   getText(messageId)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                intent.setComponent(ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_freeze);
                                } catch (Throwable th) {
                                    Log.d(TAG, "oppo: com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity: " + Utils.getThrowableMessage(th));
                                    try {
                                        // When the vendor screen cannot be launched, the general
                                        // system Settings screen is tried instead.
                                        self.showSettings(ACTIVITY_REQUEST_CODE_freeze);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(th1));
                                        toast(R.string.app_keepalive_your_phone_not_supported);
                                    }
                                }
                            }
                            ));

        {
            // The intent is built once, outside the click lambda, so the same instance is used
            // both for the resolve check and for the later launch.
            Intent intent = new Intent().setComponent(ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"));
            // The row is added only when some activity matches this component for a default
            // launch. On devices without that screen, the row never appears.
            if (self.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                data.add(new Item(    R.string.app_keepalive_run_in_background
                                    ,   getText(R.string.app_keepalive_run_in_background_message_for_oppo)
                                    ,   null
                                    ,   (v) -> {
                                        try {
                                            self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
                                        } catch (Throwable th) {
                                            Log.d(TAG, "oppo: " + intent.getComponent() + ": " + Utils.getThrowableMessage(th));
                                            try {
                                                // If the vendor screen still fails when clicked, the
                                                // fallbacks go from this app's details page to
                                                // general Settings, and then to the toast.
                                                self.showAppPermissionSettings(ACTIVITY_REQUEST_CODE_runInBackground);
                                            } catch (Throwable th1) {
                                                Log.d(TAG, "oppo: showAppPermissionSettings: " + Utils.getThrowableMessage(th1));
                                                try {
                                                    self.showSettings(ACTIVITY_REQUEST_CODE_runInBackground);
                                                } catch (Throwable th2) {
                                                    Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(th2));
                                                    toast(R.string.app_keepalive_your_phone_not_supported);
                                                }
                                            }
                                        }
                                    }
                                    ));
            }
        }

        // The auto-launch button tries four vendor components in turn on one reused intent,
        // changing only the component after each failure.
        data.add(new Item(    R.string.app_keepalive_auto_launch
                            ,   getText(R.string.app_keepalive_auto_launch_message)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                } catch (Throwable th) {
                                    Log.d(TAG, "oppo: com.coloros.safecenter/.startupapp.StartupAppListActivity: " + Utils.getThrowableMessage(th));
                                    intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.permission.startup.StartupAppListActivity"));
                                    try {
                                        self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "oppo: com.coloros.safecenter/.permission.startup.StartupAppListActivity: " + Utils.getThrowableMessage(th1));
                                        intent.setComponent(ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity"));
                                        try {
                                            self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                        } catch (Throwable th2) {
                                            Log.d(TAG, "oppo: com.oppo.safe/.permission.startup.StartupAppListActivity: " + Utils.getThrowableMessage(th2));
                                            intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/com.coloros.privacypermissionsentry.PermissionTopActivity"));
                                            try {
                                                self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                            } catch (Throwable th3) {
                                                Log.d(TAG, "oppo: com.coloros.safecenter/com.coloros.privacypermissionsentry.PermissionTopActivity: " + Utils.getThrowableMessage(th3));
                                                toast(R.string.app_keepalive_your_phone_not_supported);
                                            }
                                        }
                                    }
                                }
                            }
                            ));
    }

    /**
     * Adds a background power-consumption row and an auto-launch row. Both rows fall back through
     * several vendor targets.
     */
    private void vivo(KeepAliveSettings self) {
        data.add(new Item(    R.string.app_keepalive_allow_high_background_power_consum
                            ,   getText(R.string.app_keepalive_allow_high_background_power_consum_message)
                            ,   null
                            ,   (v) -> {
                                try {
                                    // The first attempt names an exact activity. The next two fall
                                    // back to the launcher entry of a package, first the same
                                    // package and then a second one.
                                    self.showActivity("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume);
                                } catch (Throwable th) {
                                    Log.d(TAG, "vivo: com.iqoo.powersaving/com.iqoo.powersaving.PowerSavingManagerActivity: " + Utils.getThrowableMessage(th));
                                    try {
                                        self.showActivity("com.iqoo.powersaving", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "vivo: com.iqoo.powersaving: " + Utils.getThrowableMessage(th1));
                                        try {
                                            self.showActivity("com.iqoo.secure", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume);
                                        } catch (Throwable th2) {
                                            Log.d(TAG, "vivo: com.iqoo.secure: " + Utils.getThrowableMessage(th2));
                                            toast(R.string.app_keepalive_your_phone_not_supported);
                                        }
                                    }
                                }
                            }
                            ));

        data.add(new Item(    R.string.app_keepalive_auto_launch
                            ,   getText(R.string.app_keepalive_auto_launch_message)
                            ,   null
                            ,   (v) -> {
                                Intent intent = new Intent();
                                // Extras identify this app to the permission detail screen. The
                                // same intent is reused for the second component, so the extras
                                // carry over.
                                intent.putExtra("packagename", self.getPackageName());
                                intent.putExtra("title", self.getString(R.string.app_name));
                                intent.setComponent(ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.SoftPermissionDetailActivity"));
                                try {
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                } catch (Throwable th) {
                                    Log.d(TAG, "vivo: com.iqoo.secure/.safeguard.SoftPermissionDetailActivity: " + Utils.getThrowableMessage(th));
                                    intent.setComponent(ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity"));
                                    try {
                                        self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "vivo: com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity: " + Utils.getThrowableMessage(th1));
                                        try {
                                            // Last resort before the toast: this app's system
                                            // details page.
                                            self.showAppPermissionSettings(ACTIVITY_REQUEST_CODE_autoLaunch);
                                        } catch (Throwable th2) {
                                            Log.d(TAG, "vivo: showAutoLaunchSettings: " + Utils.getThrowableMessage(th2));
                                            toast(R.string.app_keepalive_your_phone_not_supported);
                                        }
                                    }
                                }
                            }
                            ));
    }

    /**
     * versionName stays null when neither vendor feature flag is present. It becomes "" when a
     * flag is present but the platform field cannot be read or gives a negative offset. Otherwise
     * it becomes "major.minor". These three states pick the branch below.
     */
    private void samsung(KeepAliveSettings self) {
        String versionName = null;
        if (self.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile")
                || self.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
            try {
                // Reads a static int field by reflection, so getInt takes a null receiver. A
                // missing field throws and is caught below.
                Field semPlatformInt = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT");
                int value = semPlatformInt.getInt(null) - 90000;
                if (value >= 0) {
                    // Example: a field value of 110500 gives 20500 after the subtraction, so major
                    // is 20500 / 10000 = 2 and minor is 20500 % 10000 / 100 = 5, which gives
                    // "2.5".
                    int major = value / 10000, minor = value % 10000 / 100;
                    versionName = major + "." + minor;
                } else {
                    versionName = "";
                }
            } catch (Throwable th) {
                Log.v(TAG, "samsung: get SEM_PLATFORM_INT: " + th, th);
                versionName = "";
            }
        }
        Log.i(TAG, "One OS version: " + versionName);

        // Below API 24, or without the feature flags, addAccessibility is used. An empty
        // versionName leads to the battery-screen fallback chain. A parsed version leads to the
        // row that opens this app's details page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || versionName == null) {
            addAccessibility(self);
        } else if (versionName.isEmpty()) {
            data.add(new Item(    R.string.app_keepalive_run_in_background
                                ,   getText(R.string.app_keepalive_run_in_background_message_for_samsung)
                                ,   null
                                ,   (v) -> {
                                    Intent intent = new Intent();
                                    intent.putExtra("packagename", self.getPackageName());
                                    intent.putExtra("title", self.getString(R.string.app_name));
                                    // Explicit two-part ComponentName, so the class name here is
                                    // fully qualified, not relative.
                                    intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                                    try {
                                        self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
                                    } catch (Throwable th) {
                                        Log.d(TAG, "samsung: com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity: " + Utils.getThrowableMessage(th));
                                        try {
                                            self.showActivity("com.samsung.android.lool", ACTIVITY_REQUEST_CODE_runInBackground);
                                        } catch (Throwable th1) {
                                            Log.d(TAG, "samsung: com.samsung.android.lool: " + Utils.getThrowableMessage(th1));
                                            try {
                                                self.showActivity("com.samsung.android.sm_cn", ACTIVITY_REQUEST_CODE_runInBackground);
                                            } catch (Throwable th2) {
                                                Log.d(TAG, "samsung: com.samsung.android.sm_cn: " + Utils.getThrowableMessage(th2));
                                                try {
                                                    self.showActivity("com.samsung.android.sm", ACTIVITY_REQUEST_CODE_runInBackground);
                                                } catch (Throwable th3) {
                                                    Log.d(TAG, "samsung: com.samsung.android.sm: " + Utils.getThrowableMessage(th3));
                                                    toast(R.string.app_keepalive_your_phone_not_supported);
                                                }
                                            }
                                        }
                                    }
                                }
                                ));
        } else {
            data.add(new Item(    R.string.app_keepalive_run_in_background_huawei
                                ,   getText(R.string.app_keepalive_run_in_background_message_for_samsung_one_os)
                                ,   null
                                ,   (v) -> {
                                    try {
                                        self.showAppPermissionSettings(ACTIVITY_REQUEST_CODE_runInBackground);
                                    } catch (Throwable th3) {
                                        Log.d(TAG, "samsung: showAppPermissionSettings: " + Utils.getThrowableMessage(th3));
                                        toast(R.string.app_keepalive_your_phone_not_supported);
                                    }
                                }
                                ));
        }
    }

    /**
     * Adds one background-run row. It tries a vendor security screen for this package, then that
     * package's launcher entry, then general Settings, and only then the toast.
     */
    private void meizu(KeepAliveSettings self) {
        data.add(new Item(    R.string.app_keepalive_run_in_background
                            ,   getText(R.string.app_keepalive_run_in_background_message_for_meuzu)
                            ,   null
                            ,   (v) -> {
                                try {
                                    Intent intent = new Intent();
                                    // Extra naming this package, so the vendor screen can open
                                    // this app's own page.
                                    intent.putExtra("packageName", self.getPackageName());
                                    intent.setComponent(ComponentName.unflattenFromString("com.meizu.safe/com.meizu.safe.security.AppSecActivity"));
                                    self.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
                                } catch (Throwable th) {
                                    Log.d(TAG, "meizu: com.meizu.safe/com.meizu.safe.security.AppSecActivity: " + Utils.getThrowableMessage(th));
                                    try {
                                        self.showActivity("com.meizu.safe", ACTIVITY_REQUEST_CODE_runInBackground);
                                    } catch (Throwable th1) {
                                        Log.d(TAG, "meizu: com.meizu.safe: " + Utils.getThrowableMessage(th1));
                                        try {
                                            self.showSettings(ACTIVITY_REQUEST_CODE_runInBackground);
                                        } catch (Throwable th2) {
                                            Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(th2));
                                            toast(R.string.app_keepalive_your_phone_not_supported);
                                        }
                                    }
                                }
                            }
                            ));
    }

    /**
     * Fallback for any unlisted manufacturer: addAccessibility first, then a background-run row
     * that only shows text and has no status or button.
     */
    private void other(KeepAliveSettings self) {
        addAccessibility(self);
        data.add(new Item(    R.string.app_keepalive_run_in_background
                            ,   getText(R.string.app_keepalive_run_in_background_message_for_other)
                            ,   null
                            ,   null
                            ));
    }

    private void addAccessibility(KeepAliveSettings self) {
    }

    /**
     * One list row. title is a string resource id, and message is already resolved text. A
     * non-null statusCheck returns text when the step is done and empty text otherwise. A null
     * onClickListener leaves the row without a button.
     */
    private static class Item {
        private int title;
        private CharSequence message;
        private Callable<CharSequence> statusCheck;
        private View.OnClickListener onClickListener;

        private Item(int title, CharSequence message, Callable<CharSequence> statusCheck, View.OnClickListener onClickListener) {
            this.title = title;
            this.message = message;
            this.statusCheck = statusCheck;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Reports whether this app is exempt from battery optimizations. Below API 23 there is no such
     * restriction, so it reports true. If the power service is unavailable, it reports false.
     */
    public boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        } else
            isIgnoring = true;
        return isIgnoring;
    }

    /**
     * Opens this app's system details page. Launch failures propagate, so callers can move on to
     * their next fallback.
     */
    private void showAppPermissionSettings(int requestCode) throws Throwable {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the top-level system Settings screen. Callers use it as a late fallback.
     */
    private void showSettings(int requestCode) throws Throwable {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Launches an exact package and activity pair with FLAG_ACTIVITY_NEW_TASK added. Failures
     * propagate to the caller's fallback chain.
     */
    private void showActivity(String pkgName, String actName, int requestCode) throws Throwable {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(pkgName, actName);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Launches whatever entry activity the package manager reports for the package. Any failure
     * propagates to the caller, which then tries its next target.
     */
    private void showActivity(String pkgName, int requestCode) throws Throwable {
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        startActivityForResult(intent, requestCode);
    }
}
