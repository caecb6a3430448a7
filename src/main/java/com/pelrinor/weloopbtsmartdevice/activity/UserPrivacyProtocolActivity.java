/*
 * Shows the privacy-protocol screen and lets a user who has agreed to the privacy terms withdraw
 * that consent. onCreate binds the back button and the revoke link to one shared click listener,
 * and hides the link when PrivacyUtil reports that consent was not given. Tapping the link opens a
 * confirmation dialog that is built on first use. Confirming it unlinks a bound device, clears the
 * stored consent and the map SDK's privacy flags, then starts HomeActivity with an exit flag.
 * onDestroy closes any open dialogs so they do not outlive the activity.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.ServiceSettings;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.pelrinor.weloopbtsmartdevice.util.PrivacyUtil;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

public class UserPrivacyProtocolActivity extends BaseActivity {
	private static final String TAG = UserUseProtocolActivity.class.getSimpleName();

	private ImageView back;
	private TextView tvRevokeAgreePrivacy;
	private MyDialogUI2 mRevokeAgreePrivacyDialog;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_privacy_protocol);
		back=(ImageView) this.findViewById(R.id.back);
		tvRevokeAgreePrivacy = (TextView) this.findViewById(R.id.tv_revoke_agree_privacy);
		back.setOnClickListener(mOnClickListener);
		tvRevokeAgreePrivacy.setOnClickListener(mOnClickListener);

		// Visibility is set only here at creation, from PrivacyUtil's stored consent state.
		if (PrivacyUtil.isNotAgreePrivacy(this)) {
			tvRevokeAgreePrivacy.setVisibility(View.GONE);
		} else {
			tvRevokeAgreePrivacy.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideRevokeAgreePrivacyDialog();
		dismissLoadingDialog();
	}

	private View.OnClickListener mOnClickListener = v -> {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.tv_revoke_agree_privacy) {
			showConfirmCancelAgreePrivacyDialog();
		}
	};

	private void showConfirmCancelAgreePrivacyDialog() {
		// The dialog and its listener are built only on first use, and later calls reuse the same
		// instance, so the right-button action is wired once.
		if (mRevokeAgreePrivacyDialog == null) {
			mRevokeAgreePrivacyDialog = new MyDialogUI2(this);
			mRevokeAgreePrivacyDialog.setShowBottom(true);
			mRevokeAgreePrivacyDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
				@Override
				public void rightClick(View view) {
					// The device is unlinked only when one is bound, and this happens before
					// doRevoke clears the consent.
					if (SharedPreUtil.alreadyBoundDevice(mContext)) {
						MainService.unlinkDevice();
					}
					doRevoke();
				}

				@Override
				public void leftClick(View view) {
				}
			});
		}

		// Titles, message, button text and sizes are applied after show() on every call, so each
		// display restores the same styling.
		mRevokeAgreePrivacyDialog.show();
		mRevokeAgreePrivacyDialog.setTitle(R.string.revoke_agree_privacy);
		mRevokeAgreePrivacyDialog.getTvTitle().setTypeface(Typeface.DEFAULT);
		mRevokeAgreePrivacyDialog.getTvTitle().setTextSize(14);
		mRevokeAgreePrivacyDialog.setMessage(R.string.revoke_agree_privacy_message);
		mRevokeAgreePrivacyDialog.getTvMessage().setTypeface(Typeface.DEFAULT);
		mRevokeAgreePrivacyDialog.getTvMessage().setTextSize(16);
		mRevokeAgreePrivacyDialog.getTvMessage().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mRevokeAgreePrivacyDialog.getTvRight().setText(R.string.revoke);
		mRevokeAgreePrivacyDialog.getTvRight().setTextSize(14);
		mRevokeAgreePrivacyDialog.getTvLeft().setTextSize(14);
	}

	private void doRevoke() {
		PrivacyUtil.revokeAgreePrivacy(mContext);
		// The SDK calls are wrapped so that any Throwable, including a linkage error, is only
		// logged and the navigation to HomeActivity still runs.
		try {
			// 更新隐私协议状态
			ServiceSettings.updatePrivacyShow(mContext, false, true);
			ServiceSettings.updatePrivacyAgree(mContext, false);
		} catch (Throwable t) {
			Log.w(TAG, "doRevoke error: " + t, t);
		}
		Intent i = new Intent(mContext, HomeActivity.class);
		// The boolean extra KEY_EXIT is passed as true, and this activity is not finished here.
		i.putExtra("KEY_EXIT", true);
		startActivity(i);
	}


	private void hideRevokeAgreePrivacyDialog() {
		if (mRevokeAgreePrivacyDialog == null) {
			return;
		}
		// The reference is cleared only when the dialog was showing, so a hidden dialog stays
		// cached.
		if (mRevokeAgreePrivacyDialog.isShowing()) {
			mRevokeAgreePrivacyDialog.cancel();
			mRevokeAgreePrivacyDialog = null;
		}
	}

	/**
	 * One LoadingDialog is reused and later calls only replace its text. It can be cancelled with
	 * back, but not by touching outside it.
	 */
	public void showLoadingDialog(String msg) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, msg);
		} else {
			mLoadingDialog.setText(msg);
		}
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.show();
	}

	public void showLoadingDialog() {
		showLoadingDialog(getString(R.string.xsearch_loading));
	}

	public void dismissLoadingDialog() {
		if (mLoadingDialog == null) {
			return;
		}
		// Dropping the reference makes the next showLoadingDialog build a fresh dialog.
		mLoadingDialog.cancel();
		mLoadingDialog = null;
	}

	@Override
	protected boolean useEventBus() {
		return true;
	}
}
