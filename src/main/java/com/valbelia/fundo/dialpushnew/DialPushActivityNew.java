/*
 * Lets the user pick either a downloaded watch face from a server-fetched grid or a cropped photo,
 * then sends it to the connected watch over Bluetooth through a chain of request and response
 * steps. Each step sends a command through L2Send, arms a single timeout on the main-thread
 * handler, and waits for an EventBus response method, which cancels the timeout and chooses the
 * next command. A watch face goes through a status query, an optional direct switch or slot
 * delete, a push request, the flash transfer, a switch, and an optional delete of the old face. A
 * background is instead compressed, stretched to the screen size, colour-converted and wrapped in
 * a CRC header before its push request. The shared flag isPush, cleared by reset, makes late
 * responses and callbacks after a cancel, error or timeout be ignored, and mFileBytes carries the
 * payload between steps.
 */
package com.valbelia.fundo.dialpushnew;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.fundo.dialog.DialDialogFragment;
import com.valbelia.fundo.dialog.DialPushDialog;
import com.valbelia.fundo.dialog.MyDialog;
import com.valbelia.fundo.dialpushnew.adapter.DialGridAdapter;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.DialModel;
import com.valbelia.fundo.entity.db.DialDownloadStatus;
import com.valbelia.fundo.net.subapi.GetDialDetailApi;
import com.valbelia.fundo.net.subapi.GetDialListApi;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.utils.CommonUtils;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.utils.ImageConverter;
import com.valbelia.utils.LiteOrmDBUtil;
import com.valbelia.utils.PictureFileUtils;
import com.valbelia.utils.PictureMimeType;
import com.valbelia.utils.PtrCLog;
import com.valbelia.utils.ResOption;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.bluetoothgyl.L2Send;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends TakePhotoActivity so camera and album picks arrive in takeSuccess, and overrides its
 * integer toast methods with one reused Toast.
 */
public class DialPushActivityNew extends TakePhotoActivity {

    private static final String TAG = DialPushActivityNew.class.getSimpleName();
    /**
     * 推送表盘
     */
    private static final int PUSH_TYPE_DIAL = 1;
    /**
     * 更改背景图
     */
    private static final int PUSH_TYPE_BACKGROUND = 2;
    private static final int MSG_PUSH_START = 34;
    /**
     * Handler message carrying a percentage in arg1; it is handled on the main looper and only
     * updates the push dialog's bar.
     */
    private static final int MSG_PUSH_UPDATE_PROGRESS = 35;
    /**
     * Handler message that resets push state, forces the bar to 100 and dismisses the push dialog.
     */
    private static final int MSG_PUSH_COMPLETE = 36;
    private RxPermissions mRxPermissions;
    /**
     * Image shown in the preview and passed to the push dialog; for a background it is the same
     * path as currentSavePath, for a dial it is the dial's preview image.
     */
    private String currentPreviewPath = "";
    /**
     * File whose bytes are pushed; checkData needs both this and currentPreviewPath to be
     * non-empty and this file to exist.
     */
    private String currentSavePath = "";
    public boolean onEnableCompress = true;
    /**
     * Picker compression limit of 200 * 1024 = 204800 bytes, used with maxPixel only when
     * onEnableCompress is true.
     */
    public int maxSize = 200 * 1024;
    public int maxPixel = 1024;
    public boolean showProgressBar = true;
    /**
     * Upper bound of the cropped result in pixels, used with the 1:1 aspect ratio below by
     * startUcrop.
     */
    private int cropW = 240;
    private int cropH = 240;
    private int aspect_ratio_x = 1;
    private int aspect_ratio_y = 1;
    /**
     * Crop-screen flags copied into UCrop.Options in startUcrop.
     */
    private boolean showCropFrame = false;
    private boolean showCropGrid = false;
    private boolean hideBottomControls = false;
    private boolean freeStyleCropEnabled = false;
    private boolean circleDimmedLayer = true;
    private boolean rotateEnabled = true;
    private boolean scaleEnabled = true;
    /**
     * UCrop compression quality on its 0 to 100 scale.
     */
    private int cropCompressQuality = 100;
    /**
     * PUSH_TYPE_DIAL or PUSH_TYPE_BACKGROUND, set when a dial is selected or a crop finishes;
     * responseGetInfoCustomDial branches on it.
     */
    private int mPushType;
    /**
     * Payload sent to the watch: filled by checkData, replaced by refreshData with the headered
     * image for backgrounds, and set to null by reset.
     */
    private byte[] mFileBytes;
    /**
     * True from the user's confirmation until reset; every response method and transfer callback
     * returns early when it is false, which is how a cancel takes effect.
     */
    private boolean isPush = false;
    /**
     * Started in initData and quit in onDestroy; the handler below is bound to the main looper
     * rather than to this thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mUiHandler;
    /**
     * Dial id occupying the chosen slot that must be deleted before the push request; set to 0
     * once that delete succeeds.
     */
    private int mDialIdOfDeleteBeforePush;
    /**
     * Dial id in the other slot, deleted after the switch to the new dial succeeds; 0 means
     * nothing to delete.
     */
    private int mDialIdOfDeleteAfterPushSuccess;
    /**
     * Id read from the dial file; a non-zero value makes the flash success callback switch to the
     * new dial and lets onSwitchDialResponse act.
     */
    private int mPushDialId;
    /**
     * Slot index on the watch that the new dial goes into.
     */
    private int mDialRoomOfPush;
    /**
     * Handle stored by the pushFlashData consumer so reset can cancel a running transfer.
     */
    private PushFlashDataController mPushFlashDataController;
    /**
     * Progress dialog of the current push; the handler and the error path check it for null.
     */
    private DialPushDialog mDialPushDialog;
    /**
     * The one pending response timeout; TimerRunnable compares itself with this field so a removed
     * or replaced timer does nothing.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Holds the permission subscriptions so onDestroy can clear them.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private DialGridAdapter adapter;
    private GridView gv_dial_remote;
    /**
     * Dial list bound to the adapter; replaced as a whole when the server list arrives.
     */
    private List<DialModel> datas;
    private ImageView iv_back, iv_select;
    private LinearLayout ll_change_bg, ll_push;
    private TextView tvPush, tvChangeBg;
    private LoadingDialog mLoadingDialog;
    /**
     * Single Toast reused by the toast methods so a new message replaces the one showing.
     */
    private Toast mToast;
    /**
     * Routes the back, change-background and push buttons; the latter two are refused while
     * MainService reports a flash transfer in progress.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.back:
                    finish();
                    break;
                case R.id.ll_change_bg:
                    if (MainService.isPushingFlashData()) {
                        toast(R.string.please_try_again_later);
                        return;
                    }
                    showChangeBg();
                    break;
                case R.id.ll_push://推送表盘
                    // Pushing needs an active Bluetooth connection; otherwise only a toast is
                    // shown.
                    if (MainService.getDeviceConnectState(getApplicationContext()) == BluetoothProfile.STATE_CONNECTED) {
                        if (MainService.isPushingFlashData()) {
                            toast(R.string.please_try_again_later);
                            return;
                        }
                        // checkData loads the file into mFileBytes, which the dial id check here
                        // and every later step read.
                        if (checkData()) {
                            if (mPushType == PUSH_TYPE_DIAL) {
                                int dialId = getDialIdFromDial(mFileBytes);
                                Log.i(TAG, "push dial: dialId=" + dialId);
                                // A zero id only logs an error; the confirm dialog still opens and
                                // the watch responses decide the outcome.
                                if (dialId == 0) {
                                    Log.e(TAG, "表盘文件数据错误!");
                                }
                            }
                            showConfirmPushDialog(currentPreviewPath);
                        }
                    } else {
                        ToastUtils.showShort(DialPushActivityNew.this, R.string.not_connected);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData creates the list and handler, initView builds the adapter on
        // that list, initEvent attaches listeners to those views, and only then is the dial list
        // requested.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_push_new);
        initData();
        initView();
        initEvent();
        doGetDialList();
    }

    private void doGetDialList() {
        // The stored adaptation number and firmware version select which dials the server returns
        // for this device.
        int adaptCode = SharedPreUtil.getAdaptationNumber(DialPushActivityNew.this);
        String version = SharedPreUtil.readPre(DialPushActivityNew.this, "FIRMEWAREINFO", "FIRMEWAREVERSION");
        getDialList(adaptCode + "", version);
    }

    /**
     * 压缩参数配置，默认
     */
    private void configCompress() {
        // With compression off the picker gets a null config and returns images as they are.
        if (!onEnableCompress) {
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
     * Returns true only when both paths are set, the save file exists and its bytes were read; a
     * read failure leaves mFileBytes as an empty array and returns false.
     */
    private boolean checkData() {
        if (TextUtils.isEmpty(currentPreviewPath) || TextUtils.isEmpty(currentSavePath)) {
            ToastUtils.showShort(this, getString(R.string.reminder_select));
            return false;
        }

        boolean flag = false;
        File file = new File(currentSavePath);
        if (!file.exists()) {
            ToastUtils.showShort(this, getString(R.string.reminder_file_not_exist));
        } else {
            try {
                mFileBytes = FileUtils.read(file);
                flag = true;
            } catch (Exception e) {
                Log.e(TAG, "checkData: FileUtils.read(" + file + ")", e);
                mFileBytes = new byte[0];
            }
            Log.d(TAG, "mFileSize=" + file.length() + ", mFileBytes=" + mFileBytes.length);
        }
        return flag;
    }

    /**
     * Reads the dial id as a little-endian 32-bit int at byte 40, only for files longer than 64
     * bytes whose int at byte 4 equals 0xE3FCFA6C; any other input, null included, yields 0.
     */
    private int getDialIdFromDial(byte[] fileBytes) {
        int dialId = 0;
        if (fileBytes != null && fileBytes.length > 64 && Endian.Little.toInt32(fileBytes, 4) == 0xE3FCFA6C) {
            dialId = Endian.Little.toInt32(fileBytes, 40);
        }
        return dialId;
    }

    private void showChangeBg() {
        // Compression is configured first so the next picker result uses the current limits, then
        // the sheet offers camera, album, or removing the watch background.
        configCompress();
        DialDialogFragment dialogFragment = new DialDialogFragment();

        dialogFragment.setFromCameraOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        dialogFragment.setFromAlbumOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoFromAlbum();
            }
        });

        dialogFragment.setDelBackgroundOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the background sends a command to the watch, so it needs the
                // connection.
                if (MainService.getDeviceConnectState(getApplicationContext()) == BluetoothProfile.STATE_CONNECTED) {
                    showConfirmDelBackgroundDialog(dialogFragment);
                } else {
                    ToastUtils.showShort(DialPushActivityNew.this, R.string.not_connected);
                }
            }
        });

        dialogFragment.show(getFragmentManager(), "dialogFragment");
    }

    /**
     * 获取相机权限成功后， 进行拍照。
     */
    private void takePhoto() {
        // On grant, starts capture into a new timestamped JPEG under the external cache /temp
        // folder, creating the folder if needed; the result arrives in takeSuccess.
        String[] perms = new String[]{
                Manifest.permission.CAMERA};
        Disposable dis = mRxPermissions.request(perms)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted != null && granted) {
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(),
                                    "/temp/" + System.currentTimeMillis() + ".jpg");
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            Uri imageUri = Uri.fromFile(file);
                            getTakePhoto().onPickFromCapture(imageUri);
                        } else {
                            ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.permission_denied));
                        }
                    }
                });
        mCompositeDisposable.add(dis);
    }

    /**
     * 从相册中获取图片
     */
    private void selectPhotoFromAlbum() {
        List<String> permissions = new ArrayList<>();
        // API 33 and later use the media-images permission instead of the external storage read
        // permission.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        String[] perms = permissions.toArray(new String[0]);
        Disposable dis = mRxPermissions.request(perms)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted != null && granted) {
                            File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir(),
                                    "/temp/" + System.currentTimeMillis() + ".jpg");
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            Uri imageUri = Uri.fromFile(file);
                            // Asks the picker for a single image; its result arrives in
                            // takeSuccess like the camera path.
                            getTakePhoto().onPickMultiple(1);
                        } else {
                            ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.permission_denied));
                        }
                    }
                });
        mCompositeDisposable.add(dis);
    }

    /**
     * On confirm, closes the options sheet, sets isPush so the delete response is not ignored, and
     * sends the delete command with a 10 s timeout.
     */
    private void showConfirmDelBackgroundDialog(DialDialogFragment dialDialogFragment) {
        MyDialog dialog = new MyDialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.confirm_del_background));
        dialog.setMyDialogInterface(new MyDialog.MyDialogInterface() {
            @Override
            public void rightClick(View v) {
                if (dialDialogFragment != null) {
                    dialDialogFragment.dismiss();
                }
                isPush = true;
                sendMsgDeleteBackground();
            }

            @Override
            public void leftClick(View v) {

            }
        });
    }

    private void showCancelDialog(DialPushDialog dialPushDialog) {
        MyDialog dialog = new MyDialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.confirm_cancel_push));
        dialog.setMyDialogInterface(new MyDialog.MyDialogInterface() {
            @Override
            public void rightClick(View v) {
                // Closing the progress dialog and calling reset cancels any running transfer and
                // clears isPush, so pending watch responses are dropped.
                dialPushDialog.dismiss();
                reset();
                ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.canceled_push));
            }

            @Override
            public void leftClick(View v) {

            }
        });
    }

    private void showConfirmPushDialog(String path) {
        MyDialog dialog = new MyDialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.confirm_push));
        dialog.setMyDialogInterface(new MyDialog.MyDialogInterface() {
            @Override
            public void rightClick(View v) {
                // The progress dialog is opened before isPush is set and the status query is sent;
                // the status response drives the rest of the chain.
                showPushDialog(path);//弹出一个推送表盘dialog
                isPush = true;
                sendMsgGetDialStatusInfo();
            }

            @Override
            public void leftClick(View v) {
            }
        });
    }

    /**
     * Hides the selected-image preview while the progress dialog shows and restores it on dismiss;
     * the dialog's cancel button asks for confirmation first.
     */
    private void showPushDialog(String path) {
        mDialPushDialog = new DialPushDialog(this, path);
        mDialPushDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                iv_select.setVisibility(View.VISIBLE);
            }
        });

        mDialPushDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                iv_select.setVisibility(View.GONE);
            }
        });

        mDialPushDialog.show();
        mDialPushDialog.setDialPushDialogInterface(new DialPushDialog.DialPushDialogInterface() {
            @Override
            public void onCancelClick(View v) {
                showCancelDialog(mDialPushDialog);
            }
        });
    }

    private void initData() {
        // Registers with EventBus only once, creates the empty list the adapter binds to, and
        // builds the handler that applies progress and completion messages.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mRxPermissions = new RxPermissions(this);

        if (datas == null) {
            datas = new ArrayList<>();
        }
        mHandlerThread = new HandlerThread("handler_thread");
        mHandlerThread.start();
        // Bound to the main looper, so timeouts and progress messages run on the UI thread
        // whichever thread posts them.
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_PUSH_UPDATE_PROGRESS:
                        if (mDialPushDialog != null) {
                            mDialPushDialog.setProgress(msg.arg1);
                        }
                        break;
                    case MSG_PUSH_COMPLETE:
                        // Completion resets state before forcing the bar to 100 and dismissing the
                        // dialog.
                        reset();
                        if (mDialPushDialog != null) {
                            mDialPushDialog.setProgress(100);
                            mDialPushDialog.dismiss();
                        }
                        break;
                }
            }
        };
    }

    /**
     * 显示加载框
     *
     * @param text
     */
    public void showLoadingDialog(String text) {
        // An open dialog is reused and only its text changes.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, text);
        } else {
            mLoadingDialog.setText(text);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    /**
     * 显示加载框
     */
    public void showLoadingDialog() {
        showLoadingDialog(getString(R.string.xsearch_loading));
    }

    /**
     * 关闭加载框
     */
    public void dismissLoadingDialog() {
        if (mLoadingDialog == null) {
            return;
        }
        // The field is nulled after cancel so the next show builds a new dialog.
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }

    private void initView() {
        iv_back = findViewById(R.id.back);
        iv_select = findViewById(R.id.iv_select);

        ll_change_bg = findViewById(R.id.ll_change_bg);
        ll_push = findViewById(R.id.ll_push);
        tvPush = findViewById(R.id.tv_push);
        tvChangeBg = findViewById(R.id.tv_change_bg);

        gv_dial_remote = findViewById(R.id.gv_dial_remote);
        // The adapter starts on the list from initData; getDialList later gives it the server list
        // through setDatas.
        adapter = new DialGridAdapter(this, datas);
        gv_dial_remote.setAdapter(adapter);
        final RequestOptions options = RequestOptions
                .centerInsideTransform()//设置图片缩放方式
                .error(R.drawable.default_dial_icon)
                .fallback(R.drawable.default_dial_icon)
                .placeholder(R.drawable.default_dial_icon);

        // Default icon shown until a dial or photo is selected.
        Glide.with(this).load(R.drawable.default_dial_icon).apply(options).into(iv_select);

        Locale locale = getResources().getConfiguration().locale;
        if (locale != null) {
            String language = locale.getLanguage();
            PtrCLog.d("language=" + language);
            if (!TextUtils.isEmpty(language)) {
                // Language codes ending in de get 12sp labels on the push and change-background
                // buttons.
                if (language.endsWith("de")) {//德语
                    tvPush.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvChangeBg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
            }
        }
    }

    private void initEvent() {
        iv_back.setOnClickListener(clickListener);
        ll_change_bg.setOnClickListener(clickListener);
        ll_push.setOnClickListener(clickListener);

        adapter.setContentClick(new DialGridAdapter.OnContentClick() {
            @Override
            public void onContentClick(View view, DialModel dialInfo, int position) {
                // Only a downloaded dial can be selected; selecting one sets both paths, switches
                // to dial mode and shows its preview cropped to a circle.
                if (dialInfo != null) {
                    if (dialInfo.isDownloaded()) {
                        currentPreviewPath = dialInfo.getPrePath();
                        currentSavePath = dialInfo.getSavePath();
                        mPushType = PUSH_TYPE_DIAL;
                        tvPush.setText(getResources().getString(R.string.dial_push));

                        final RequestOptions options = RequestOptions
                                .circleCropTransform()//设置图片缩放方式
                                .fallback(R.drawable.default_img_cirle_bg)
                                .error(R.drawable.default_img_cirle_bg)
                                .placeholder(R.drawable.default_img_cirle_bg);
                        Glide.with(DialPushActivityNew.this).load(dialInfo.getPrePath()).apply(options).into(iv_select);
                    } else {
                        ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.please_download_dial));
                    }
                }
            }
        });

        gv_dial_remote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialModel item = (DialModel) parent.getItemAtPosition(position);
            }
        });
    }

    /**
     * Cancels a running flash transfer and clears the per-push state; the selected paths and push
     * type stay, so the same selection can be pushed again.
     */
    private void reset() {
        if (mPushFlashDataController != null) {
            mPushFlashDataController.cancel();
            mPushFlashDataController = null;
        }
        isPush = false;
        mFileBytes = null;
        mPushDialId = 0;
        mDialIdOfDeleteAfterPushSuccess = 0;
    }

    /**
     * Unselects every dial model; used when a cropped photo replaces the dial selection.
     */
    private void clearSelectStatus() {
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                DialModel model = datas.get(i);
                if (model != null) {
                    model.setSelected(false);
                }
            }
        }
    }

    /**
     * For each stored download record, finds dials with the same panel id whose path equals the
     * record's url; a match is marked downloaded only if its saved file exists and the record
     * status is 1, and its save path is copied either way. Both lists are scanned in full, so the
     * cost is records times dials.
     */
    private void updateDownloadStatus() {
        // 更新下载状态
        List<DialDownloadStatus> dialDownloadStatus = LiteOrmDBUtil.getQueryAll(DialDownloadStatus.class);
        if (dialDownloadStatus != null && datas != null) {
            for (int i = 0; i < dialDownloadStatus.size(); i++) {
                DialDownloadStatus downloadStatus = dialDownloadStatus.get(i);

                for (int j = 0; j < datas.size(); j++) {
                    DialModel model = datas.get(j);

                    if (model != null && downloadStatus != null && !TextUtils.isEmpty(model.getDialPanelId())) {
                        if (model.getDialPanelId().equals(downloadStatus.getDialPanelId()) &&
                                !TextUtils.isEmpty(model.getPath()) && model.getPath().equals(downloadStatus.getUrl())) {
                            File file = new File(downloadStatus.getSavePath());
                            PtrCLog.d("save path=" + downloadStatus.getSavePath());
                            if (file.exists() && downloadStatus.getStatus() == 1) {
                                model.setDownloaded(true);
                            } else {
                                model.setDownloaded(false);
                            }
                            model.setSavePath(downloadStatus.getSavePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends adaptiveCode and firmwareVersion as parameters; the loading dialog is shown in
     * onPrepare and hidden in onFinally whatever the outcome.
     */
    private void getDialList(String adaptiveCode, String firmwareVersion) {
        GetDialListApi getDialListApi = new GetDialListApi();
        ParameterHelper parameterHelper = new ParameterHelper.Builder()
                .addParameter("adaptiveCode", adaptiveCode, true)
                .addParameter("firmwareVersion", firmwareVersion, true)
                .build();
        getDialListApi.setParamsMap(parameterHelper.toMap());

        NetManager.doHttp(getDialListApi, new NetWorkInterface<BaseDialResponse<List<DialModel>>>() {
            @Override
            public void onSuccess(BaseDialResponse<List<DialModel>> listBaseDialResponse) {
                if (listBaseDialResponse != null) {
                    List<DialModel> models = listBaseDialResponse.getData();
                    // A null data list becomes an empty one so the adapter and later loops never
                    // see null.
                    datas = models;
                    if (datas == null) {
                        datas = new ArrayList<>();
                    }
                    // Download flags are merged in before the adapter is refreshed so the grid
                    // shows them at once.
                    updateDownloadStatus();

                    adapter.setDatas(datas);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(TAG, "getDialList from " + getDialListApi, throwable);
                ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.request_fail));
            }

            @Override
            public void onCancel(Exception e) {

            }

            @Override
            public void onPrepare() {
                // 显示加载框
                showLoadingDialog();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onFinally() {
                // 隐藏加载框
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Requests one dial by id; success does nothing here and only errors are reported.
     */
    private void getDialDetail(String id) {
        GetDialDetailApi getDialDetailApi = new GetDialDetailApi();
        ParameterHelper parameterHelper = new ParameterHelper.Builder()
                .addParameter("id", id, true)
                .build();
        getDialDetailApi.setParamsMap(parameterHelper.toMap());

        NetManager.doHttp(getDialDetailApi, new NetWorkInterface<BaseDialResponse<DialModel>>() {
            @Override
            public void onSuccess(BaseDialResponse<DialModel> listBaseDialResponse) {

            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(TAG, "getDialDetail from " + getDialDetailApi, throwable);
                ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.request_fail));
            }

            @Override
            public void onCancel(Exception e) {

            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onFinally() {
            }
        });
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Every picked image, from camera or album, goes straight to cropping.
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

        // Only a successful crop changes the selection: both paths point at the cropped file and
        // the mode becomes background.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            currentSavePath = currentPreviewPath = resultUri.getPath();
            mPushType = PUSH_TYPE_BACKGROUND;
            tvPush.setText(getResources().getString(R.string.bg_push));

            // 清空所有的背景选择状态
            clearSelectStatus();
            // 刷新数据
            adapter.notifyDataSetChanged();

            final RequestOptions options = RequestOptions
                    .circleCropTransform()//设置图片缩放方式
                    .placeholder(R.drawable.default_img_cirle_bg)
                    .fallback(R.drawable.default_img_cirle_bg)
                    .error(R.drawable.default_img_cirle_bg);

            Glide.with(this).load(resultUri).apply(options).into(iv_select);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Crop errors are only logged; the previous selection stays.
            final Throwable cropError = UCrop.getError(data);
            PtrCLog.d("crop error");
        }
    }

    /**
     * 启动图片裁剪
     *
     * @param path
     */
    private void startUcrop(String path) {
        // Crops at 1:1 into at most 240 x 240 pixels, writing to the disk cache folder under a
        // timestamp name with the source's image extension; the result arrives in onActivityResult
        // with UCrop.REQUEST_CROP.
        UCrop.Options options = new UCrop.Options();
        int color_toolbar = getResources().getColor(R.color.black);
        int color_statusbar = getResources().getColor(R.color.black);
        int color_widget_active = getResources().getColor(R.color.white);
        options.setToolbarColor(color_toolbar);
        options.setStatusBarColor(color_statusbar);
        options.setToolbarWidgetColor(color_widget_active);
        options.setCircleDimmedLayer(circleDimmedLayer);
        options.setShowCropFrame(showCropFrame);
        options.setShowCropGrid(showCropGrid);
        options.setCompressionQuality(cropCompressQuality);
        options.setHideBottomControls(hideBottomControls);
        options.setFreeStyleCropEnabled(freeStyleCropEnabled);
        String lastImgType = PictureMimeType.getLastImgType(path);
        UCrop.of(Uri.fromFile(new File(path)),
                Uri.fromFile(new File(PictureFileUtils.getDiskCacheDir(DialPushActivityNew.this), System.currentTimeMillis() + lastImgType)))
                .withAspectRatio(aspect_ratio_x, aspect_ratio_y)
                .withMaxResultSize(cropW, cropH)
                .withOptions(options)
                .start(this);
    }


    protected CropOptions getCropOptions(ResOption resOption) {
        // Returns null when no options are given or cropping is off; otherwise width and height
        // become the aspect ratio when isAspect is set, else the exact output size.
        CropOptions cropOptions = null;
        if (resOption == null) return null;
        if (!resOption.onEnableCrop)
            return null;
        int height = resOption.cropHeight;
        int width = resOption.cropWidth;
        boolean withWonCrop = resOption.withOwnCrop;
        CropOptions.Builder builder = new CropOptions.Builder();
        if (resOption.isAspect) {
            builder.setAspectX(width).setAspectY(height);
        } else {
            builder.setOutputX(width).setOutputY(height);
        }
        builder.setWithOwnCrop(withWonCrop);
        cropOptions = builder.create();
        return cropOptions;
    }

    @Override
    protected void onDestroy() {
        // reset cancels a running transfer and removing handler callbacks stops any pending
        // timeout or progress message from touching the destroyed activity; then EventBus and the
        // permission subscriptions are released.
        super.onDestroy();
        mHandlerThread.quit();
        reset();
        mUiHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // 清除所有的Rx请求
        mCompositeDisposable.clear();
    }

    /**
     * Sticky, so the last connectivity event is delivered as soon as the activity registers; a
     * disconnect cancels the timeout and, during an operation, aborts it with the disconnect
     * reason.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity state) {
        if (state.state == BluetoothProfile.STATE_DISCONNECTED) {
            Log.w(TAG,"device disconnected");
            stopTimer();
            if (isPush) {
                sendMsgPushError();
                String text = getString(R.string.push_fail)+ "," + getString(R.string.bt_disconnected_while_transfer);
                ToastUtils.showShort(this, text);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void responseGetInfoCustomDial(MessageEvent.CustomClockDial.GetInfoResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responseGetInfoCustomDial,推送已取消");
            return;
        }
        // 如果请求状态信息失败
        if (!resp.success) {
            Log.w(TAG,"GetInfoResponse.success = false");
            sendMsgPushError();
            ToastUtils.showShort(this, getString(R.string.push_fail));
            return;
        }

        if (mPushType == PUSH_TYPE_DIAL) {
            if (!resp.status.supportCustom) {
                PtrCLog.d("不支持推送表盘");
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.not_support_push_dial));
                return;
            }
            mPushDialId = getDialIdFromDial(mFileBytes);
            Log.i(TAG, "current dialID="+resp.status.currentDialId+" push dialId="+mPushDialId);
            // Already displayed: progress 100 and completion are posted without sending anything
            // to the watch.
            if (resp.status.currentDialId == mPushDialId) {
                Log.i(TAG, "当前显示的就是此表盘 "+mPushDialId);
                sendMsgPusProgress(100);
                sendMsgPushComplete();
                ToastUtils.showShort(this, getString(R.string.custom_dial_push_already_is_this_dial));
                return;
            }

            if (resp.list != null) {
                Log.v(TAG, "customDialIdArr= "+Arrays.toString(resp.list.customDialIdArr));
            }
            // The slot logic needs at least two slot entries; otherwise the push aborts.
            if (resp.list != null && resp.list.customDialIdArr != null && resp.list.customDialIdArr.length >= 2) {
                int sameDialId = 0;
                // If several slots hold the same id, the last match sets mDialRoomOfPush.
                for (int i = 0; i < resp.list.customDialIdArr.length; i++) {
                    int dialId = resp.list.customDialIdArr[i];
                    if (dialId == mPushDialId) {
                        mDialRoomOfPush = i;
                        sameDialId = mPushDialId;
                    }
                }
                if (sameDialId != 0) {
                    Log.i(TAG, "表盘 "+mPushDialId+" 已在表盘位 "+mDialRoomOfPush+" 直接切换");
                    // Shows 99% and waits up to 10 s for the switch response, which completes
                    // unless a delete-after id is set.
                    sendMsgPusProgress(99);
                    sendMsgSwitchDialTo(sameDialId, true);
                    return;
                }


                // Picks the first empty slot, else the slot not currently shown. Example: slots
                // [5, 7] with dial 5 shown give slot 1, so 7 is deleted first and 5 after the
                // switch; slots [0, 9] give slot 0 with nothing to delete first and 9 deleted
                // afterwards.
                int notUseDialPosition = resp.list.customDialIdArr[0] == 0 ? 0 :
                        resp.list.customDialIdArr[1] == 0 ? 1 :
                                resp.list.customDialIdArr[0] == resp.status.currentDialId ? 1 : 0;
                mDialRoomOfPush = notUseDialPosition;
                mDialIdOfDeleteBeforePush = resp.list.customDialIdArr[notUseDialPosition];
                // (x + 1) & 1 maps 0 to 1 and 1 to 0, the other of the two slots.
                mDialIdOfDeleteAfterPushSuccess = resp.list.customDialIdArr[(notUseDialPosition + 1) & 1];
                // An occupied slot is freed first; responseDeleteCustomDial then sends the push
                // request for mDialRoomOfPush.
                if (mDialIdOfDeleteBeforePush != 0) {
                    Log.i(TAG, "表盘位 "+notUseDialPosition+" 已使用，需要删除 dialId="+mDialIdOfDeleteBeforePush);
                    sendMsgDeleteDial(mDialIdOfDeleteBeforePush);
                } else {
                    Log.i(TAG, "开始推送 dialId="+mPushDialId+" 到表盘位 "+notUseDialPosition);
                    sendMsgPushNewDialInfo(notUseDialPosition);
                }
            } else {
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.push_fail));
            }
            return;
        }
        if (mPushType == PUSH_TYPE_BACKGROUND) {
            if (!resp.status.supportChangeBackground) {
                PtrCLog.d("不支持更改背景图");
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.not_support_change_background));
                return;
            }

            // Screen size, colour mode and byte limit are read from preferences with 0 as the
            // given default.
            int lcdW = SharedPreUtil.getParam(this, "CUSTOM_CLOCK_DIAL_PUSH", "CUSTOM_CLOCK_DIAL_PUSH_BACKGROUND_LCD_W", 0);
            int lcdH = SharedPreUtil.getParam(this, "CUSTOM_CLOCK_DIAL_PUSH", "CUSTOM_CLOCK_DIAL_PUSH_BACKGROUND_LCD_H", 0);
            int colorMode = SharedPreUtil.getParam(this, "CUSTOM_CLOCK_DIAL_PUSH", "CUSTOM_CLOCK_DIAL_PUSH_BACKGROUND_COLOR_MODE", 0);
            long maxSize = SharedPreUtil.getParam(this, "CUSTOM_CLOCK_DIAL_PUSH", "CUSTOM_CLOCK_DIAL_PUSH_BACKGROUND_MAX_SIZE", 0L);

            PtrCLog.d("bg lcdW=" + lcdW + ",lcdH=" + lcdH + ",colorMode=" + colorMode + ",maxSize=" + maxSize);
            int gear = 4;
            // The byte limit becomes KB by division, e.g. 204800 gives 200; gear 4 is the
            // compression level passed to Luban.
            compressSingleListener(gear, colorMode, (int) (maxSize / 1024), lcdW, lcdH);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void responsePushNewCustomDial(MessageEvent.CustomClockDial.RequirePushDialResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responsePushNewCustomDial，推送已取消");
            return;
        }

        PtrCLog.v(String.format("第二步:请求推送新表盘 响应 result ：%s", resp.result));
        switch (resp.result) {
            case 1:
                PtrCLog.v("请求推送新表盘成功");
                PtrCLog.v(String.format("第三步:推送flash数据 请求类型 ：%s", (byte) 3));
                pushFlash();
                break;
            case 2:
                PtrCLog.v("当前表盘已使用，请求推送新表盘失败");
                sendMsgPushError();
                String failText2 = getString(R.string.push_fail);
                String textEx2 = failText2 + "," + getString(R.string.fail_current_dial_use);
                ToastUtils.showShort(this, textEx2);
                break;
            case 3:
                PtrCLog.v("手表空间不足，请求推送新表盘失败");
                sendMsgPushError();
                String failText3 = getString(R.string.push_fail);
                String textEx3 = failText3 + "," + getString(R.string.fail_space_not_enough);
                ToastUtils.showShort(this, textEx3);
                break;
            case 0:
                PtrCLog.v("未知错误，推送新表盘失败");
                sendMsgPushError();
                String text = getString(R.string.push_fail);
                ToastUtils.showShort(this, text);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchDialResponse(MessageEvent.CustomClockDial.SwitchDialResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responseDeleteCustomDial，推送已取消");
            return;
        }
        if (resp.result == 1) {
            Log.d(TAG, "切换表盘成功");
            if (mPushDialId != 0) {
                Log.i(TAG, "切换到新表盘 "+mPushDialId+" 成功");
                mPushDialId = 0;
                if (mDialIdOfDeleteAfterPushSuccess != 0) {
                    Log.i(TAG, "删除旧表盘 "+mDialIdOfDeleteAfterPushSuccess);
                    sendMsgDeleteDial(mDialIdOfDeleteAfterPushSuccess);
                } else {
                    sendMsgPushComplete();
                    ToastUtils.showShort(this, getString(R.string.push_success));
                }
            }
        } else {
            Log.d(TAG, "切换表盘失败: "+resp.result);
            if (mPushDialId != 0) {
                Log.i(TAG, "切换到新表盘 "+mPushDialId+" 失败: "+resp.result);
                mPushDialId = 0;
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.push_fail));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void responseDeleteCustomDial(MessageEvent.CustomClockDial.DeleteDialResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responseDeleteCustomDial，推送已取消");
            return;
        }

        PtrCLog.v("删除表盘，result=" + resp.result);
        switch (resp.result) {
            case 1:
                PtrCLog.v("删除表盘成功");
                if (mDialIdOfDeleteBeforePush != 0) {
                    Log.i(TAG, "删除 mDialIdOfDeleteBeforePush="+mDialIdOfDeleteBeforePush+" 成功");
                    mDialIdOfDeleteBeforePush = 0;
                    sendMsgPushNewDialInfo(mDialRoomOfPush);
                } else if (mDialIdOfDeleteAfterPushSuccess != 0) {
                    Log.i(TAG, "删除 mDialIdOfDeleteAfterPushSuccess="+mDialIdOfDeleteAfterPushSuccess+" 成功");
                    mDialIdOfDeleteAfterPushSuccess = 0;
                    sendMsgPushComplete();
                    ToastUtils.showShort(this, getString(R.string.push_success));
                }
                break;
            case 2:
                PtrCLog.v("当前表盘已使用，删除表盘失败");
                sendMsgPushError();
                String failText2 = getString(R.string.push_fail);
                String textEx2 = failText2 + "," + getString(R.string.fail_current_dial_use);
                ToastUtils.showShort(this, textEx2);
                break;
            case 3:
                PtrCLog.v("手表空间不足，删除表盘失败");
                sendMsgPushError();
                String failText3 = getString(R.string.push_fail);
                String textEx3 = failText3 + "," + getString(R.string.fail_space_not_enough);
                ToastUtils.showShort(this, textEx3);
                break;
            case 0:
                PtrCLog.v("未知错误，删除表盘失败");

                // Unknown failure logs which of the two deletes failed before aborting.
                if (mDialIdOfDeleteBeforePush != 0) {
                    Log.w(TAG, "删除 mDialIdOfDeleteBeforePush="+mDialIdOfDeleteBeforePush+" 失败");
                } else if (mDialIdOfDeleteAfterPushSuccess != 0) {
                    Log.w(TAG, "删除 mDialIdOfDeleteAfterPushSuccess="+mDialIdOfDeleteAfterPushSuccess+" 失败");
                }
                sendMsgPushError();
                String text = getString(R.string.push_fail);
                ToastUtils.showShort(this, text);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent messageEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void responseSetBackgroundInfo(MessageEvent.CustomClockDial.RequireSetBackgroundResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responseSetBackgroundInfo，推送已取消");
            return;
        }

        PtrCLog.v("设置背景图，result=" + resp.result);
        switch (resp.result) {
            case 1:
                PtrCLog.v("设置背景图成功");
                PtrCLog.v(String.format("第三步:推送FLASH数据 请求 类型 ：%s", (byte) 3));
                pushFlash();
                break;
            case 2:
                PtrCLog.v("当前表盘已使用，设置背景图失败");
                sendMsgPushError();
                String failText = getString(R.string.push_fail);
                String textEx = failText + "," + getString(R.string.fail_current_dial_use);
                ToastUtils.showShort(this, textEx);
                break;
            case 3:
                PtrCLog.v("手表空间不足，设置背景图失败");
                sendMsgPushError();
                String failText2 = getString(R.string.push_fail);
                String textEx2 = failText2 + "," + getString(R.string.fail_space_not_enough);
                ToastUtils.showShort(this, textEx2);
                break;
            case 0:
                PtrCLog.v("未知错误，设置背景图失败");
                sendMsgPushError();
                String text = getString(R.string.push_fail);
                ToastUtils.showShort(this, text);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void responseDeleteBackground(MessageEvent.CustomClockDial.DelBackgroundResponse resp) {
        stopTimer();
        if (!isPush) {
            PtrCLog.v("responseDeleteBackground，推送已取消");
            return;
        }

        PtrCLog.v("删除背景图，result=" + resp.result);
        switch (resp.result) {
            case 1:
                PtrCLog.v("删除背景图成功");
                sendMsgPushComplete();
                ToastUtils.showShort(this, getString(R.string.delete_success));
                break;
            case 2:
                PtrCLog.v("当前表盘已使用，删除背景图失败");
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.delete_fail));
                break;
            case 3:
                PtrCLog.v("手表空间不足，删除背景图失败");
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.delete_fail));
                break;
            case 0:
                PtrCLog.v("未知错误，删除背景图失败");
                sendMsgPushError();
                ToastUtils.showShort(this, getString(R.string.delete_fail));
                break;
        }
    }

    private void pushFlash() {
        // Transfers mFileBytes through MainService with arguments 3 and 1, a callback for progress
        // and outcome, a consumer that stores the controller so reset can cancel it, and an error
        // consumer for a transfer that could not start.
        MainService.pushFlashData(3, 1, mFileBytes, new PushFlashDataCallback() {
            // Last logged percentage, so the log gets one line per change.
            int lastPercent ;
            @Override
            public void onSuccess(PushFlashDataController controller) {
                Log.i(TAG,"pushFlashData onSuccess");
                if (!isPush) {
                    return;
                }
                // A dial push ends by switching to the new dial, sent without a timeout; a
                // background finishes here.
                if (mPushDialId != 0) {
                    sendMsgSwitchDialTo(mPushDialId, false);
                } else {
                    sendMsgPushComplete();
                    ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.push_success));
                }
            }

            @Override
            public void onError(PushFlashDataController controller, Throwable ex) {
                Log.e(TAG,"pushFlashData onError",ex);
                if (!isPush) {
                    return;
                }

                sendMsgPushError();
                String errorStr = getString(R.string.push_fail);
                // An IOException whose message is disconnected gets the disconnect reason added to
                // the toast.
                if (ex instanceof IOException && "disconnected".equals(ex.getMessage())) {
                    errorStr += ","+getString(R.string.bt_disconnected_while_transfer);
                }
                ToastUtils.showShort(DialPushActivityNew.this, errorStr);
            }

            @Override
            public void onCancelled(PushFlashDataController controller) {
                Log.i(TAG,"pushFlashData onCancelled");
            }

            @Override
            public void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush) {
                Log.i(TAG,"pushFlashData: onPrePush: sizeOrigin=" + sizeOrigin+" sizePush="+sizePush);
                if (!isPush) {
                    return;
                }
                // The bar colour reflects whether the pushed size differs from the original size.
                mDialPushDialog.setProgressBarColor(sizeOrigin != sizePush);
            }

            @Override
            public void onProgress(PushFlashDataController controller, int total, int sent, long currentSent, long currentTotal) {
                // Integer percentage, e.g. 512 sent of 2048 gives 25; it is logged only on change
                // but posted on every callback.
                int percent = sent * 100 / total;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    Log.i(TAG,"pushFlashData: onProgress "+percent);
                }
                if (!isPush) {
                    return;
                }
                sendMsgPusProgress(percent);
            }
        }, (controller) -> {
            // 保存控制器，用于取消推送
            mPushFlashDataController = controller;
        }, (ex) -> {
            // Runs when the transfer could not be started and aborts like any other error.
            Log.e(TAG,"call pushFlashData Exception",ex);
            sendMsgPushError();
            ToastUtils.showShort(this, getString(R.string.push_fail));
        });
    }

    /**
     * @param gear       压缩层级
     * @param colorMode  色彩空间
     * @param maxSize    目标大小,单位：KB
     * @param lcdW       手表显示屏宽度
     * @param lcdH       手表显示屏高度
     */
    private void compressSingleListener(int gear, int colorMode, int maxSize, int lcdW, int lcdH) {
        // Compresses the cropped file with Luban toward maxSize KB and hands the result to
        // convertPictureColorMode; nothing happens when the path is empty or the file is missing.
        if (!TextUtils.isEmpty(currentSavePath)) {
            File file = new File(currentSavePath);
            if (file.exists()) {
                Luban.compress(this, file)
                        .putGear(gear)
                        .setMaxSize(maxSize)//目标大小
                        .launch(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                PtrCLog.i("Compress onStart ");
                            }

                            @Override
                            public void onSuccess(File file) {
                                PtrCLog.i("Compress onSuccess=" + file.getAbsolutePath());
                                convertPictureColorMode(file, lcdW, lcdH, colorMode);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                PtrCLog.i("Compress onError " + (e == null ? "" : "message=" + e.getMessage()
                                        + ",cause=" + e.getCause()));
                                sendMsgPushError();
                                ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.push_fail));
                            }
                        });
            }
        }
    }

    /**
     * 色彩空间转换
     *
     * @param file
     * @param lcdW
     * @param lcdH
     * @param colorMode
     */
    private void convertPictureColorMode(File file, int lcdW, int lcdH, int colorMode) {
        // Stretches the compressed image onto an lcdW x lcdH bitmap, converts it to the watch
        // colour mode, wraps it with addBackgroundHeader, writes it beside the input as name_out,
        // loads it into mFileBytes and sends the set-background request with its length.
        if (file != null && file.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bm != null) {
                PtrCLog.d("bitmap width=" + bm.getWidth() + ",bitmap height=" + bm.getHeight());
                Bitmap desBitmap = Bitmap.createBitmap(lcdW, lcdH, bm.getConfig());
                Canvas canvas = new Canvas(desBitmap);
                // A null source rect and the full target rect stretch the whole image to the
                // screen size without keeping its ratio, e.g. 240 x 240 onto 240 x 280 stretches
                // it vertically.
                canvas.drawBitmap(bm, null, new Rect(0, 0, desBitmap.getWidth(), desBitmap.getHeight()), null);
                int bmWidth = desBitmap.getWidth();
                int bmHeight = desBitmap.getHeight();
                PtrCLog.d("target bitmap width=" + bmWidth + ",target bitmap height=" + bmHeight);

                ColorMode colorMode2 = ColorMode.forObject(colorMode);
                ImageConverter converter = new ImageConverter(desBitmap, true, 20);
                byte[] convertArr = null;

                // Conversion failure, by exception or by a null result, aborts the push.
                try {
                    convertArr = converter.convert(colorMode2);
                } catch (Exception e) {
                    PtrCLog.d("不支持这种色彩空间的转换 to " + colorMode);
                    sendMsgPushError();
                    ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.push_fail));
                    return;
                }

                if (convertArr == null) {
                    PtrCLog.d("色彩空间的转换 to " + colorMode + " 失败");
                    sendMsgPushError();
                    ToastUtils.showShort(DialPushActivityNew.this, getString(R.string.push_fail));
                    return;
                }

                // The header gets -1 in its colour-space field and the screen size as the end
                // corner.
                final byte[] data = addBackgroundHeader(convertArr, -1, bmWidth, bmHeight);
                final File convertFile = CommonUtils.getFile(data, file.getParentFile().getAbsolutePath(), file.getName() + "_out");
                // The set-background request is sent only if the output file was written; the size
                // it sends is the headered length.
                if (convertFile != null && convertFile.exists()) {
                    PtrCLog.d("convertPath=" + convertFile.getAbsolutePath());
                    refreshData(convertFile);
                    sendMsgSetBackgroundInfo(lcdW, lcdH, mFileBytes.length);
                }

                // 释放资源
                if (!bm.isRecycled()) {
                    bm.recycle();
                }
                if (!desBitmap.isRecycled()) {
                    desBitmap.recycle();
                }
            }
        } else {
            PtrCLog.d("compress file not exist");
        }
    }

    /**
     * 文件存在，更新data数据
     *
     * @param file
     */
    private void refreshData(File file) {
        // Replaces the payload with the file's bytes; a read error leaves an empty array.
        if (file != null && file.exists()) {
            try {
                mFileBytes = FileUtils.read(file);
            } catch (Exception e) {
                Log.e(TAG, "refreshData: FileUtils.read(" + file + ")", e);
                mFileBytes = new byte[0];
            }
            PtrCLog.d("refreshData mFileSize=" + file.length() + ",mFileBytes=" + mFileBytes.length);
        }
    }

    /**
     * 添加背景图头部
     */
    private byte[] addBackgroundHeader(byte[] data, int colorMode, int lcdW, int lcdH) {
        // Builds CRC32 (4 bytes), total length (4), a 20-byte header and the data, all
        // little-endian. The header holds 20, 1, colorMode, start corner 0,0, end corner lcdW,lcdH
        // and the data length, and the CRC covers everything after itself. Example: 1000 data
        // bytes give a 1028-byte array whose length field is 8 + 20 + 1000 = 1028.
        int headerSize = 24;
        byte[] outData = new byte[4 /* crc32 */ + headerSize + data.length];
        Endian.Little.putUint32(outData, 0, 8/*A3数据段信息的长度 crc32 + len32*/ + 20 + data.length);
        Endian.Little.putUint16(outData, 4, 20);
        Endian.Little.putUint16(outData, 6, 1);
        Endian.Little.putUint32(outData, 8, colorMode);//色彩空间
        Endian.Little.putUint16(outData, 12, 0);//x起点
        Endian.Little.putUint16(outData, 14, 0);//y起点
        Endian.Little.putUint16(outData, 16, lcdW);//x终点
        Endian.Little.putUint16(outData, 18, lcdH);//y终点
        Endian.Little.putUint32(outData, 20, data.length);//bin的长度
        // Before the CRC shift the data sits at 24, right after the length field and header,
        // leaving the last 4 bytes zero.
        System.arraycopy(data, 0, outData, 24, data.length);
        // The first length - 4 bytes are exactly the length field, header and data, the part the
        // CRC covers.
        byte[] headerAndData = new byte[outData.length - 4];
        System.arraycopy(outData, 0, headerAndData, 0, headerAndData.length);
        //计算crc
        CRC32 crc32 = new CRC32();
        crc32.update(headerAndData);
        long value = crc32.getValue();
        PtrCLog.d("crcValue=" + value);
        //填充crc值
        Endian.Little.putUint32(outData, 0, value);
        System.arraycopy(headerAndData, 0, outData, 4, headerAndData.length);
        return outData;
    }


    /**
     * Index of the first slot id equal to the string 0, or -1 for a null array or no such entry.
     */
    private int getDialPositionByNotUse(String[] customDialIds) {
        if (customDialIds != null) {
            for (int i = 0; i < customDialIds.length; i++) {
                if ("0".equals(customDialIds[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the first slot id other than the string 0, or -1 for a null array or no such entry.
     */
    private int getDialPositionByUse(String[] customDialIds) {
        if (customDialIds != null) {
            for (int i = 0; i < customDialIds.length; i++) {
                if (!"0".equals(customDialIds[i])) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Removes the pending timeout and clears the field; each response method calls this first.
     */
    private void stopTimer() {
        if (mTimerRunnable != null) {
            mUiHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    private void startTimer(int task, long delay) {
        // Only one timeout exists at a time; a new one replaces the old.
        stopTimer();
        mTimerRunnable = new TimerRunnable(task);
        mUiHandler.postDelayed(mTimerRunnable, delay);
    }

    private void sendMsgGetDialStatusInfo() {
        L2Send.sendCustomClockDialGetStatusInfo();
        // The status query waits 20 s; the other commands wait 10 s.
        startTimer(TimerRunnable.GET_INFO, 20*1000);
    }

    private void sendMsgPushNewDialInfo(int dialPosition) {
        // The push request carries the slot index and payload length, so mFileBytes must already
        // be loaded.
        L2Send.sendCustomClockDialPushDial(dialPosition, mFileBytes.length);
        startTimer(TimerRunnable.REQUIRE_PUSH_DIAL, 10*1000);
    }

    private void sendMsgSetBackgroundInfo(int lcdW, int lcdH, long fileSize) {
        // Sends the headered file size and the screen size with a 10 s timeout.
        L2Send.sendCustomClockDialSetBackground(fileSize, lcdW, lcdH, 0, 0);
        startTimer(TimerRunnable.REQUIRE_SET_BACKGROUND, 10*1000);
    }

    private void sendMsgSwitchDialTo(int dialId, boolean withTimer) {
        Log.i(TAG, "sendMsgSwitchDialTo: dialId="+dialId);
        L2Send.sendCustomClockDialSwitch(dialId);
        // withTimer is false after a flash transfer, so that switch has no timeout; the
        // direct-switch path arms one.
        if (withTimer) {
            startTimer(TimerRunnable.SWITCH_DIAL, 10*1000);
        }
    }

    private void sendMsgDeleteDial(int delDialId) {
        L2Send.sendCustomClockDialDel(delDialId);
        startTimer(TimerRunnable.DELETE_DIAL, 10*1000);
    }

    private void sendMsgDeleteBackground() {
        L2Send.sendCustomClockDialDelBackground();
        startTimer(TimerRunnable.DELETE_BACKGROUND, 10*1000);
    }

    /**
     * Error path: reset and close the progress dialog directly on the calling thread, unlike
     * completion, which goes through the handler.
     */
    private void sendMsgPushError() {
        reset();
        if (mDialPushDialog != null) {
            mDialPushDialog.dismiss();
        }
    }

    private void sendMsgPusProgress(int progress) {
        // Goes through the main handler so the dialog is updated on the main thread whichever
        // thread reports progress.
        Message msg = Message.obtain();
        msg.what = MSG_PUSH_UPDATE_PROGRESS;
        msg.arg1 = progress;
        mUiHandler.sendMessage(msg);
    }

    private void sendMsgPushComplete() {
        mUiHandler.sendEmptyMessage(MSG_PUSH_COMPLETE);
    }

    /**
     * Timeout for one awaited response; task only chooses the message shown.
     */
    private class TimerRunnable implements Runnable {

        private static final int GET_INFO = 1;
        private static final int REQUIRE_PUSH_DIAL = 2;
        private static final int REQUIRE_SET_BACKGROUND = 3;
        private static final int SWITCH_DIAL = 4;
        private static final int DELETE_DIAL = 5;
        private static final int DELETE_BACKGROUND = 6;

        private int task;

        private TimerRunnable(int task) {
            this.task = task;
        }

        @Override
        public void run() {
            // A timer removed or replaced after being queued no longer equals the field and does
            // nothing.
            if (this != mTimerRunnable) {
                return;
            }

            Log.w(TAG, "等待指令回响超时");
            sendMsgPushError();
            String failText = getString(R.string.push_fail);
            // Only the background delete reports delete-failed; every other timeout reports
            // push-failed.
            String text = task == DELETE_BACKGROUND ? getString(R.string.delete_fail) : failText;
            ToastUtils.showShort(DialPushActivityNew.this, text);
        }
    }

    public void toast(String text, int duration) {
        // Locks on the activity while creating or updating the shared Toast, then shows it.
        synchronized (this) {
            if (mToast == null) {
                mToast = Toast.makeText(this, text, duration);
            }else {
                mToast.setDuration(duration);
                mToast.setText(text);
            }
        }
        mToast.show();
    }

    @Override
    public void toast(int res, int duration) {
        synchronized (this) {
            if (mToast == null) {
                mToast = Toast.makeText(this, res, duration);
            }else {
                mToast.setDuration(duration);
                mToast.setText(res);
            }
        }
        mToast.show();
    }

    public void toast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    @Override
    public void toast(int res) {
        toast(res, Toast.LENGTH_SHORT);
    }

}
