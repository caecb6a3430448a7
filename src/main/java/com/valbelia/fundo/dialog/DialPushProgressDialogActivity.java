/*
 * Runs the dial-install progress screen as an activity, with the same layout as the progress
 * dialog. It follows the push through EventBus events: a sticky start event resets it and picks
 * the ring maximum, progress events move the ring, and the end event fills the ring when not
 * cancelled and then finishes. Cancelling asks for confirmation first, and the only result is an
 * OnCancelPush event; the screen itself closes only when OnPushEnd arrives. The back key is
 * blocked.
 */
package com.valbelia.fundo.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;
import com.valbelia.utils.ButtonUtils;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialPushProgressDialogActivity extends BaseActivity {
    private static final String TAG = DialPushProgressDialogActivity.class.getSimpleName();
    private CircularProgressBar pbInstall;
    private TextView tvProgress;
    private TextView tvProgressHint;
    private Button btnCancel;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_dialog_dial_push_progress);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);
        // Keeps the screen awake while the install screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        initEvent();
        // Registration must come after initView. The start subscriber is sticky, so a start event
        // posted before launch can be delivered during this call, and it writes to the views.
        registerEventBus();
    }

    private void initView() {
        pbInstall = findViewById(R.id.pb_install);
        tvProgress = findViewById(R.id.tv_progress);
        tvProgressHint = findViewById(R.id.tv_progress_hint);
        btnCancel = findViewById(R.id.btn_cancel);

        // Starts at 0 with the installing hint, so the screen looks right even if no start event
        // is ever delivered.
        setPushProgress(0);
        setPushProgressHint(getString(R.string.installing_hint));
    }

    private void initEvent() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastDoubleClick()) return;
                // Does not stop anything directly; it only opens a confirmation dialog.
                showCancelDialog();
            }
        });
    }

    public void setPushProgress(int progress) {
        pbInstall.setProgress(progress);
        // With a maximum of 200, the label halves the value, so 200 reads "100". Other maximums
        // show the raw number.
        if (pbInstall.getProgressMax() == 200) {
            tvProgress.setText(String.format("%d", progress / 2));
        } else {
            tvProgress.setText(String.format("%d", progress));
        }
    }

    public void setPushProgressHint(String hint) {
        tvProgressHint.setText(hint);
    }

    public void setPushProgressMax(int progressMax) {
        pbInstall.setProgressMax(progressMax);
    }

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }


    private void showCancelDialog() {
        MyDialogUI2 ui2Dialog = new MyDialogUI2(DialPushProgressDialogActivity.this);
        ui2Dialog.show();
        ui2Dialog.setMessage(getString(R.string.confirm_cancel_install));
        ui2Dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View v) {
            }

            @Override
            public void rightClick(View v) {
                // Only posts the cancel request. The screen stays open until an OnPushEnd arrives.
                EventBus.getDefault().post(new MessageEvent.DialPushEvent.OnCancelPush());
            }
        });
    }

    /**
     * Sticky, so the latest start event is received even when it was posted before this activity
     * subscribed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPushStartEvent(MessageEvent.DialPushEvent.OnPushStart onPushStart) {
        if (onPushStart != null) {
            setPushProgress(0);
            setPushProgressHint(getString(R.string.installing_hint));
            // The ring gets a maximum of 200 only when a background was selected and the dial file
            // is not being replaced in place; every other case uses 100.
            if (onPushStart.replacePreviewAndBackgroundInDialFile) {
                setPushProgressMax(100);
            } else if (onPushStart.isSelectedBackground) {
                setPushProgressMax(200);
            } else {
                setPushProgressMax(100);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushProgressEvent(MessageEvent.DialPushEvent.OnPushProgress onPushProgress) {
        if (onPushProgress != null) {
            setPushProgress(onPushProgress.progress);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushEndEvent(MessageEvent.DialPushEvent.OnPushEnd onPushEnd) {
        // On success the ring and label jump to the maximum and the hint shows completion before
        // closing. A cancelled push closes without that update.
        if (!onPushEnd.isCancelled) {
            setPushProgress((int) pbInstall.getProgressMax());
            setPushProgressHint(getString(R.string.install_complete));
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Consumes the first back key-down, so back cannot leave the screen mid-install. Repeats
        // and other key actions go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
