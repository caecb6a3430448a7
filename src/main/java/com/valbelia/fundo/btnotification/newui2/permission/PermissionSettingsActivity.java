/*
 * Shows the app's permission and service status list, and opens the matching system settings page
 * when a row is tapped. onCreate builds the visible rows from getConfigMap through
 * PermissionEntity.getShowDatas, then sets up the title bar and the list. Each onResume reads
 * every status back into the shared catalogue entries and redraws once, so the labels update after
 * the user returns from a settings page. Permission requests made on tap are tracked in a
 * CompositeDisposable that is cleared on destroy.
 */
package com.valbelia.fundo.btnotification.newui2.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NotificationListenerUtils;
import com.obvelio.utils.PermissionUtils;
import com.valbelia.bluetooth.utils.Utils;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ButtonUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermissionSettingsActivity extends BaseActivity {

    private static final String TAG = PermissionSettingsActivity.class.getSimpleName();
    //头部文件
    LinearLayout llTitleLayout, llLeft, llMiddle, llRight;
    ImageView ivLeft, ivRight;
    TextView tvLeft, tvTitle, tvRight;
    View titleDivider;

    RecyclerView rvList;
    LocationManager locationManager;
    RxPermissions mRxPermissions;

    PermissionAdapter permissionAdapter;
    List<PermissionEntity> permissionEntities;
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Used by the title bar. Only the left area is handled, and it closes the screen; a tap that
     * comes too fast after the previous one is dropped.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.ll_left:
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_permission_settings);
        // initData must run before initView, because the adapter is built over the list that
        // initData fills.
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        mRxPermissions = new RxPermissions(this);
        // Example: on API 30 the map enables nine tags (all but ACCESSIBILITY, SMS and BLUETOOTH),
        // giving nine rows. On API 31 and later BLUETOOTH is added, giving ten.
        permissionEntities = PermissionEntity.getShowDatas(getConfigMap());
        if (permissionEntities == null) {
            permissionEntities = new ArrayList<>();
        }
    }

    private void initView() {
        //头部文件布局
        llTitleLayout = findViewById(R.id.ll_title_layout);

        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);

        ivLeft = findViewById(R.id.iv_left);
        ivRight = findViewById(R.id.iv_right);


        llLeft = findViewById(R.id.ll_left);
        llRight = findViewById(R.id.ll_right);
        llMiddle = findViewById(R.id.ll_middle);

        titleDivider = findViewById(R.id.title_divider);

        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.permission_settings_text));
        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.GONE);
        titleDivider.setVisibility(View.VISIBLE);

        rvList = findViewById(R.id.rv_list);
        permissionAdapter = new PermissionAdapter(permissionEntities);
        // The header is inflated without a parent and added only when the adapter has none yet, so
        // the list gets exactly one header.
        View header = LayoutInflater.from(this).inflate(R.layout.ui2_permission_settings_header, null);
        if (permissionAdapter.getHeaderLayoutCount() == 0) {
            permissionAdapter.addHeaderView(header);
        }
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(permissionAdapter);

        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void initEvent() {
        llLeft.setOnClickListener(clickListener);
        permissionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                // The position is checked against the backing list before lookup, so an
                // out-of-range position is ignored instead of throwing.
                if (position >= 0 && position < permissionEntities.size()) {
                    PermissionEntity entity = permissionEntities.get(position);
                    if (entity != null) {
                        jump(entity);
                    }
                }
            }
        });
    }

    /**
     * Maps a row's tag to a destination: notification listener access, system location settings,
     * the app's notification page, or the app details page for each runtime-permission tag.
     * ACCESSIBILITY has no case, so tapping it does nothing.
     */
    private void jump(PermissionEntity entity) {
        if (entity == null) {
            return;
        }
        PermissionEntity.Tag tag = entity.getTag();
        switch (tag) {
            case NOTIFICATION:
                jumpToNotificationListener(this);
                break;
            case LOCATION:
                jumpToLocation(PermissionSettingsActivity.this);
                break;
            case STATUS_NOTIFICATION:
                // On API 33 and later the POST_NOTIFICATIONS prompt comes first. The settings page
                // opens once a result arrives, whether or not the permission was granted. The
                // subscription is kept in mCompositeDisposable so that onDestroy can cancel it.
                if (Build.VERSION.SDK_INT >= 33) {
                    Disposable disposable = mRxPermissions.request(Manifest.permission.POST_NOTIFICATIONS).subscribe(granted -> {
                        jumpToNotification(this);
                    });
                    mCompositeDisposable.add(disposable);
                } else {
                    jumpToNotification(this);
                }
                break;
            case PHONE:
            case DIAL:
            case SMS:
            case CONTACTS:
            case CALL_LOG:
            case CAMERA:
            case STORAGE:
            case BLUETOOTH:
                jumpToAppDetail(this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns, including after a settings page opened by jump, so
        // the labels follow changes made there.
        refreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCompositeDisposable.clear();
    }

    /**
     * Writes into the shared catalogue entry for the tag. The adapter's list holds those same
     * objects, so the row's data changes even though the list itself is untouched. When update is
     * false, no redraw happens here; a later call must do it.
     */
    private void refreshItemStatus(PermissionEntity.Tag tag, boolean isOpen, boolean update) {
        PermissionEntity item = PermissionEntity.getItemByTag(tag);
        if (item != null) {
            item.setEnable(isOpen);
            if (update) {
                permissionAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshItem() {
        // Every call except the last passes update false, so the list is redrawn once, by the
        // final STORAGE call. A new status line must go before that call, or its change will not
        // show until the next refresh.
        refreshItemStatus(PermissionEntity.Tag.NOTIFICATION, NotificationListenerUtils.isEnabled(getApplicationContext()), false);
        // ACCESSIBILITY is always stored as disabled; getConfigMap does not show it.
        refreshItemStatus(PermissionEntity.Tag.ACCESSIBILITY, false, false);
        refreshItemStatus(PermissionEntity.Tag.STATUS_NOTIFICATION, isStatusNotificationEnabled(this), false);
        refreshItemStatus(PermissionEntity.Tag.LOCATION, PermissionUtils.isLocationServiceEnable(locationManager), false);
        refreshItemStatus(PermissionEntity.Tag.PHONE, hasPermission(Manifest.permission.READ_PHONE_STATE), false);
        refreshItemStatus(PermissionEntity.Tag.DIAL, hasPermission(Manifest.permission.CALL_PHONE), false);
        refreshItemStatus(PermissionEntity.Tag.SMS, hasPermission(Manifest.permission.READ_SMS), false);
        refreshItemStatus(PermissionEntity.Tag.CONTACTS, hasPermission(Manifest.permission.READ_CONTACTS), false);
        refreshItemStatus(PermissionEntity.Tag.CALL_LOG, hasPermission(Manifest.permission.READ_CALL_LOG), false);
        refreshItemStatus(PermissionEntity.Tag.CAMERA, hasPermission(Manifest.permission.CAMERA), false);

        String storagePermission = null;
        // Picks the permission that stands for storage access on the running API level. For
        // example, API 33 checks READ_MEDIA_IMAGES, API 30 checks READ_EXTERNAL_STORAGE, and API
        // 28 checks WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else if (Build.VERSION.SDK_INT >= 29) {
            storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Bluetooth counts as enabled if either the connect or the scan permission is granted.
        // Below API 31 the entry keeps its previous value, and getConfigMap hides that row there.
        if (Build.VERSION.SDK_INT >= 31) {
            refreshItemStatus(PermissionEntity.Tag.BLUETOOTH, hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || hasPermission(Manifest.permission.BLUETOOTH_SCAN), false);
        }

        refreshItemStatus(PermissionEntity.Tag.STORAGE, hasPermission(storagePermission), true);
    }

    /**
     * 其他权限页面
     * map里面的key值不能重复
     * value值，配置是否显示
     */
    private Map<Enum, Boolean> getConfigMap() {
        // The insertion order here becomes the row order on screen, because getShowDatas follows
        // the map's iteration order.
        Map<Enum, Boolean> map = new LinkedHashMap<>();//这里直接使用LinkedHashMap，不使用EnumMap
        map.put(PermissionEntity.Tag.NOTIFICATION, true);
        map.put(PermissionEntity.Tag.ACCESSIBILITY, false);
        map.put(PermissionEntity.Tag.STATUS_NOTIFICATION, true);
        map.put(PermissionEntity.Tag.LOCATION, true);
        map.put(PermissionEntity.Tag.PHONE, true);
        map.put(PermissionEntity.Tag.DIAL, true);
        map.put(PermissionEntity.Tag.SMS, false);
        map.put(PermissionEntity.Tag.CONTACTS, true);
        map.put(PermissionEntity.Tag.CALL_LOG, true);
        map.put(PermissionEntity.Tag.CAMERA, true);
        map.put(PermissionEntity.Tag.STORAGE, true);
        // BLUETOOTH is shown only from API 31, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
        // runtime permissions.
        boolean test_device = Build.VERSION.SDK_INT >= 31;
        map.put(PermissionEntity.Tag.BLUETOOTH, test_device);
        return map;
    }


    //判断权限是否获取
    private boolean hasPermission(String permission) {

        boolean hasPermission = false;
        // Apps targeting API 23 or later are checked with ContextCompat, which reports the runtime
        // grant. Older targets go through PermissionChecker, which also reports a denial when the
        // matching app-op is turned off.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            hasPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * Any exception while reading the notification state is printed, and the state is reported as
     * disabled.
     */
    private boolean isStatusNotificationEnabled(Context context) {
        boolean isEnabled = false;
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            isEnabled = manager.areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }


    /**
     * 跳转到Notification 权限授权页面
     */
    private static void jumpToNotificationListener(final Activity context) {

        // The listener-access screen is opened by its action string. If starting it throws, the
        // throwable is only logged.
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.d(TAG, "jumpToNotificationListener: " + Utils.getThrowableMessage(t));
        }
    }

    /**
     * 跳转到app详情设置页面
     */
    private static void jumpToAppDetail(final Activity activity) {
        try {
            // The package URI makes the details page open for this app instead of the full app
            // list.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.d(TAG, "jumpToAppDetail: " + Utils.getThrowableMessage(t));
        }
    }

    /**
     * 处理8.0以上和以下的通知权限显示
     */
    private static void jumpToNotification(final Activity activity) {
        try {
            Intent intent = null;

            // On API 26 and later, the app's own notification page is tried first. If no activity
            // resolves that intent, intent is reset to null so that the app details page below is
            // used, which is also the page used on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

                if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent = null;
                }
            }
            if (intent == null) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            }
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.d(TAG, "jumpToNotification: " + Utils.getThrowableMessage(t));
        }
    }

    /**
     * 跳转到app位置权限页面
     */
    private static void jumpToLocation(final Activity activity) {
        try {
            // Opens the system-wide location source settings rather than a page for this app; a
            // failure to start it is only logged.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.d(TAG, "jumpToLocation: " + Utils.getThrowableMessage(t));
        }

    }

}
