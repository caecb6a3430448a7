/*
 * Lists the watch faces the server offers for the connected watch's features, lets the user put
 * custom background photos on faces that take them, and downloads and pushes a chosen face to the
 * watch. At start the list is drawn from a disk cache kept per device; the sticky
 * WatchFaceCompatInfo event then sets the crop size and screen shape and starts a server fetch,
 * whose result is merged with the cached paths, the database state and the earlier list, and is
 * then cached again. Photos from the camera or the album go through UCrop one at a time, and the
 * cropped paths are joined with "|" and stored both in the local database and in the matching list
 * item. An install sets mInPushProgress, opens a progress screen through a sticky EventBus event,
 * downloads the face file if needed and hands it to MainService.pushWatchFace; PushDialCallback
 * and onPushError report back through EventBus and reset, which clears the flag so that late
 * callbacks are ignored.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.fundo.WatchFace.WatchFaceCompatInfo;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NumberUtils;
import com.google.gson.reflect.TypeToken;
import com.valbelia.bluetooth.KCTBluetoothManager;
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
import com.pelrinor.takephoto.model.TImage;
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
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Extends TakePhotoActivity, so camera and album results arrive in takeSuccess; cropping is then
 * driven by the UCrop results that reach onActivityResult.
 */
public class DialPushActivityUI3MixMtk extends TakePhotoActivity {

    private static final String TAG = DialPushActivityUI3MixMtk.class.getSimpleName();

    @BindView(R.id.ll_left)
    LinearLayout llLeft;

    @BindView(R.id.tv_left)
    TextView tvLeft;

    @BindView(R.id.iv_left)
    ImageView ivLeft;

    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.ll_right)
    LinearLayout llRight;

    @BindView(R.id.iv_right)
    ImageView ivRight;

    @BindView(R.id.tv_right)
    TextView tvRight;

    @BindView(R.id.title_divider)
    View titleDivider;

    @BindView(R.id.rv_dial_push)
    RecyclerView rv_dial_push;

    @BindView(R.id.tv_no_data)
    TextView tv_no_data;

    RxPermissions mRxPermissions;

    /**
     * Cache key prefix; the device MAC is appended so that each watch keeps its own cached list
     * JSON.
     */
    private static final String KEY_LIST_CACHE = "KEY_LIST_CACHE";

    /**
     * Cache key prefix, with the MAC appended, for a "1" or "0" telling whether the watch has a
     * round screen; updateUI reads it before compat info arrives.
     */
    private static final String KEY_CIRCLE_SCREEN = "KEY_CIRCLE_SCREEN";

    /**
     * Last compat info from the watch; null until the sticky event is delivered, and pushDial
     * refuses to push while it is null.
     */
    WatchFaceCompatInfo mWatchFaceCompatInfo;

    DialPushSectionAdapter mAdapter;

    List<DialPushSection> mDatas;

    /**
     * Item that the current photo pick, background reset or install is about; set before the flow
     * starts and read again when the crop result comes back in onActivityResult.
     */
    DialPushSection mCurrentDialPushSection;

    /**
     * Handle of the running push, kept so that reset can cancel it; set to null on cancel, success
     * or error.
     */
    WatchFacePushController mWatchFacePushController;

    /**
     * True from startInstall until reset. Push callbacks and onPushError act only while it is
     * true, so after a cancel any late callback only logs.
     */
    boolean mInPushProgress = false;

    private ACache mCache;

    /**
     * True when a cached list was found at start; the loading dialog is then neither shown nor
     * dismissed around the server fetch, and the cached list stays in use.
     */
    private boolean mIsHaveCache;

    private StaggeredGridLayoutManager layoutManager;

    private String mDeviceMac;

    LoadingDialog mLoadingDialog;

    /**
     * Upper bound on backgrounds per face: dealData clamps the maximum the watch reports to this
     * value, so a reported 8 becomes 5.
     */
    private final static int LIMIT_MULTI_BACKGROUND_NUM = 5;

    //保存一周
    private static final int SAVE_TIME = 60 * 60 * 24 * 7;

    //裁剪参数
    public boolean onEnableCompress = false;
    /**
     * Compression limits, passed to TakePhoto only when onEnableCompress is true; 204800 is 200 ×
     * 1024.
     */
    public int maxSize = 204800;
    public int maxPixel = 1024;
    public boolean showProgressBar = true;

    /**
     * Crop output size and aspect ratio; 240×240 until onWatchFaceCompatInfo replaces them with
     * the watch screen size. startUcrop uses them both as the aspect ratio and as the maximum
     * result size.
     */
    private int cropW = 240;
    private int cropH = 240;
    private int aspect_ratio_x = 1;
    private int aspect_ratio_y = 1;
    private boolean showCropFrame = false;
    private boolean showCropGrid = false;
    private boolean hideBottomControls = false;
    private boolean freeStyleCropEnabled = false;
    /**
     * Round crop overlay; follows isCircleScreen from the compat info, with a null value read as
     * round.
     */
    private boolean circleDimmedLayer = true;
    private boolean rotateEnabled = true;
    private boolean scaleEnabled = true;
    private int cropCompressQuality = 100;

    /**
     * Maps each dial panel id to the model read from the disk cache at start; restoreFromCacheMap
     * copies that model's three paths onto the fresh server list. Only initView fills this map.
     */
    private Map<String, DialModel> mCacheMap;

    /**
     * Original image paths still waiting to be cropped; one is polled for each UCrop round.
     */
    private Queue<String> mCropTaskList = new LinkedList<>();
    /**
     * Cropped output paths, in crop order; joined with "|" once the queue is empty.
     */
    private List<String> mCropResultList = new LinkedList<>();
    /**
     * Selects which branch of onActivityResult handles UCrop results; takeSuccess sets it true
     * whenever TakePhoto returns a non-empty image list.
     */
    private boolean mIsMultiCrop = false;

    /**
     * Holds the RxPermissions subscriptions so that onDestroy can dispose of them.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * The order matters. initData must run before initView, which reads mCache, mDeviceMac and
     * mDatas, and the adapter must exist before registerEventBus, because the subscriber methods
     * below use mCache and mAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_aty_dial_push);
        ButterKnife.bind(this);
        initData();
        initView();
        initEvent();
        // When a cached list is already drawn, no blocking loading dialog is shown; otherwise the
        // dialog stays until the server fetch ends or the watch reports that it can't take faces.
        if (!mIsHaveCache) {
            showLoadingDialog();
        }
        registerEventBus();
        // Nothing else asks the watch which faces it takes: ask it, as onWatchFaceCompatInfo does.
        if (EventBus.getDefault().getStickyEvent(WatchFaceCompatInfo.class) == null) {
            KCTBluetoothManager.getInstance().watchFaceGetCompatInfo(info -> EventBus.getDefault().postSticky(info));
        }
    }

    /**
     * Creates the permission helper and, only if they don't exist yet, the empty map and list;
     * also reads the stored device address, which is the suffix of both cache keys. An empty
     * address turns off the disk cache for this screen.
     */
    private void initData() {
        mRxPermissions = new RxPermissions(this);
        if (mCacheMap == null) {
            mCacheMap = new HashMap<>();
        }

        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }

        mDeviceMac = SharedPreUtil.getDeviceAddress(this);
        mCache = ACache.get(this);
    }

    /**
     * Sets up the title bar and the two-column list, then draws the list cached for this device,
     * if there is one, and keeps its models in mCacheMap for the later merge.
     */
    private void initView() {
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.pushdial);
        ivLeft.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.GONE);

        mAdapter = new DialPushSectionAdapter(R.layout.ui3_item_dial_push_content, R.layout.ui3_item_dial_push_header, mDatas);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        rv_dial_push.setLayoutManager(new GridLayoutManager(this, 2));
        rv_dial_push.setAdapter(mAdapter);

        // With no address there is no cache read, so mIsHaveCache keeps its default false and the
        // loading dialog is shown.
        if (!TextUtils.isEmpty(mDeviceMac)) {
            final String json = mCache.getAsString(KEY_LIST_CACHE + mDeviceMac);
            Type type = new TypeToken<BaseDialResponse<List<DialModel>>>() {
            }.getType();
            // A missing cache entry gives a null string, for which Gson returns null, so the else
            // branch runs only when JSON was stored.
            BaseDialResponse<List<DialModel>> baseResponseList = GsonUtils.gson().fromJson(json, type);
            if (baseResponseList == null) {
                mIsHaveCache = false;
            } else {
                mIsHaveCache = true;
                List<DialModel> list = baseResponseList.getData();
                updateUI(list);
                putToCacheMap(list);
            }
        }
    }

    /**
     * Rebuilds mCacheMap keyed by dial panel id; a null list leaves it empty, and when an id
     * repeats, the last model wins.
     */
    private void putToCacheMap(List<DialModel> list) {
        mCacheMap.clear();
        if (list == null) {
            return;
        }

        for (DialModel dialModel : list) {
            mCacheMap.put(dialModel.getDialPanelId(), dialModel);
        }
    }

    /**
     * 把cache缓存的pre_path、path、trans_preview_path这三个值还原成现在缓存的这三个值
     */
    private void restoreFromCacheMap(List<DialModel> list) {
        // Items the cache doesn't know keep their server paths; dealData later replaces any path
        // that is empty or fails isCorrectBaseUrl.
        if (list == null) {
            return;
        }

        for (DialModel item : list) {
            DialModel itemCache = mCacheMap.get(item.getDialPanelId());
            if (itemCache != null) {
                item.setPrePath(itemCache.getPrePath());
                item.setPath(itemCache.getPath());
                item.setTransPreviewPath(itemCache.getTransPreviewPath());
            }
        }
    }

    /**
     * Wires up list scrolling and the four item actions; the install action is refused while
     * MainService reports a flash data push in progress.
     */
    private void initEvent() {

        rv_dial_push.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int[] firstPosition = new int[2];
                layoutManager.findFirstVisibleItemPositions(firstPosition);

                //停止滚动时重新分配span
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    layoutManager.invalidateSpanAssignments();
                }
            }
        });

        mAdapter.setDialItemClickListener(new DialPushSectionAdapter.DialItemClickListener() {

            @Override
            public void onItemClickInstall(View view, DialPushSection item) {
                // Checked again in pushDial, because the push itself may start later, after a
                // download.
                if (MainService.isPushingFlashData()) {
                    toast(R.string.please_try_again_later);
                    return;
                }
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
                // Stored before the dialog opens; the dialog also receives the item directly.
                mCurrentDialPushSection = item;
                showConfirmResetBackgroundDialog(mCurrentDialPushSection);
            }
        });
    }

    /**
     * Checks the background limit, then asks for the camera and starts a capture into a new file
     * named by the current time under the external cache's temp folder. Example: a
     * multi-background face with a maximum of 3 and 3 backgrounds already set is refused with
     * limit_exceeded; a single-background face (maximum 1) is never refused here, because each new
     * pick replaces the old background.
     */
    private void takePhoto(final DialPushSection item) {
        DialModel model = item.t;
        // A null model skips every limit check and goes straight to the permission request.
        if (model != null) {
            int supportBgCount = model.getBackgroundPathNumber();
            int maxSupportBg = model.getMaxSupportBackgroundNumber();
            // After dealData this value is 1 for faces without multi-background support, so only a
            // multi-background face whose watch query gave 0 or less lands here.
            if (maxSupportBg <= 0) {
                toast(getResources().getString(R.string.not_support_change_background));
                return;
            } else {
                boolean isSupportMulti = model.getSupportMultiBackground() == null ? false : model.getSupportMultiBackground();
                if (isSupportMulti && maxSupportBg > 1) {
                    if (supportBgCount >= maxSupportBg) {
                        toast(getResources().getString(R.string.limit_exceeded, maxSupportBg));
                        return;
                    }
                }
            }
        }

        mCompositeDisposable.add(mRxPermissions
                .request(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean colorIsGranted) throws Exception {
                        if (colorIsGranted) {
                            // Remembered only when permission is granted; onActivityResult reads
                            // it when the crop comes back.
                            mCurrentDialPushSection = item;
                            configCompress();//根据你得需求是否压缩
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                            // Creates the temp folder on first use so the capture has somewhere to
                            // write.
                            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                            Uri imageUri = Uri.fromFile(file);
                            getTakePhoto().onPickFromCapture(imageUri);
                        } else {
                            ToastUtils.showShort(DialPushActivityUI3MixMtk.this, getString(R.string.permission_denied));
                        }
                    }
                }));
    }

    /**
     * Runs the same limit checks as takePhoto, then asks for image read access and opens the album
     * for one picture.
     */
    private void selectPhotoFromAlbum(final DialPushSection item) {
        DialModel model = item.t;
        if (model != null) {
            int supportBgCount = model.getBackgroundPathNumber();
            int maxSupportBg = model.getMaxSupportBackgroundNumber();
            if (maxSupportBg <= 0) {
                toast(getResources().getString(R.string.not_support_change_background));
                return;
            } else {
                boolean isSupportMulti = model.getSupportMultiBackground() == null ? false : model.getSupportMultiBackground();
                if (isSupportMulti && maxSupportBg > 1) {
                    if (supportBgCount >= maxSupportBg) {
                        toast(getResources().getString(R.string.limit_exceeded, maxSupportBg));
                        return;
                    }
                }
            }
        }

        List<String> permissionList = new ArrayList<>();
        // Android 13 replaced broad storage reading with READ_MEDIA_IMAGES, so the permission
        // requested depends on the platform version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        String[] array = permissionList.toArray(new String[0]);

        mCompositeDisposable.add(mRxPermissions
                .request(array)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean colorIsGranted) throws Exception {
                        if (colorIsGranted) {
                            mCurrentDialPushSection = item;
                            configCompress();//根据你得需求是否压缩
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                            // Only one image may be picked, so a multi-background face gains one
                            // background per pick.
                            getTakePhoto().onPickMultiple(1);
                        } else {
                            ToastUtils.showShort(DialPushActivityUI3MixMtk.this, getString(R.string.permission_denied));
                        }
                    }
                }));
    }

    /**
     * The back arrow in the title bar closes the screen.
     */
    @OnClick({R.id.ll_left})
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.ll_left:
                finish();
                break;
        }
    }

    /**
     * Shows the list when mDatas has rows (header rows count too) and shows the empty message
     * otherwise.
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
     * Sticky, so a compat info posted before this screen registered is still delivered, through
     * the main thread queue. Stores the info, records the screen shape for the next start, and
     * then either fetches the faces matching the watch's feature string or tells the user why it
     * can't.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onWatchFaceCompatInfo(final WatchFaceCompatInfo watchFaceCompatInfo) {
        Log.i(TAG, "WatchFaceCompatInfo: " + watchFaceCompatInfo);
        this.mWatchFaceCompatInfo = watchFaceCompatInfo;
        //缓存是否为圆屏手表
        mCache.put(KEY_CIRCLE_SCREEN + mDeviceMac, mWatchFaceCompatInfo == null ||
                mWatchFaceCompatInfo.isCircleScreen == null || mWatchFaceCompatInfo.isCircleScreen ? "1" : "0");

        // The crop size follows the watch screen: for example, a 360×360 screen gives 360×360
        // crops instead of the 240×240 default.
        if (watchFaceCompatInfo.supportCustomFace) {
            this.cropW = watchFaceCompatInfo.screenW;
            this.cropH = watchFaceCompatInfo.screenH;
            this.circleDimmedLayer = watchFaceCompatInfo.isCircleScreen != null ? watchFaceCompatInfo.isCircleScreen : true;
            final String featureString = watchFaceCompatInfo.featureString();
            Log.i(TAG, "设备支持的表盘特性 " + featureString);
            downloadPreviewsByDeviceFeatures(featureString);
        } else {
            // When the first answer says the watch takes no custom faces, it is asked once more
            // while connected; a yes is posted as a new sticky event, which comes back into this
            // method through the supported branch.
            if (!MainService.isDeviceConnected(this)) {
                refreshContent();
                dismissLoadingDialog();
                toast(R.string.bt_disconnected_while_transfer);
            } else {
                try {
                    KCTBluetoothManager.getInstance().watchFaceGetCompatInfo(newCompatInfo -> {
                        if (newCompatInfo.supportCustomFace) {
                            EventBus.getDefault().postSticky(newCompatInfo);
                        } else {
                            if (!MainService.isDeviceConnected(this)) {
                                refreshContent();
                                dismissLoadingDialog();
                                toast(R.string.bt_disconnected_while_transfer);
                            } else {
                                refreshContent();
                                dismissLoadingDialog();
                                toast(R.string.not_support_push_dial);
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Any failure of the query ends the wait: the empty state is shown and the
                    // loading dialog closes, with no toast.
                    Log.w(TAG, "KCTBluetoothManager.watchFaceGetCompatInfo: " + e, e);
                    refreshContent();
                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * Ends a push: posts OnPushEnd with the failure flag, cancels and drops the running
     * controller, and clears mInPushProgress, after which callbacks and onPushError only log.
     */
    private void reset(boolean isPushFail) {
        try {
            EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnPushEnd(isPushFail));
            if (mWatchFacePushController != null) {
                mWatchFacePushController.cancel();
                mWatchFacePushController = null;
            }
            mInPushProgress = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dial push reset error");
        }
    }

    /**
     * The install starts only from the confirm button; cancel does nothing.
     */
    private void showConfirmPushDialog(final DialPushSection item) {
        final MyDialogUI2 myDialog = new MyDialogUI2(this);
        myDialog.show();
        myDialog.setMessage(getString(R.string.confirm_install));
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void rightClick(View view) {
                startInstall(item);//点击了确认
            }

            @Override
            public void leftClick(View view) {
                //点击取消
            }
        });
    }

    /**
     * The start event is posted sticky before the progress screen opens, so that screen can still
     * read it after it registers; the event carries dialModel.isSelectBackground().
     */
    private void showDialPushProgressDialog(boolean mSelectBackground) {
        EventBus.getDefault().postSticky(new MessageEvent.DialPushEvent.OnPushStart(mSelectBackground, true));
        startActivity(new Intent(this, DialPushProgressDialogActivity.class));
    }

    /**
     * On confirm, the face's database row loses its background paths, and the list item is set to
     * no background with "show more" collapsed, while its download state is kept.
     */
    private void showConfirmResetBackgroundDialog(final DialPushSection item) {
        final MyDialogUI2 myDialog = new MyDialogUI2(this);
        myDialog.show();
        myDialog.setMessage(getString(R.string.confirm_reset_background));
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void rightClick(View view) {
                //删除指定position数据库的背景路径
                if (item != null && item.t != null) {
                    // Keeps the stored download status but writes selectBackground as false and
                    // the path as null.
                    updateLocalInfoEntity(item.t, false, null);
                }

                // Uses the overload whose last argument is isShowMore, so passing false collapses
                // the item.
                int position = updateInfo(item, false, null, false);
                // The -1 returned for a null or unmatched item falls back to a full refresh.
                adapterNotifyDataSetChanged(position);
            }

            @Override
            public void leftClick(View view) {
                //点击取消
            }
        });
    }

    /**
     * Reuses an existing dialog and only swaps its text; the back key cancels it, but a touch
     * outside doesn't.
     */
    public void showLoadingDialog(String loadingString) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, loadingString);
        } else {
            mLoadingDialog.setText(loadingString);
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
     * Cancels and forgets the dialog, so the next show builds a new one; does nothing when no
     * dialog exists.
     */
    public void dismissLoadingDialog() {
        if (mLoadingDialog == null)
            return;
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }

    /**
     * 从服务器获取预览数据
     *
     * @param deviceFeatureRaw 表盘特性，watchface_compat_info的表盘特性
     */
    private void downloadPreviewsByDeviceFeatures(String deviceFeatureRaw) {
        // Asks the server for the faces that match the watch's feature string and the stored
        // adaptation number; the fixed app feature value is sent as it stands.
        final FetchDialListByDeviceFeature command = new FetchDialListByDeviceFeature();
        int adapterNumber = SharedPreUtil.getAdaptationNumber(this);
        Map<String, String> map = new ParameterHelper.Builder()
                .addParameter("deviceFeatureRaw", deviceFeatureRaw, true)
                .addParameter("adaptiveNumber", String.valueOf(adapterNumber), true)
                .addParameter("appFeatureRaw", "Cw==", true)
                .build()
                .toMap();
        command.setParamsMap(map);
        NetManager.doHttp(command, new NetWorkInterface<BaseDialResponse<List<DialModel>>>() {

            @Override
            public void onSuccess(BaseDialResponse<List<DialModel>> baseResponseList) {

                // A null response changes nothing, and the cached list, if there is one, stays on
                // screen.
                if (baseResponseList != null) {
                    List<DialModel> list = baseResponseList.getData();
                    // Paths are restored before updateUI so that dealData keeps the cached paths
                    // instead of rebuilding them.
                    restoreFromCacheMap(list);
                    updateUI(list);

                    if (!TextUtils.isEmpty(mDeviceMac)) {
                        final String json = GsonUtils.gson().toJson(baseResponseList);
                        // Kept for 604800 seconds (7 days) per device, overwriting the previous
                        // entry.
                        mCache.put(KEY_LIST_CACHE + mDeviceMac, json, SAVE_TIME);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the list keeps whatever is shown; onFinally still closes the loading
                // dialog and updates the empty state.
                Log.w(TAG, "getDialList from " + command, e);
                ToastUtils.showShort(DialPushActivityUI3MixMtk.this, getString(R.string.request_fail));
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onCancel(Exception cancelException) {

            }


            @Override
            public void onPrepare() {
                if (!mIsHaveCache)
                    showLoadingDialog();
            }

            // Runs after both outcomes, so the empty message matches mDatas whether the fetch
            // worked or not.
            @Override
            public void onFinally() {
                if (!mIsHaveCache)
                    dismissLoadingDialog();
                refreshContent();
            }
        });
    }

    /**
     * Rebuilds the sections from list, overlays the download and background state stored in the
     * database, sets the screen shape from the live info or else from the cached "1"/"0", and
     * redraws the whole list.
     */
    private void updateUI(List<DialModel> list) {
        dealData(list);
        updateStatus();

        if (mWatchFaceCompatInfo != null) {
            mAdapter.setCircleScreen(mWatchFaceCompatInfo.isCircleScreen);
        } else {
            final String circleScreen = mCache.getAsString(KEY_CIRCLE_SCREEN + mDeviceMac);
            mAdapter.setCircleScreen("1".equals(circleScreen));
        }

        mAdapter.setDatas(mDatas);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * For each database row and each list model with the same dial panel id, copies the save path
     * and the background paths. A face counts as downloaded only when its saved file exists and
     * the row's status is 1; a background counts as selected only when paths are stored and
     * isAllBackgroundExist reports true. Models without a row keep their values.
     */
    private void updateStatus() {
        List<DialLocalInfoEntity> listAll = LiteOrmDBUtil.getQueryAll(DialLocalInfoEntity.class);
        if (listAll != null && mDatas != null) {
            for (int i = 0; i < listAll.size(); i++) {
                DialLocalInfoEntity dialLocalInfoEntity = listAll.get(i);
                for (int j = 0; j < mDatas.size(); j++) {
                    DialPushSection section = mDatas.get(j);
                    if (section != null) {
                        DialModel dialModel = section.t;
                        if (dialModel != null && dialLocalInfoEntity != null) {
                            if (!TextUtils.isEmpty(dialModel.getDialPanelId()) && dialModel.getDialPanelId().equals(dialLocalInfoEntity.getDialPanelId())) {
                                dialModel.setSavePath(dialLocalInfoEntity.getSavePath());//更新表盘保存路径
                                if (!TextUtils.isEmpty(dialModel.getSavePath())) {//判断表盘是否下载
                                    File dialDownloadFile = new File(dialModel.getSavePath());
                                    // Example: a row with status 1 whose file has since been
                                    // removed gives isDownloaded false, so the next install
                                    // downloads again.
                                    if (dialDownloadFile.exists() && dialLocalInfoEntity.getDownloadStatus() == 1) {
                                        dialModel.setDownloaded(true);
                                    } else {
                                        dialModel.setDownloaded(false);
                                    }
                                } else {
                                    dialModel.setDownloaded(false);
                                }

                                Log.d(TAG, "save path=" + dialModel.getSavePath() + ", isDownloaded=" + dialModel.isDownloaded());

                                dialModel.setBackgroundPath(dialLocalInfoEntity.getBackgroundPath());//更新背景路径
                                if (!TextUtils.isEmpty(dialModel.getBackgroundPath())) {
                                    if (dialModel.isAllBackgroundExist()) {
                                        dialModel.setSelectBackground(true);
                                    } else {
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
            }
        }
    }

    /**
     * Asks the Bluetooth manager for the face's background limit under the current compat info;
     * any throwable gives 0.
     */
    private int getMaxSupportBackgroundNumber(DialModel item) {
        int number;
        try {
            number = KCTBluetoothManager.getInstance().watchFaceMaxBackgroundNumber(mWatchFaceCompatInfo, item.covertToWatchFaceItem());
        } catch (Throwable throwable) {
            Log.d(TAG, "getMaxSupportBackgroundNumber: error ", throwable);
            number = 0;
        }
        return number;
    }

    /**
     * Turns the server models into list rows: keeps each face's earlier "show more" state, sets
     * its background limit, fills in missing or foreign URLs, and then places the faces that can
     * switch background ahead of the others. A null list leaves mDatas as it was.
     */
    private void dealData(List<DialModel> list) {
        if (list == null) {
            return;
        }

        // Built before mDatas is cleared, so the expand state survives a refresh.
        Map<String, DialModel> mapDatas = new HashMap<>();//缓存mDatas中已经添加的数据
        for (DialPushSection section : mDatas) {
            if (section != null && section.t != null) {
                mapDatas.put(section.t.getDialPanelId(), section.t);
            }
        }

        mDatas.clear();
        List<DialModel> listCanSwitchBg = new ArrayList<>();
        List<DialModel> listGeneral = new ArrayList<>();

        for (int i = 0, size = list.size(); i < size; i++) {
            DialModel dialModel = list.get(i);
            if (dialModel != null) {
                DialModel itemBefore = mapDatas.get(dialModel.getDialPanelId());
                if (itemBefore != null) {
                    dialModel.setShowMore(itemBefore.isShowMore());
                }

                //计算表盘支持的最大背景数量
                int number = getMaxSupportBackgroundNumber(dialModel);
                // Example: the watch reports 8, which is clamped to 5; a face without
                // multi-background support gets 1, whatever the watch reports.
                if (number > LIMIT_MULTI_BACKGROUND_NUM) {
                    number = LIMIT_MULTI_BACKGROUND_NUM;
                }

                boolean isSupportMulti = dialModel.getSupportMultiBackground() == null ? false : dialModel.getSupportMultiBackground();
                dialModel.setMaxSupportBackgroundNumber(isSupportMulti ? number : 1);

                //非公板的表盘path为路径
                if (TextUtils.isEmpty(dialModel.getPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPath())) {
                    // An empty path, or one that fails isCorrectBaseUrl, is replaced by a URL
                    // built from the panel id and a kind, here "dial"; the preview and
                    // transPreview paths below follow the same rule.
                    String path = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "dial");
                    dialModel.setPath(path);
                    Log.d(TAG, "download panel url=" + path);//原始path的拼接地址
                }

                //非公板的表盘预览图path为路径
                if (TextUtils.isEmpty(dialModel.getPrePath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getPrePath())) {
                    String path = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "preview");
                    dialModel.setPrePath(path);
                    Log.d(TAG, "download preview url=" + path);//原始pre_path的拼接地址
                }

                //非公板的表盘背景预览图path为路径
                if (TextUtils.isEmpty(dialModel.getTransPreviewPath()) || !DialPanelPushUtils.isCorrectBaseUrl(dialModel.getTransPreviewPath())) {
                    String path = DialPanelPushUtils.getDownloadPath(dialModel.getDialPanelId(), "transPreview");
                    dialModel.setTransPreviewPath(path);
                    Log.d(TAG, "download trans preview url=" + path);//原始trans_preview_path的拼接地址
                }

                if (dialModel.isSupportSwitchBg()) {
                    listCanSwitchBg.add(dialModel);
                } else {
                    listGeneral.add(dialModel);
                }
            }
        }

        //先添加可切换背景表盘
        if (!listCanSwitchBg.isEmpty()) {
            // Section headers appear only when both groups have faces. Example: 3 switchable and 2
            // plain faces give a header, 3 rows, a header and 2 rows, 7 rows in all; 4 plain faces
            // alone give 4 rows and no header.
            if (!listGeneral.isEmpty()) {
                DialPushSection section1 = new DialPushSection(true, getResources().getString(R.string.can_switch_bg_dial));
                mDatas.add(section1);
            }

            for (int i = 0; i < listCanSwitchBg.size(); i++) {
                DialPushSection section = new DialPushSection(listCanSwitchBg.get(i));
                mDatas.add(section);
            }
        }

        //后面显示普通表盘
        if (!listGeneral.isEmpty()) {
            if (!listCanSwitchBg.isEmpty()) {
                DialPushSection section2 = new DialPushSection(true, getResources().getString(R.string.general_dial));
                mDatas.add(section2);
            }
            for (int i = 0; i < listGeneral.size(); i++) {
                DialPushSection section = new DialPushSection(listGeneral.get(i));
                mDatas.add(section);
            }
        }
    }

    /**
     * Queues every returned original path and crops the first one; the rest are cropped one by one
     * as each UCrop result arrives.
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        List<TImage> images = result.getImages();
        if (images != null && images.size() > 0) {//多张图片
            mIsMultiCrop = true;
            mCropTaskList.clear();
            mCropResultList.clear();
            for (TImage item : images) {
                mCropTaskList.add(item.getOriginalPath());
            }
            startUcrop(mCropTaskList.poll());
        } else {//单张图片
            mIsMultiCrop = false;
            // Reached only when TakePhoto returns no image list; crops the single image.
            startUcrop(result.getImage().getOriginalPath());
        }
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    /**
     * Handles UCrop results. In the multi branch, each OK crop adds its output path, the next
     * queued path is cropped whether or not the last crop succeeded, and once the queue is empty
     * the collected results are saved to the current item.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mIsMultiCrop) {//多张图片返回
            if (requestCode == UCrop.REQUEST_CROP) {
                if (resultCode == RESULT_OK) {
                    final Uri resultUri = UCrop.getOutput(data);
                    mCropResultList.add(resultUri.getPath());
                }

                if (mCropTaskList.isEmpty()) {//任务列表为空
                    // Nothing is saved when every crop was cancelled or when there is no current
                    // item.
                    if (mCropResultList.size() > 0 && mCurrentDialPushSection != null && mCurrentDialPushSection.t != null) {//有裁剪结果
                        boolean isSupportMulti = mCurrentDialPushSection.t.getSupportMultiBackground() == null ? false : mCurrentDialPushSection.t.getSupportMultiBackground();
                        String backgroundPath = "";
                        // Example: a multi-background face with a maximum of 3, an existing
                        // "a.jpg" and one new crop "b.jpg" gives "a.jpg|b.jpg"; a
                        // single-background face just takes the first crop, replacing its old
                        // background.
                        if (isSupportMulti && mCurrentDialPushSection.t.getMaxSupportBackgroundNumber() > 1) {//支持多背景
                            StringBuffer stringBuffer = new StringBuffer("");
                            String itemBefore = mCurrentDialPushSection.t.getBackgroundPath();//保留之前的背景
                            if (!TextUtils.isEmpty(itemBefore)) {
                                stringBuffer.append(itemBefore).append("|");
                            }

                            //从集合List按图片的顺序取数据
                            for (int i = 0; i < mCropResultList.size(); i++) {
                                stringBuffer.append(mCropResultList.get(i));
                                if (i != mCropResultList.size() - 1) {
                                    stringBuffer.append("|");
                                }
                            }
                            backgroundPath = stringBuffer.toString();
                        } else {//不支持多背景
                            backgroundPath = mCropResultList.get(0);
                        }

                        // The database is written first, then the item in memory, so a later
                        // refresh through updateStatus reads the same paths.
                        updateLocalInfoEntity(mCurrentDialPushSection.t, true, backgroundPath);//更新数据库

                        //刷新列表
                        int position = updateInfo(mCurrentDialPushSection, true, backgroundPath);
                        adapterNotifyDataSetChanged(position);
                    }

                } else {//任务列表不为空
                    startUcrop(mCropTaskList.poll());
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                Log.d(TAG, "crop error: " + cropError);
            }

        } else {//单张图片返回
            if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(data);
                // The database write needs a current item; without one, updateInfo returns -1 and
                // the whole list redraws.
                if (mCurrentDialPushSection != null && mCurrentDialPushSection.t != null) {
                    updateLocalInfoEntity(mCurrentDialPushSection.t, true, resultUri.getPath());//更新数据库
                }

                //刷新列表
                int position = updateInfo(mCurrentDialPushSection, true, resultUri.getPath());
                adapterNotifyDataSetChanged(position);

            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                Log.d(TAG, "crop error: " + cropError);
            }
        }

    }

    //压缩参数
    private void configCompress() {
        // With onEnableCompress false, TakePhoto is told to skip compression and show no progress
        // bar.
        if (!onEnableCompress) {//不压缩
            getTakePhoto().onEnableCompress(null, false);
            return;
        }
        
        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(maxSize)
                .setMaxPixel(maxPixel)
                .create();


        getTakePhoto().onEnableCompress(config, showProgressBar);
    }

    /**
     * Opens UCrop on one image with black bars, the round or square overlay, and both the aspect
     * ratio and the maximum size set to cropW×cropH, so the output is at most the watch screen
     * size. The output goes to the disk cache folder, named by the current time plus the source's
     * image extension.
     */
    private void startUcrop(String originalPath) {
        UCrop.Options options = new UCrop.Options();
        int color = getResources().getColor(R.color.black);//ToolBar的背景色
        int statusColor = getResources().getColor(R.color.black);
        int rootViewColor = getResources().getColor(R.color.white);//ToolBar的文字颜色
        options.setToolbarColor(color);
        options.setStatusBarColor(statusColor);
        options.setToolbarWidgetColor(rootViewColor);
        options.setCircleDimmedLayer(circleDimmedLayer);
        options.setShowCropFrame(showCropFrame);
        options.setShowCropGrid(showCropGrid);
        options.setCompressionQuality(cropCompressQuality);
        options.setHideBottomControls(hideBottomControls);
        options.setFreeStyleCropEnabled(freeStyleCropEnabled);
        options.withAspectRatio(cropW, cropH);
        options.withMaxResultSize(cropW, cropH);
        String imgEnd = PictureMimeType.getLastImgType(originalPath);
        UCrop.of(Uri.fromFile(new File(originalPath)),
                Uri.fromFile(new File(PictureFileUtils.getDiskCacheDir(this), System.currentTimeMillis() + imgEnd)))
                .withOptions(options).start(this);
    }

    /**
     * Builds TakePhoto crop options from a ResOption: null when none is given or cropping is off;
     * isAspect picks an aspect ratio from width and height, otherwise a fixed output size.
     */
    protected CropOptions getCropOptions(ResOption resOption) {
        if (resOption == null) return null;
        if (!resOption.onEnableCrop) return null;

        int height = resOption.cropHeight;
        int width = resOption.cropWidth;

        boolean withOwnCrop = resOption.withOwnCrop;
        CropOptions.Builder builder = new CropOptions.Builder();

        if (resOption.isAspect) {
            builder.setAspectX(width).setAspectY(height);
        } else {
            builder.setOutputX(width).setOutputY(height);
        }

        builder.setWithOwnCrop(withOwnCrop);

        return builder.create();
    }

    /**
     * 更新图片的保存路径和下载状态
     */
    private int updateInfo(DialPushSection dialPushSection, String newSavePath, boolean isDownloaded) {
        // Keeps the item's background and expand state and replaces only the download state and
        // the save path.
        if (dialPushSection != null && dialPushSection.t != null) {
            return updateInfo(dialPushSection, dialPushSection.t.isSelectBackground(), dialPushSection.t.getBackgroundPath(), isDownloaded, newSavePath, dialPushSection.t.isShowMore());
        }
        return -1;
    }
    /**
     * 更新背景选中状态和背景路径
     */
    private int updateInfo(DialPushSection dialPushSection, boolean isSelectBackground, String newBackgroundPath) {
        // Keeps the download state, the save path and the expand state.
        if (dialPushSection != null && dialPushSection.t != null) {
            return updateInfo(dialPushSection, isSelectBackground, newBackgroundPath, dialPushSection.t.isDownloaded(), dialPushSection.t.getSavePath(), dialPushSection.t.isShowMore());
        }
        return -1;
    }

    private int updateInfo(DialPushSection dialPushSection, boolean isSelectBackground, String newBackgroundPath, boolean isShowMore) {
        // Like the three-value overload, but also sets the expand state.
        if (dialPushSection != null && dialPushSection.t != null) {
            return updateInfo(dialPushSection, isSelectBackground, newBackgroundPath, dialPushSection.t.isDownloaded(), dialPushSection.t.getSavePath(), isShowMore);
        }
        return -1;
    }

    /**
     * Changes only the expand state.
     */
    private int updateInfo(DialPushSection dialPushSection, boolean isShowMore) {
        if (dialPushSection != null && dialPushSection.t != null) {
            return updateInfo(dialPushSection, dialPushSection.t.isSelectBackground(), dialPushSection.t.getBackgroundPath(), dialPushSection.t.isDownloaded(), dialPushSection.t.getSavePath(), isShowMore);
        }
        return -1;
    }

    /**
     * Finds the row in mDatas whose model has the same dial panel id, overwrites its five fields
     * and returns that index, skipping header rows. Returns -1 when the id is null or no row
     * matches, which adapterNotifyDataSetChanged treats as a full redraw. Because rows are matched
     * by id, a section object from an older list still updates the current row.
     */
    private int updateInfo(DialPushSection dialPushSection, boolean isSelectBackground, String newBackgroundPath, boolean isDownloaded, String newSavePath, boolean isShowMore) {

        if (dialPushSection != null && dialPushSection.t != null && dialPushSection.t.getDialPanelId() != null && mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {
                DialPushSection section = mDatas.get(i);
                if (section.t != null) {
                    if (dialPushSection.t.getDialPanelId().equals(section.t.getDialPanelId())) {
                        section.t.setSelectBackground(isSelectBackground);//是否设置了背景
                        section.t.setBackgroundPath(newBackgroundPath);//设置背景路径
                        section.t.setDownloaded(isDownloaded);//是否下载了
                        section.t.setSavePath(newSavePath);//设置表盘安装路径
                        section.t.setShowMore(isShowMore);//是否展开更多
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Redraws one row for an index of 0 or above, and the whole list for -1.
     */
    private void adapterNotifyDataSetChanged(int position) {
        if (mAdapter != null) {
            if (position >= 0) {
                mAdapter.notifyItemChanged(position);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs the watch to be connected. A downloaded face goes straight to confirmation; any other
     * face also needs a network connection for the download.
     */
    private void prepareInstall(DialPushSection item) {

        mCurrentDialPushSection = item;

        // 2 is the value of BluetoothProfile.STATE_CONNECTED, the same state onDeviceConnectivity
        // checks for.
        if (MainService.getDeviceConnectivity(this).state != 2) {
            toast(R.string.not_connected);
            return;
        }

        boolean isDownloaded;
        if (item != null && item.t != null) {
            isDownloaded = item.t.isDownloaded();
        } else {
            isDownloaded = false;
        }

        if (isDownloaded) {
            showConfirmPushDialog(item);
        } else if (NetWorkUtils.isConnect(this)) {
            showConfirmPushDialog(item);
        } else {
            ToastUtils.showShort(this, R.string.check_network_message);
        }

    }

    /**
     * Starts the push after confirmation. The flag is set before anything can fail, because
     * onPushError and the callbacks act only while it is true; on the download path, the push
     * starts from the completed callback.
     */
    private void startInstall(DialPushSection item) {
        if (item == null || item.t == null) {
            ToastUtils.showShort(mContext, getString(R.string.install_fail));
            Log.d(TAG, "item is null or dialModel is null");
            return;
        }

        final DialModel dialModel = item.t;

        //监听推送结果
        mInPushProgress = true;
        // 表示：正在推送数据，并显示对话框
        showDialPushProgressDialog(dialModel.isSelectBackground());

        if (dialModel.isDownloaded()) {
            pushDial(mWatchFaceCompatInfo, dialModel);
        } else {
            startDownloadDial(item);
        }
    }

    /**
     * Downloads the face file from the model's path, always afresh because of setForceReDownload,
     * with progress callbacks at most once a second. Completion stores the target path in the
     * model, the database and the list and then pushes; an error clears them and fails the push.
     */
    private void startDownloadDial(final DialPushSection item) {

        final DialModel dialModel = item.t;

        FileDownloader.getImpl().create(dialModel.getPath()).setForceReDownload(true)
                .setCallbackProgressMinInterval(1000)
                .setMinIntervalUpdateSpeed(1000)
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
                        dialModel.setDownloaded(true);
                        dialModel.setSavePath(task.getTargetFilePath());//下载完成后就加Path

                        // Writes status 1 together with the task's id, URL and path; an existing
                        // row keeps its background fields as they are.
                        updateLocalInfoEntity(task, dialModel, 1);

                        updateInfo(item, task.getTargetFilePath(), true);//保存表盘安装路径

                        pushDial(mWatchFaceCompatInfo, dialModel);//下载后推送表盘
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(TAG, "download dial paused soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.d(TAG, "download dial error,url=" + task.getUrl());
                        if (e != null && e instanceof CustomException) {
                            final CustomException customException = (CustomException) e;
                            Log.d(TAG, "customException=" + customException.message);

                        }
                        dialModel.setDownloaded(false);
                        dialModel.setSavePath("");
                        updateInfo(item, "", false);//保存表盘安装路径
                        // Closes the progress screen through reset and shows install_fail.
                        onPushError(R.string.install_fail);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d(TAG, "download dial warn");

                    }
                }).start();

    }

    /**
     * Adds count to the usage count of every database row for the panel id; a face without a row
     * is not counted, and an empty id does nothing.
     */
    private void increaseDialUsageCount(String dialPanelId, int count) {
        if (TextUtils.isEmpty(dialPanelId)) return;
        String where = "dialPanelId=?";
        List<DialLocalInfoEntity> list = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, where, dialPanelId);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DialLocalInfoEntity infoEntity = list.get(i);
                if (infoEntity != null) {
                    int oldDialUsageCount = infoEntity.getDialUsageCount();
                    infoEntity.setDialUsageCount(oldDialUsageCount + count);//安装使用次数
                    LiteOrmDBUtil.update(infoEntity);
                }
            }
        }
    }


    /**
     * 更新数据库：下载状态，selectBackground状态，背景路径
     *
     * @param dialModel           表盘
     * @param isSelectBackground  是否选中背景
     * @param dialBackgroundPaths 比如: path|path|path
     */
    private void updateLocalInfoEntity(DialModel dialModel, boolean isSelectBackground, String dialBackgroundPaths) {
        // Upserts by panel id: each matching row gets the model's download status (1 or 0), the
        // selection flag and the "|"-joined paths; when no row exists, a new one is inserted
        // holding only these fields.
        if (dialModel == null) return;

        int downloadStatus = dialModel.isDownloaded() ? 1 : 0;
        String where = "dialPanelId=?";
        List<DialLocalInfoEntity> list = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, where, dialModel.getDialPanelId());
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DialLocalInfoEntity infoEntity = list.get(i);
                if (infoEntity != null) {
                    infoEntity.setDownloadStatus(downloadStatus);
                    infoEntity.setSelectBackground(isSelectBackground);
                    infoEntity.setBackgroundPath(dialBackgroundPaths);
                    LiteOrmDBUtil.update(infoEntity);
                }
            }
        } else {
            DialLocalInfoEntity dialLocalInfoEntity = new DialLocalInfoEntity();
            dialLocalInfoEntity.setDialPanelId(dialModel.getDialPanelId());
            dialLocalInfoEntity.setDownloadStatus(downloadStatus);
            dialLocalInfoEntity.setSelectBackground(isSelectBackground);
            dialLocalInfoEntity.setBackgroundPath(dialBackgroundPaths);
            LiteOrmDBUtil.insert(dialLocalInfoEntity);
        }
    }

    /**
     * Upsert used after a download: records the task id, target path, URL and the given status,
     * while an existing row keeps its background fields.
     */
    private void updateLocalInfoEntity(BaseDownloadTask task, DialModel dialModel, int downloadStatus) {
        if (task == null || dialModel == null) return;

        String where = "dialPanelId=?";
        List<DialLocalInfoEntity> list = LiteOrmDBUtil.getQueryByWhere(DialLocalInfoEntity.class, where, dialModel.getDialPanelId());
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DialLocalInfoEntity infoEntity = list.get(i);
                if (infoEntity != null) {
                    infoEntity.setDownloadId(task.getId());
                    infoEntity.setSavePath(task.getTargetFilePath());
                    infoEntity.setUrl(task.getUrl());
                    infoEntity.setDownloadStatus(downloadStatus);
                    LiteOrmDBUtil.update(infoEntity);
                }
            }
        } else {
            DialLocalInfoEntity dialLocalInfoEntity = new DialLocalInfoEntity();
            dialLocalInfoEntity.setDialPanelId(dialModel.getDialPanelId());
            dialLocalInfoEntity.setDownloadId(task.getId());
            dialLocalInfoEntity.setSavePath(task.getTargetFilePath());
            dialLocalInfoEntity.setUrl(task.getUrl());
            dialLocalInfoEntity.setDownloadStatus(downloadStatus);
            LiteOrmDBUtil.insert(dialLocalInfoEntity);
        }
    }

    /**
     * Opens the face file, decodes the chosen backgrounds and hands them to
     * MainService.pushWatchFace with a PushDialCallback. Any failure, from missing compat info to
     * an unreadable file, ends the push through onPushError.
     */
    private void pushDial(WatchFaceCompatInfo watchFaceCompatInfo, DialModel dialModel) {
        if (watchFaceCompatInfo == null) {
            Log.w(TAG, "pushDial: WatchFaceCompatInfo is null, do not push");
            onPushError(R.string.not_connected);
            return;
        }

        Log.i(TAG, "pushDial");
        if (!watchFaceCompatInfo.supportCustomFace) {
            Log.i(TAG, "pushDial: 不支持推送表盘");
            onPushError(R.string.not_support_push_dial);
            return;
        }

        Log.i(TAG, "pushDial: watchFacePushDial");

        try {
            // Turns the string panel id into the int that pushWatchFace takes.
            final int dialPanelId = NumberUtils.parseInt(dialModel.getDialPanelId());
            final File faceFile = new File(dialModel.getSavePath());
            final boolean autoCloseFaceInputStream = true;
            final Bitmap faceFront;

            String[] backgrounds = null;
            // Backgrounds and the preview foreground are sent only when the face has backgrounds
            // selected; otherwise both stay null and the plain face is pushed.
            if (dialModel.isSelectBackground()) {
                backgrounds = dialModel.getBackgroundPathArray();
                faceFront = dialModel.getPreviewForeground();
            } else {
                faceFront = null;
            }
            if (backgrounds != null) {
                Log.d(TAG, "backgrounds=" + Arrays.toString(backgrounds));
            }

            // Returning here ends the push as failed, which clears mInPushProgress and closes the
            // progress dialog.
            if (MainService.isPushingFlashData()) {

                onPushError(R.string.please_try_again_later);

                return;
            }
            // Opened after the busy check, so returning early there leaves no stream open.
            final InputStream face = new FileInputStream(faceFile);

            Bitmap[] bitmap = null;
            if (backgrounds != null && backgrounds.length > 0) {
                bitmap = new Bitmap[backgrounds.length];
                for (int i = 0; i < backgrounds.length; i++) {
                    bitmap[i] = BitmapFactory.decodeFile(backgrounds[i]);

                }
            }

            //没有前景图时用第一张背景代替
            Bitmap foreground = faceFront == null && bitmap != null ? bitmap[0] : faceFront;
            // Example: with backgrounds a and b selected and no preview foreground, the foreground
            // is the bitmap of a; with no selected backgrounds, both bitmap and foreground are
            // null. The returned controller is kept for cancelling, and 0 is passed as the face to
            // delete after the push.
            mWatchFacePushController = MainService.pushWatchFace(dialPanelId, face, autoCloseFaceInputStream, bitmap, foreground, true, true, new PushDialCallback(dialModel, 0));
        } catch (Throwable throwable) {
            Log.w(TAG, "pushDial: watchFacePushDial: " + throwable, throwable);
            onPushError(R.string.install_fail);
        }
    }


    /**
     * Compresses each background with Luban (files of 40 KB or less are left as they are),
     * collects the bitmaps, and pushes once every image has reported either success or error.
     * wait[0] counts the images still outstanding. Example: 3 backgrounds with one failure push 2
     * bitmaps, and if all fail, null is pushed for the backgrounds.
     */
    private void compressBackgroundAndPush(final Integer dialPanelId, final InputStream face,
                                           final boolean autoCloseFaceInputStream, final String[] backgrounds, final Bitmap frontImage, final WatchFacePushCallback watchFacePushCallback) {
        final int[] wait = new int[]{backgrounds.length};
        final List<Bitmap> backgroundList = new ArrayList<>();
        Luban.with(DialPushActivityUI3MixMtk.this)
                .load(Arrays.asList(backgrounds))                         //传人要压缩的图片列表
                .ignoreBy(40)                                          //忽略不压缩图片的大小
                .setCompressListener(new OnCompressListener() { //设置回调

                    @Override
                    public void onStart() {
                        Log.d(TAG, "compressBackgroundAndPush Luban compress onStart");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.d(TAG, "compressBackgroundAndPush Luban compress onSuccess: " + file);

                        onNextBackground(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.w(TAG, "compressBackgroundAndPush Luban compress onError: " + e, e);

                        onNextBackground(null);

                    }

                    // A single array slot lets the anonymous listener decrement a shared counter.
                    private void onNextBackground(Bitmap backgroundBitmap) {
                        if (backgroundBitmap != null) {
                            backgroundList.add(backgroundBitmap);
                        }
                        if (--wait[0] == 0) {
                            try {
                                Bitmap[] backgroundBitmaps = null;
                                if (!backgroundList.isEmpty()) {
                                    backgroundBitmaps = backgroundList.toArray(new Bitmap[0]);
                                }
                                mWatchFacePushController = MainService.pushWatchFace(dialPanelId, face, autoCloseFaceInputStream, backgroundBitmaps, frontImage, true, true, watchFacePushCallback);
                            } catch (Throwable e) {
                                Log.w(TAG, "compressBackgroundAndPush Luban compress onSuccess: watchFacePushDial: " + e, e);
                                onPushError(R.string.install_fail);
                            }
                        }
                    }
                }).launch();       //启动压缩
    }

    /**
     * Relays push events for one face: progress goes to EventBus, success counts one more use, and
     * errors become a toast. Once reset has cleared mInPushProgress, every event is ignored apart
     * from logging.
     */
    private class PushDialCallback implements WatchFacePushCallback {

        /**
         * Used only to log a percent once when the same value repeats.
         */
        int lastPercent = 0;
        DialModel dialModel;
        int dialIdOfDeleteAfterPush;

        public PushDialCallback(DialModel dialModel, int dialIdOfDeleteAfterPush) {
            this.dialModel = dialModel;
            this.dialIdOfDeleteAfterPush = dialIdOfDeleteAfterPush;
        }

        @Override
        public void onValidating(WatchFacePushController handle) {
            Log.i(TAG, "WatchFacePushCallback.onValidating");
            if (!mInPushProgress) {
                Log.i(TAG, "WatchFacePushCallback.onValidating 推送已取消");
            }
        }

        @Override
        public void onPreparing(WatchFacePushController handle) {
            Log.i(TAG, "WatchFacePushCallback.onPreparing");

            if (!mInPushProgress) {
                Log.i(TAG, "WatchFacePushCallback.onPreparing 推送已取消");
            }
        }

        @Override
        public void onProgress(WatchFacePushController handle, int percent) {
            if (percent != lastPercent) {
                lastPercent = percent;
                Log.i(TAG, "WatchFacePushCallback.onProgress " + percent);
            }
            // Progress is still posted on every call, repeated percents included.
            if (!mInPushProgress) {
                Log.i(TAG, "WatchFacePushCallback.onProgress " + percent + " 推送已取消");
            } else {
                // 通知进度，并更新事件
                onPushDialProgress(percent);
            }
        }

        /**
         * Only drops the handle; no event or toast is sent from here.
         */
        @Override
        public void onCancelled(WatchFacePushController handle) {
            mWatchFacePushController = null;
            Log.i(TAG, "WatchFacePushCallback.onCancelled");
        }

        @Override
        public void onSuccess(WatchFacePushController handle) {
            mWatchFacePushController = null;
            Log.i(TAG, "WatchFacePushCallback.onSuccess");
            if (!mInPushProgress) {
                Log.i(TAG, "WatchFacePushCallback.onSuccess 推送已取消");
            } else {
                onPushDialComplete(this.dialModel, R.string.install_complete);
            }
        }

        @Override
        public void onError(WatchFacePushController handle, Throwable error) {
            mWatchFacePushController = null;
            Log.e(TAG, "WatchFacePushCallback.onError: " + error, error);
            if (!mInPushProgress) {
                Log.i(TAG, "WatchFacePushCallback.onError 推送已取消");
                return;
            }

            String message = getString(R.string.install_fail);
            // Example: an IOException with the message "disconnected" gives install_fail followed
            // by the disconnect notice; any other error gives install_fail alone.
            if (error instanceof IOException) {
                if ("disconnected".equals(error.getMessage())) {
                    message = message + ", " + getString(R.string.bt_disconnected_while_transfer);
                }
            }

            onPushError(message);
        }
    }

    /**
     * Resolves the string resource and then follows the same path as a text message.
     */
    private void onPushError(@StringRes int message) {
        onPushError(getText(message));
    }

    /**
     * Acts only during a push. reset(true) runs first, so a second error for the same push only
     * logs; then a toast is shown unless the message is empty.
     */
    private void onPushError(@Nullable CharSequence message) {
        if (!mInPushProgress) {
            Log.i(TAG, "onPushError 推送已取消");
        } else {
            Log.w(TAG, "onPushError 推送失败");

            reset(true);

            if (!TextUtils.isEmpty(message)) {
                toast(message);
            }
        }
    }

    private void onPushDialProgress(int percent) {
        // 通知进度，并更新事件
        EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnPushProgress(percent));
    }

    /**
     * Counts one more install of the face in the database, asks for the usage to be uploaded
     * through EventBus, and then ends the push as a success; a message of 0 skips the toast.
     */
    private void onPushDialComplete(DialModel dialModel, @StringRes int message) {
        if (dialModel != null) {
            //表盘使用次数加1
            increaseDialUsageCount(dialModel.getDialPanelId(), 1);
            EventBus.getDefault().post(new MessageEvent.UploadDialPushUsageInfoEvent(dialModel.getDialPanelId()));
        }

        reset(false);
        if (message != 0) {
            toast(message);
        }

    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    /**
     * Disposes of pending permission requests so their callbacks can't start a capture or album
     * pick after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCompositeDisposable.clear();
    }

    /**
     * Ends the push as failed, so the controller is cancelled and any later callback or error only
     * logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelPushEvent(MessageEvent.DialPushEvent.OnCancelPush onCancelPush) {
        reset(true);
        ToastUtils.showShort(this, getString(R.string.cancelled_install));
    }

    /**
     * Sticky, so the last connectivity state is delivered on registration; any state other than
     * connected closes the loading dialog and asks MainService to check Bluetooth.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity deviceConnectivity) {
        if (deviceConnectivity.state != BluetoothProfile.STATE_CONNECTED) {
            dismissLoadingDialog();
            MainService.checkBluetoothStatus();
        }
    }

}
