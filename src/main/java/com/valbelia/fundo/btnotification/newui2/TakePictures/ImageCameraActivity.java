/*
 * Shows a camera preview that takes photos from on-screen buttons or from EventBus commands sent
 * by a connected watch, and tells the watch to leave camera mode when the screen is destroyed. The
 * layout and views are built only after the runtime permissions are granted, so on denial every
 * view field stays null and each later use checks for that. Lifecycle callbacks are forwarded to
 * the preview view. takePicture captures and then plays a shutter sound after a short delay.
 * onDestroy picks one of three exit commands from the stored watch type and protocol version,
 * unless a sticky CLOSE event is present.
 */
package com.valbelia.fundo.btnotification.newui2.TakePictures;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.Request;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.utils.ImageCameraUtils;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.VersionUtils;
import com.valbelia.bluetooth.HandlerMain;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Utils;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ButtonUtils;
import com.jalrarel.app.remotecamera.AspectCameraView;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageCameraActivity extends BaseActivity {

    /**
     * Log tag used by the exit-command callbacks in onDestroy.
     */
    private static final String TAG = ImageCameraActivity.class.getSimpleName();

    private AspectCameraView customCameraView;
    private ImageButton btnToggle;
    private ImageView ivTakePicture;

    /**
     * Handler bound to this activity, used only to delay the shutter sound after a capture.
     */
    private HandlerMain<ImageCameraActivity> mHandler = new HandlerMain<>(this);

    private RxPermissions rxPermissions;

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is added, so this call
        // comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        rxPermissions = new RxPermissions(this);
        // The permission result arrives asynchronously. Only a grant sets up the layout, views,
        // click handling and EventBus subscription. On denial the activity stays open without
        // content, and customCameraView remains null.
        rxPermissions.request(ImageCameraUtils.requiredPermissions()).subscribe(aBoolean -> {
            if (aBoolean) {
                setContentView(R.layout.activity_cameras);
                customCameraView = findViewById(R.id.cc_camera);
                btnToggle = findViewById(R.id.toggle);
                ivTakePicture = findViewById(R.id.iv_take_picture);
                btnToggle.setOnClickListener(onClickListener);
                ivTakePicture.setOnClickListener(onClickListener);
                // Registered only after the views exist, so TAKE and CLOSE events are delivered
                // only when permissions were granted.
                EventBus.getDefault().register(this);
            } else {
                toast(R.string.permission_deny);
            }

        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Nothing is done when ButtonUtils.isFastDoubleClick reports true, which keeps a quick
            // double tap from taking two pictures or switching twice.
            if (!ButtonUtils.isFastDoubleClick()) {
                switch (v.getId()) {
                    case R.id.iv_take_picture:
                        takePicture();
                        break;
                    case R.id.toggle:
                        customCameraView.switchCamera();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Null when permissions were denied or before the grant callback has run.
        if (customCameraView != null) {
            customCameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (customCameraView != null) {
            customCameraView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because registration happens only when permissions are granted.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (customCameraView != null) {
            customCameraView.onDestroy();
        }
        // Releases the shutter-sound player that takePicture creates on first use.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // 已经发出指令退出拍照直接返回
        MessageEvent.ImageCamera ev = EventBus.getDefault().getStickyEvent(MessageEvent.ImageCamera.class);
        if (ev != null) {
            if (ev.state == MessageEvent.ImageCamera.State.CLOSE) {
                return;
            }
        }
        String method;
        // The stored watch type picks the exit path: type 3 goes through BluetoothMtkChat, and
        // every other value goes through a FunDo request.
        int watchType = SharedPreUtil.getWatchType(ImageCameraActivity.this);
        if (watchType == 3) {
            // 离开页面时让手表退出拍照
            BluetoothMtkChat.getInstance().sendCloseCramer();
        } else {
            Request<Boolean> request;
            // Type 1 with a stored protocol version that compares at or above V1.1.36 gets
            // exitImageCameraNew. Lower versions and all other types get exitImageCamera. method
            // keeps the chosen name for the log lines below.
            if (watchType == 1 && VersionUtils.versionCompare(SharedPreUtil.getDeviceProtocolVersion(ImageCameraActivity.this), "V1.1.36") >= 0) {
                method = "exitImageCameraNew";
                request = FunDo.with(ImageCameraActivity.this).exitImageCameraNew();
            } else {
                method = "exitImageCamera";
                request = FunDo.with(ImageCameraActivity.this).exitImageCamera();
            }
            // The outcome is only logged, because the activity is already being torn down and
            // nothing else reacts to success, unsupported or failure.
            request.enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                @Override
                public void onDone(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> pkts, Boolean value) {
                    Log.i(TAG, "onDestroy " + method + ": onDone: " + value);
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd cmd, List<Pkt> pkts) {
                    Log.w(TAG, "onDestroy " + method + ": onUnsupported");
                }

                @Override
                public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd cmd, Throwable tr) {
                    Log.w(TAG, "onDestroy " + method + ": onFailure: " + Utils.getThrowableMessage(tr));
                }
            });

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageCamera(MessageEvent.ImageCamera e) {
        switch (e.state) {
            case TAKE:
                // A TAKE that arrives while the activity is not resumed is dropped, since onPause
                // has already paused the preview.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {  // 页面处于前台
                    takePicture();
                }
                break;
            case CLOSE:
                // If this CLOSE was also posted as sticky, onDestroy sees it after finish and
                // skips sending the exit command.
                finish();
                break;
        }
    }

    //拍照
    private void takePicture() {
        // Null when permission was denied, so both button-triggered and watch-triggered captures
        // are ignored.
        if (customCameraView == null) {
            return;
        }
        try {
            customCameraView.takePicture();
            // The shutter sound starts 200 ms after the capture call. The player is created once
            // and reused for later shots, and a playback failure is only printed and does not
            // affect the capture.
            mHandler.postDelayed(() -> {
                try {
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(this, R.raw.paizhaook);
                    }
                    mediaPlayer.start();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }, 200);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Created on first use by takePicture and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
}
