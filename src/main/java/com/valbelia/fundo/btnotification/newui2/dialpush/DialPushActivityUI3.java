/*
 * Lists the watch dial faces the server offers for the connected device's features, lets the user
 * give a dial a custom background by camera or album plus a crop step, and pushes a dial over
 * Bluetooth. On start it shows a list cached per device MAC, then a sticky
 * CustomClockDialCompatInfo event sets crop sizes and triggers a feature-filtered fetch. The
 * fetched list is merged with cached URLs, grouped into sections and overlaid with per-dial
 * database state. Installing runs confirm dialog, optional download, then pushDial, with progress
 * and end reported as EventBus events. Push callbacks that arrive after a cancel are discarded
 * using mInPushProgress, and mClockDialPushController holds the transfer that reset cancels.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.utils.Log;
import com.google.gson.reflect.TypeToken;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;
import com.valbelia.bluetooth.bean.CustomClockDialStatus;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.conn.ClockDialPushController;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.DialPushProgressDialogActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.net.subapi.FetchDialListByDeviceFeature;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.utils.ACache;
import com.valbelia.utils.GsonUtils;
import com.valbelia.utils.LiteOrmDBUtil;
import com.valbelia.utils.PictureFileUtils;
import com.valbelia.utils.PictureMimeType;
import com.valbelia.utils.ResOption;
import com.valbelia.utils.ToastUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.CustomException;
import com.pelrinor.takephoto.app.TakePhotoActivity;
import com.pelrinor.takephoto.compress.CompressConfig;
import com.pelrinor.takephoto.model.CropOptions;
import com.pelrinor.takephoto.model.TResult;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.net.NetWorkUtils;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yalantis.ucrop.UCrop;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends TakePhotoActivity, which supplies getTakePhoto and the takeSuccess, takeCancel and
 * takeFail callbacks that the camera and album flows end in.
 */
public class DialPushActivityUI3 extends TakePhotoActivity {
    private static final String TAG = DialPushActivityUI3.class.getSimpleName();
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.rv_dial_push)
    RecyclerView rv_dial_push;
    @BindView(R.id.tv_no_data)
    TextView tv_no_data;
    /**
     * mDatas holds header and content sections in display order, and the adapter is handed this
     * same list, so an index into mDatas is an adapter position usable with notifyItemChanged.
     */
    DialPushSectionAdapter mAdapter;
    List<DialPushSection> mDatas;

    /**
     * Set in initView to true when a cached list for this MAC was found and shown; while true,
     * onCreate and the network callbacks skip the blocking loading dialog because the user already
     * sees data.
     */
    private boolean mIsHaveCache;

    /**
     * Read once in initData and appended to both cache keys, so each paired device gets its own
     * cached list and screen-shape flag; when empty the list cache is neither read nor written.
     */
    private String mDeviceMac;
    LoadingDialog mLoadingDialog;

    RxPermissions mRxPermissions;

    /**
     * 用于推送表盘/背景图到设备的控制器
     *
     * @see com.valbelia.bluetooth.conn.ClockDialPushController
     */
    ClockDialPushController mClockDialPushController;
    /**
     * The list item that the camera, album and crop results and the reset-background dialog apply
     * to; it must be set before the picker launches because onActivityResult receives no item
     * reference.
     */
    DialPushSection mCurrentDialPushSection;

    /**
     * Set from the sticky event in onDialCompatInfo and read by pushDial; while it is null,
     * pushDial reports not_connected instead of pushing.
     */
    CustomClockDialCompatInfo mCustomClockDialCompatInfo;
    /**
     * Filled by the status query in pushBackground before the background-support check.
     */
    CustomClockDialStatus mCustomClockDialStatus;

    /**
     * 一个标记，表示推送操作是否正在进行。
     */
    boolean mInPushProgress = false;

    /** 使能图像压缩效果  */
    public boolean onEnableCompress = true;
    /**
     * 200 * 1024 = 204800 bytes, the size limit handed to CompressConfig in configCompress, with
     * maxPixel as the pixel limit.
     */
    public int maxSize = 200 * 1024;
    public int maxPixel = 1024;
    /** 是否显示压缩进度条  */
    public boolean showProgressBar = true;

    /**
     * Default crop output of 240 by 240; onDialCompatInfo replaces these with the device screen
     * size, and startUcrop passes them to withMaxResultSize so a cropped background is no larger
     * than the screen.
     */
    private int cropW = 240;
    private int cropH = 240;
    /**
     * A 1:1 aspect ratio, so the crop box is always square regardless of cropW and cropH.
     */
    private int aspect_ratio_x = 1;
    private int aspect_ratio_y = 1;

    /** 展示裁剪框（4个角）  */
    private boolean showCropFrame = false;
    /** 展示裁剪网格（9宫格）  */
    private boolean showCropGrid = false;
    /** 在裁剪界面隐藏Title 和 buttons  */
    private boolean hideBottomControls = false;
    /** 隐藏裁剪框和网格，并允许裁剪框任意移动  */
    private boolean freeStyleCropEnabled = false;
    /** 是否显示圆形Dimmed层（隐藏裁剪框和网格，4角换成图标）  */
    private boolean circleDimmedLayer = true;
    /**
     * ucrop
     * 允许使用两指旋转裁剪内容  */
    private boolean rotateEnabled = true;

    /**
     * ucrop
     * 允许使用两指缩放裁剪内容  */
    private boolean scaleEnabled = true;

    /** 压缩Bitmap到文件的压缩百分比   */
    private int cropCompressQuality = 100;
    private static final boolean replacePreviewAndBackgroundInDialFile = true;
    /**
     * 表盘推送成功后切换到新的表盘。
     */
    private static final boolean switchToNewAfterDialPartPush = true;

    /**
     * Holds the permission-request subscriptions made by takePhoto and selectPhotoFromAlbum.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Maps dial id to the model from the disk-cached list; filled only in initView and used by
     * restoreFromCacheMap to carry known preview, dial and trans-preview URLs into a freshly
     * fetched list.
     */
    private Map<String, DialModel> mCacheMap;
    private ACache mCache;

    /**
     * KEY_LIST_CACHE plus MAC stores the JSON of the last server response; KEY_CIRCLE_SCREEN below
     * plus MAC stores "1" or "0" for the screen shape.
     */
    private static final String KEY_LIST_CACHE = "KEY_LIST_CACHE";
    private static final String KEY_CIRCLE_SCREEN = "KEY_CIRCLE_SCREEN";

    /**
     * 60 * 60 * 24 * 7 = 604800, the number of seconds in seven days, passed as the lifetime of
     * the cached list JSON.
     */
    private static final int SAVE_TIME = 60 * 60 * 24 * 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData creates mCache and reads the MAC, which initView needs to load
        // the cache; initView sets mIsHaveCache before the loading check and creates mAdapter,
        // which initEvent needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_aty_dial_push);
        ButterKnife.bind(this);
        initData();
        initView();
        initEvent();
        if (!mIsHaveCache) {
            showLoadingDialog();
        }
        // Registration comes last, after the adapter, cache and mIsHaveCache used by the sticky
        // compat-info handler exist.
        registerEventBus();
    }

    private void initData() {
        mRxPermissions = new RxPermissions(this);
        // The null guards keep an existing map or list instead of replacing it, so the adapter
        // never holds a stale reference.
        if(mCacheMap == null) {
            mCacheMap = new HashMap<>();
        }
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }

        mDeviceMac = SharedPreUtil.getDeviceAddress(this);
        mCache = ACache.get(this);
    }

    private void initView() {
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.pushdial);

        ivLeft.setVisibility(View.VISIBLE);

        titleDivider.setVisibility(View.GONE);

        mAdapter = new DialPushSectionAdapter(R.layout.ui3_item_dial_push_content,
                R.layout.ui3_item_dial_push_header, mDatas);
        rv_dial_push.setLayoutManager(new GridLayoutManager(this, 2));
        rv_dial_push.setAdapter(mAdapter);

        if(!TextUtils.isEmpty(mDeviceMac)) {
            // With no entry the string is null, Gson returns null for null input, and the code
            // treats that as no cache.
            String json = mCache.getAsString(KEY_LIST_CACHE + mDeviceMac);
            BaseDialResponse<List<DialModel>> model = GsonUtils.gson().fromJson(json, new TypeToken<BaseDialResponse<List<DialModel>>>() {
            }.getType());
            if (model == null) {
                mIsHaveCache = false;
            } else {
                mIsHaveCache = true;
                List<DialModel> models = model.getData();
                // Renders the cached list at once so the screen is usable before the network
                // answers; putToCacheMap then seeds the URL map from the same data.
                updateUI(models);
                putToCacheMap(models);
            }
        }
    }

    private void putToCacheMap(List<DialModel> list) {
        // Clears first so the map reflects only the given list; a null list leaves it empty, and
        // with duplicate ids the later model wins.
        mCacheMap.clear();
        if(list == null) {
            return;
        }
        for (DialModel model : list) {
            mCacheMap.put(model.getDialPanelId(), model);
        }
    }

    /**
     * For each fetched model whose id is in the map, the cached preview, dial and trans-preview
     * URLs replace the server ones; dealData later overwrites any of them that are empty or fail
     * the base-URL check.
     */
    private void restoreFromCacheMap(List<DialModel> list) {
        if(list == null) {
            return;
        }
        for (DialModel model : list) {
            DialModel temp = mCacheMap.get(model.getDialPanelId());
            if(temp != null) {
                model.setPrePath(temp.getPrePath());
                model.setPath(temp.getPath());
                model.setTransPreviewPath(temp.getTransPreviewPath());
            }
        }
    }

    private void initEvent() {
        // Routes the four item actions: install goes through prepareInstall, the photo actions
        // through the permission flows, and reset records the item and asks for confirmation.
        mAdapter.setDialItemClickListener(new DialPushSectionAdapter.DialItemClickListener() {
            @Override
            public void onItemClickInstall(View view, DialPushSection item) {
                prepareInstall(item);
            }

            @Override
            public void onItemClickTakePhoto(View view, DialPushSection item) {
                takePhoto(item);
            }

            @Override
            public void onItemClickSelectAlbum(View view, DialPushSection item) {
                selectPhotoFromAlbum(item);
            }

            @Override
            public void onItemClickResetBackground(View view, DialPushSection item) {
                mCurrentDialPushSection = item;
                showConfirmResetBackgroundDialog(item);
            }
        });
    }

    /**
     * Requests CAMERA; on grant it records the item, configures compression and captures into a
     * new JPEG named by the current milliseconds under the external cache's temp folder, so the
     * result comes back through takeSuccess. A refusal only shows a toast.
     */
    private void takePhoto(DialPushSection item) {
        String[] permissions = {Manifest.permission.CAMERA};

        Disposable subscribe = mRxPermissions.request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            mCurrentDialPushSection = item;
                            configCompress();
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                            // Creates the temp folder on first use so the capture target can be
                            // written.
                            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                            Uri imageUri = Uri.fromFile(file);
                            getTakePhoto().onPickFromCapture(imageUri);
                        } else {
                            ToastUtils.showShort(DialPushActivityUI3.this, getString(R.string.permission_denied));
                        }
                    }
                });
        mCompositeDisposable.add(subscribe);
    }

    private void selectPhotoFromAlbum(DialPushSection item) {
        List<String> permissionList = new ArrayList<>();
        // From API 33 gallery access needs READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        String[] permissions = permissionList.toArray(new String[0]);
        Disposable subscribe = mRxPermissions.request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            mCurrentDialPushSection = item;
                            configCompress();
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                            // Picks exactly one image; like the camera flow, the result arrives in
                            // takeSuccess and continues into the crop step.
                            getTakePhoto().onPickMultiple(1);
                        } else {
                            ToastUtils.showShort(DialPushActivityUI3.this, getString(R.string.permission_denied));
                        }
                    }
                });
        mCompositeDisposable.add(subscribe);
    }

    @OnClick({R.id.ll_left})
    public void onClick(View v) {
        // Only the title bar's left area is bound here, and it closes the screen.
        switch (v.getId()) {
            case R.id.ll_left:
                finish();
                break;
        }
    }

    /**
     * Shows the grid when mDatas has at least one entry, otherwise the no-data text; called after
     * each load attempt, including failures.
     */
    private void refreshContent() {
        if (mDatas != null && mDatas.size() > 0) {
            rv_dial_push.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);
        } else {
            rv_dial_push.setVisibility(View.GONE);
            tv_no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A sticky subscriber on the main thread, so info posted before this screen subscribed is
     * still delivered, and re-posting from the device query below runs this method again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onDialCompatInfo(CustomClockDialCompatInfo info) {
        Log.i(TAG, "CustomClockDialCompatInfo: " + info);
        mCustomClockDialCompatInfo = info;
        // Stores "0" only when isCircleScreen is explicitly false; a true or null flag stores "1",
        // so an unknown shape is treated as round, like the crop layer default below.
        mCache.put(KEY_CIRCLE_SCREEN + mDeviceMac, mCustomClockDialCompatInfo != null &&
                mCustomClockDialCompatInfo.isCircleScreen != null && !mCustomClockDialCompatInfo.isCircleScreen ? "0" : "1");
        boolean hasInfo = info.supportCustomDial;
        if (hasInfo) {
            // Crop output follows the screen, for example a 240 by 280 screen gives crops of at
            // most 240 by 280, though the 1:1 ratio keeps the box square.
            cropW = info.screenW;
            cropH = info.screenH;
            circleDimmedLayer = info.isCircleScreen != null ? info.isCircleScreen : true;
            String deviceFeature = info.featureString();
            Log.i(TAG, "设备支持的表盘特性 " + deviceFeature);
            downloadPreviewsByDeviceFeatures(deviceFeature);
        } else {
            // Without a connection there is nothing to ask, so the screen settles on whatever list
            // it has and closes the loading dialog.
            if(!MainService.isDeviceConnected(this)) {
                refreshContent();
                dismissLoadingDialog();
                toast(R.string.bt_disconnected_while_transfer);
                return;
            }
            try {
                // Asks the device directly; if the fresh answer supports custom dials it is posted
                // sticky, which re-enters this method through the supported branch and starts the
                // list fetch.
                KCTBluetoothManager.getInstance().customClockDialGetCompatInfo(info1 -> {
                    boolean hasInfo1 = info1.supportCustomDial;
                    if (hasInfo1) {
                        EventBus.getDefault().postSticky(info1);
                    } else {
                        if(!MainService.isDeviceConnected(this)) {
                            refreshContent();
                            dismissLoadingDialog();
                            toast(R.string.bt_disconnected_while_transfer);
                            return;
                        }
                        refreshContent();
                        dismissLoadingDialog();
                        toast(R.string.not_support_push_dial);
                    }
                });
            } catch (Throwable e) {
                // A throwing request only logs and settles the screen, with no toast.
                Log.w(TAG, "KCTBluetoothManager.customClockDialGetCompatInfo: " + e, e);
                refreshContent();
                dismissLoadingDialog();
            }
        }
    }

    /**
     * Ends a push: OnPushEnd tells listeners whether this was a cancel or failure (true) or a
     * success (false), any live controller is cancelled and dropped, and clearing mInPushProgress
     * makes late controller callbacks ignore themselves.
     */
    private void reset(boolean sendCancel) {
        try {
            EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnPushEnd(sendCancel));

            if (mClockDialPushController != null) {
                mClockDialPushController.cancel();
                mClockDialPushController = null;
            }

            mInPushProgress = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dial push reset error");
        }
    }

    private void showConfirmPushDialog(DialPushSection item) {
        MyDialogUI2 dialogUI2 = new MyDialogUI2(DialPushActivityUI3.this);
        dialogUI2.show();
        dialogUI2.setMessage(getString(R.string.confirm_install));
        // Only the right button acts, starting the install; the left button does nothing here.
        dialogUI2.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {

            }

            @Override
            public void rightClick(View view) {
                startInstall(item);
            }
        });
    }

    private void showDialPushProgressDialog(boolean hasBackgroundImage) {
        // Posted sticky before the progress activity starts so that activity still receives the
        // start event when it subscribes later; the flag tells it whether a background stage
        // follows.
        EventBus.getDefault().postSticky(new MessageEvent.DialPushEvent.OnPushStart(hasBackgroundImage, true));
        startActivity(new Intent(this, DialPushProgressDialogActivity.class));
    }

    private void showConfirmResetBackgroundDialog(DialPushSection item) {
        MyDialogUI2 dialogUI2 = new MyDialogUI2(DialPushActivityUI3.this);
        dialogUI2.show();
        dialogUI2.setMessage(getString(R.string.confirm_reset_background));
        dialogUI2.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {

            }

            @Override
            public void rightClick(View view) {
                // Confirmed reset writes a deselected, null background to the database, then
                // clears the same fields in the list entry with showMore false and refreshes only
                // that row.
                if (item != null && item.t != null) {
                    updateLocalInfoEntity(item.t, false, null);
                }
                int index = updateInfo(item, false, null, false);
                adapterNotifyDataSetChanged(index);
            }
        });
    }


    /**
     * Reuses a live dialog and only changes its text, so repeated calls never stack dialogs; back
     * can cancel it but a touch outside cannot.
     */
    public void showLoadingDialog(String text) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, text);
        } else {
            mLoadingDialog.setText(text);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void showLoadingDialog() {
        showLoadingDialog(getString(R.string.xsearch_loading));
    }

    /**
     * The reference is dropped after cancel, so the next showLoadingDialog builds a fresh dialog.
     */
    public void dismissLoadingDialog() {
        if(mLoadingDialog == null) {
            return;
        }
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }

    private void downloadPreviewsByDeviceFeatures(String deviceFeatures) {
        //request api
        FetchDialListByDeviceFeature api = new FetchDialListByDeviceFeature();

        // The device feature string, the stored adaptation number and a fixed app feature value
        // are sent as parameters so the server returns only dials this device can run.
        int adaptationNumber = SharedPreUtil.getAdaptationNumber(this);
        Map<String, String> appFeatureRaw = new ParameterHelper.Builder()
                .addParameter("deviceFeatureRaw", deviceFeatures, true)
                .addParameter("adaptiveNumber", String.valueOf(adaptationNumber), true)
                .addParameter("appFeatureRaw", "Cw==", true)
                .build().toMap();
        api.setParamsMap(appFeatureRaw);

        NetManager.doHttp(api, new NetWorkInterface<BaseDialResponse<List<DialModel>>>() {
            @Override
            public void onSuccess(BaseDialResponse<List<DialModel>> mResponse) {
                // A non-null response is merged with cached URLs, rendered, and saved as JSON for
                // seven days under this MAC; a null response changes nothing.
                if (mResponse != null) {
                    List<DialModel> mDlapPanelList = mResponse.getData();
                    restoreFromCacheMap(mDlapPanelList);
                    updateUI(mDlapPanelList);
                    if(!TextUtils.isEmpty(mDeviceMac)) {
                        String json = GsonUtils.gson().toJson(mResponse);
                        mCache.put(KEY_LIST_CACHE + mDeviceMac, json, SAVE_TIME);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "getDialList from " + api, e);
                // On failure any cached list stays on screen; only a toast reports the error.
                ToastUtils.showShort(DialPushActivityUI3.this, getString(R.string.request_fail));
            }

            @Override
            public void onPrepare() {
                // With a cached list already visible the fetch refreshes silently, without
                // blocking the user behind a dialog.
                if (!mIsHaveCache) {
                    showLoadingDialog();
                }
            }

            @Override
            public void onFinally() {
                if (!mIsHaveCache) {
                    dismissLoadingDialog();
                }
                // Runs on success and failure alike, so the empty-state text is correct either
                // way.
                refreshContent();
            }

            @Override
            public void onCancel(Exception e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Rebuilds sections, overlays database state, then sets the screen shape from live compat info
     * when present, else from the cached "1" or "0", before a full refresh.
     */
    private void updateUI(List<DialModel> models) {
        dealData(models);
        updateStatus();
        if(mCustomClockDialCompatInfo != null) {
            mAdapter.setCircleScreen(mCustomClockDialCompatInfo.isCircleScreen);
        } else {
            boolean isCircleScreen = "1".equals(mCache.getAsString(KEY_CIRCLE_SCREEN + mDeviceMac));
            mAdapter.setCircleScreen(isCircleScreen);
        }
        mAdapter.setDatas(mDatas);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Overlays each database row onto the section with the same dial id; header sections have no
     * model and are skipped.
     */
    private void updateStatus() {
        List<DialLocalInfoEntity> queryList = LiteOrmDBUtil.getQueryAll(DialLocalInfoEntity.class);
        if (queryList == null || mDatas == null) {
            return;
        }
        for (int i = 0; i < queryList.size(); i++) {
            DialLocalInfoEntity localInfoEntity = queryList.get(i);
            for (int j = 0; j < mDatas.size(); j++) {
                DialPushSection section = mDatas.get(j);
                if (section == null) {
                    continue;
                }
                DialModel dialModel = section.t;
                if(dialModel == null || localInfoEntity == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(dialModel.getDialPanelId())
                        && dialModel.getDialPanelId().equals(localInfoEntity.getDialPanelId())) {
                    dialModel.setSavePath(localInfoEntity.getSavePath());
                    if(!TextUtils.isEmpty(dialModel.getSavePath())) {
                        File file = new File(dialModel.getSavePath());
                        // A row marked downloaded whose file was deleted counts as not downloaded,
                        // so the next install downloads again; status 1 is the value the download
                        // path writes after a completed download.
                        if (file.exists() && localInfoEntity.getDownloadStatus() == 1) {
                            dialModel.setDownloaded(true);
                        } else {
                            dialModel.setDownloaded(false);
                        }
                    } else {
                        dialModel.setDownloaded(false);
                    }

                    Log.d(TAG, "save path=" + dialModel.getSavePath() + ", isDownloaded=" + dialModel.isDownloaded());
                    dialModel.setBackgroundPath(localInfoEntity.getBackgroundPath());
                    // The background counts as selected only when a path is stored and
                    // isAllBackgroundExist passes, so a background file removed from disk silently
                    // deselects.
                    if(!TextUtils.isEmpty(dialModel.getBackgroundPath())) {
                        if (dialModel.isAllBackgroundExist()) {
                            dialModel.setSelectBackground(true);
                        }
                        else {
                            dialModel.setSelectBackground(false);
                        }
                    } else {
                        dialModel.setSelectBackground(false);
                    }
                    Log.d(TAG, "background path=" + dialModel.getBackgroundPath() + ", isSelectBackground=" + dialModel.isSelectBackground());
                }
            }
        }

    }

    private void dealData(List<DialModel> models) {
        // A null list returns before clearing, so the previous sections stay on screen.
        if (models == null) {
            return;
        }
        mDatas.clear();
        List<DialModel> switchBgList = new ArrayList<>();
        List<DialModel> normalList = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            DialModel dialModel = models.get(i);
            if (dialModel == null) {
                continue;
            }
            // Any empty dial, preview or trans-preview URL, or one failing the base-URL check, is
            // replaced by a URL built from the dial id and the resource kind.
            if (TextUtils.isEmpty(dialModel.getPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPath())) {
                String dialUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "dial");
                dialModel.setPath(dialUrl);
                Log.d(TAG, "download panel url=" + dialUrl);
            }
            if (TextUtils.isEmpty(dialModel.getPrePath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPrePath())) {
                String previewUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "preview");
                dialModel.setPrePath(previewUrl);
                Log.d(TAG, "download preview url=" + previewUrl);
            }
            if (TextUtils.isEmpty(dialModel.getTransPreviewPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getTransPreviewPath())) {
                String heavyPreviewUrl = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "transPreview");
                dialModel.setTransPreviewPath(heavyPreviewUrl);
                Log.d(TAG, "download trans preview url=" + heavyPreviewUrl);
            }
            if (dialModel.isSupportSwitchBg()) {
                switchBgList.add(dialModel);

            } else {
                normalList.add(dialModel);
            }
        }
        // Headers appear only when both groups are non-empty; for example 3 switchable and 2
        // normal dials give 7 entries, header, 3 items, header, 2 items, while 2 normal dials
        // alone give just 2 entries.
        if (!switchBgList.isEmpty()) {
            if (!normalList.isEmpty()) {
                DialPushSection header = new DialPushSection(true, getResources().getString(R.string.can_switch_bg_dial));
                mDatas.add(header);
            }
            for (int i = 0; i < switchBgList.size(); i++) {
                DialPushSection content = new DialPushSection(switchBgList.get(i));
                mDatas.add(content);
            }

        }
        if (!normalList.isEmpty()) {
            if (!switchBgList.isEmpty()) {
                DialPushSection header = new DialPushSection(true, getResources().getString(R.string.general_dial));
                mDatas.add(header);
            }
            for (int i = 0; i < normalList.size(); i++) {
                DialPushSection content = new DialPushSection(normalList.get(i));
                mDatas.add(content);
            }
        }
    }

    /**
     * 拍照/选图成功后启动 ucrop 裁剪
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Cropping starts from the picked or captured file's original path; the cropped file then
        // comes back through onActivityResult.
        startUcrop(result.getImage().getOriginalPath());
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so TakePhotoActivity can handle its own capture and pick results before
        // the crop result is checked.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == UCrop.REQUEST_CROP){
                final Uri mResultUri = UCrop.getOutput(data);
                if (mCurrentDialPushSection != null && mCurrentDialPushSection.t != null) {
                    // The cropped file becomes the item's background in both the database and the
                    // list entry, with background selected set to true, and only that row is
                    // redrawn.
                    updateLocalInfoEntity(mCurrentDialPushSection.t, true, mResultUri.getPath());
                }
                int index = updateInfo(mCurrentDialPushSection, true, mResultUri.getPath());
                adapterNotifyDataSetChanged(index);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(data);
            Log.d(TAG, "crop error: " + cropError);
        }
    }

    private void configCompress() {
        // With compression off, the picker returns the image as taken; otherwise images are
        // limited to maxSize bytes and maxPixel pixels, with a progress bar when showProgressBar
        // is set.
        if (!onEnableCompress) {
            getTakePhoto().onEnableCompress(null, false);//关闭压缩
            return;
        }
        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(maxSize)
                .setMaxPixel(maxPixel)
                .create();
        getTakePhoto().onEnableCompress(config, showProgressBar);
    }

    /**
     * Builds crop options from the fields above; circleDimmedLayer follows the screen shape set in
     * onDialCompatInfo.
     */
    private void startUcrop(String uri) {

        //ucrop
        UCrop.Options options = new UCrop.Options();
        int activeColor = getResources().getColor(R.color.black);
        int statusColor = getResources().getColor(R.color.black);
        int toolbarWidgetColor = getResources().getColor(R.color.white);
        options.setToolbarColor(activeColor);
        options.setStatusBarColor(statusColor);
        options.setToolbarWidgetColor(toolbarWidgetColor);
        options.setCircleDimmedLayer(circleDimmedLayer);
        options.setShowCropFrame(showCropFrame);
        options.setShowCropGrid(showCropGrid);
        options.setCompressionQuality(cropCompressQuality);
        options.setHideBottomControls(hideBottomControls);
        options.setFreeStyleCropEnabled(freeStyleCropEnabled);
        String imageType = PictureMimeType.getLastImgType(uri);
        Uri source = Uri.fromFile(new File(uri));
        // The output lands in the disk cache folder, named by the current milliseconds plus the
        // source's image extension.
        Uri destination = Uri.fromFile(new File(PictureFileUtils.getDiskCacheDir(this), System.currentTimeMillis() + imageType));

        UCrop uCrop = UCrop.of(source, destination);
        uCrop.withAspectRatio(aspect_ratio_x,aspect_ratio_y);
        uCrop.withMaxResultSize(cropW, cropH);
        uCrop.withOptions(options);
        // Launched from this activity, so the crop result returns to onActivityResult under
        // UCrop.REQUEST_CROP.
        uCrop.start(this);
    }

    /**
     * Returns null when there is no config or cropping is off; otherwise width and height become
     * an aspect ratio when isAspect is set, or a fixed output size when it is not.
     */
    protected CropOptions getCropOptions(ResOption cfg) {
        if (cfg == null){
            return null;
        }
        if (!cfg.onEnableCrop) return null;
        int height = cfg.cropHeight;
        int width = cfg.cropWidth;
        boolean isWithOwnCrop = cfg.withOwnCrop;
        CropOptions.Builder builder = new CropOptions.Builder();
        if (cfg.isAspect) {//true 按比例   false 按尺寸
            builder.setAspectX(width).setAspectY(height);
        } else {
            builder.setOutputX(width).setOutputY(height);
        }
        builder.setWithOwnCrop(isWithOwnCrop);
        return builder.create();
    }

    /**
     * 更新下载状态与保存路径
     * @return 列表中的位置，未找到为 -1
     */
    private int updateInfo(DialPushSection item, String savePath, boolean isDownloaded) {
        if(item == null || item.t == null) {
            return -1;
        }
        // Keeps the item's background and show-more state and replaces only the download state and
        // save path.
        return updateInfo(item, item.t.isSelectBackground(), item.t.getBackgroundPath(), isDownloaded, savePath, item.t.isShowMore());
    }

    /**
     * 更新背景选择
     * @return 列表中的位置，未找到为 -1
     */
    private int updateInfo(DialPushSection item, boolean selectBackground, String backgroundPath) {
        if(item == null || item.t == null) {
            return -1;
        }
        // Keeps the download state, save path and show-more state and replaces only the background
        // fields.
        return updateInfo(item, selectBackground, backgroundPath, item.t.isDownloaded(), item.t.getSavePath(), item.t.isShowMore());
    }

    /**
     * 更新背景选择以及展开状态
     * @return 列表中的位置，未找到为 -1
     */
    private int updateInfo(DialPushSection item, boolean selectBackground, String backgroundPath, boolean showMore) {
        if(item == null || item.t == null) {
            return -1;
        }
        return updateInfo(item, selectBackground, backgroundPath, item.t.isDownloaded(), item.t.getSavePath(), showMore);
    }

    /**
     * 更新展开状态
     * @return 列表中的位置，未找到为 -1
     */
    private int updateInfo(DialPushSection item, boolean showMore) {
        if(item == null || item.t == null) {
            return -1;
        }
        // Keeps everything but the expanded state.
        return updateInfo(item, item.t.isSelectBackground(), item.t.getBackgroundPath(), item.t.isDownloaded(), item.t.getSavePath(), showMore);
    }

    /**
     * 按表盘 id 更新列表中对应项的状态
     * @return 列表中的位置，未找到为 -1
     */
    private int updateInfo(DialPushSection item, boolean selectBackground, String backgroundPath, boolean isDownloaded, String savePath, boolean showMore) {
        // Matches by dial id rather than by reference, so the entry updated is the one in mDatas
        // even when item is a different object; header sections are skipped and the first match
        // wins.
        if(item == null || item.t == null || item.t.getDialPanelId() == null || mDatas == null) {
            return -1;
        }
        for (int i = 0; i < mDatas.size(); i++) {
            DialPushSection temp = mDatas.get(i);
            if(temp.t == null) {
                continue;
            }
            if(item.t.getDialPanelId().equals(temp.t.getDialPanelId())) {
                temp.t.setSelectBackground(selectBackground);
                temp.t.setBackgroundPath(backgroundPath);
                temp.t.setDownloaded(isDownloaded);
                temp.t.setSavePath(savePath);
                temp.t.setShowMore(showMore);
                // The returned index is both the mDatas and the adapter position, for example 4
                // for the second item after one header in a 7-entry list.
                return i;
            }
        }
        return -1;
    }
    /**
     * A found row (index 0 or more) is redrawn alone; -1 falls back to a full refresh.
     */
    private void adapterNotifyDataSetChanged(int index) {
        if(mAdapter != null) {
            if(index >= 0) {
                mAdapter.notifyItemChanged(index);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requires a Bluetooth connection; a downloaded dial goes straight to confirmation, while one
     * that must be downloaded first also needs a network connection.
     */
    private void prepareInstall(DialPushSection item) {
        mCurrentDialPushSection = item;
        if (MainService.getDeviceConnectivity(this).state == BluetoothProfile.STATE_CONNECTED) {
            boolean isDownloaded = false;
            if(item != null && item.t != null) {
                isDownloaded = item.t.isDownloaded();
            }
            if (isDownloaded) {
                //直接进行推送
                showConfirmPushDialog(item);
            } else {
                if (NetWorkUtils.isConnect(DialPushActivityUI3.this)) {
                    //下载而后推送
                    showConfirmPushDialog(item);
                } else {
                    ToastUtils.showShort(this, R.string.check_network_message);
                }
            }
        } else {
            toast(R.string.not_connected);
        }
    }

    private void startInstall(DialPushSection item) {
        if (item == null || item.t == null) {
            ToastUtils.showShort(mContext, getString(R.string.install_fail));
            Log.d(TAG, "item is null or dialModel is null");
            return;
        }
        DialModel dialModel = item.t;
        // Set before the progress dialog and any push starts, since every callback and onPushError
        // checks this flag and would ignore results while it is false.
        mInPushProgress = true;

        showDialPushProgressDialog(dialModel.isSelectBackground());

        // A downloaded dial is pushed from its save path; otherwise the download's completion
        // callback starts the push.
        if (dialModel.isDownloaded()) {
            //直接进行推送
            pushDial(mCustomClockDialCompatInfo, dialModel);
        } else {
            //下载而后推送
            startDownloadDial(item);
        }
    }

    /**
     * 下载表盘文件，完成后推送
     */
    private void startDownloadDial(DialPushSection item) {
        DialModel dialModel = item.t;
        String url = dialModel.getPath();
        // Forces a fresh download even when a file exists and reports progress at most once a
        // second; the progress callbacks only log.
        FileDownloader.getImpl()
                .create(url)
                .setForceReDownload(true)
                .setCallbackProgressMinInterval(1 * 1000)
                .setMinIntervalUpdateSpeed(1 * 1000)
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(TAG, "download dial pending soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(TAG, "download dial progress soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        Log.d(TAG, "download dial blockComplete");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.d(TAG, "download dial completed,url=" + task.getUrl() + ",path=" + task.getTargetFilePath());
                        // Persists the path with status 1 so updateStatus later treats the dial as
                        // downloaded, then pushes with the current compat info.
                        dialModel.setDownloaded(true);
                        dialModel.setSavePath(task.getTargetFilePath());
                        updateLocalInfoEntity(task, dialModel, 1);
                        updateInfo(item, task.getTargetFilePath(), true);
                        pushDial(mCustomClockDialCompatInfo, dialModel);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(TAG, "download dial paused soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.d(TAG, "download dial error,url=" + task.getUrl());
                        if (e != null && e instanceof CustomException) {
                            CustomException customException = (CustomException) e;
                            Log.d(TAG, "customException=" + customException.message);
                        }
                        // Clears the download state in the model and the list, and reports
                        // install_fail through onPushError, which also ends the progress dialog.
                        dialModel.setDownloaded(false);
                        dialModel.setSavePath("");
                        updateInfo(item, "", false);
                        onPushError(R.string.install_fail);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d(TAG, "download dial warn");
                    }
                }).start();
    }

    /**
     * Adds the increment to the usage count of each non-null row for the dial, for example 2
     * becomes 3; with no row nothing is recorded.
     */
    private void increaseDialUsageCount(String dialId, int usageIncrement) {
        if (TextUtils.isEmpty(dialId)) {
            return;
        }
        List<DialLocalInfoEntity> results = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, "dialPanelId=?", dialId);
        if (results == null || results.size() <= 0) {
            return;
        }
        for (int i = 0; i < results.size(); i++) {
            DialLocalInfoEntity entity = results.get(i);
            if (entity == null) {
                continue;
            }
            entity.setDialUsageCount(entity.getDialUsageCount() + usageIncrement);
            LiteOrmDBUtil.update(entity);
        }
    }

    /**
     * Upserts the background choice for a dial; the download status written is 1 or 0 from the
     * model, and save path and URL are left untouched on existing rows.
     */
    private void updateLocalInfoEntity(DialModel dialModel, boolean isBack, String backgroundPath) {
        if (dialModel == null) {
            return;
        }
        int downloadStatus = dialModel.isDownloaded() ? 1 : 0;
        List<DialLocalInfoEntity> results = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, "dialPanelId=?", dialModel.getDialPanelId());
        if (results == null || results.size() <= 0) {
            // A new row here gets no save path, so updateStatus will not mark that dial
            // downloaded.
            DialLocalInfoEntity entity = new DialLocalInfoEntity();
            entity.setDialPanelId(dialModel.getDialPanelId());
            entity.setDownloadStatus(downloadStatus);
            entity.setSelectBackground(isBack);
            entity.setBackgroundPath(backgroundPath);
            LiteOrmDBUtil.insert(entity);
        } else {
            for (int i = 0; i < results.size(); i++) {
                DialLocalInfoEntity entity = results.get(i);
                if (entity == null) {
                    continue;
                }
                entity.setDownloadStatus(downloadStatus);
                entity.setSelectBackground(isBack);
                entity.setBackgroundPath(backgroundPath);
                LiteOrmDBUtil.update(entity);
            }
        }
    }

    /**
     * Upserts download details from the finished task; background fields on existing rows are left
     * as they were.
     */
    private void updateLocalInfoEntity(BaseDownloadTask task, DialModel dialModel, int downloadStatus) {
        if (task == null || dialModel == null) {
            return;
        }
        List<DialLocalInfoEntity> results = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, "dialPanelId=?", dialModel.getDialPanelId());
        if (results == null || results.size() <= 0) {
            DialLocalInfoEntity entity = new DialLocalInfoEntity();
            entity.setDialPanelId(dialModel.getDialPanelId());
            entity.setDownloadId(task.getId());
            entity.setSavePath(task.getTargetFilePath());
            entity.setUrl(task.getUrl());
            entity.setDownloadStatus(downloadStatus);
            LiteOrmDBUtil.insert(entity);
        } else {
            for (int i = 0; i < results.size(); i++) {
                DialLocalInfoEntity entity = results.get(i);
                if (entity == null) {
                    continue;
                }
                entity.setDownloadId(task.getId());
                entity.setSavePath(task.getTargetFilePath());
                entity.setUrl(task.getUrl());
                entity.setDownloadStatus(downloadStatus);
                LiteOrmDBUtil.update(entity);
            }
        }
    }

    private void pushDial(CustomClockDialCompatInfo info, DialModel dialModel) {
        // Without compat info the device state is unknown, so the push is reported as not
        // connected.
        if(info == null) {
            Log.w(TAG, "pushDial: CustomClockDialCompatInfo is null, do not push");
            onPushError(R.string.not_connected);
            return;
        }
        Log.i(TAG, "pushDial");
        boolean supportDial = info.supportCustomDial;
        if (!supportDial) {
            Log.i(TAG, "pushDial: 不支持推送表盘");
            onPushError(R.string.not_support_push_dial);
            return;
        }
        Log.i(TAG, "pushDial: customClockDialPushDial");
        try {
            File dialFile = new File(dialModel.getSavePath());
            Bitmap clockDialBackground = null;
            Bitmap preview = null;
            // Background and preview stay null unless a background is selected; with one, the
            // preview is the model's foreground image or, if that is missing, the background
            // itself.
            boolean uploadBackground = dialModel.isSelectBackground();
            if(uploadBackground) {
                clockDialBackground = BitmapFactory.decodeFile(dialModel.getFirstBackgroundPath());
                preview = dialModel.getPreviewForeground();
                if(preview == null) {
                    preview = clockDialBackground;
                }
            }
            // The returned controller is kept so reset can cancel the transfer; delete id 0 is
            // passed to the callback.
            mClockDialPushController = MainService.pushClockDialPush(dialFile,
                    clockDialBackground,
                    preview,
                    new PushDialCallback(dialModel, 0));
        } catch (Throwable e) {
            Log.w(TAG, "pushDial: pushClockDialPush: " + e, e);
            DialPushActivityUI3.this.onPushError(R.string.install_fail);
        }
    }

    /**
     * Pushes only the dial file; the second argument is true when no background is selected, and
     * the callback gets the dial id from the given status.
     */
    private void pushDialWithStatus(File dialFile, DialModel dialModel, CustomClockDialStatus status) {
        try {
            mClockDialPushController = MainService
                    .customClockDialPushDial(
                            dialFile,
                            !dialModel.isSelectBackground(),
                            false,
                            new PushDialCallback(dialModel, status.dialId));
        } catch (Throwable e) {
            Log.w(TAG, "pushDial: customClockDialPushDial: " + e, e);
            DialPushActivityUI3.this.onPushError(R.string.install_fail);
        }
    }

    private void pushBackground(CustomClockDialCompatInfo info, DialModel dialModel, int dialIdOfDelete) {
        Log.i(TAG, "pushBackground");
        // Status comes asynchronously from the device; everything below runs in its callback, and
        // the status is kept in mCustomClockDialStatus.
        KCTBluetoothManager.getInstance().customClockDialGetStatus(status -> {
            mCustomClockDialStatus = status;

            boolean supportBackground = status.supportChangeBackground;
            if (!supportBackground) {
                Log.i(TAG, "pushBackground: 不支持更改背景图");
                onPushError(R.string.not_support_change_background);
                return;
            }
            int width = info.screenW;
            int height = info.screenH;
            try {
                Bitmap background = BitmapFactory.decodeFile(dialModel.getFirstBackgroundPath());
                if (background == null)
                    return;
                // An image smaller than the screen in either dimension is stretched to exactly the
                // screen size, for example 200 by 200 onto a 240 by 240 screen; one at least
                // screen-sized is sent unscaled.
                if (background.getWidth() < width || background.getHeight() < height) {
                    Bitmap real = Bitmap.createBitmap(width, height, background.getConfig());
                    new Canvas(real).drawBitmap(background, null, new Rect(0, 0, real.getWidth(), real.getHeight()), null);
                    background = real;
                }
                Log.i(TAG, "pushBackground: customClockDialPushBackground");
                try {
                    // The controller is stored so cancel and reset reach this transfer too.
                    mClockDialPushController = MainService
                            .customClockDialPushBackground(
                                    background,
                                    new PushBackgroundCallback(dialModel, dialIdOfDelete));
                } catch (Throwable e) {
                    Log.e(TAG, "pushBackground: customClockDialPushBackground: " + e, e);
                    onPushError(R.string.install_fail);
                }
            } catch (Throwable e) {
                Log.e(TAG, "pushBackground: prepare Bitmap error: " + e, e);
                onPushError(R.string.install_fail);
            }
        });
    }

    private void deleteBackground(boolean silent) {
        Log.i(TAG, "deleteBackground(silent=" + silent + ")");

        // The device answers with an integer, where 1 means the background was removed; silent
        // still logs every outcome but shows no toast.
        FunDo.with(this)
                .customClockDialDeleteBackground()
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onDone(BluetoothLeDevice deviceSent, Conn conn, Cmd cmdSent, List<Pkt> pktRcv, Integer result) {
                        Log.i(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onDone: " + result);
                        if (result != null && result == 1) {
                            Log.i(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onDone: 删除背景成功");
                            if(!silent) {
                                onDeleteBackgroundComplete(R.string.delete_success);
                            }
                        } else {
                            if(!silent) {
                                onDeleteBackgroundError(R.string.delete_fail);
                            }
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice deviceSent, Conn conn, Cmd cmdSent, List<Pkt> pktRcv) {
                        Log.w(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onUnsupported");
                        if(!silent) {
                            onDeleteBackgroundError(R.string.delete_fail);
                        }
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice deviceSent, Conn conn, Cmd cmdSent, Throwable error) {
                        Log.w(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onFailure: " + error.getMessage(), error);
                        if(!silent) {
                            onDeleteBackgroundError(R.string.delete_fail);
                        }
                    }
                });
    }

    private void onPushError(@StringRes int res) {
        onPushError(getText(res));
    }

    private void onPushError(CharSequence content) {
        // After a cancel or a finished push the flag is false, so a late error neither resets
        // again nor shows a second toast.
        if (!mInPushProgress) {
            Log.i(TAG, "onPushError 推送已取消");
            return;
        }

        Log.w(TAG, "onPushError 推送失败");
        // reset(true) runs before the toast, so the progress dialog is told the push failed.
        reset(true);
        if(!TextUtils.isEmpty(content)) {
            toast(content);
        }
    }

    private void onDeleteBackgroundError(@StringRes int res) {
        onDeleteBackgroundError(getText(res));
    }

    private void onDeleteBackgroundError(CharSequence content) {
        Log.w(TAG, "onDeleteBackgroundError 删除失败");
        if(!TextUtils.isEmpty(content)) {
            toast(content);
        }
    }


    private void onDeleteBackgroundComplete(@StringRes int res) {
        Log.w(TAG, "onDeleteBackgroundComplete 删除成功");
        // A zero resource id means no toast.
        if (res != 0) {
            toast(res);
        }
    }

    private void onPushDialProgress(int progress) {
        // Dial progress is forwarded unchanged.
        EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnPushProgress(progress));
    }

    private void onPushDialComplete(DialModel dialModel, @StringRes int res, boolean continuing) {
        if (dialModel != null) {
            // Usage is counted and an upload event posted even when continuing is true; continuing
            // only skips reset and the toast so the push stays open for a later stage.
            increaseDialUsageCount(dialModel.getDialPanelId(), 1);
            EventBus.getDefault().post(new MessageEvent.UploadDialPushUsageInfoEvent(dialModel.getDialPanelId()));
        }
        if (continuing) {
            return;
        }
        reset(false);

        if (res != 0) {
            toast(res);
        }
    }

    /**
     * A background at 40 percent is reported as 140, so a receiver can tell the two stages apart.
     */
    private void onPushBackgroundProgress(int progress) {
        // 背景图进度在表盘进度之后，偏移 100
        EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnPushProgress(progress + 100));
    }

    private void onPushBackgroundComplete(@StringRes int res) {
        // Finishing the background ends the push as a success.
        reset(false);
        if (res != 0) {
            toast(res);
        }
    }

    /**
     * Receives progress and results for a dial push; terminal callbacks clear
     * mClockDialPushController first so reset never cancels a finished transfer.
     */
    private class PushDialCallback implements ClockDialPushCallback {
        DialModel dialModel;
        int dialIdOfDeleteAfterPush;

        public PushDialCallback(DialModel dialModel, int dialIdOfDeleteAfterPush) {
            this.dialModel = dialModel;
            this.dialIdOfDeleteAfterPush = dialIdOfDeleteAfterPush;
        }

        /**
         * Remembers the last logged percent so repeated values are logged once while each value is
         * still forwarded.
         */
        int lastPercent = 0;

        @Override
        public void onValidating(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onValidating");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onValidating 推送已取消");
            }
        }

        @Override
        public void onPreparing(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onPreparing");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onPreparing 推送已取消");
            }
        }

        @Override
        public void onProgress(ClockDialPushController controller, int percent) {
            if (percent != lastPercent) {
                lastPercent = percent;
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent);
            }
            // After a cancel, progress is dropped so the closed progress dialog gets no updates.
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent + " 推送已取消");
                return;
            }
            onPushDialProgress(percent);
        }

        @Override
        public void onCancelled(ClockDialPushController controller) {
            // Only the controller reference is cleared; the cancel path that triggered this
            // already reset state and told the user.
            mClockDialPushController = null;
            Log.i(TAG, "ClockDialPushCallback.onCancelled");
        }

        @Override
        public void onSuccess(ClockDialPushController controller) {
            mClockDialPushController = null;
            Log.i(TAG, "ClockDialPushCallback.onSuccess");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onSuccess 推送已取消");
                return;
            }

            onPushDialComplete(dialModel, R.string.install_complete, false);
        }

        @Override
        public void onError(ClockDialPushController controller, Throwable e) {
            mClockDialPushController = null;
            Log.e(TAG, "ClockDialPushCallback.onError: " + e, e);
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onError 推送已取消");
                return;
            }

            String msg = getString(R.string.install_fail);
            // An IOException whose message is exactly "disconnected" adds the disconnect text to
            // install_fail; other errors show install_fail alone.
            if(e instanceof IOException && "disconnected".equals(e.getMessage())) {
                msg += ", " + getString(R.string.bt_disconnected_while_transfer);
            }
            onPushError(msg);
        }
    }

    /**
     * Same structure as PushDialCallback for the background stage; progress goes through the +100
     * offset and success ends the push with install_complete.
     */
    private class PushBackgroundCallback implements ClockDialPushCallback {
        DialModel dialModel;
        private int dialIdOfDeleteAfterPush;
        public PushBackgroundCallback(DialModel dialModel, int dialIdOfDeleteAfterPush) {
            this.dialModel = dialModel;
            this.dialIdOfDeleteAfterPush = dialIdOfDeleteAfterPush;
        }

        int lastPercent = 0;

        @Override
        public void onValidating(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onValidating");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onValidating 推送已取消");
            }
        }

        @Override
        public void onPreparing(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onPreparing");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onPreparing 推送已取消");
            }
        }

        @Override
        public void onProgress(ClockDialPushController controller, int percent) {
            if (percent != lastPercent) {
                lastPercent = percent;
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent);
            }
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent + " 推送已取消");
                return;
            }

            onPushBackgroundProgress(percent);
        }

        @Override
        public void onCancelled(ClockDialPushController controller) {
            mClockDialPushController = null;
            Log.i(TAG, "ClockDialPushCallback.onCancelled");
        }

        @Override
        public void onSuccess(ClockDialPushController controller) {
            mClockDialPushController = null;
            Log.i(TAG, "ClockDialPushCallback.onSuccess");
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onSuccess 推送已取消");
                return;
            }

            onPushBackgroundComplete(R.string.install_complete);
        }

        /**
         * Deletes the old dial only when switchToNewAfterDialPartPush is set, the id is above
         * 0xFFFF and differs from the dial switched to; an id of 0 or up to 65535 never triggers
         * it, and the outcome is only logged.
         */
        private void onSwitchDialFinished(int dialId, Boolean success) {
            Log.i(TAG, "customClockDialSwitchTo " + dialModel.getDialPanelId() + " success=" + success);
            if (switchToNewAfterDialPartPush &&
                    dialIdOfDeleteAfterPush > 0xFFFF &&
                    dialIdOfDeleteAfterPush != dialId) {
                try {
                    KCTBluetoothManager.getInstance().customClockDialDeleteDial(dialIdOfDeleteAfterPush, result -> {
                        Log.i(TAG, "customClockDialDeleteDial " + dialIdOfDeleteAfterPush + " success=" + result);
                    });
                } catch (Throwable e) {
                    Log.w(TAG, "customClockDialDeleteDial " + dialIdOfDeleteAfterPush + ": Throwable: " + e, e);
                }
            }
        }

        @Override
        public void onError(ClockDialPushController controller, Throwable e) {
            mClockDialPushController = null;
            Log.e(TAG, "ClockDialPushCallback.onError: " + e, e);
            if (!mInPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onError 推送已取消");
                return;
            }

            String msg = getString(R.string.install_fail);
            // Same message rule as the dial callback: only an IOException with message
            // "disconnected" gets the extra disconnect text.
            if(e instanceof IOException && "disconnected".equals(e.getMessage())) {
                msg += ", " + getString(R.string.bt_disconnected_while_transfer);
            }
            onPushError(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelPushEvent(MessageEvent.DialPushEvent.OnCancelPush event) {
        reset(true);
        ToastUtils.showShort(DialPushActivityUI3.this, getString(R.string.cancelled_install));
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }
}
