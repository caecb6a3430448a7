/*
 * Holds the process-wide Application object in a static field set in onCreate, and gives static
 * access to the greenDAO master and session through the DBHelper singleton. onCreate sets up only
 * the LiteOrm database and the file downloader with its URL rewriting. The watch SDK starts later,
 * through initApp or kctSdkInit. Creating the notification channel and rebinding the notification
 * listener are separate methods that run only when called.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import com.jinyichen.healthday.R;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.obvelio.utils.NotificationListenerUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoSession;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.BuildConfig;
import com.valbelia.utils.LiteOrmDBUtil;

import java.lang.ref.WeakReference;

/**
 * The app: the one instance every part reaches through getInstance(). It opens the database on
 * first use, starts the watch SDK (KCTBluetoothManager) and sets up the notifications.
 */
public class BTNotificationApplication extends Application {
    private static final String TAG = BTNotificationApplication.class.getSimpleName();

    /**
     * Channel of the eSIM download notifications (ESIMWrapper).
     */
    private static final String CHANNEL_ID_ESIM = "eSIM";

    /**
     * Null until onCreate runs; static getInstance callers depend on the Application having been
     * created first.
     */
    private static BTNotificationApplication sInstance;
    /**
     * Weak so that keeping it here never holds a finished activity in memory.
     */
    private static WeakReference<Activity> sActivity;

    /**
     * Set in builds made for one customer: the screens then show its logo and background.
     */
    public boolean mIsCustomApp;

    /**
     * Only stored and returned by the two accessors below; nothing in this class reads it.
     */
    private boolean mInitNotification;

    public static BTNotificationApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of the set-up so that code called from it can already reach
        // getInstance().
        sInstance = this;
        // The dial screens keep their local dials in the LiteOrm database.
        LiteOrmDBUtil.createDb(this, "liteorm.db");
        // Downloads go where the base-URL setting points, as the app's other requests do.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(url -> new FileDownloadUrlConnection(BaseUrlSetting.url(url))).commit();
    }

    public static DaoMaster getDaoMaster(Context context) {
        // The application context is passed so the DBHelper singleton never keeps an activity;
        // getDaoSession below does the same.
        return DBHelper.getInstance(context.getApplicationContext()).getDaoMaster();
    }

    public static DaoSession getDaoSession(Context context) {
        return DBHelper.getInstance(context.getApplicationContext()).getDaoSession();
    }

    /**
     * Starts the watch SDK. Calling it again, once the Bluetooth permissions are granted, starts
     * what needed them.
     */
    public static void kctSdkInit(Context context) {
        // The mode is a bit mask: the MTK Bluetooth SMS flag is OR-ed in only when the build
        // enables it, otherwise OR-ing 0 leaves the default bits unchanged.
        long initMode = KCTBluetoothManager.INIT_MODE_DEFAULT
                | (BuildConfig.funcMtkBtSMS ? KCTBluetoothManager.INIT_MODE_EN_MTK_BT_SMS : 0);
        // App key and secret come from the build configuration, not from user data.
        KCTBluetoothManager.getInstance().init(context, BuildConfig.FunDoSDK_APP_KEY, BuildConfig.FunDoSDK_APP_SECRET, initMode);
    }

    /**
     * The home screen, kept weakly while it lives.
     */
    public static void setActivity(Activity activity) {
        // Each call replaces the previous reference; the old activity is not notified.
        sActivity = new WeakReference<>(activity);
    }

    /**
     * What may start only once the user has agreed to the privacy policy.
     */
    public void initApp() {
        Log.i(TAG, "initApp");
        // Starts the SDK exactly as kctSdkInit does; MainService.onCreate calls kctSdkInit as
        // well.
        kctSdkInit(this);
    }

    public boolean isInitNotification() {
        return mInitNotification;
    }

    public void setInitNotification(boolean initNotification) {
        mInitNotification = initNotification;
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions need none, so
        // nothing is done there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id is fixed, so calling this again does not add a second channel; the name comes
            // from the app's strings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_ESIM,
                    getString(R.string.notification_channel_esim), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The system binds the app's notification listener only when it starts; one that is allowed
     * but not running (the app was stopped) is switched off and on so that it is bound again.
     */
    public void initNotificationListener() {
        // Nothing to do when the user has not granted notification access.
        if (!NotificationListenerUtils.isEnabled(this)) {
            return;
        }
        // setPackage limits the query to this app's own services declaring the notification
        // listener action.
        Intent intent = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(getPackageName());
        for (ResolveInfo info : getPackageManager().queryIntentServices(intent, 0)) {
            try {
                // The class named in the manifest is loaded because the utility methods take a
                // Class, not a name.
                Class<? extends NotificationListenerService> service =
                        Class.forName(info.serviceInfo.name).asSubclass(NotificationListenerService.class);
                // Only a listener that is allowed but not running is toggled; one already running
                // is left alone.
                if (!NotificationListenerUtils.isRunning(this, service)) {
                    NotificationListenerUtils.toggle(this, service);
                }
            } catch (ClassNotFoundException e) {
                // An entry whose class cannot be loaded is logged and skipped; the loop goes on
                // with the next service.
                Log.w(TAG, "initNotificationListener: " + e);
            }
        }
    }
}
