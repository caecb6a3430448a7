/*
 * Drives eSIM profile management on a connected Bluetooth device through an LPA library, as one
 * process-wide instance. After init registers for EventBus events, prepare asks the device for
 * readiness and retries through the inner Handler until a Prepare READY event arrives; the LPA is
 * then initialized with a transmitter that relays its bytes to the device and blocks until the
 * reply comes back. Query, download, enable, disable and delete calls all send the start-operate
 * command first, and report results as sticky MessageEvent.ESIM events that the UI reads and that
 * stopOperateSIMIfNeed checks. A finished download starts a chain that disables the other enabled
 * profiles and enables the new one, shown in one ongoing notification. destroy releases any
 * blocked transfer, resets the LPA and clears the sticky events.
 */
package com.obvelio.fundo.eSIM;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.activity.PullUpAppActivity;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.utils.BytesUtils;
import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.DataTransmitter;
import com.bravonor.lpa.LpaInterface;
import com.bravonor.lpa.model.ProfileInfo;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ESIMWrapper {
    private static final String TAG = ESIMWrapper.class.getSimpleName();
    /**
     * Profiles whose name equals this value are dropped by filterProfileNameZCY before any profile
     * list is published.
     */
    public static final String PROFILE_NAME_ZCY = "ZCY";

    /**
     * Counts Prepare UNREADY replies: with 1500 ms between attempts, the 20th UNREADY stops
     * rescheduling, so one prepare round makes at most 19 delayed re-requests.
     */
    private static final int PREPARE_MAX_RETRY_TIMES = 20;

    /**
     * Lifecycle: init moves DESTROYED to INITIALIZED, a Prepare READY event moves INITIALIZED to
     * PREPARED and then straight to READY inside the same locked call, and destroy returns any
     * state to DESTROYED.
     */
    private enum Status {
        DESTROYED,
        INITIALIZED,
        PREPARED,
        READY
    }

    private Status status = Status.DESTROYED;

    /**
     * Set to true before every LPA call and by onProgress, and back to false by XAsyncCallback on
     * finish or error.
     */
    private boolean mLpaBusy;

    /**
     * Reset to 0 by prepare and by isReady, and incremented on each UNREADY reply.
     */
    private int mPrepareRetryTimes;
    /**
     * Re-sends the readiness request only while still INITIALIZED and the Bluetooth link is
     * connected, so a retry that fires after READY, after destroy or after a disconnect does
     * nothing.
     */
    private Runnable mESIMDataPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ESIMWrapper.this) {
                if (status != Status.INITIALIZED) {
                    return;
                }

                if (KCTBluetoothManager.getInstance().getConnectState() != KCTBluetoothManager.STATE_CONNECTED) {
                    return;
                }

                //主动请求一次
                L2Send.sendESIMInPageRequest();
            }
        }
    };

    private LpaInterface mLpaInterface;
    /**
     * The latch and the reply buffer are the hand-off between LpaDataTransmitter.syncWrite, which
     * waits, and onWriteDataResponse or destroy, which release it; both are read and written under
     * the instance lock.
     */
    private CountDownLatch mLpaSyncWriteCountDownLatch;
    private byte[] mLpaSyncWriteDeviceBackData;

    /**
     * State codes for updateNotification, also carried in the sticky NotificationInfo event so the
     * UI can tell a running step from a finished or failed one.
     */
    public static final int EV_PROFILE_DOWNLOAD_ING = 1;
    public static final int EV_PROFILE_DOWNLOAD_FINISH = 2;
    public static final int EV_PROFILE_DOWNLOAD_ERROR = 3;
    public static final int EV_AUTO_ENABLE_PROFILE_ING = 4;
    public static final int EV_AUTO_ENABLE_PROFILE_FINISH = 5;
    public static final int EV_AUTO_ENABLE_PROFILE_ERROR = 6;

    /**
     * <pre>
     * 中国联通扫码激活链接信息如下：
     * 激活码识别代码（1）: 1
     * SM-DP+地址：esim.wo.com.cn
     * 匹配标识：空
     * OID值：1.3.6.1.4.1.47814.101.8
     * </pre>
     */
    public static final String CHINA_UNICOM_WECHAT_APPLET_ACTIVATION_CODE = "1$esim.wo.com.cn$$1.3.6.1.4.1.47814.101.8";

    private Application mApplication;
    private Handler mHandler;
    private boolean mShouldPullUpApp;

    /**
     * Private so that getInstance is the only way in; the Handler keeps only a weak reference back
     * to this instance.
     */
    private ESIMWrapper(Application application) {
        mApplication = application;
        mHandler = new Handler(this);
    }

    private static volatile ESIMWrapper sInstance;

    /**
     * Double-checked locking on a volatile field: the application passed on the first call is
     * kept, and later arguments are ignored.
     */
    public static ESIMWrapper getInstance(Application application) {
        if (sInstance == null) {
            synchronized (ESIMWrapper.class) {
                if (sInstance == null) {
                    sInstance = new ESIMWrapper(application);
                }
            }
        }

        return sInstance;
    }

    /**
     * 责任：
     * 1. 监听 手表返回的 ESIM初始化完成事件
     * 2. 初始化LPA
     */
    public synchronized void init() {
        Log.v(TAG, "init");
        if (status == Status.DESTROYED) {
            EventBus.getDefault().register(this);
            status = Status.INITIALIZED;
        } else {
            Log.w(TAG, "already inited");
        }
    }

    /**
     * Does nothing while PREPARED or READY; while INITIALIZED it restarts the retry budget and
     * sends one request, and the answer arrives later as a Prepare event in onESIMDataPrepare.
     */
    public synchronized void prepare() {
        Log.v(TAG, "prepare");
        if (status == Status.INITIALIZED) {
            mPrepareRetryTimes = 0;

            //主动请求一次
            Log.v(TAG, "prepare: L2Send.sendESIMInPageRequest");
            L2Send.sendESIMInPageRequest();
        } else if (status == Status.DESTROYED) {
            Log.e(TAG, "prepare: not initialization");
        }
    }

    /**
     * Order matters: the status changes first so queued Handler messages are dropped, then the
     * retry runnable is cancelled and the LPA is reset before the sticky events go.
     */
    public synchronized void destroy() {
        Log.v(TAG, "destroy");
        status = Status.DESTROYED;

        EventBus.getDefault().unregister(this);

        mHandler.cancel(mESIMDataPrepareRunnable);

        //清除粘性事件前先销毁LPA
        if (mLpaInterface != null) {
            // A thread blocked in syncWrite is woken with a null reply, so the LPA sees an empty
            // response instead of waiting forever while it is reset.
            if (mLpaSyncWriteCountDownLatch != null) {
                Log.v(TAG, "destroy: mLpaSyncWriteCountDownLatch.countDown()");
                mLpaSyncWriteDeviceBackData = null;
                mLpaSyncWriteCountDownLatch.countDown();
            }

            Log.v(TAG, "destroy: mLpaInterface.reset()");
            mLpaInterface.reset();
            mLpaInterface = null;
        }

        // Sticky events survive in EventBus, so they are removed here; otherwise the next session
        // would read a stale EID, profile list or notification state.
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.Ready.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryEid.Progress.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryEid.Finish.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryEid.Error.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Finish.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Error.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.NotInstallOperatorApp.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.NotificationInfo.class);
    }

    /**
     * Delivered on the main thread; READY is only honored from INITIALIZED, so a duplicate READY
     * after the LPA is set up is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onESIMDataPrepare(MessageEvent.ESIM.Prepare event) {
        Log.v(TAG, "MessageEvent.ESIM.Prepare: " + event.state);
        switch (event.state) {
            case READY:
                if (status != Status.INITIALIZED) {
                    break;
                }
                status = Status.PREPARED;
                onESIMDataPrepareReady();
                break;

            case UNREADY:
                // Example: after prepare the count is 0; UNREADY replies raise it to 1, 2 and so
                // on, each below 20 scheduling the runnable 1500 ms later, and the 20th stops
                // retrying.
                ++mPrepareRetryTimes;
                if (mPrepareRetryTimes < PREPARE_MAX_RETRY_TIMES) {
                    mHandler.execDelayed(mESIMDataPrepareRunnable, 1500);
                }
                break;
        }
    }

    /**
     * Runs inside onESIMDataPrepare while holding the lock; the LPA is given the byte transmitter
     * and the one download callback used for every later downloadProfile call.
     */
    private synchronized void onESIMDataPrepareReady() {
        Log.v(TAG, "onESIMDataPrepareReady");

        //初始化LPA
        mLpaInterface = LpaInterface.getInstance();
        Log.v(TAG, "onESIMDataPrepareReady: mLpaInterface.init");
        mLpaInterface.init(mApplication, new LpaDataTransmitter(), new DownloadProfileCallback());
        status = Status.READY;
        Log.v(TAG, "onESIMDataPrepareReady: status = Status.READY");

        // Posted sticky so screens that subscribe later still learn the LPA is ready.
        EventBus.getDefault().postSticky(new MessageEvent.ESIM.Ready());
    }

    public synchronized boolean isPrepared() {
        return status == Status.PREPARED;
    }

    /**
     * Also works as a retry trigger: while still INITIALIZED it schedules another readiness
     * request if fewer than 20 UNREADY replies were seen, and always resets the count to 0, so
     * with 20 reached this call schedules nothing but the next isReady call does.
     */
    public synchronized boolean isReady() {
        boolean ready = status == Status.READY;

        if (!ready && status == Status.INITIALIZED) {
            boolean retry = mPrepareRetryTimes < PREPARE_MAX_RETRY_TIMES;
            mPrepareRetryTimes = 0;
            if (retry) {
                mHandler.execDelayed(mESIMDataPrepareRunnable, 1500);
            }
        }

        return ready;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWriteDataResponse(MessageEvent.ESIM.WriteDataResponse event) {
        synchronized (this) {
            mLpaSyncWriteDeviceBackData = event.data;
            if (mLpaSyncWriteCountDownLatch != null) {
                mLpaSyncWriteCountDownLatch.countDown();
            }
        }
    }

    public void startOperateSIM() {
        Log.v(TAG, "sendESIMStartOperateSIM() L2Send.sendESIMStartOperateSIM()");
        L2Send.sendESIMStartOperateSIM();
    }

    public void stopOperateSIM() {
        Log.v(TAG, "stopOperateSIM() L2Send.sendESIMStopOperateSIM()");
        L2Send.sendESIMStopOperateSIM();
    }

    /**
     * Stops SIM operation only when no EID query, profile query or notification state is held as a
     * sticky event.
     */
    public void stopOperateSIMIfNeed() {
        Log.v(TAG, "stopOperateSIMIfNeed()");
        MessageEvent.ESIM.QueryEid.Progress p1 = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Progress.class);
        MessageEvent.ESIM.QueryProfileInfo.Progress p2 = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
        MessageEvent.ESIM.NotificationInfo p3 = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.NotificationInfo.class);
        if (p1 == null && p2 == null && p3 == null) {
            stopOperateSIM();
        }
    }

    /**
     * Needs the LPA from the READY state, as mLpaInterface is null before that. The sticky
     * Progress is posted before the call so stopOperateSIMIfNeed keeps SIM operation running until
     * the result replaces it.
     */
    public void queryEid() {
        Log.v(TAG, "queryEid: LpaInterface.getEid");
        startOperateSIM();
        EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryEid.Progress(0, 1, ""));
        mLpaBusy = true;
        mLpaInterface.getEid(new XAsyncCallback<String>() {
            @Override
            public void onFinish(String result) {
                super.onFinish(result);
                Log.v(TAG, "queryEid: LpaInterface.getEid.onFinish: result=" + result);
                MessageEvent.ESIM.QueryEid.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                // A leftover Error from an earlier failed query is cleared so the UI does not show
                // both results.
                EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryEid.Error.class);
                EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryEid.Finish(result));
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                Log.e(TAG, "queryEid: LpaInterface.getEid.onError: code=" + code + ", message=" + message);
                MessageEvent.ESIM.QueryEid.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                // The earlier Finish, if any, stays in place, so getEid can still return an EID
                // from a previous successful query.
                EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryEid.Error(code, message));
            }
        });
    }

    /**
     * Reads the last successful EID from the sticky Finish event, or null if no query has finished
     * since the last destroy.
     */
    public String getEid() {
        MessageEvent.ESIM.QueryEid.Finish eventFinish = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryEid.Finish.class);
        if (eventFinish != null) {
            return eventFinish.eid;
        }

        return null;
    }

    /**
     * Same sticky Progress/Finish/Error pattern as queryEid; the published list is already
     * filtered and carries false in its second argument, while setLocalProfileState and
     * autoEnableProfile post true.
     */
    public void queryProfilesInfo() {
        Log.v(TAG, "queryProfilesInfo: LpaInterface.getProfilesInfo");
        startOperateSIM();
        EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryProfileInfo.Progress(0, 1, ""));
        mLpaBusy = true;
        mLpaInterface.getProfilesInfo(new XAsyncCallback<List<ProfileInfo>>() {
            @Override
            public void onFinish(List<ProfileInfo> result) {
                super.onFinish(result);
                Log.v(TAG, "queryProfilesInfo: LpaInterface.getProfilesInfo.onFinish: result=" + result);
                List<ProfileInfo> filtered = filterProfileNameZCY(result);
                Log.v(TAG, "queryProfilesInfo: LpaInterface.getProfilesInfo.onFinish: filtered=" + filtered);
                MessageEvent.ESIM.QueryProfileInfo.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Error.class);
                EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryProfileInfo.Finish(filtered, false));
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                Log.e(TAG, "queryProfilesInfo: LpaInterface.getProfilesInfo.onError: code=" + code + ", message=" + message);
                MessageEvent.ESIM.QueryProfileInfo.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryProfileInfo.Error(code, message));
            }
        });
    }

    /**
     * Always returns a new list, even when nothing is removed; profileList must not be null, since
     * iterating null throws. Example: names ZCY, A and B give a list of A and B.
     */
    public List<ProfileInfo> filterProfileNameZCY(List<ProfileInfo> profileList) {
        List<ProfileInfo> list = new ArrayList<>();

        for (ProfileInfo item : profileList) {
            if (!PROFILE_NAME_ZCY.equals(item.getProfileName())) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * The list returned is the one held in the sticky event, so callers that change its items
     * change what every later reader sees.
     */
    public List<ProfileInfo> getProfileInfo() {
        MessageEvent.ESIM.QueryProfileInfo.Finish eventFinish = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Finish.class);
        if (eventFinish != null) {
            return eventFinish.profileInfoList;
        }

        return null;
    }

    /**
     * 本地更新缓存
     *
     * @param iccid 通过iccid指定缓存
     * @param state 要更新的状态
     */
    public void setLocalProfileState(String iccid, int state) {
        boolean needPost = false;
        List<ProfileInfo> list = getProfileInfo();
        if (list != null) {
            for (ProfileInfo info : list) {
                if (info.getIccid().equals(iccid)) {
                    info.setState(state);
                    needPost = true;
                }
            }
        }
        if (needPost) {
            EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryProfileInfo.Finish(list, true));
        }
    }

    /**
     * The overloads differ only in whether title and text are string resource ids or ready
     * strings; they resolve ids with getString and end in the five-argument version, and those
     * without progress pass 0 of 1.
     */
    private void updateNotification(int state, String contentTitle, int contentText) {
        String contentTextStr = mApplication.getString(contentText);
        updateNotification(state, contentTitle, contentTextStr);
    }

    private void updateNotification(int state, int contentTitle, int contentText) {
        String contentTitleStr = mApplication.getString(contentTitle);
        String contentTextStr = mApplication.getString(contentText);
        updateNotification(state, contentTitleStr, contentTextStr);
    }

    private void updateNotification(int state, int contentTitle, String contentText) {
        String contentTitleStr = mApplication.getString(contentTitle);
        updateNotification(state, contentTitleStr, contentText);
    }

    private void updateNotification(int state, String contentTitle, String contentText) {
        updateNotification(state, contentTitle, contentText, 0, 1);
    }

    private void updateNotification(int state, String contentTitle, int contentText, int progress, int max) {
        String contentTextStr = mApplication.getString(contentText);
        updateNotification(state, contentTitle, contentTextStr, progress, max);
    }

    private void updateNotification(int state, int contentTitle, int contentText, int progress, int max) {
        String contentTitleStr = mApplication.getString(contentTitle);
        String contentTextStr = mApplication.getString(contentText);
        updateNotification(state, contentTitleStr, contentTextStr, progress, max);
    }

    private void updateNotification(int state, int contentTitle, String contentText, int progress, int max) {
        String contentTitleStr = mApplication.getString(contentTitle);
        updateNotification(state, contentTitleStr, contentText, progress, max);
    }

    private static final String CHANNEL_ID_ESIM = "eSIM";
    /**
     * Created lazily on first use and shared by all calls.
     */
    private static NotificationManagerCompat mNotificationManagerCompat;

    /**
     * Synchronized so concurrent callers from LPA callbacks build and post one notification at a
     * time; every call also posts a sticky NotificationInfo, even when the notification itself is
     * not re-posted.
     */
    private synchronized void updateNotification(int state, String contentTitle, String contentText, int progress, int max) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplication, CHANNEL_ID_ESIM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.imv_helper_esim)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        boolean updateNotification = true;
        switch (state) {
            case EV_PROFILE_DOWNLOAD_ING:
                // Progress is scaled to a 0–100 bar by integer division, so max must be positive;
                // for example 30 of 120 gives 30 * 100 / 120 = 25.
                builder.setProgress(100, progress * 100 / max, false)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true);
                break;
            case EV_PROFILE_DOWNLOAD_FINISH:
                builder.setAutoCancel(true);
                // For a finished download only the sticky event is posted; autoEnableProfile then
                // posts its own enabling notification under the same id.
                updateNotification = false;
                break;
            case EV_PROFILE_DOWNLOAD_ERROR:
                builder.setAutoCancel(true);
                break;

            case EV_AUTO_ENABLE_PROFILE_ING:
                // Indeterminate bar while enabling, since no progress count is reported for that
                // step.
                builder.setProgress(max, 0, true)
                        .setAutoCancel(false);
                break;
            case EV_AUTO_ENABLE_PROFILE_FINISH:
            case EV_AUTO_ENABLE_PROFILE_ERROR:
                builder.setAutoCancel(true);
                break;
        }

        Intent intent = new Intent(mApplication, GuotongEsimActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0; Android 12 (API 31) and later require a mutability flag, hence FLAG_MUTABLE only from
        // S.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mApplication,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
        );
        builder.setContentIntent(pendingIntent);

        if (mNotificationManagerCompat == null) {
            mNotificationManagerCompat = NotificationManagerCompat.from(mApplication); //获取NotificationManagerCompat对象
        }

        if (updateNotification) {
            // The fixed id 2 makes each call replace the previous eSIM notification instead of
            // adding another.
            mNotificationManagerCompat.notify(2, builder.build());
        }

        // GuotongEsimActivity removes this sticky event once it shows a finished or failed state,
        // so only a running download or enable keeps stopOperateSIMIfNeed from stopping SIM operation.
        EventBus.getDefault().postSticky(new MessageEvent.ESIM.NotificationInfo(state, contentTitle, contentText, progress, max));
    }

    /**
     * Stops the next download progress callback from launching PullUpAppActivity.
     */
    public synchronized void clearShouldPullUpApp() {
        mShouldPullUpApp = false;
    }

    /**
     * Runs after a download finishes: it refreshes the profile list, stops early if the new
     * profile is already enabled, and otherwise disables every other enabled profile one at a time
     * before enabling the new one.
     */
    private void autoEnableProfile(final String iccid) {
        Log.i(TAG, "autoEnableProfile: " + iccid);

        updateNotification(EV_AUTO_ENABLE_PROFILE_ING, R.string.esim, R.string.esim_profile_enabling_please_wait);
        startOperateSIM();

        Log.v(TAG, "autoEnableProfile: " + iccid + ": LpaInterface.getProfilesInfo");
        mLpaBusy = true;
        mLpaInterface.getProfilesInfo(new XAsyncCallback<List<ProfileInfo>>() {
            @Override
            public void onFinish(List<ProfileInfo> result) {
                super.onFinish(result);
                Log.v(TAG, "autoEnableProfile: " + iccid + ": LpaInterface.getProfilesInfo.onFinish: result=" + result);

                List<ProfileInfo> filtered = ESIMWrapper.this.filterProfileNameZCY(result);
                Log.v(TAG, "autoEnableProfile: " + iccid + ": LpaInterface.getProfilesInfo.onFinish: filtered=" + filtered);
                MessageEvent.ESIM.QueryProfileInfo.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                EventBus.getDefault().removeStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Error.class);
                // Posted with true, so listeners receive the refreshed list before any disable or
                // enable starts.
                EventBus.getDefault().postSticky(new MessageEvent.ESIM.QueryProfileInfo.Finish(filtered, true));

                List<ProfileInfo> oldProfiles = new ArrayList<>();
                if (filtered != null) {
                    // Example: A enabled, B (the target) disabled, C enabled gives oldProfiles A
                    // and C, so A is disabled, then C, then B is enabled; if B were already
                    // enabled the loop returns at B, leaving any enabled profile listed before it
                    // unchanged.
                    for (ProfileInfo item : filtered) {
                        // state 1: enabled
                        if (item.getIccid().equals(iccid)) {
                            if (item.getState() == 1) {
                                ESIMWrapper.this.updateNotification(EV_AUTO_ENABLE_PROFILE_FINISH, R.string.esim, R.string.esim_written_number_success);
                                return;
                            }
                        } else if (item.getState() == 1) {
                            oldProfiles.add(item);
                        }
                    }
                }

                // Also reached when the target is missing from the list, so the others are still
                // disabled and enable is still attempted.
                ESIMWrapper.this.disableOldProfileBeforeAutoEnable(oldProfiles.iterator(), iccid);
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                Log.e(TAG, "autoEnableProfile: " + iccid + ": LpaInterface.getProfilesInfo.onError: code=" + code + ", message=" + message);
                MessageEvent.ESIM.QueryProfileInfo.Progress progress = EventBus.getDefault().getStickyEvent(MessageEvent.ESIM.QueryProfileInfo.Progress.class);
                if (progress != null) {
                    EventBus.getDefault().removeStickyEvent(progress);
                }
                ESIMWrapper.this.updateNotification(EV_AUTO_ENABLE_PROFILE_ERROR, R.string.esim, R.string.esim_profile_auto_enable_failed);
            }
        });
    }

    /**
     * Each callback re-enters this method with the same iterator, so disables run strictly one
     * after another; an empty iterator goes straight to enabling, and any disable error ends the
     * chain with a failure notification and no enable.
     */
    private synchronized void disableOldProfileBeforeAutoEnable(final Iterator<ProfileInfo> oldProfileIterator, final String toEnableIccid) {
        Log.v(TAG, "autoEnableProfile: " + toEnableIccid + " -> disableOldProfileBeforeAutoEnable(" + oldProfileIterator + ")");

        startOperateSIM();

        if (oldProfileIterator.hasNext()) {
            ProfileInfo profile = oldProfileIterator.next();
            final String iccid = profile.getIccid();
            Log.v(TAG, "autoEnableProfile: " + toEnableIccid + " -> disableOldProfileBeforeAutoEnable: disable " + iccid);
            mLpaBusy = true;
            mLpaInterface.disable(iccid, new XAsyncCallback<Void>() {
                @Override
                public void onFinish(Void result) {
                    super.onFinish(result);
                    Log.v(TAG, "autoEnableProfile: " + toEnableIccid + " -> disableOldProfileBeforeAutoEnable: disable " + iccid + ": onFinish");
                    // The cached list is updated at once so the UI shows the profile as disabled
                    // without waiting for a new query.
                    ESIMWrapper.this.setLocalProfileState(iccid, 0);
                    ESIMWrapper.this.disableOldProfileBeforeAutoEnable(oldProfileIterator, toEnableIccid);
                }

                @Override
                public void onError(int code, String message) {
                    super.onError(code, message);
                    Log.e(TAG, "autoEnableProfile: " + toEnableIccid + " -> disableOldProfileBeforeAutoEnable: disable " + iccid + ": onError: code=" + code + ", message=" + message);
                    ESIMWrapper.this.updateNotification(EV_AUTO_ENABLE_PROFILE_ERROR, R.string.esim, R.string.esim_profile_auto_enable_failed);
                }
            });
        } else {
            Log.v(TAG, "autoEnableProfile: " + toEnableIccid + " -> disableOldProfileBeforeAutoEnable: all is disabled");
            doAutoEnableProfile(toEnableIccid);
        }
    }


    /**
     * Last step of the auto-enable chain; on success the cached state becomes 1 so the list
     * matches the device.
     */
    private void doAutoEnableProfile(final String iccid) {
        Log.i(TAG, "doAutoEnableProfile: " + iccid);

        startOperateSIM();
        mLpaBusy = true;
        mLpaInterface.enable(iccid, new XAsyncCallback<Void>() {
            @Override
            public void onFinish(Void result) {
                super.onFinish(result);
                Log.v(TAG, "doAutoEnableProfile: enable " + iccid + ": onFinish");
                ESIMWrapper.this.setLocalProfileState(iccid, 1);
                ESIMWrapper.this.updateNotification(EV_AUTO_ENABLE_PROFILE_FINISH, R.string.esim, R.string.esim_written_number_success);
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                Log.e(TAG, "doAutoEnableProfile: enable " + iccid + ": onError: code=" + code + ", message=" + message);
                ESIMWrapper.this.updateNotification(EV_AUTO_ENABLE_PROFILE_ERROR, R.string.esim, R.string.esim_profile_auto_enable_failed);
            }
        });
    }

    /**
     * 下载码号，参数放入Bundle后调用 {@link #downloadProfile(ActiveType, Bundle, boolean)}
     *
     * @param type            码号类型
     * @param oemName         Operator oemName
     * @param product         Operator product
     * @param shouldPullUpApp 未使用
     */
    public void downloadProfile(ActiveType type, String oemName, String product, boolean shouldPullUpApp) {
        Log.v(TAG, "downloadProfile(" + type + ", " + oemName + ", " + product + ", " + shouldPullUpApp + ")");

        Bundle bundle = new Bundle();
        if (oemName != null) {
            bundle.putString("oemName", oemName);
        }
        if (product != null) {
            bundle.putString("product", product);
        }
        downloadProfile(type, bundle, shouldPullUpApp);
    }

    /**
     * 通过激活码下载码号，调用 {@link #downloadProfile(ActiveType, Bundle, boolean)}
     *
     * @param activationCode  激活码
     * @param shouldPullUpApp 未使用
     */
    public void downloadProfile(String activationCode, boolean shouldPullUpApp) {
        Log.v(TAG, "downloadProfile(" + activationCode + ")");

        Bundle bundle = new Bundle();
        bundle.putString("activationCode", activationCode);
        downloadProfile(ActiveType.ACTIVATION_CODE, bundle, shouldPullUpApp);
    }

    /**
     * 下载码号
     *
     * @param type            码号类型
     *                        激活码：
     *                        类型=ActiveType.ACTIVATION_CODE
     *                        bundle.activationCode=激活码
     *                        <p>
     *                        运营商：
     *                        bundle.oemName=Operator oemName
     *                        bundle.product=Operator product
     * @param bundle          参数
     * @param shouldPullUpApp 未使用，总是会拉起App
     */
    public synchronized void downloadProfile(ActiveType type, Bundle bundle, boolean shouldPullUpApp) {
        Log.v(TAG, "downloadProfile(" + type + ", " + bundle + ", " + shouldPullUpApp + "): LpaInterface.downloadProfile");
        mShouldPullUpApp = true;
        startOperateSIM();
        mLpaInterface.downloadProfile(type, bundle);
    }

    /**
     * enable, disable and delete wrap the caller's callback so the base class updates mLpaBusy
     * first; a null callback is allowed and just drops the result.
     */
    public void enable(String iccid, AsyncCallback<Void> callback) {
        Log.v(TAG, "enable(" + iccid + "): LpaInterface.enable");
        startOperateSIM();
        mLpaBusy = true;
        mLpaInterface.enable(iccid, new XAsyncCallback<Void>() {
            @Override
            public void onProgress(int current, int total, String message) {
                super.onProgress(current, total, message);
                if (callback != null) {
                    callback.onProgress(current, total, message);
                }
            }

            @Override
            public void onFinish(Void result) {
                super.onFinish(result);
                if (callback != null) {
                    callback.onFinish(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    public void disable(String iccid, AsyncCallback<Void> callback) {
        Log.v(TAG, "disable(" + iccid + "): LpaInterface.disable");
        startOperateSIM();
        mLpaBusy = true;
        mLpaInterface.disable(iccid, new XAsyncCallback<Void>() {
            @Override
            public void onProgress(int current, int total, String message) {
                super.onProgress(current, total, message);
                if (callback != null) {
                    callback.onProgress(current, total, message);
                }
            }

            @Override
            public void onFinish(Void result) {
                super.onFinish(result);
                if (callback != null) {
                    callback.onFinish(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    public void delete(String iccid, AsyncCallback<Void> callback) {
        Log.v(TAG, "delete(" + iccid + "): LpaInterface.delete");
        startOperateSIM();
        mLpaBusy = true;
        mLpaInterface.delete(iccid, new XAsyncCallback<Void>() {
            @Override
            public void onProgress(int current, int total, String message) {
                super.onProgress(current, total, message);
                if (callback != null) {
                    callback.onProgress(current, total, message);
                }
            }

            @Override
            public void onFinish(Void result) {
                super.onFinish(result);
                if (callback != null) {
                    callback.onFinish(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    private Toast mToast;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    public void toast(CharSequence text, int duration) {
        if(mToast == null){
            mToast = Toast.makeText(mApplication, text, duration);
        }else{
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    public void toast(int resId, int duration) {
        if(mToast == null){
            mToast = Toast.makeText(mApplication, resId, duration);
        }else{
            mToast.setText(resId);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    public void toast(CharSequence text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public void toast(int resId) {
        toast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * Runs Runnables passed as message objects; the weak reference lets the wrapper be collected
     * despite queued messages, and messages that arrive after destroy are dropped.
     */
    private static class Handler extends android.os.Handler {
        private static final int EXEC_RUNNABLE = 0;
        private WeakReference<ESIMWrapper> mWrapperRef;

        private Handler(ESIMWrapper wrapper) {
            this.mWrapperRef = new WeakReference<>(wrapper);
        }

        @Override
        public void handleMessage(Message msg) {
            ESIMWrapper wrapper = mWrapperRef.get();
            if (wrapper == null || wrapper.status == Status.DESTROYED) {
                return;
            }

            switch (msg.what) {
                case EXEC_RUNNABLE:
                    ((Runnable) msg.obj).run();
                    break;
            }
        }

        public void exec(Runnable runnable) {
            obtainMessage(EXEC_RUNNABLE, runnable).sendToTarget();
        }

        public void execDelayed(Runnable runnable, long delayMillis) {
            sendMessageDelayed(obtainMessage(EXEC_RUNNABLE, runnable), delayMillis);
        }

        /**
         * Removes only pending messages whose object is this same Runnable, so other queued tasks
         * stay.
         */
        public void cancel(Runnable runnable) {
            removeMessages(EXEC_RUNNABLE, runnable);
        }

        public boolean hasTask(Runnable runnable) {
            return hasMessages(EXEC_RUNNABLE, runnable);
        }
    }

    /**
     * Base for every LPA callback here: it keeps mLpaBusy in step with the call, so subclasses
     * must call super before their own handling.
     */
    private abstract class XAsyncCallback<T> extends AsyncCallback<T> {
        @Override
        public void onProgress(int current, int total, String message) {
            mLpaBusy = true;
        }

        @Override
        public void onFinish(T result) {
            mLpaBusy = false;
        }

        @Override
        public void onError(int code, String message) {
            mLpaBusy = false;
        }
    }

    private class LpaDataTransmitter implements DataTransmitter {
        @Override
        public byte[] syncWrite(byte[] deviceData) {
            Log.d(TAG, "syncWrite bytes=" + BytesUtils.rawToHexStr(deviceData));

            L2Send.sendESIMDataPtoW(deviceData);

            synchronized (ESIMWrapper.this) {
                //将当前线程挂起，等待手表返回的数据
                mLpaSyncWriteCountDownLatch = new CountDownLatch(1);
            }

            try {
                mLpaSyncWriteCountDownLatch.await();
            } catch (Exception e) {
                Log.e(TAG, "mLpaSyncWriteCountDownLatch.await()", e);
            }

            // Clearing both fields under the lock leaves them empty for the next transfer; a null
            // return means destroy released the wait.
            synchronized (ESIMWrapper.this) {
                mLpaSyncWriteCountDownLatch = null;
                byte[] ret = mLpaSyncWriteDeviceBackData;
                mLpaSyncWriteDeviceBackData = null;
                return ret;
            }
        }
    }

    private class DownloadProfileCallback extends XAsyncCallback<String> {

        /**
         * Set when PullUpAppActivity is launched and cleared on finish or error, so one download
         * launches it at most once, and the delayed toasts are skipped once the download has
         * ended.
         */
        private boolean isStartPullUpActivity;

        private DownloadProfileCallback() {
            super();
        }

        @Override
        public void onProgress(int current, int total, String message) {
            super.onProgress(current, total, message);
            Log.v(TAG, "mDownloadCallback.onProgress progress=" + current + ", total=" + total + ", message=" + message);

            synchronized (ESIMWrapper.this) {
                startOperateSIM();

                if (mShouldPullUpApp) {
                    mShouldPullUpApp = false;
                    if (!isStartPullUpActivity) {
                        Intent intent = new Intent(mApplication, PullUpAppActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mApplication.startActivity(intent);
                        isStartPullUpActivity = true;
                        mHandler.execDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isStartPullUpActivity && !BaseActivity.isAppResumed()) {
                                    Toast.makeText(mApplication,R.string.esim_start_download,Toast.LENGTH_SHORT).show();
                                }
                            }
                        },1000);

                        mHandler.execDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isStartPullUpActivity && !BaseActivity.isAppResumed()) {
                                    Toast.makeText(mApplication,R.string.esim_start_download_but_not_jump_back,Toast.LENGTH_LONG).show();
                                }
                            }
                        },6500);
                    }
                } else if (current == 0){
                    mHandler.execDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!BaseActivity.isAppResumed()) {
                                Toast.makeText(mApplication,R.string.esim_start_download,Toast.LENGTH_SHORT).show();
                            }
                        }
                    },1000);
                }

                // Integer percentage, so total must be positive; for example 3 of 4 gives 75,
                // passed into the resource string and into the progress bar as raw counts.
                String percentMessage = mApplication.getString(R.string.esim_download_percent,current * 100 / total);
                ESIMWrapper.this.updateNotification(EV_PROFILE_DOWNLOAD_ING, R.string.esim, percentMessage, current, total);
            }
        }

        @Override
        public void onFinish(String result) {
            super.onFinish(result);
            Log.v(TAG, "mDownloadCallback.onFinish: result=" + result);

            synchronized (ESIMWrapper.this) {
                mShouldPullUpApp = false;
                isStartPullUpActivity = false;

                String toastMessage = mApplication.getString(R.string.esim_profile_download_success) + " ICCID: " + result;
                ESIMWrapper.this.toast(toastMessage, Toast.LENGTH_LONG);
                ESIMWrapper.this.updateNotification(EV_PROFILE_DOWNLOAD_FINISH, R.string.esim, toastMessage);
                autoEnableProfile(result);
            }
        }

        @Override
        public void onError(int code, String message) {
            super.onError(code, message);
            Log.e(TAG, "downloadCallback.onError: code=" + code + ", message=" + message);

            synchronized (ESIMWrapper.this) {
                mShouldPullUpApp = false;
                isStartPullUpActivity = false;

                if (code == 6001) {
                    EventBus.getDefault().postSticky(new MessageEvent.ESIM.NotInstallOperatorApp(message));
                } else {
                    String toastMessage = mApplication.getString(R.string.download_profile_fail) + " code: " + code + " " + message;
                    ESIMWrapper.this.updateNotification(EV_PROFILE_DOWNLOAD_ERROR, R.string.esim, toastMessage);
                }
            }
        }
    }
}
