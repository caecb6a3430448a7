/*
 * Gates startup work on the user's acceptance of the privacy agreement. tryPrivacyProtocol checks
 * a stored preference flag. If consent was already given, it runs initSDKs and reports true at
 * once. Otherwise it shows a non-cancelable dialog whose agree and disagree buttons dismiss it and
 * route to privacyProtocolAgreed. Agreeing stores the flag, runs the same initSDKs, posts a
 * ShowMap event and then passes the answer to the caller's callback.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.amap.api.services.core.ServiceSettings;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.valbelia.utils.ButtonUtils;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.activity.UserPrivacyProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UserUseProtocolActivity;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 隐私协议弹窗
 */
public class PrivacyProtocolDialog extends Dialog {
    private static final String TAG = PrivacyProtocolDialog.class.getSimpleName();
    private static final String KEY_IS_SHOW_PWD_TIP = "KISPT";
    private static final String KEY_AMAP_SHOULD_UPDATE_PRIVACY = "KEY_AMAP_SHOULD_UPDATE_PRIVACY";

    /**
     * Consent is stored inverted: the key holds true, which is also the default when it is absent,
     * until agreement writes false, so a fresh install reads as not agreed.
     */
    public static boolean isPrivacyProtocolAgreed(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_IS_SHOW_PWD_TIP, true);
    }


    /** 高德地图是否需要更新隐私状态，默认需要 */
    public static boolean isShouldAmapUpdatePrivacy(Context context) {
        // Returns true whenever the key has never been written to the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_AMAP_SHOULD_UPDATE_PRIVACY, true);
    }

    /**
     * 已同意隐私协议时直接初始化并回调 true，否则弹出协议弹窗
     */
    public static void tryPrivacyProtocol(Context context, Consumer<Boolean> agreeCallback) {
        if (isPrivacyProtocolAgreed(context)) {
            initSDKs(context);

            if (agreeCallback != null) {
                agreeCallback.accept(true);
            }

        } else {
            // The callback is not invoked here; it runs later from a button handler, once the user
            // answers.
            new PrivacyProtocolDialog(context, agreeCallback).show();
        }
    }




    /**
     * An answer callback for tryPrivacyProtocol that takes the answer as a plain boolean.
     */
    public interface PrivacyProtocolDialogEventCallback extends Consumer<Boolean> {
        void onResult(boolean isAgree);

        @Override
        default void accept(Boolean isAgree) {
            // A null answer counts as disagreement, so onResult gets false instead of failing on
            // unboxing.
            onResult(isAgree != null && isAgree);
        }
    }

    private final Consumer<Boolean> agreeCallback;
    public PrivacyProtocolDialog(Context context, Consumer<Boolean> agreeCallback) {
        super(context, R.style.DialogStyle);

        setContentView(R.layout.dialog_user_agreement);
        this.agreeCallback = agreeCallback;
        TextView tvUseAgreement = findViewById(R.id.user_use_protocol_text);
        TextView tvPrivacy = findViewById(R.id.user_privacy_protocol_text);
        TextView tvDisagree = findViewById(R.id.dialog_disagree_text);
        TextView tvAgree = findViewById(R.id.dialog_agree_text);

        TextView tvPrivacyContent = findViewById(R.id.tv_privacy_content);
        tvPrivacyContent.setMovementMethod(ScrollingMovementMethod.getInstance());//设置可以滚动
        // A language mode of 0 shows the usage-agreement link; any other mode hides it and leaves
        // only the privacy link.
        boolean isCH = L2Send.getLanguageMode() == 0;
        if (isCH){
            tvUseAgreement.setVisibility(View.VISIBLE);
        }else {
            tvUseAgreement.setVisibility(View.GONE);
        }
        tvUseAgreement.setOnClickListener( v -> {
            // Taps that ButtonUtils reports as a fast double click are ignored, so the activity is
            // not launched twice.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            Intent i = new Intent(getContext(), UserUseProtocolActivity.class);
            getContext().startActivity(i);
        });
        tvPrivacy.setOnClickListener(v -> {
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            Intent i = new Intent(getContext(), UserPrivacyProtocolActivity.class);
            getContext().startActivity(i);
        });

        // Disagreeing stores nothing, so the next tryPrivacyProtocol call shows the dialog again.
        tvDisagree.setOnClickListener(v -> {
            dismiss();
            privacyProtocolAgreed(false);
        });
        tvAgree.setOnClickListener(v -> {
            dismiss();
            privacyProtocolAgreed(true);
        });

        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER);
        // With the back key and outside taps both disabled, the dialog closes only through the
        // agree or disagree buttons, so the callback runs only after an explicit answer.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }


    private void privacyProtocolAgreed(boolean isAgreed) {
        if(isAgreed) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so isPrivacyProtocolAgreed returns true straight after this.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean(KEY_IS_SHOW_PWD_TIP, false)
                    .apply();

            // SDK setup is attempted before the map event and the callback, so both happen after
            // initialization has run.
            initSDKs(getContext());

            //发起显示地图
            showMap();
        }

        if (agreeCallback != null) {
            agreeCallback.accept(isAgreed);
        }
    }

    /**
     * Synchronized on the class, so the startup path and the agree button cannot run app
     * initialization at the same time. Any Throwable from initApp is logged rather than thrown,
     * and the map privacy update below is then skipped.
     */
    private static synchronized void initSDKs(Context context) {
        try{
            BTNotificationApplication.getInstance().initApp();
            privacyProtocolAgreed(context, true);
        } catch (Throwable e) {
            Log.e(TAG, "initSDKs error: " + e, e);
        }
    }

    private static void privacyProtocolAgreed(Context context, boolean isAgreed) {
        try {
            // Reports to the map service settings that the privacy notice was shown, then records
            // the agreement. Failures are logged at debug level and swallowed.
            ServiceSettings.updatePrivacyShow(context, isAgreed, true);
            ServiceSettings.updatePrivacyAgree(context, isAgreed);
        } catch (Throwable e) {
            Log.d(TAG, "ServiceSettings updatePrivacyShow or updatePrivacyAgree or submitPolicyGrantResult  error: ", e);
        }
    }

    /**
     * 显示地图
     */
    private void showMap() {
        // Components subscribed to MessageEvent.ShowMap on the default EventBus react to this; the
        // dialog does not wait for them.
        EventBus.getDefault().post(new MessageEvent.ShowMap());
    }
}
