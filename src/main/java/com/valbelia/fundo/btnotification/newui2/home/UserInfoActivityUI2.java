/*
 * Shows and edits the user's profile: name, avatar, gender, height, weight, birth date and step
 * goal, all read from and written to shared preferences. onCreate shows a loading view and
 * inflates the content ViewStub 50 ms later; onInflate then builds the views and popups, sets
 * isInit and registers with EventBus, and before that point resumeRefresh does nothing. Popups and
 * name dialogs are given mHandler, whose handleMessage refreshes the changed label and then calls
 * synUserInfo to push the profile to a connected watch and post an update event. Avatar images
 * arrive either through TakePhoto (capture or gallery with crop) or through this class's own crop
 * intent in onActivityResult; both record the file name as USER/FACE and send an info-changed
 * broadcast. A full-window cover view dims the screen while a popup is open, and each popup's
 * dismiss listener hides it again.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.utils.Log;
import com.google.android.gms.common.util.Strings;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualUtils;
import com.valbelia.fundo.dialog.EditNameDialog;
import com.valbelia.fundo.view.SelectDatePopupWindow;
import com.valbelia.fundo.view.SelectGenderPopupWindow;
import com.valbelia.fundo.view.SelectHeightPopupWindow;
import com.valbelia.fundo.view.SelectStepGoalPopupWindow;
import com.valbelia.fundo.view.SelectWeightPopupWindow;
import com.valbelia.utils.ButtonUtils;
import com.jalrarel.app.applist.FileUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.map.utils.CircleImageView;
import com.pelrinor.takephoto.app.TakePhoto;
import com.pelrinor.takephoto.app.TakePhotoImpl;
import com.pelrinor.takephoto.model.CropOptions;
import com.pelrinor.takephoto.model.InvokeParam;
import com.pelrinor.takephoto.model.TContextWrap;
import com.pelrinor.takephoto.model.TResult;
import com.pelrinor.takephoto.permission.InvokeListener;
import com.pelrinor.takephoto.permission.PermissionManager;
import com.pelrinor.takephoto.permission.TakePhotoInvocationHandler;
import com.pelrinor.weloopbtsmartdevice.login.Gdata;
import com.pelrinor.weloopbtsmartdevice.login.Logg;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.ImageCacheUtil;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人中心主页
 */

public class UserInfoActivityUI2 extends BaseActivity
        implements ViewStub.OnInflateListener, View.OnClickListener, InvokeListener, TakePhoto.TakeResultListener {
    private static final String TAG = UserInfoActivityUI2.class.getSimpleName();

    /**
     * Request codes for this class's own flows in onActivityResult: 0 for a camera capture, 1 for
     * a gallery pick and 2 for the crop intent started by startPhotoZoom. Every result is also
     * handed to TakePhoto before these codes are checked.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int TAKE_PICTURE = 0;
    private static final int CUT_PHOTO_REQUEST_CODE = 2;
    /**
     * Message code that mHandler treats as a name change. It lies above 1000 to 1004, which the
     * same handler maps to gender, birth, height, weight and step goal.
     */
    public static final int ON_USERNAME_CHANGED=1005;

    /**
     * Multiplied by 1.6 and cast to int to give the frame width passed to createFramedPhoto when a
     * crop result arrives.
     */
    private float dp;
    TextView tvLeft, tvTitle, tvRight;
    ImageView ivLeft, ivRight;
    LinearLayout llLeft, llRight;
    CircleImageView civAvatar;
    TextView tvGender, tvHeight, tvWeight, tvBirth, tvStepGoal;
    private SelectHeightPopupWindow mSelectHeightPopupWindow = null;
    private SelectGenderPopupWindow mSelectGenderPopupWindow = null;
    private SelectWeightPopupWindow mSelectWeightPopupWindow = null;
    private SelectStepGoalPopupWindow mSelectStepGoalPopupWindow = null;
    private SelectDatePopupWindow mSelectDatePopupWindow = null;
    /**
     * Root of the inflated content and the anchor for every popup's showAtLocation; it is null
     * until onInflate has run.
     */
    private View rootView;
    /**
     * Dimming layer added over the whole window in onCreate; visible only while a popup is open.
     */
    View coverView;
    TextView tvUsername, tvLoading;
    /**
     * Formats the default birth date, so a BIRTH value written by refreshBirth has the form
     * 2000-01-01.
     */
    private SimpleDateFormat sdfBirth = Utils.setSimpleDateFormat("yyyy-MM-dd");



    /**
     * 头像名称
     */
    private String picName;
    ViewStub vsContent;
    ImageView ivBg;
    private Context mContext;

    private InvokeParam invokeParam;
    private RxPermissions mRxPermissions;

    private TakePhoto takePhoto;
    private Uri photoUri = null;
    private Bitmap uploadBitmap = null;
    /**
     * Set once in onInflate. resumeRefresh checks it because the labels and popups are still null
     * before inflation.
     */
    private boolean isInit = false;

    /**
     * * 设置背景透明度
     *
     * @param bgAlpha 透明度
     * @param isFlag  true 背景变暗，false 背景变亮
     */
    public void setBackgroundAlpha(float bgAlpha, boolean isFlag) {
        // Only isFlag decides the outcome: the cover view's visibility alone gives the dark or
        // bright effect.
        if (isFlag) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

    public static UserInfoActivityUI2 newInstance() {
        UserInfoActivityUI2 instance = new UserInfoActivityUI2();
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ui_mine);
        ivBg = (ImageView) findViewById(R.id.iv_bg);
        tvLoading = (TextView) findViewById(R.id.tv_loading);
        vsContent = (ViewStub) findViewById(R.id.vs_content);
        // The cover is added to the window rather than to the layout, so it lies over all content;
        // it starts hidden.
        coverView = new View(this);
        coverView.setBackgroundColor(getResources().getColor(R.color.cover_color));
        getWindow().addContentView(coverView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setVisibility(View.GONE);
        mContext = this;

        // Inflation is posted 50 ms later so the layout with its loading text is shown first. The
        // parent check skips the run when the stub is gone, since a ViewStub leaves its parent
        // once inflated and inflate() would throw without one.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vsContent == null || vsContent.getParent() == null) {
                    return;
                }
                vsContent.setOnInflateListener(UserInfoActivityUI2.this);
                vsContent.inflate();
            }
        }, 50);
    }

    @Override
    protected void registerEventBus() {
        // EventBus throws when one subscriber registers twice, so this check makes repeat calls
        // harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Binds the inflated content. Each profile row and its value text share this activity as click
     * listener, so onClick sends both to the same popup. All five popups are built here with
     * mHandler, which is why they must exist before any refresh or EventBus handler calls
     * resetView on them.
     */
    private void initView(View rootView) {

        rootView.findViewById(R.id.back).setOnClickListener(v -> finish());
        this.rootView = rootView;
        tvRight = (TextView) rootView.findViewById(R.id.tv_right);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        ivRight = (ImageView) rootView.findViewById(R.id.iv_right);
        civAvatar = (CircleImageView) rootView.findViewById(R.id.civ_avatar);
        civAvatar.setOnClickListener(this);

        rootView.findViewById(R.id.cl_gender).setOnClickListener(this);
        tvGender = (TextView) rootView.findViewById(R.id.tv_gender);
        tvGender.setOnClickListener(this);

        rootView.findViewById(R.id.cl_height).setOnClickListener(this);
        tvHeight = (TextView) rootView.findViewById(R.id.tv_height);
        tvHeight.setOnClickListener(this);

        rootView.findViewById(R.id.cl_weight).setOnClickListener(this);
        tvWeight = (TextView) rootView.findViewById(R.id.tv_weight);
        tvWeight.setOnClickListener(this);

        rootView.findViewById(R.id.cl_birth).setOnClickListener(this);
        tvBirth = (TextView) rootView.findViewById(R.id.tv_birth);
        tvBirth.setOnClickListener(this);

        rootView.findViewById(R.id.cl_step_goal).setOnClickListener(this);
        tvStepGoal = (TextView) rootView.findViewById(R.id.tv_step_goal);
        tvStepGoal.setOnClickListener(this);

        mSelectDatePopupWindow = new SelectDatePopupWindow(mContext, mHandler);
        mSelectHeightPopupWindow = new SelectHeightPopupWindow(mContext, mHandler);
        mSelectGenderPopupWindow = new SelectGenderPopupWindow(mContext, mHandler);
        mSelectWeightPopupWindow = new SelectWeightPopupWindow(mContext, mHandler);
        mSelectStepGoalPopupWindow = new SelectStepGoalPopupWindow(mContext, mHandler);

        // Every dismiss listener hides the cover and resets its popup, so closing a picker by any
        // route restores the screen.
        mSelectDatePopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectDatePopupWindow.resetView();
        });
        mSelectHeightPopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectHeightPopupWindow.resetView();
        });
        mSelectGenderPopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectGenderPopupWindow.resetView();
        });

        mSelectWeightPopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectWeightPopupWindow.resetView();
        });
        mSelectStepGoalPopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectStepGoalPopupWindow.resetView();
        });
        // Runs here so a missing birth date is defaulted and saved as soon as the views exist.
        refreshBirth();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every label each time the screen returns, so values changed elsewhere, such as
        // the unit setting, show up; before inflation the call does nothing.
        resumeRefresh(true, false);
    }

    /**
     * Reloads every label from preferences, then pushes the profile to the watch through
     * synUserInfo. Only isInit decides whether any of it runs; the two flags do not change the
     * steps.
     */
    private void resumeRefresh(boolean refresh, boolean isLogout) {
        if(isInit) {
            // Any METRIC value other than NO, a missing one included, selects metric units.
            isMetric = !"NO".equals(SharedPreUtil.readPre(mContext, "USER", "METRIC"));
            refreshGender();
            refreshHeight();
            refreshWeight();
            refreshBirth();
            refreshStepGoal();
            setHeadPhoto();
            synUserInfo();
        }
    }

    private void initEvent() {
        mRxPermissions = new RxPermissions(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that ButtonUtils.isFastDoubleClick reports are ignored, so a quick double tap
        // cannot open a popup or dialog twice.
        if (ButtonUtils.isFastDoubleClick()) {
            return;
        }
        // The row container, value text, title and icon of one field all lead to the same popup.
        // The cover is shown first and hidden by that popup's dismiss listener; the birth picker
        // also gets resetSetting before each show.
        switch (v.getId()) {
            case R.id.civ_avatar:
                editUserAvatar();
                break;

            case R.id.cl_gender:
            case R.id.tv_gender:
            case R.id.tv_title_gender:
                setBackgroundAlpha(0.7f, true);
                mSelectGenderPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.cl_height:
            case R.id.tv_height:
            case R.id.tv_title_height:
                setBackgroundAlpha(0.7f, true);
                mSelectHeightPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.cl_weight:
            case R.id.tv_weight:
            case R.id.iv_weight:
                setBackgroundAlpha(0.7f, true);
                mSelectWeightPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.cl_birth:
            case R.id.tv_birth:
            case R.id.tv_title_birth:
                setBackgroundAlpha(0.7f, true);
                mSelectDatePopupWindow.resetSetting();
                mSelectDatePopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.tv_step_goal:
            case R.id.cl_step_goal:
            case R.id.tv_title_step_goal:
            case R.id.iv_step_goal:
                setBackgroundAlpha(0.7f, true);
                mSelectStepGoalPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;


            case R.id.ar_gender:
                setBackgroundAlpha(0.7f, true);
                mSelectGenderPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.iv_height:
                setBackgroundAlpha(0.7f, true);
                mSelectHeightPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.ar_height:
                setBackgroundAlpha(0.7f, true);
                mSelectHeightPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.tv_title_weight:
            case R.id.ar_weight:
                setBackgroundAlpha(0.7f, true);
                mSelectWeightPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.iv_birth:
                setBackgroundAlpha(0.7f, true);
                mSelectDatePopupWindow.resetSetting();
                mSelectDatePopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.ar_birth:
                setBackgroundAlpha(0.7f, true);
                mSelectDatePopupWindow.resetSetting();
                mSelectDatePopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.ar_step_goal:
                setBackgroundAlpha(0.7f, true);
                mSelectStepGoalPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

        }
    }

    //刷新用户名
    private void refreshUsername() {
        // The empty default means a missing NAME shows the not-set text, the same as a name made
        // only of whitespace.
        String name2 = SharedPreUtil.readPre(mContext, "USER", "NAME", "");
        if (Strings.isEmptyOrWhitespace(name2)) {
            tvUsername.setText(getString(R.string.not_set_info));
        } else {
            tvUsername.setText(name2);
        }
    }

    /**
     * Cached unit choice, set in resumeRefresh and in the MeasurementUnit handler; refreshHeight
     * and refreshWeight choose cm and kg or ft and lb from it.
     */
    private boolean isMetric;

    public void refreshGender() {
        // SEX 0 shows man and any other number shows woman. A missing or non-numeric value makes
        // parseInt throw, so the catch writes 0 back and shows man; a stored x, for example,
        // becomes 0.
        String genderStr = SharedPreUtil.readPre(mContext, "USER", "SEX");
        try {
            int gender = Integer.parseInt(genderStr);
            if (gender == 0) {
                tvGender.setText(R.string.my_man);
            } else {
                tvGender.setText(R.string.my_woman);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreUtil.savePre(mContext, "USER", "SEX", "0");
            tvGender.setText(R.string.my_man);
        }
    }

    //身高
    public void refreshHeight() {
        // SelectHeightPopupWindow's static check runs before the read, so the read sees whatever
        // value that check leaves.
        SelectHeightPopupWindow.checkAndSetDefaultHeight();
        if (isMetric) {
            String heightStr = SharedPreUtil.readPre(mContext, "USER", "HEIGHT");
            // The metric label is the stored string with cm appended, shown as stored.
            tvHeight.setText(heightStr + " cm");
        } else {
            try {
                // Imperial height is a float in feet defaulting to 5.2, printed with one decimal
                // in an English locale so the mark is always a dot: 6.0f gives 6.0 ft. If the read
                // throws, the default text is shown instead.
                float heightImperial = SharedPreUtil.getParam(mContext, "USER", "HEIGHT_IMPERIAL", 5.2f);
                tvHeight.setText(String.format(Locale.ENGLISH, "%.1f ft", heightImperial));
            } catch (Exception e) {
                tvHeight.setText("5.2 ft");
            }
        }
    }

    //体重
    public void refreshWeight() {
        // The weight popup's static check runs before the read, as with height.
        SelectWeightPopupWindow.checkAndSetDefaultWeight();
        if (isMetric) {
            String weightStr = SharedPreUtil.readPre(mContext, "USER", "WEIGHT");
            tvWeight.setText(weightStr + " kg");
        } else {
            try {
                // Imperial weight is a float in pounds defaulting to 132.3, formatted to one
                // decimal with a dot, e.g. 150.0f gives 150.0 lb; a failed read shows the default
                // text.
                float weightImperial = SharedPreUtil.getParam(mContext, "USER", "WEIGHT_IMPERIAL", 132.3f);
                tvWeight.setText(String.format(Locale.ENGLISH, "%.1f lb", weightImperial));
            } catch (Exception e) {
                tvWeight.setText("132.3 lb");
            }
        }
    }


    //生日
    public void refreshBirth() {
        // An empty or whitespace BIRTH is replaced by 1 January 2000, formatted by sdfBirth and
        // saved, so later reads and the watch sync find a value.
        String birth = SharedPreUtil.readPre(mContext, "USER", "BIRTH");
        if (Strings.isEmptyOrWhitespace(birth)) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2000);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            birth = sdfBirth.format(cal.getTime());
            SharedPreUtil.savePre(mContext, "USER", "BIRTH", birth);
            tvBirth.setText(birth);
        } else {
            tvBirth.setText(birth);
        }
    }

    //步数目标
    public void refreshStepGoal() {
        // The step goal lives in its own preferences file, separate from the USER values.
        SharedPreferences fSharedPreferences = getSharedPreferences(
                "goalstepfiles", Context.MODE_PRIVATE);
        try {
            // Defaults to 5000 when the key is absent. If the key holds another type, getInt
            // throws ClassCastException, and the catch overwrites it with int 5000 using a
            // blocking commit before showing that value.
            int step = fSharedPreferences.getInt("setgoalstepcount", 5000);
            String stepStr = step + " " + getString(R.string.allfinishstep);
            tvStepGoal.setText(stepStr);
        } catch (ClassCastException e) {
            SharedPreferences.Editor editor = fSharedPreferences.edit();
            editor.putInt("setgoalstepcount", 5000);
            editor.commit();
            tvStepGoal.setText("5000" + " " + getString(R.string.allfinishstep));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //修改用户名
    public void editUsername(String name) {
        // Builds a plain AlertDialog showing the current name. On OK the text is trimmed and
        // refused with a toast when it is empty or longer than 12 characters.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(R.string.my_set_name);
        LayoutInflater inflaterView = LayoutInflater.from(mContext);
        View layout = inflaterView.inflate(R.layout.usernameeditlayout, null);
        EditText ed = (EditText) layout.findViewById(R.id.tv_dialog_name);
        ed.setText(name);
        // Caps the field at 12 characters and refuses emoji. dest is the whole current text: with
        // 12 or more characters every insert is dropped; with 10 present and a 4-character paste
        // only the first 2 are kept; otherwise input matching the pattern is dropped, and
        // returning null keeps it as typed.
        ed.setFilters(new InputFilter[]{new InputFilter() {
            Pattern emoji = Pattern.compile(
                    "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int sourceLen = source.toString().length();
                int destLen = dest.toString().length();
                if (destLen > 11) {
                    return "";
                } else if (sourceLen + destLen > 12) {
                    return source.subSequence(0, 12 - destLen);
                } else {
                    if (emoji.matcher(source).find()) {
                        return "";
                    }
                }
                return null;
            }
        }});
        ed.setSelection(name.length());
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String userNameStr = ed.getText().toString();
            userNameStr = userNameStr.trim();
            if (userNameStr.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nickname_null), Toast.LENGTH_SHORT).show();
            } else if (userNameStr.length() > 12) {
                Toast.makeText(getApplicationContext(), getString(R.string.name_isToLong), Toast.LENGTH_SHORT).show();
            } else {
                // The name is saved only when MID is empty; with a MID stored, OK closes the
                // dialog without saving anything.
                String mid = SharedPreUtil.readPre(mContext, "USER", "MID");
                if (mid.equals("")) {
                    SharedPreUtil.savePre(mContext, "USER", "NAME", userNameStr);
                    // The handler refreshes the name label and then calls synUserInfo.
                    mHandler.sendEmptyMessage(ON_USERNAME_CHANGED);
                    // Updates the in-memory person data too, so code reading Gdata sees the new
                    // name without re-reading preferences.
                    Gdata.getPersonData().setUsername(userNameStr);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        dialogBuilder.show();
    }

    /**
     * Same validation and save path as editUsername, but using EditNameDialog. The dialog is shown
     * first, then its field gets the title, name, input filter and focus.
     */
    public void showEditUserNameDialog(String name) {
        EditNameDialog editNameDialog = new EditNameDialog(this);
        editNameDialog.show();
        editNameDialog.setTitle(getResources().getString(R.string.my_set_name));
        editNameDialog.setName(name);
        editNameDialog.getEtName().setFilters(new InputFilter[]{new InputFilter() {
            Pattern emoji = Pattern.compile(
                    "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int sourceLen = source.toString().length();
                int destLen = dest.toString().length();
                if (destLen > 11) {
                    return "";
                } else if (sourceLen + destLen > 12) {
                    return source.subSequence(0, 12 - destLen);
                } else {
                    if (emoji.matcher(source).find()) {
                        return "";
                    }
                }
                return null;
            }
        }});
        // Focus is requested on the field so the keyboard opened 300 ms later types into it.
        editNameDialog.getEtName().setFocusable(true);
        editNameDialog.getEtName().setFocusableInTouchMode(true);
        editNameDialog.getEtName().requestFocus();
        editNameDialog.setMyDialogInterface(new EditNameDialog.MyDialogInterface() {
            @Override
            public void leftClick(View v) {
                editNameDialog.dismiss();
            }

            @Override
            public void rightClick(View v) {
                String userNameStr = editNameDialog.getEtName().getText().toString();
                userNameStr = userNameStr.trim();
                if (userNameStr.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nickname_null), Toast.LENGTH_SHORT).show();
                } else if (userNameStr.length() > 12) {
                    Toast.makeText(getApplicationContext(), getString(R.string.name_isToLong), Toast.LENGTH_SHORT).show();
                } else {
                    String mid = SharedPreUtil.readPre(mContext, "USER", "MID");
                    // As in editUsername, the name is saved and the handler notified only when MID
                    // is empty.
                    if (mid.equals("")) {
                        SharedPreUtil.savePre(mContext, "USER", "NAME", userNameStr);
                        mHandler.sendEmptyMessage(ON_USERNAME_CHANGED);
                        Gdata.getPersonData().setUsername(userNameStr);
                    }
                }
            }
        });
        // Delayed so the dialog is on screen before the keyboard is toggled.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forceOpenSoftKeyboard(mContext);
            }
        }, 300);
    }

    /**
     * toggleSoftInput flips the keyboard state, so this opens the keyboard only when it is
     * currently hidden.
     */
    public void forceOpenSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 强制开启软键盘
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Item 0 of the photograph array starts a camera capture, any other item a gallery pick, both
     * cropped with getBuilder's options into the file given by getPhotoUri. getPhotoUri also sets
     * picName, which takeSuccess later uses to name the saved avatar, so it must run before either
     * pick starts.
     */
    public void editUserAvatar() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(R.string.please_select);
        dialogBuilder.setItems(R.array.photograph, (dialog, which) -> {
            Uri uri = getPhotoUri();
            if (uri == null) {
                return;
            }
            if (which == 0) {
                getTakePhoto().onPickFromCaptureWithCrop(uri, getBuilder());
            } else {
                getTakePhoto().onPickFromGalleryWithCrop(uri, getBuilder());
            }
        });
        dialogBuilder.show();
    }


    /**
     * Runs on the main thread when the profile was changed elsewhere: each label is re-read and
     * its popup reset. Registration happens only in onInflate, so the popups exist when this
     * fires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoPassive(MessageEvent.SyncSettingEvent.UpdateUserInfoPassive event) {
        refreshGender();
        mSelectGenderPopupWindow.resetView();
        refreshHeight();
        mSelectHeightPopupWindow.resetView();
        refreshWeight();
        mSelectWeightPopupWindow.resetView();
        refreshBirth();
        mSelectDatePopupWindow.resetView();
        refreshStepGoal();
        mSelectStepGoalPopupWindow.resetView();
    }

    /**
     * Sticky, so a unit change posted before this screen registered is delivered during
     * registration. Only height and weight depend on units, so only those two are redrawn.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent.MeasurementUnit measurementUnit) {
        isMetric = !"NO".equals(SharedPreUtil.readPre(mContext, "USER", "METRIC"));
        refreshHeight();
        mSelectHeightPopupWindow.resetView();
        refreshWeight();
        mSelectWeightPopupWindow.resetView();
    }

    /**
     * Loads the file named by FACE under FileUtils.SDPATH and shows it rounded. If the file does
     * not exist the avatar keeps its current image. Both branches read the same file; only the
     * branch without a MID has an extra early return.
     */
    private void setHeadPhoto() {
        String mid = SharedPreUtil.readPre(getApplicationContext(), "USER", "MID");
        if (!mid.equals("")) {
            String face = SharedPreUtil.readPre(getApplicationContext(), "USER", "FACE");
            String filePath = FileUtils.SDPATH + face;
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap bm = BitmapFactory
                        .decodeFile(filePath);
                //头像裁剪
                civAvatar.setImageBitmap(ImageCacheUtil.toRoundBitmap(bm));
            }
        } else {
            String face = SharedPreUtil.readPre(getApplicationContext(), "USER", "FACE");
            if (face == "") return;
            String filePath = FileUtils.SDPATH + face;
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap bm = BitmapFactory
                        .decodeFile(filePath);
                //头像裁剪
                civAvatar.setImageBitmap(ImageCacheUtil.toRoundBitmap(bm));
            }
        }

    }

    /**
     * Created once and reused. The TakePhotoImpl is bound through a TakePhotoInvocationHandler
     * built from this activity, which also serves as the InvokeListener whose invoke checks
     * permissions.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * obtain Uri of the file
     *
     * @return
     */
    private Uri getPhotoUri() {
        // Names the target after the current time to the second and stores that name in picName.
        // SDPATH is created if missing, and the result is a file Uri for picName plus .JPEG inside
        // it.
        String state = Environment.getExternalStorageState();
        String path = FileUtils.SDPATH;
        SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyyMMddhhmmss");
        picName = sdf.format(new Date());
        File tempFile = null;
        // 直接判断sdcard是否存在
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dirFile = new File(path);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            tempFile = new File(path + picName + ".JPEG");
        } else {
            tempFile = null;
        }
        // When storage is not mounted, tempFile is null and no Uri is returned.
        return tempFile == null ? null : Uri.fromFile(tempFile);
    }

    /**
     * Returns a cropping parameter
     *
     * @return
     */
    private CropOptions getBuilder() {
        // Crop output is 400 by 400 with equal aspect values, so the avatar is square; the
        // library's own crop is turned off.
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setOutputX(400).setOutputY(400);
        builder.setAspectX(400).setAspectY(400);
        builder.setWithOwnCrop(false);
        return builder.create();

    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Returns the permission check result as is. When it is WAIT, the call's parameters are
        // kept in invokeParam.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Re-saves the picked image through FileUtils.saveBitmap under picName, then records
        // picName plus .JPEG as FACE, which setHeadPhoto joins to SDPATH on the next refresh. The
        // avatar view itself is not updated here.
        FileUtils.saveBitmap(ImageCacheUtil.getLoacalBitmap(result.getImage().getOriginalPath()), picName);
        SharedPreUtil.savePre(getApplicationContext(), "USER", "FACE", picName + ".JPEG");
        setHeadNameBroadcast();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Logg.e(TAG, "takeFail: " + result + "  msg=" + msg);
    }

    @Override
    public void takeCancel() {
        Logg.e(TAG, "takeCancel: ");
    }

    /**
     * 发广播 设置头像 设置名字 ui刷新
     */
    public void setHeadNameBroadcast() {
        // Sleeps 100 ms on the calling thread before sending the info-changed broadcast;
        // onActivityResult calls it on the main thread.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("com.valbelia.ACTION_MYINFO_CHANGE");
        sendBroadcast(intent);
    }

    private String imageUrl;

    /**
     * Tailor to the picture of SD card
     *
     * @param uri
     * @return
     */
    private String startPhotoZoom(Uri uri) {
        // Starts the system crop intent on uri with a square 480 by 480 JPEG written to SDPATH
        // plus a timestamp name, kept in imageUrl for the crop result. Returns that timestamp,
        // which the caller stores as picName, or null if any step throws.
        try {

            Log.e(TAG, "uri = " + uri);
            SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyyMMddhhmmss");
            String name = sdf.format(new Date());
            // Makes sure the storage directory exists, once through FileUtils and again with
            // mkdirs on SDPATH itself.
            boolean isExist = FileUtils.isFileExist("");
            if (!isExist) {
                FileUtils.createSDDir("");
            }
            imageUrl = FileUtils.SDPATH;
            File file = new File(imageUrl);
            if (!file.exists()) {
                file.mkdirs();
            }
            imageUrl += name + ".JPEG";
            Uri imageUri = Uri.fromFile(new File(imageUrl));
            Intent intent1 = new Intent("com.android.camera.action.CROP");
            intent1.setDataAndType(uri, "image/*");
            //Set the 1ON1
            intent1.putExtra("crop", "true");
            intent1.putExtra("aspectX", 1);
            intent1.putExtra("aspectY", 1);
            //set output image size
            intent1.putExtra("outputX", 480);
            intent1.putExtra("outputY", 480);
            //set output uri
            intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent1.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            //If face recognition no
            intent1.putExtra("noFaceDetection", false);
            //if return data
            intent1.putExtra("return-data", false);
            startActivityForResult(intent1, CUT_PHOTO_REQUEST_CODE);
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to TakePhoto first so its capture and gallery flows can finish; the
        // switch then handles this class's own request codes.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // take photo
            case TAKE_PICTURE:
                // Any result code other than 0, the cancel code, continues; the crop is started
                // only when photoUri is set.
                if (resultCode != 0) {
                    if (photoUri != null) {
                        picName = startPhotoZoom(photoUri);
                    }
                }
                break;
            case RESULT_LOAD_IMAGE:
                if (resultCode != 0) {
                    Log.e("RESULT_LOAD_IMAGE", "photoUri=");
                    // Data whose string form is an empty Intent carries no image, so it is skipped
                    // like null data.
                    if (data != null && !data.toString().equals("Intent {  }")) {
                        Uri originalUri = data.getData();
                        if (originalUri != null) {
                            picName = startPhotoZoom(originalUri);
                        }
                    }
                }
                break;
            // cut photo
            case CUT_PHOTO_REQUEST_CODE:
                if (resultCode != 0) {
                    Log.e("CUT_PHOTO_REQUEST_CODE", "photoUri=");
                    // Needs imageUrl from startPhotoZoom. The cropped file is reloaded, framed at
                    // 480 by 480, saved under picName, shown rounded and recorded as FACE before
                    // the broadcast.
                    if (imageUrl != null && data != null) {
                        Bitmap photo = ImageCacheUtil.getLoacalBitmap(imageUrl);
                        System.out.println("bitmap = " + photo);

                        uploadBitmap = ImageCacheUtil.createFramedPhoto(480, 480, photo, (int) (dp * 1.6f));


                        FileUtils.saveBitmap(uploadBitmap, picName);

                        File filePic = new File(FileUtils.SDPATH, picName + ".JPEG");


                        civAvatar.setImageBitmap(ImageCacheUtil.toRoundBitmap(uploadBitmap));
                        SharedPreUtil.savePre(getApplicationContext(), "USER", "FACE", picName + ".JPEG");
                        setHeadNameBroadcast();

                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Static so it can be called without this screen. When the connection state is 2, watch type 2
     * sends through L2Send and type 3 through BluetoothMtkChat; other types send nothing. The
     * positive update event is posted whether or not a watch is connected, and any exception is
     * printed and swallowed.
     */
    public static void synUserInfo() {
        try {
            if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == 2) {
                int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
                if (watchType == 2) {
                    L2Send.getUserInfoData(BTNotificationApplication.getInstance());
                } else if (watchType == 3) {
                    BluetoothMtkChat.getInstance().synUserInfo(BTNotificationApplication.getInstance());

                }
            }

            EventBus.getDefault().post(new MessageEvent.SyncSettingEvent.UpdateUserInfoPositive());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built in a field initializer while the activity is created on the main thread, so its
     * messages and delayed runnables run there. The popups and both name dialogs reach this screen
     * through it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // 1000 is gender, 1001 birth, 1002 height, 1003 weight, 1004 step goal and
            // ON_USERNAME_CHANGED the name.
            switch (message.what) {

                case ON_USERNAME_CHANGED:
                    refreshUsername();
                    break;
                case 1000:
                    refreshGender();
                    // After a gender change the period reminder is set up only when the menstrual
                    // feature is on and the user is a woman.
                    if (MainService.MENSTRUAL_CYCLE) {
                        if (MainService.isWoman()) {
                            MenstrualUtils.periodRemindSetting(UserInfoActivityUI2.this);
                        }
                    }
                    break;
                case 1001:
                    refreshBirth();
                    break;
                case 1002:
                    refreshHeight();
                    break;
                case 1003:
                    refreshWeight();
                    break;
                case 1004:
                    refreshStepGoal();
                    break;
            }
            // Runs for every message, unlisted codes included, so each change is pushed to the
            // watch and announced.
            synUserInfo();
        }
    };

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        // Order matters: views and popups are built before isInit is set, the labels are then
        // filled, and EventBus registers last so a sticky MeasurementUnit event delivered at
        // registration finds the popups ready.
        tvLoading.setVisibility(View.GONE);
        initView(inflated);
        initEvent();
        isInit = true;
        resumeRefresh(true, false);
        registerEventBus();
    }

    private void loadBg() {
    }
}
