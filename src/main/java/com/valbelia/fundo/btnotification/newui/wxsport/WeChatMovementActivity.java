/*
 * Shows a QR code fetched for the paired device's MAC address and lets the user save that image to
 * shared storage. The MAC address is read from shared preferences and checked before Glide
 * downloads the code image into the ImageView, with the progress bar, save button and refresh
 * button switched between loading, loaded and failed states. Saving grabs the ImageView's drawing
 * cache as a bitmap and writes it through MediaStore on Android Q and above, or to a file after a
 * storage permission request on older versions. Toast feedback from any thread goes through a
 * main-looper Handler, and Rx subscriptions are collected so onDestroy can dispose them.
 */
package com.valbelia.fundo.btnotification.newui.wxsport;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.google.android.gms.common.util.Strings;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeChatMovementActivity extends BaseActivity {
    private static final String TAG = "WeChatMovementActivity";
    /**
     * The cleaned 12-character MAC is appended directly after mac=, and the whole string is then
     * passed through BaseUrlSetting.url before Glide loads it.
     */
    public static final String FETCH_QR_CODE_BY_MAC = "https://wx.sportsqr.example/wxsports/generateQrCode.do?mac=";
    private ImageView ivQrCode;
    private ImageView ivQrcodeRefresh;
    private TextView tvSaveQrCode;
    private ProgressBar pbLoading;
    Context mContext;
    /**
     * Used as the folder name under DCIM or external storage and as the prefix of every saved file
     * name.
     */
    private static final String FILENAME = "YouthHealth";
    private RxPermissions rxPermissions;
    /**
     * Builds the timestamp part of file names on Android Q and above, giving names like
     * IMG_YouthHealth_<stamp>.png.
     */
    private static final SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
    /**
     * Message codes that mHandler maps one-to-one to a toast text.
     */
    private static final int WHAT_SAVE_DOWNLOADING = 0;
    private static final int WHAT_SAVE_SUCCESS = 1;
    private static final int WHAT_SAVE_FAILED = 2;
    private static final int WHAT_INVALID_MAC = 3;
    /**
     * Holds the permission request and MediaStore save subscriptions so onDestroy can dispose them
     * together.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SAVE_DOWNLOADING:
                    Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.save_qrcode_downloading), Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_SAVE_SUCCESS:
                    Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.save_qrcode_success), Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_SAVE_FAILED:
                    Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.save_qrcode_failed), Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_INVALID_MAC:
                    Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.unknown_device), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Sets up the shared title bar with a back arrow that finishes the activity, binds the views,
     * and starts the first QR load immediately. The refresh button reruns the whole load,
     * including the MAC check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat_movement);
        LinearLayout baseTitleLayout = findViewById(R.id.base_title_layout);
        View dividerView = baseTitleLayout.findViewById(R.id.title_divider);
        dividerView.setVisibility(View.VISIBLE);
        ImageView ivLeft = baseTitleLayout.findViewById(R.id.iv_left);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(v -> finish());
        View llMiddle = baseTitleLayout.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);
        TextView tvTitle = baseTitleLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.weixin_sport);
        tvTitle.setVisibility(View.VISIBLE);
        rxPermissions = new RxPermissions(this);
        mContext = this;
        ivQrCode = findViewById(R.id.iv_qrcode);
        ivQrcodeRefresh = findViewById(R.id.iv_qrcode_refresh);
        tvSaveQrCode = findViewById(R.id.tv_save_qrcode);
        pbLoading = findViewById(R.id.pb_loading);
        ivQrcodeRefresh.setOnClickListener(v -> loadQrCode());
        tvSaveQrCode.setOnClickListener(v -> saveQrCode());
        loadQrCode();
    }

    private void saveQrCode() {
        // Returns before saving whenever Utils.isFastClick() is false.
        if (!Utils.isFastClick()) return;
        // Android Q and above write through MediaStore with no runtime permission; older versions
        // need WRITE_EXTERNAL_STORAGE granted before the file write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            doSaveQrCodeForQ();
        } else {
            mCompositeDisposable.add(rxPermissions.request("android.permission.WRITE_EXTERNAL_STORAGE").subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean granted) throws Exception {
                    // A null or false result is treated as a denial and only shows a toast.
                    if (granted != null && granted) {
                        doSaveQrCode();
                    } else {
                        ToastUtils.showShort(WeChatMovementActivity.this, R.string.permission_deny);
                    }
                }
            }));
        }
    }

    private void doSaveQrCodeForQ() {
        mHandler.sendEmptyMessage(WHAT_SAVE_DOWNLOADING);
        // The body runs on the Rx single scheduler, so resolver insert, bitmap encoding and the
        // final update stay off the main thread.
        Observable<Uri> imageUriObservable = Observable.create(emitter -> {
            long time = System.currentTimeMillis();
            // The time is captured once, so the file name stamp and the MediaStore date columns
            // all describe the same moment.
            String name = "IMG_" + FILENAME + "_" + sdf.format(new Date(time)) + ".png";
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + FILENAME);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");//设置文件类型为png
            // MediaStore dates are in seconds, so milliseconds are divided by 1000.
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, time / 1000);
            contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
            // Expiry is set one day ahead: 86400000 ms is 24 hours, added to now before converting
            // to seconds. Together with IS_PENDING this lets the system drop an entry that never
            // finishes writing.
            contentValues.put(MediaStore.Images.Media.DATE_EXPIRES, (time + 86400000) / 1000);
            // Keeps the new entry hidden from other apps until the bytes are written and
            // IS_PENDING is cleared below.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream out = null;
            BufferedOutputStream outputStream = null;
            try {
                ivQrCode.buildDrawingCache();
                Bitmap bitmap = ivQrCode.getDrawingCache();
                out = resolver.openOutputStream(uri);
                outputStream = new BufferedOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "doSaveQrCodeForQ: failure: ", e);
                // Emitting the error and returning skips the update below, so a failed write
                // leaves the entry pending and the observer shows the failure toast.
                emitter.onError(e);
                return;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reuses the values object and sends only the changed columns, publishing the image
            // and clearing its expiry so the system keeps it.
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES);
            resolver.update(uri, contentValues, null, null);
            emitter.onNext(uri);
        });

        Observer<Uri> observer = new Observer<Uri>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registering the disposable lets onDestroy stop a save that is still running.
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Uri uri) {
                Log.e(TAG, "picture uri  :" + uri);
                mHandler.sendEmptyMessage(WHAT_SAVE_SUCCESS);
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError: ", e);
                mHandler.sendEmptyMessage(WHAT_SAVE_FAILED);
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete");
            }
        };

        // Work runs on one shared background thread, and results are delivered on the main thread.
        imageUriObservable
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Runs on the calling thread, which is the permission consumer's thread. It always writes to
     * the same path, external storage/YouthHealth/YouthHealth_WeChatSports.png, so each save
     * replaces the previous one.
     */
    private void doSaveQrCode() {
        mHandler.sendEmptyMessage(WHAT_SAVE_DOWNLOADING);
        File mediaDir = Environment.getExternalStorageDirectory();
        BufferedOutputStream os = null;
        try {
            File photo = new File(mediaDir, FILENAME + File.separator + String.format(Locale.ENGLISH, "%s_%s.png", FILENAME, "WeChatSports"));
            // Creates the YouthHealth folder on first use, because FileOutputStream fails if the
            // parent directory is missing.
            if (!photo.getParentFile().exists()) {
                photo.getParentFile().mkdirs();
            }
            // Deletes any earlier copy before writing the new one.
            if (photo.exists()) photo.delete();
            ivQrCode.buildDrawingCache();
            Bitmap bitmap = ivQrCode.getDrawingCache();
            os = new BufferedOutputStream(new FileOutputStream(photo));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            // On KitKat and later, the file is scanned directly, and the scan callback also
            // broadcasts a scan intent for the resulting uri. Older versions broadcast
            // MEDIA_MOUNTED for the parent folder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(this, new String[]{photo.getAbsolutePath()}, null,
                        (path, uri) -> {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(uri);
                            this.sendBroadcast(mediaScanIntent);
                        });
            } else {
                String relationDir = photo.getParent();
                File file1 = new File(relationDir);
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file1.getAbsoluteFile())));
            }
            mHandler.sendEmptyMessage(WHAT_SAVE_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(WHAT_SAVE_FAILED);
        } finally {
            // Flushing here pushes any buffered compressed bytes to the file before closing it.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows only the progress bar, then validates the stored MAC address before starting the
     * download.
     */
    private void loadQrCode() {
        Log.d(TAG, "loadQrCode: start");
        pbLoading.setVisibility(View.VISIBLE);
        ivQrCode.setVisibility(View.GONE);
        tvSaveQrCode.setVisibility(View.GONE);
        ivQrcodeRefresh.setVisibility(View.GONE);
        String address = SharedPreUtil.readPre(mContext, "USER", "MAC");
        try {
            // Colons are stripped, so a stored value like AA:BB:CC:DD:EE:FF becomes a 12-character
            // string that passes the length check.
            String mac = address.replace(":", "");
            // Empty, blank or wrong-length values stop here with an unknown-device toast, leaving
            // only the refresh button visible.
            if (Strings.isEmptyOrWhitespace(mac) || mac.length() != 12) {
                Log.e(TAG, "loadQrCode: invalid mac address");
                mHandler.sendEmptyMessage(WHAT_INVALID_MAC);
                ivQrcodeRefresh.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                return;
            }
            doLoadQrCode(mac);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "loadQrCode: exception");
            ivQrcodeRefresh.setVisibility(View.VISIBLE);
            ivQrCode.setVisibility(View.GONE);
            tvSaveQrCode.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the QR image with full disk caching and an 8000 ms timeout, cross-fading it in. The
     * custom target decides which views are visible instead of Glide writing into the ImageView
     * itself.
     */
    private void doLoadQrCode(String mac) {
        //load qrcode
        RequestOptions option = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        option.timeout(8000);
        DrawableTransitionOptions drawableTransitionOptions = new DrawableTransitionOptions().crossFade();
        Glide.with(mContext)
                .load(Uri.parse(BaseUrlSetting.url(FETCH_QR_CODE_BY_MAC + mac)))
                .apply(option)
                .transition(drawableTransitionOptions)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Log.d(TAG, "loadQrCode: success");
                        ivQrCode.setImageDrawable(resource);
                        ivQrCode.setVisibility(View.VISIBLE);
                        tvSaveQrCode.setVisibility(View.VISIBLE);
                        ivQrcodeRefresh.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Log.d(TAG, "loadQrCode: failed");
                        ivQrcodeRefresh.setVisibility(View.VISIBLE);
                        ivQrCode.setVisibility(View.GONE);
                        tvSaveQrCode.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes any pending permission request or MediaStore save, so their callbacks do not
        // run after the activity is gone.
        mCompositeDisposable.clear();
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }
}
