/*
 * Shows a grid of server-listed watch faces and lets the user push a downloaded face file, or a
 * cropped photo as background, to the connected Bluetooth device while showing progress. The
 * sticky CustomClockDialCompatInfo event drives setup: it supplies the screen size used for
 * cropping and the feature bytes that select which faces the server returns. A grid tap or a
 * finished crop sets currentPreviewPath, currentSavePath and mPushType. Confirming the push sets
 * inPushProgress and calls push(), which hands the work to pushDial or pushBackground. The
 * controller callbacks then update progress and end in onPushComplete or onPushError, both of
 * which run reset(). inPushProgress is the shared gate: callbacks and error handlers drop any
 * event that arrives while it is false.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.obvelio.fundo.FunDo;
import com.obvelio.glide.CustomHttpException;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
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
import com.valbelia.fundo.dialog.DialPushBackgroundDialog;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.dialpushnew.adapter.DialGridAdapter;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.entity.db.DialDownloadStatus;
import com.valbelia.fundo.net.subapi.FetchDialListByDeviceFeatureLegacy;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.utils.LiteOrmDBUtil;
import com.valbelia.utils.PictureFileUtils;
import com.valbelia.utils.PictureMimeType;
import com.valbelia.utils.ResOption;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.takephoto.app.TakePhotoActivity;
import com.pelrinor.takephoto.compress.CompressConfig;
import com.pelrinor.takephoto.model.CropOptions;
import com.pelrinor.takephoto.model.TResult;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends TakePhotoActivity so that camera and album picks come back through takeSuccess, which
 * chains into the uCrop step whose result arrives in onActivityResult.
 */
public class DialPushActivityUI2 extends TakePhotoActivity {
    private static final String TAG = DialPushActivityUI2.class.getSimpleName();
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.title_divider)
    View titleDivider;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.gv_dial_remote)
    GridView gv_dial_remote;
    @BindView(R.id.tv_change_bg)
    TextView tvChangeBg;
    @BindView(R.id.ll_change_bg)
    LinearLayout ll_change_bg;
    @BindView(R.id.tv_push)
    TextView tvPush;
    @BindView(R.id.ll_push)
    LinearLayout ll_push;
    @BindView(R.id.iv_select)
    ImageView iv_select;
    @BindView(R.id.btn_cancel_push)
    Button btn_cancel_push;
    @BindView(R.id.tv_no_data)
    TextView tv_no_data;
    @BindView(R.id.pb_push_progress)
    ProgressBar pb_push_progress;
    @BindView(R.id.tv_push_progress)
    TextView tv_push_progress;
    @BindView(R.id.tv_push_reminder)
    TextView tv_push_reminder;
    @BindView(R.id.rl_pb_reminder)
    RelativeLayout rl_pb_reminder;
    @BindView(R.id.rl_cover)
    RelativeLayout rl_cover;
    @BindView(R.id.not_support_bg_tip)
    View not_support_bg_tip;
    /**
     * Created in initData and used by takePhoto and selectPhotoFromAlbum; each permission
     * subscription is added to mCompositeDisposable, which onDestroy clears.
     */
    private RxPermissions mRxPermissions;
    /**
     * Created lazily by showLoadingDialog and set to null by dismissLoadingDialog, so the next
     * show after a dismiss builds a fresh dialog.
     */
    private LoadingDialog mLoadingDialog;

    //开启相机选择
    private String currentPreviewPath = "";
    /**
     * currentPreviewPath is the image shown in iv_select and currentSavePath is the file actually
     * pushed. For a face they come from the DialModel; for a background both hold the crop output
     * path. checkData refuses to push while either one is empty.
     */
    private String currentSavePath = "";
    /**
     * When false, configCompress passes a null config and compression is switched off for the next
     * pick.
     */
    public boolean onEnableCompress = true;
    /**
     * 200 * 1024 = 204800 bytes is the size limit handed to CompressConfig.
     */
    public int maxSize = 200 * 1024; //照片压缩大小，默认200kb
    public int maxPixel = 1024;//照片压缩像素，默认1024
    public boolean showProgressBar = true;
    /**
     * Default 240x240 crop size, replaced by the device screenW/screenH in onDialCompatInfo and
     * passed to uCrop as the maximum result size.
     */
    private int cropW = 240;
    private int cropH = 240;
    /**
     * A 1:1 crop box ratio, passed to withAspectRatio in startUcrop.
     */
    private int aspect_ratio_x = 1;
    private int aspect_ratio_y = 1;
    private boolean showCropFrame = false;
    private boolean showCropGrid = false;
    private boolean hideBottomControls = false;
    private boolean freeStyleCropEnabled = false;
    /**
     * Overwritten from isCircleScreen once compat info arrives; a null isCircleScreen keeps true,
     * so the crop overlay stays circular.
     */
    private boolean circleDimmedLayer = true;
    private boolean rotateEnabled = true;
    private boolean scaleEnabled = true;
    /**
     * Passed to uCrop as the compression quality of the cropped output.
     */
    private int cropCompressQuality = 100;
    /**
     * Started in initData and quit in onDestroy.
     */
    private HandlerThread mHandlerThread;
    /**
     * Replaced wholesale by the server list in downloadPreviewsByDeviceFeatures and never left
     * null there, because a null response becomes an empty list.
     */
    private List<DialModel> datas;
    private DialGridAdapter adapter;
    /**
     * Set true only just before a push or a background delete starts, and set false only in
     * reset(). Every callback and onPushError checks it, so events that arrive after a cancel or
     * an error are ignored.
     */
    private boolean inPushProgress = false;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * mPushType keeps its default 0 until a face or photo is chosen; in that state refreshPushUI
     * shows an empty reminder and push() does nothing.
     */
    private final static int PUSH_TYPE_DIAL = 1;
    private final static int PUSH_TYPE_BACKGROUND = 2;
    private int mPushType;
    /**
     * Filled by onDialCompatInfo; push() reports an error while it is still null.
     */
    private CustomClockDialCompatInfo mCustomClockDialCompatInfo;
    /**
     * Set by checkData once the chosen file exists, read by pushDial, and cleared by reset.
     */
    private File mDialFile;
    private int pushButtonTextResId = R.string.dial_push;
    /**
     * Returned by the MainService push calls; reset() cancels it and drops it so that a later push
     * starts clean.
     */
    private ClockDialPushController mClockDialPushController;
    /**
     * Shared by dial and background pushes; each handler tests inPushProgress first, so events
     * from a cancelled transfer do not touch the UI.
     */
    private ClockDialPushCallback mClockDialPushCallback = new ClockDialPushCallback() {

        // Used only to log each distinct percentage once; the progress UI is still updated on
        // every call.
        int lastPercent = 0;

        @Override
        public void onValidating(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onValidating");
            if (!inPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onValidating 推送已取消");
                return;
            }
        }

        @Override
        public void onPreparing(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onPreparing");
            if (!inPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onPreparing 推送已取消");
                return;
            }
        }

        @Override
        public void onProgress(ClockDialPushController controller, int percent) {
            if (percent != lastPercent) {
                lastPercent = percent;
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent);
            }

            if (!inPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onProgress " + percent + " 推送已取消");
                return;
            }

            onPushProgress(percent);
        }

        @Override
        public void onCancelled(ClockDialPushController controller) {
            // Only logs; the UI state is left to whichever path triggered the cancel.
            Log.i(TAG, "ClockDialPushCallback.onCancelled");
        }

        @Override
        public void onSuccess(ClockDialPushController controller) {
            Log.i(TAG, "ClockDialPushCallback.onSuccess");
            if (!inPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onSuccess 推送已取消");
                return;
            }

            // onPushComplete resets the UI and toasts; the status is then queried again so tvRight
            // matches the device's current background support.
            onPushComplete(R.string.push_success);
            getCurrentClockDialStatus();
        }

        @Override
        public void onError(ClockDialPushController controller, Throwable error) {
            Log.e(TAG, "ClockDialPushCallback.onError: " + error, error);
            if (!inPushProgress) {
                Log.i(TAG, "ClockDialPushCallback.onError 推送已取消");
                return;
            }

            CharSequence text = getString(R.string.push_fail);
            // A lost link is recognised only by an IOException whose message is exactly
            // "disconnected"; in that case the text becomes the push-failed string followed by ",
            // " and the disconnected-during-transfer string.
            if (error instanceof IOException &&
                    "disconnected".equals(error.getMessage())) {
                text = text + ", " + getString(R.string.bt_disconnected_while_transfer);
            }
            onPushError(text);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_dial_push);
        // Binding has to happen before initView, which reads the bound views; initData has to run
        // before initView because the adapter is built from datas.
        ButterKnife.bind(this);

        initData();
        initView();
        initEvent();
        // The loading dialog stays up until the dial list request finishes, or until compat info
        // reports that neither feature is supported.
        showLoadingDialog();
        // Registered last, so sticky events already posted are delivered only once the views and
        // adapter exist.
        registerEventBus();
    }

    @OnClick({R.id.ll_left, R.id.ll_change_bg, R.id.ll_right, R.id.ll_push, R.id.btn_cancel_push})
    public void onClick(View view) {
        // Rapid repeated taps are dropped before any branch runs.
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
            case R.id.ll_right:
            case R.id.ll_change_bg:
                // The title-bar right button and the change-background row share this path; both
                // are blocked while MainService is pushing flash data.
                if (MainService.isPushingFlashData()) {
                    toast(R.string.please_try_again_later);
                    return;
                }
                showChangeBg();
                break;
            case R.id.ll_push:
                // Only connectivity state 2 lets a push go ahead; every other state shows the
                // not-connected toast.
                if (MainService.getDeviceConnectivity(this).state == 2) {
                    if (MainService.isPushingFlashData()) {
                        toast(R.string.please_try_again_later);
                        return;
                    }
                    if (checkData()) {
                        showConfirmPushDialog(currentPreviewPath);
                    }
                } else {
                    ToastUtils.showShort(this, R.string.not_connected);
                }
                break;
            case R.id.btn_cancel_push:
                showCancelDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the disposables stops any pending permission result from reaching the finished
        // activity.
        mHandlerThread.quit();
        mCompositeDisposable.clear();
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity event) {
        // Because the subscription is sticky, a disconnect posted before registration is also
        // delivered; state 0 during an active push fails it with the disconnect message.
        if (event.state == 0) {
            Log.w(TAG, "device disconnected");
            if (inPushProgress) {
                onPushError(getString(R.string.push_fail) + ", " + getString(R.string.bt_disconnected_while_transfer));
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDialCompatInfo(CustomClockDialCompatInfo customClockDialCompatInfo) {
        Log.i(TAG, "CustomClockDialCompatInfo: " + customClockDialCompatInfo);

        mCustomClockDialCompatInfo = customClockDialCompatInfo;

        // With neither custom faces nor background changes supported, the screen stops here: the
        // loading dialog is closed and no list request or status query is made.
        if (!customClockDialCompatInfo.supportCustomDial && !customClockDialCompatInfo.supportChangeBackground) {
            dismissLoadingDialog();
            toast(R.string.not_support_push_dial);
            return;
        }

        cropW = customClockDialCompatInfo.screenW;
        cropH = customClockDialCompatInfo.screenH;

        circleDimmedLayer = customClockDialCompatInfo.isCircleScreen != null ? customClockDialCompatInfo.isCircleScreen : true;

        // Used as the request parameter only when the feature bytes are missing or shorter than 4.
        String featureString = customClockDialCompatInfo.featureString();
        Log.i(TAG, "设备支持的表盘特性 " + featureString);
        byte[] feature = customClockDialCompatInfo.feature;
        // Drops the first 4 bytes and URL-safe Base64-encodes the rest; trim removes the trailing
        // newline that Base64 adds without NO_WRAP. For example, a 12-byte feature leaves 8 bytes,
        // which encode to 12 characters.
        if (feature != null && feature.length >= 4) {
            byte[] realFeature = new byte[customClockDialCompatInfo.feature.length - 4];
            System.arraycopy(customClockDialCompatInfo.feature, 4, realFeature, 0, realFeature.length);
            String featureRaw = Base64.encodeToString(realFeature, Base64.URL_SAFE).trim();
            featureString = featureRaw;
        }
        downloadPreviewsByDeviceFeatures(featureString);
        getCurrentClockDialStatus();
    }

    private CustomClockDialStatus mCustomClockDialStatus;

    /**
     * Asks the device for its current face status and shows the change-background title button
     * only when the reply says background changes are supported. It runs after compat info arrives
     * and again after each successful push.
     */
    private void getCurrentClockDialStatus() {
        KCTBluetoothManager.getInstance().customClockDialGetStatus(customClockDialStatus -> {
            Log.i(TAG, "getCurrentClockDialStatus: customClockDialGetStatus: " + customClockDialStatus);
            mCustomClockDialStatus = customClockDialStatus;
            if (customClockDialStatus.supportChangeBackground) {
                tvRight.setVisibility(View.VISIBLE);
            } else {
                tvRight.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Also re-enables ll_push, so choosing a face or a photo makes the push button usable.
     */
    private void setPushButtonText(int pushButtonTextResId) {
        this.pushButtonTextResId = pushButtonTextResId;
        tvPush.setText(this.pushButtonTextResId);
        ll_push.setEnabled(true);
    }

    /**
     * Loads the face preview circle-cropped, using the same default image as placeholder, fallback
     * and error drawable. The listener only logs the first CustomHttpException cause and returns
     * false, so Glide still applies the error drawable itself. The header of the saved file then
     * decides the warning tip: only a Boolean TRUE shows it, while null and false hide it, with
     * INVISIBLE keeping its layout space.
     */
    private void showPreview(final DialModel dialModel) {
        DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions()
                .crossFade();
        RequestOptions requestOptions = RequestOptions.circleCropTransform()
                .fallback(R.drawable.default_img_cirle_bg)
                .error(R.drawable.default_img_cirle_bg)
                .placeholder(R.drawable.default_img_cirle_bg);
        Glide.with(this).load(dialModel.getPrePath())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (e != null) {
                            List<Throwable> list = e.getCauses();
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    Throwable throwable = list.get(i);
                                    if (throwable instanceof CustomHttpException) {
                                        CustomHttpException customHttpException = (CustomHttpException) throwable;
                                        Log.d(TAG, "customHttpException=" + customHttpException.getMessage());
                                        break;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(requestOptions).transition(transitionOptions)
                .into(iv_select);

        Boolean disableChangeBackground = parseDisableChangeBackground(dialModel.getSavePath());
        not_support_bg_tip.setVisibility(disableChangeBackground != null && disableChangeBackground ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Used for the initial default icon: centerInside with the same resource as placeholder, error
     * and fallback.
     */
    private void showPreview(int resourceId) {
        DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions()
                .crossFade();
        RequestOptions requestOptions = RequestOptions.centerInsideTransform()
                .error(resourceId)
                .fallback(resourceId)
                .placeholder(resourceId);
        Glide.with(this).load(resourceId).apply(requestOptions).transition(transitionOptions)
                .into(iv_select);
    }

    /**
     * Shows a cropped photo with the same circle crop and default images as a face preview.
     */
    private void showPreview(Uri uri) {
        RequestOptions requestOptions = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.default_img_cirle_bg)
                .fallback(R.drawable.default_img_cirle_bg)
                .error(R.drawable.default_img_cirle_bg);
        Glide.with(this).load(uri).apply(requestOptions)
                .into(iv_select);
    }

    /**
     * @param path 文件 <br>
     *             当返回 null 时，表示不支持这个特性，或不是标准的 BIN 文件。<br>
     *             当返回 true 时，表示不支持更改背景。
     */
    private Boolean parseDisableChangeBackground(String path) {
        // Returns null for an empty path, a missing file, a short file, a read failure or a header
        // check failure; callers treat null like false.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        File fContent = new File(path);
        if (!fContent.exists()) {
            return null;
        }

        // The file must be longer than the 64-byte header, so a file of exactly 64 bytes also
        // returns null.
        if (fContent.length() <= 64) {
            return null;
        }

        byte[] bHeader = new byte[64];
        InputStream istream = null;

        try {
            istream = new FileInputStream(fContent);
            // A single read call must fill all 64 bytes; a short read is treated as not a
            // recognised file.
            int readSize = istream.read(bHeader);
            if (readSize < 64) {
                return null;
            }

            // The 32-bit little-endian value at offset 4 must equal the fixed constant, otherwise
            // the file is not recognised.
            int iMagic = Endian.Little.toInt32(bHeader, 0x04);
            if (iMagic != 0xE3FCFA6C) {
                return null;
            }

            // Byte 0x2C (offset 44) is masked to 0..255 and bit 0x04 is tested; for example 0x06
            // gives 6 & 4 = 4 and returns true, while 0x03 returns false.
            int iBg = bHeader[0x2C] & 0xFF;
            int flagBgChange = 0x04;
            return (iBg & flagBgChange) != 0;
        } catch (Throwable e) {
            return null;
        } finally {
            // Runs on every path, including the early returns inside try, so the stream is always
            // closed once opened.
            FileUtils.close(istream);
        }
    }

    /**
     * Called before each change-background sheet, so the next take-photo pick uses the current
     * compression fields.
     */
    private void configCompress() {
        if (!onEnableCompress) {
            getTakePhoto().onEnableCompress(null, false);
            return;
        }

        CompressConfig config;
        config = new CompressConfig.Builder()
                .setMaxSize(maxSize)
                .setMaxPixel(maxPixel)
                .create();

        getTakePhoto().onEnableCompress(config, showProgressBar);
    }

    /**
     * Needs both paths set and the save file to exist, and records that file in mDialFile for
     * pushDial; a background push reads currentSavePath directly.
     */
    private boolean checkData() {
        if (TextUtils.isEmpty(currentPreviewPath) || TextUtils.isEmpty(currentSavePath)) {
            ToastUtils.showShort(this, getString(R.string.reminder_select));
            return false;
        }

        File dialFile = new File(currentSavePath);
        if (!dialFile.exists()) {
            ToastUtils.showShort(this, getString(R.string.reminder_file_not_exist));
            return false;
        }

        mDialFile = dialFile;
        long mFileSize = dialFile.length();
        Log.d(TAG, "mFileSize=" + mFileSize);
        return true;
    }

    /**
     * Opens a sheet offering camera, album or background deletion; its cancel action does nothing.
     */
    private void showChangeBg() {
        configCompress();

        DialPushBackgroundDialog dialPushBackgroundDialog = new DialPushBackgroundDialog();
        dialPushBackgroundDialog.setCustomClickListener(new DialPushBackgroundDialog.DialogCustomClickListener() {
            @Override
            public void onTakePhoto(View view) {
                takePhoto();
            }

            @Override
            public void onAlbum(View view) {
                selectPhotoFromAlbum();
            }

            @Override
            public void onDelBackground(View view) {
                // Deleting a background needs the same connectivity state 2 as pushing.
                if (MainService.getDeviceConnectivity(DialPushActivityUI2.this).state == 2) {
                    showConfirmDelBackgroundDialog(dialPushBackgroundDialog);
                } else {
                    ToastUtils.showShort(DialPushActivityUI2.this, R.string.not_connected);
                }
            }

            @Override
            public void onCancel(View view) {
            }
        });
        dialPushBackgroundDialog.show(getSupportFragmentManager(), "dialPushBackgroundDialog");
    }

    /**
     * Asks only for CAMERA, then points the capture at a timestamp-named jpg under the app's
     * external cache temp folder, creating the folder first.
     */
    private void takePhoto() {
        //因为相机只需要申请相机的权限就可以了
        String[] permission = new String[]{Manifest.permission.CAMERA};
        mCompositeDisposable.add(
                mRxPermissions
                        .request(permission)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean != null && aBoolean) {
                                    //需要给出一个存放照片的位置
                                    File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    Uri imageUri = Uri.fromFile(file);
                                    getTakePhoto().onPickFromCapture(imageUri);

                                } else {
                                    ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.permission_denied));
                                }
                            }
                        })
        );
    }

    private void selectPhotoFromAlbum() {
        List<String> permissionList = new ArrayList<>();
        // From API 33, gallery access uses READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        String[] permission = permissionList.toArray(new String[0]);

        mCompositeDisposable.add(
                mRxPermissions
                        .request(permission)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean != null && aBoolean) {
                                    File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(), "/temp/" + System.currentTimeMillis() + ".jpg");
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    Uri imageUri = Uri.fromFile(file);
                                    // Limits the album pick to one image; the result comes back
                                    // through takeSuccess and then goes to the crop step.
                                    getTakePhoto().onPickMultiple(1); //设置可选数量
                                } else {
                                    ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.permission_denied));
                                }
                            }
                        })
        );
    }

    private void showConfirmDelBackgroundDialog(final DialPushBackgroundDialog dialPushBackgroundDialog) {
        final MyDialogUI2 myDialog = new MyDialogUI2(this);
        myDialog.show();
        myDialog.setMessage(getString(R.string.confirm_del_background));
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {

            }

            @Override
            public void rightClick(View view) {
                // The sheet is closed first so that only the confirmation result remains on
                // screen.
                if (dialPushBackgroundDialog != null) {
                    dialPushBackgroundDialog.dismiss();
                }

                // The flag must be set before deleting, or the non-silent success and error paths
                // would be dropped by the inPushProgress gate; refreshPushUI is not called, so no
                // progress overlay appears.
                inPushProgress = true;
                deleteBackground(false);

            }
        });
    }

    private void showCancelDialog() {
        MyDialogUI2 myDialog = new MyDialogUI2(this);
        myDialog.show();
        myDialog.setMessage(getString(R.string.confirm_cancel_push));
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {

            }

            @Override
            public void rightClick(View view) {
                // Sends the cancel command without waiting for the device's response; completion
                // and failure both reset the UI and show the same cancelled toast, while an
                // unsupported reply does nothing.
                FunDo.with(myDialog).customClockDialCancelPush().waitResponse(false).enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                    @Override
                    public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> request, Boolean result) {
                        Log.i(TAG, "showCancelDialog FunDo.cancelCustomDialPush onDone: result=" + result);
                        reset();
                        ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.canceled_push));
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> request) {

                    }

                    @Override
                    public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable error) {
                        Log.e(TAG, "showCancelDialog FunDo.cancelCustomDialPush onFailure", error);
                        reset();
                        ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.canceled_push));
                    }
                });
            }
        });
    }

    private void showConfirmPushDialog(String path) {
        MyDialogUI2 myDialog = new MyDialogUI2(this);
        myDialog.show();
        myDialog.setMessage(getString(R.string.confirm_push));
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {

            }

            @Override
            public void rightClick(View view) {
                // Set before push() so that a synchronous error inside push passes the gate in
                // onPushError; if that happens, reset has already run and the following
                // refreshPushUI(true) finds the flag false and keeps the overlay hidden.
                inPushProgress = true;
                push();
                refreshPushUI(true);
            }
        });
    }

    private void initData() {
        mRxPermissions = new RxPermissions(this);
        // Keeps any existing list; otherwise the adapter gets an empty list until the server
        // responds.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        mHandlerThread = new HandlerThread("handler_thread");
        mHandlerThread.start();
    }

    /**
     * Reuses an existing dialog and only swaps its text; it can be dismissed with back but not by
     * touching outside.
     */
    public void showLoadingDialog(String txt) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, txt);
        } else {
            mLoadingDialog.setText(txt);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);

        mLoadingDialog.show();
    }

    public void showLoadingDialog() {
        // Uses the shared loading text from resources.
        showLoadingDialog(getString(R.string.xsearch_loading));
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog == null) {
            return;
        }
        // cancel is used instead of dismiss, and the reference is cleared so that a second call
        // returns early.
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }

    private void initView() {
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.pushdial);

        ivLeft.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.GONE);

        tvRight.setText(R.string.dial_change_bg);

        adapter = new DialGridAdapter(this, datas);
        gv_dial_remote.setAdapter(adapter);
        // Until a face or photo is chosen, the default face icon is shown uncropped.
        showPreview(R.drawable.default_dial_icon);

        //德语特殊处理
        Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        if (locale != null) {
            String language = locale.getLanguage();
            Log.d(TAG, "language=" + language);
            if (!TextUtils.isEmpty(language)) {
                // Any language code ending in "de" shrinks the push and change-background labels
                // to 12sp.
                if (language.endsWith("de")) {
                    tvPush.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvChangeBg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
            }
        }

        // At start inPushProgress is false and mPushType is 0, so the overlay is hidden, the
        // reminder is empty and progress reads 0%.
        refreshPushUI(true);
    }

    private void refreshPushUI(boolean changeText) {
        // While a push is active the progress panel and a cover are shown and swipe-back is
        // disabled, so the screen cannot be left by swiping mid-transfer.
        if (inPushProgress) {
            rl_pb_reminder.setVisibility(View.VISIBLE);
            rl_cover.setVisibility(View.VISIBLE);
            setSwipeBackEnable(false);
        } else {
            rl_pb_reminder.setVisibility(View.INVISIBLE);
            rl_cover.setVisibility(View.INVISIBLE);
            setSwipeBackEnable(true);
        }

        // changeText resets the reminder to match mPushType and puts the progress back to 0%;
        // reset always passes true.
        if (changeText) {
            if (mPushType == PUSH_TYPE_DIAL) {
                tv_push_reminder.setText(R.string.dial_pushing);
            } else if (mPushType == PUSH_TYPE_BACKGROUND) {
                tv_push_reminder.setText(R.string.background_pushing);
            } else {
                tv_push_reminder.setText("");
            }
            tv_push_progress.setText("0%");
            pb_push_progress.setProgress(0);
        }

    }

    private void initEvent() {
        adapter.setContentClick((view, dialModel, position) -> {
            if (dialModel != null) {
                //确认是否已下载
                if (dialModel.isDownloaded()) {
                    currentPreviewPath = dialModel.getPrePath();
                    currentSavePath = dialModel.getSavePath();

                    // Choosing a face makes the next push a dial push, replacing any earlier photo
                    // background choice.
                    mPushType = PUSH_TYPE_DIAL;
                    setPushButtonText(R.string.dial_push);
                    //显示推送预览
                    showPreview(dialModel);
                } else {
                    ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.please_download_dial));
                }

            }
        });
        gv_dial_remote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialModel dialModel = (DialModel) parent.getItemAtPosition(position);
            }
        });

    }

    private void reset() {
        // Cancels any running transfer before the flag is cleared, so later callbacks from it fail
        // the inPushProgress check.
        if (null != mClockDialPushController) {
            mClockDialPushController.cancel();
            mClockDialPushController = null;
        }
        inPushProgress = false;
        mDialFile = null;
        refreshPushUI(true);
    }

    /**
     * 重置选中状态
     */
    private void clearSelectStatus() {
        // Run after a photo is cropped so that no face in the grid still looks selected while a
        // background is the current choice.
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                DialModel dialModel = datas.get(i);
                if (dialModel != null) {
                    dialModel.setSelected(false);
                }
            }
        }
    }

    /**
     * 更新下载状态
     */
    private void updateDownloadStatus() {
        // Merges stored download records into the current list by dial panel id; each record is
        // compared with every model.
        List<DialDownloadStatus> list = LiteOrmDBUtil.getQueryAll(DialDownloadStatus.class);
        if (list != null) {
            if (datas != null) {
                for (int i = 0; i < list.size(); i++) {
                    DialDownloadStatus downloadStatus = list.get(i);
                    for (int j = 0; j < datas.size(); j++) {
                        DialModel dialModel = datas.get(j);
                        if (dialModel != null && downloadStatus != null) {
                            if (!TextUtils.isEmpty(dialModel.getDialPanelId()) && dialModel.getDialPanelId().equals(downloadStatus.getDialPanelId())) {
                                // Records with an empty save path leave the model unchanged.
                                if (!TextUtils.isEmpty(downloadStatus.getSavePath())) {
                                    File file = new File(downloadStatus.getSavePath());
                                    Log.d(TAG, "save path=" + downloadStatus.getSavePath());
                                    boolean exists = file.exists();
                                    // A face counts as downloaded only when its file still exists
                                    // and the record status is 1; the save path is copied either
                                    // way.
                                    if (exists && downloadStatus.getStatus() == 1) {
                                        dialModel.setDownloaded(true);
                                    } else {
                                        dialModel.setDownloaded(false);
                                    }
                                    dialModel.setSavePath(downloadStatus.getSavePath());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void refreshContent() {
        // Shows the grid when there is at least one face and the empty-state text otherwise,
        // including after a failed request.
        if (datas != null && datas.size() > 0) {
            gv_dial_remote.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);
        } else {
            gv_dial_remote.setVisibility(View.GONE);
            tv_no_data.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // The picked image's original path, not the compressed one, is passed on to cropping.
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
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop makes the cropped file both the preview and the pushed file, and
        // switches the push type to background.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = UCrop.getOutput(data);
            currentPreviewPath = resultUri.getPath();
            currentSavePath = currentPreviewPath;

            mPushType = PUSH_TYPE_BACKGROUND;
            setPushButtonText(R.string.bg_push);

            clearSelectStatus();
            adapter.notifyDataSetChanged();
            showPreview(resultUri);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            Log.d(TAG, "crop error: " + cropError);
        }
    }

    private void startUcrop(String path) {
        UCrop.Options options = new UCrop.Options();
        options.setCircleDimmedLayer(circleDimmedLayer);
        options.setShowCropFrame(showCropFrame);
        options.setShowCropGrid(showCropGrid);
        options.setCompressionQuality(cropCompressQuality);
        options.setHideBottomControls(hideBottomControls);
        options.setFreeStyleCropEnabled(freeStyleCropEnabled);

        int toolbarColor = getResources().getColor(R.color.black);
        int statusBarColor = getResources().getColor(R.color.black);
        int toolbarWidgetColor = getResources().getColor(R.color.white);
        options.setToolbarColor(toolbarColor);
        options.setStatusBarColor(statusBarColor);
        options.setToolbarWidgetColor(toolbarWidgetColor);

        String lastImgType = PictureMimeType.getLastImgType(path);
        // The output goes to the disk cache under a timestamp name that keeps the source's
        // extension, with a 1:1 box and a size capped at cropW x cropH.
        UCrop.of(Uri.fromFile(new File(path)),
                Uri.fromFile(new File(PictureFileUtils.getDiskCacheDir(this), System.currentTimeMillis() + lastImgType)))
                .withAspectRatio(aspect_ratio_x, aspect_ratio_y)//裁剪框比例
                .withMaxResultSize(cropW, cropH)//图片大小
                .withOptions(options)
                .start(this);
    }

    /**
     * Returns null when there is no option or cropping is off; with isAspect the width and height
     * are a ratio, otherwise they are the exact output size.
     */
    protected CropOptions getCropOptions(ResOption result) {
        if (result == null) {
            return null;
        }
        if (!result.onEnableCrop) {
            return null;
        }
        int height = result.cropHeight;
        int width = result.cropWidth;
        boolean withOwnCrop = result.withOwnCrop;

        CropOptions.Builder builder = new CropOptions.Builder();

        if (result.isAspect) {
            builder.setAspectX(width).setAspectY(height);
        } else {
            builder.setOutputX(width).setOutputY(height);
        }
        builder.setWithOwnCrop(withOwnCrop);

        return builder.create();
    }

    /**
     * 获取表盘列表
     */
    private void downloadPreviewsByDeviceFeatures(String deviceFeature) {
        // Sends the feature string and the stored adaptation number as request parameters.
        FetchDialListByDeviceFeatureLegacy fetchDialListByDeviceFeature = new FetchDialListByDeviceFeatureLegacy();
        int adaptationNumber = SharedPreUtil.getAdaptationNumber(this);

        ParameterHelper parameterHelper = new ParameterHelper.Builder()
                .addParameter("deviceFeatureRaw", deviceFeature, true)
                .addParameter("adaptiveNumber", String.valueOf(adaptationNumber), true)
                .build();
        fetchDialListByDeviceFeature.setParamsMap(parameterHelper.toMap());

        NetManager.doHttp(fetchDialListByDeviceFeature, new NetWorkInterface<BaseDialResponse<List<DialModel>>>() {
            @Override
            public void onSuccess(BaseDialResponse<List<DialModel>> listBaseDialResponse) {
                if (listBaseDialResponse != null) {
                    List<DialModel> dialModelList = listBaseDialResponse.getData();
                    // The server list replaces datas entirely; a null data field becomes an empty
                    // list so later loops and the adapter never see null.
                    datas = dialModelList;

                    if (datas == null) {
                        datas = new ArrayList<>();
                    }

                    // Download flags must be merged before the adapter sees the list, or
                    // downloaded faces would show as not downloaded.
                    updateDownloadStatus();

                    adapter.setDatas(datas);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "getDialList from " + fetchDialListByDeviceFeature, e);
                ToastUtils.showShort(DialPushActivityUI2.this, getString(R.string.request_fail));
            }

            @Override
            public void onCancel(Exception e) {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onPrepare() {
                showLoadingDialog();
            }

            @Override
            public void onFinally() {
                // Runs after success or failure, closing the loading dialog and switching between
                // the grid and the empty text.
                dismissLoadingDialog();
                refreshContent();
            }
        });
    }

    private void push() {
        // Without compat info the push fails with a message matching the chosen type; the caller
        // must already have set inPushProgress for the message to show.
        if (null == mCustomClockDialCompatInfo) {
            Log.w(TAG, "push: CustomClockDialCompatInfo is null");
            if (mPushType == PUSH_TYPE_DIAL) {
                onPushError(R.string.not_support_push_dial);
            } else if (mPushType == PUSH_TYPE_BACKGROUND) {
                onPushError(R.string.not_support_change_background);
            }
            return;
        }

        if (mPushType == PUSH_TYPE_DIAL) {
            pushDial(mCustomClockDialCompatInfo);
        } else if (mPushType == PUSH_TYPE_BACKGROUND) {
            pushBackground(mCustomClockDialCompatInfo);
        }
    }

    private void pushDial(CustomClockDialCompatInfo customClockDialCompatInfo) {
        Log.i(TAG, "pushDial");

        // The supportCustomDial flag from compat info is checked before any transfer; on failure
        // onPushError resets the screen.
        if (!customClockDialCompatInfo.supportCustomDial) {
            Log.i(TAG, "pushDial: 不支持推送表盘");
            onPushError(R.string.not_support_push_dial);
            return;
        }

        Log.i(TAG, "pushDial: customClockDialPushDial");
        try {
            // The controller is kept so that reset() can cancel the transfer; progress and the
            // result arrive through mClockDialPushCallback.
            mClockDialPushController = MainService.customClockDialPushDial(mDialFile, true, true, mClockDialPushCallback);
        } catch (Throwable e) {
            Log.e(TAG, "pushDial: customClockDialPushDial: " + e, e);
            onPushError(R.string.push_fail);
            return;
        }
    }

    private void pushBackground(CustomClockDialCompatInfo customClockDialCompatInfo) {
        Log.i(TAG, "pushBackground");

        // The device status is queried again just before a background push, so a change since
        // screen start is respected.
        KCTBluetoothManager.getInstance().customClockDialGetStatus(customClockDialStatus -> {
            mCustomClockDialStatus = customClockDialStatus;

            if (!customClockDialStatus.supportChangeBackground) {
                Log.i(TAG, "pushBackground: 不支持更改背景图");
                onPushError(R.string.not_support_change_background);
                return;
            }

            int targetW = customClockDialCompatInfo.screenW;
            int targetH = customClockDialCompatInfo.screenH;

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(currentSavePath);
                // Images smaller than the screen in either dimension are stretched to exactly
                // screenW x screenH; larger images pass through unchanged. For example, with a
                // 240x240 screen a 200x300 photo becomes 240x240.
                if (bitmap.getWidth() < targetW || bitmap.getHeight() < targetH) {
                    final Bitmap OrgBitmap = bitmap;
                    final Bitmap dstBitmap = Bitmap.createBitmap(targetW, targetH, OrgBitmap.getConfig());
                    Canvas canvas = new Canvas(dstBitmap);
                    canvas.drawBitmap(OrgBitmap, null, new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight()), null);
                    bitmap = dstBitmap;
                }
            } catch (Throwable e) {
                Log.e(TAG, "pushBackground: prepare Bitmap error: " + e, e);
                onPushError(R.string.push_fail);
                return;
            }

            Log.i(TAG, "pushBackground: customClockDialPushBackground");
            try {
                // Hands the prepared bitmap to MainService; progress and the result come through
                // the same callback as a dial push.
                mClockDialPushController = MainService.customClockDialPushBackground(bitmap, mClockDialPushCallback);
            } catch (Throwable e) {
                Log.e(TAG, "pushBackground: customClockDialPushBackground: " + e, e);
                onPushError(R.string.push_fail);
            }
        });
    }

    private void deleteBackground(boolean silent) {
        Log.i(TAG, "deleteBackground(silent=" + silent + ")");

        FunDo.with(this)
                .customClockDialDeleteBackground()
                .enqueue(new com.obvelio.fundo.Callback<Integer>() {

                    @Override
                    public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> request, Integer result) {
                        Log.i(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onDone: " + result);

                        // Only a result of 1 counts as deleted; the success toast also requires
                        // inPushProgress, which the delete confirmation sets.
                        if (result != null && result == 1) {
                            Log.i(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onDone: 删除背景成功");
                            if (!silent && inPushProgress) {
                                onPushComplete(R.string.delete_success);
                            }
                        } else if (!silent) {
                            onPushError(R.string.delete_fail);
                        }
                    }

                    @Override
                    public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> request) {
                        Log.w(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onUnsupported");
                        if (!silent) {
                            onPushError(R.string.delete_fail);
                        }
                    }

                    @Override
                    public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable error) {
                        Log.w(TAG, "deleteBackground: FunDo.customClockDialDeleteBackground: onFailure: " + error.getMessage(), error);
                        if (!silent) {
                            onPushError(R.string.delete_fail);
                        }
                    }
                });
    }

    private void onPushError(int errorTextResId) {
        // Resolves the resource to text before taking the shared error path.
        onPushError(getText(errorTextResId));
    }

    private void onPushError(CharSequence errorText) {
        // Errors after a cancel or a completed push are dropped, so a late error cannot reset the
        // screen a second time.
        if (!inPushProgress) {
            Log.i(TAG, "onPushError 推送已取消");
            return;
        }

        Log.w(TAG, "onPushError 推送失败");

        reset();

        // An empty text resets the screen without showing a toast.
        if (!TextUtils.isEmpty(errorText)) {
            toast(errorText);
        }
    }

    private void onPushProgress(int percent) {
        // The percentage is formatted with the default locale before the bar is updated.
        tv_push_progress.setText(String.format(Locale.getDefault(), "%d%%", percent));
        pb_push_progress.setProgress(percent);
    }

    private void onPushComplete(int completeTextResId) {
        tv_push_progress.setText(String.format("%d%%", 100));
        pb_push_progress.setProgress(100);

        // reset clears the flag, so any later callbacks from this transfer are ignored.
        reset();

        // A resource id of 0 resets the screen without showing a toast.
        if (completeTextResId != 0) {
            toast(completeTextResId);
        }
    }

}
