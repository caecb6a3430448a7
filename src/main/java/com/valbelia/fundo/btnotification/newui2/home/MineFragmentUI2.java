/*
 * Builds the "mine" page of the home screen as a list of tappable rows that open personal info,
 * step goal, hot issue, permission settings and about screens. onCreateView shows only a loading
 * text, and onLoadPage inflates the real content from a ViewStub after a short delay, wiring the
 * adapter, the step-goal popup and EventBus subscriptions. The rows live in a static list shared
 * by the adapter and the click handler, so a row's position is also its index in that list. The
 * step-goal row shows the goal stored in SharedPreferences, refreshed after the popup changes it
 * or the device pushes new user info. An app-upgrade event toggles a red badge on the about row.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obvelio.base.adapter.RecyclerViewAdapter;
import com.obvelio.base.listener.DebouncedOnItemClickListener;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseFragment;
import com.valbelia.fundo.btnotification.newui.wxsport.WeChatMovementActivity;
import com.valbelia.fundo.btnotification.newui2.about.AboutActivityUI2;
import com.valbelia.fundo.btnotification.newui2.hotissue.HotIssueActivity2;
import com.valbelia.fundo.btnotification.newui2.permission.PermissionSettingsActivity;
import com.valbelia.fundo.view.CirclePointView;
import com.valbelia.fundo.view.SelectStepGoalPopupWindow;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.TextSizeUtils;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields below stay null until onLoadPage has inflated the content stub, so methods that use them
 * run only after that point or through subscribers registered after it.
 */
public class MineFragmentUI2 extends BaseFragment {

    private static final String TAG = MineFragmentUI2.class.getSimpleName();
    private Context mContext;

    private static MinePageBean WECHAT_BEAN;
    /**
     * Static, so every instance of the fragment shares the same row objects and any badge or
     * reminder text written into them. The order of insertion in the static block sets row
     * positions.
     */
    private static final List<MinePageBean> mItemList = new LinkedList<>();
    private View rootView;
    private ImageView ivTitleBg;
    private ImageView ivCustomLogo;
    private RecyclerView functionsRecyclerView;
    private RecyclerViewAdapter<MinePageBean> mFunctionsAdapter;
    /**
     * Set only at the end of the delayed inflation, after all views, the adapter and the popup
     * exist. onResume checks it before touching them.
     */
    private boolean isInit;


    private ViewStub contentViewStub;
    private TextView loadingTextView;
    private ImageView ivBg;
    private View titleHeadView;
    private TextView tvMine;

    private SelectStepGoalPopupWindow mSelectStepGoalPopupWindow = null;


    /**
     * This handler is passed to SelectStepGoalPopupWindow. When ON_STEP_GOAL_CHANGED arrives, it pushes
     * user info to the device and redraws the step-goal row. Work runs on the main looper, so
     * touching views here is allowed.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // refreshStepGoal rereads the goal from SharedPreferences, so the row shows whatever
            // value is stored when this message is handled.
            if (msg.what == SelectStepGoalPopupWindow.ON_STEP_GOAL_CHANGED) {
                synUserInfo();
                refreshStepGoal();
            }
        }
    };

    private final View.OnClickListener mOnItemToggleButtonOnClickListener = v -> {
        if (!(v instanceof ToggleButton)) return;
        MinePageBean itemBean = (MinePageBean) v.getTag();
        boolean checkedState = ((ToggleButton) v).isChecked();
        switch (itemBean.tag) {
        }
    };

    private DebouncedOnItemClickListener mOnItemClickListener = new DebouncedOnItemClickListener() {
        @Override
        public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A second guard on top of the debounced listener, dropping rapid repeat taps as
            // judged by ButtonUtils.
            if (ButtonUtils.isFastDoubleClick()) return;

            // The position arrives from the holder tag set in onBindViewHolder, which is the index
            // into this same static list.
            MinePageBean bean = mItemList.get(position);
            switch (bean.tag) {
                case PERSONAL_INFO: {
                    // The user info screen opens only when the privacy dialog reports agreement. A
                    // refusal leaves the page unchanged.
                    PrivacyProtocolDialog.tryPrivacyProtocol(requireContext(), new PrivacyProtocolDialog.PrivacyProtocolDialogEventCallback() {
                        @Override
                        public void onResult(boolean isAgree) {
                            if (isAgree) {
                                MineFragmentUI2.this.startActivity(new Intent(getActivity(), UserInfoActivityUI2.class));
                            }
                        }
                    });
                    break;
                }
                case WECHAT_MOVEMENT: {
                    MineFragmentUI2.this.startActivity(new Intent(getActivity(), WeChatMovementActivity.class));
                    break;
                }
                case STEP_GOAL: {
                    // Dims and fades the host window before the popup appears. The popup's dismiss
                    // listener in initView restores alpha 1 and clears the dim flag.
                    setBackgroundAlpha(0.5f, true);
                    // Rows exist only after initView has run, so the popup and rootView used as
                    // its anchor are already set here.
                    mSelectStepGoalPopupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                }
                case PERMISSION_SETTINGS: {
                    PrivacyProtocolDialog.tryPrivacyProtocol(requireContext(), new PrivacyProtocolDialog.PrivacyProtocolDialogEventCallback() {
                        @Override
                        public void onResult(boolean isAgree) {
                            if (isAgree) {
                                MineFragmentUI2.this.startActivity(new Intent(getActivity(), PermissionSettingsActivity.class));
                            }
                        }
                    });
                    break;
                }
                case HOT_ISSUE: {
                    MineFragmentUI2.this.startActivity(new Intent(getActivity(), HotIssueActivity2.class));
                    break;
                }
                case ABOUT: {
                    MineFragmentUI2.this.startActivity(new Intent(getActivity(), AboutActivityUI2.class));
                    break;
                }
                default:
                    break;
            }
        }
    };

    static {
        // Five rows in display order. A LOW divider, a visible arrow, no toggle and no badge come
        // from the three-argument constructor.
        mItemList.add(new MinePageBean(MinePageBean.Tag.PERSONAL_INFO, R.attr.mine_userinfo_icon, R.string.personal_info));
        mItemList.add(new MinePageBean(MinePageBean.Tag.STEP_GOAL, R.attr.mine_step_goal_icon, R.string.target_step));
        mItemList.add(new MinePageBean(MinePageBean.Tag.HOT_ISSUE, R.attr.mine_hot_issue_icon, R.string.hot_issue_text));
        mItemList.add(new MinePageBean(MinePageBean.Tag.PERMISSION_SETTINGS, R.attr.mine_permission_settings_icon, R.string.permission_settings_text));
        mItemList.add(new MinePageBean(MinePageBean.Tag.ABOUT, R.attr.device_func_item_icon_about, R.string.about));
    }

    public static MineFragmentUI2 newInstance() {
        return new MineFragmentUI2();
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        // Only the light shell with the loading text and the ViewStub is set up here. The heavy
        // content is built later in onLoadPage.
        setContentView(R.layout.ui2_fragment_ui_mine);
        ivBg = findViewById(R.id.iv_bg);
        loadingTextView = findViewById(R.id.loading);
        contentViewStub = findViewById(R.id.content);
        mContext = getActivity();
    }


    private void inflateContentView() {
        if (contentViewStub != null && contentViewStub.getParent() != null) {
            View rootView = contentViewStub.inflate();
            loadingTextView.setVisibility(View.GONE);
            initData();
            initView(rootView);
            initEvent();
            initSome();
            registerEventBus();
            isInit = true;
        }
    }

    @Override
    public void onLoadPage() {
        // Posted 80 ms later on the main looper. After inflate() the stub is removed from its
        // parent, so getParent() returns null and later onLoadPage calls do nothing. initView must
        // come before initSome because refreshStepGoal needs the adapter. registerEventBus comes
        // last because sticky events are delivered on registration and their handlers touch the
        // adapter and popup.
        mHandler.postDelayed(() -> {
            if (contentViewStub != null && contentViewStub.getParent() != null) {
                View rootView = contentViewStub.inflate();
                loadingTextView.setVisibility(View.GONE);
                initData();
                initView(rootView);
                initEvent();
                initSome();
                registerEventBus();
                isInit = true;
            }
        }, 80);
    }

    private void loadBg() {
        // FIT_XY stretches the background drawable to the view's exact bounds, ignoring aspect
        // ratio.
        ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // DiskCacheStrategy.ALL makes Glide cache both the decoded source and the transformed
        // result.
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);

        Glide.with(mContext)
                .load(R.drawable.shape_default_bg)
                .apply(requestOptions)
                .into(ivBg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 保证是走完create生命周期，
        // 此位置判断的是view的初始化结果
        if (isInit) {
            refreshItems();
            showContent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed inflation if the fragment dies within the 80 ms window, along
        // with any queued step-goal messages.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void showContent() {
        loadingTextView.setVisibility(View.GONE);
    }

    @Override
    protected void registerEventBus() {
        // The check keeps a repeated call from registering twice, which EventBus would reject with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public boolean isRegisterEventBus() {
        // Reports false; this fragment instead registers itself in registerEventBus, after its
        // content has been inflated.
        return false;
    }

    /**
     * Sticky, so the last posted connectivity event is delivered as soon as the fragment
     * registers, not only on later changes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity connectivity) {
        // Acts only when the service reports the device as not bounded. The event object itself is
        // not read.
        if (!MainService.getDeviceConnectivity(BTNotificationApplication.getInstance()).bounded) {
            refreshItems();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventDeviceAdaptiveInfo(MessageEvent.DeviceAdaptiveInfo deviceAdaptiveInfo) {
        refreshItems();
    }


    /**
     * Triggered when user info is updated from outside this page. It rereads the stored goal and
     * resets the popup so its picker matches the new value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoPassive(MessageEvent.SyncSettingEvent.UpdateUserInfoPassive setUserInfoEvent) {
        refreshStepGoal();
        mSelectStepGoalPopupWindow.resetView();
    }




    private void initData() {

    }

    private void initEvent() {

    }

    private void initSome() {
        refreshStepGoal();
    }

    /**
     * The rootView parameter is stored in the field because the step-goal popup later uses it as
     * its anchor in showAtLocation.
     */
    private void initView(View rootView) {
        this.rootView = rootView;
        titleHeadView = rootView.findViewById(R.id.ui2_layout_mine_head);
        tvMine = rootView.findViewById(R.id.tv_mine);
        TextSizeUtils.setAdaptiveTextSize(tvMine, 16f);

        ivTitleBg = rootView.findViewById(R.id.iv_title_bg);
        ivCustomLogo = rootView.findViewById(R.id.iv_custom_logo);
        functionsRecyclerView = rootView.findViewById(R.id.items);
        // step goal popup window
        mSelectStepGoalPopupWindow = new SelectStepGoalPopupWindow(getActivity(), mHandler);
        mSelectStepGoalPopupWindow.setOnDismissListener(() -> {
            setBackgroundAlpha(1f, false);
            mSelectStepGoalPopupWindow.resetView();
        });

        functionsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given the same static list, so changes written into its beans show after
        // a notify call.
        mFunctionsAdapter = new RecyclerViewAdapter<MinePageBean>(mItemList) {
            @Override
            public void onBindViewHolder(ViewHolder holder, MinePageBean item, int position) {
                ImageView itemIcon = holder.findViewById(R.id.item_icon);
                TextView itemContentText = holder.findViewById(R.id.item_content_text);
                TextView itemReminderText = holder.findViewById(R.id.item_reminder_text);
                ToggleButton itemToggleButton = holder.findViewById(R.id.toggle_button);
                CirclePointView badgeView = holder.findViewById(R.id.badge);
                ImageView moreIndicateArrow = holder.findViewById(R.id.item_more_indicate_arrow);
                View divider = holder.findViewById(R.id.divider);

                // Resolves the row's icon through a theme attribute, so the drawable follows the
                // active theme. The TypedArray must be recycled once the drawable is read.
                TypedArray typedArray = itemIcon.getContext().getTheme().obtainStyledAttributes(new int[]{item.iconAttrId});
                Drawable drawable = typedArray.getDrawable(0);
                itemIcon.setImageDrawable(drawable);
                typedArray.recycle();
                itemContentText.setText(item.contentStringId);
                // An empty reminder hides the text view entirely instead of leaving a blank gap.
                String reminder = item.getReminderString(getActivity());
                itemReminderText.setText(reminder);
                itemReminderText.setVisibility(TextUtils.isEmpty(reminder) ? View.GONE : View.VISIBLE);
                itemToggleButton.setVisibility(item.isShowToggle ? View.VISIBLE : View.GONE);
                itemToggleButton.setChecked(item.isToggleChecked);
                // The badge and arrow use INVISIBLE, which keeps their space so row text stays
                // aligned. The divider uses GONE when no divider type is set.
                badgeView.setVisibility(item.isShowRedBadge ? View.VISIBLE : View.INVISIBLE);
                moreIndicateArrow.setVisibility(item.isShowMoreIndicateArrow ? View.VISIBLE : View.INVISIBLE);
                divider.setVisibility(item.dividerType == null ? View.GONE : View.VISIBLE);

                // The toggle carries its bean as a tag, so the shared toggle listener can find
                // which row was tapped.
                itemToggleButton.setTag(item);
                itemToggleButton.setOnClickListener(mOnItemToggleButtonOnClickListener);

                // The holder is tagged with its adapter position. mItemClickListener reads it back
                // and forwards it with a null parent view and an id of 0, neither of which the
                // item handler uses.
                holder.setTag(position);
                holder.setOnClickListener(mItemOnClickListener);
            }

            private View.OnClickListener mItemOnClickListener = view -> {
                int position1 = (int) view.getTag();
                mOnItemClickListener.onDebouncedItemClick(null, view, position1, 0);
            };

            @Override
            public int getLayoutId(int position) {
                return R.layout.ui2_layout_device_item;
            }
        };
        functionsRecyclerView.setAdapter(mFunctionsAdapter);

        // Custom-app builds replace the themed title background with the launcher icon on a
        // transparent header over the Glide-loaded background, and use black title text.
        if (BTNotificationApplication.getInstance().mIsCustomApp) {
            loadBg();
            titleHeadView.setBackgroundColor(getResources().getColor(R.color.transparent));
            ivTitleBg.setVisibility(View.GONE);
            ivCustomLogo.setImageResource(R.drawable.ic_launcher);
            ivCustomLogo.setVisibility(View.VISIBLE);
            tvMine.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
        } else {
            // 设置标题栏
            TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_default_title_bar_color});
            if (typedArray != null) {
                // Falls back to white when the theme does not define the title bar color
                // attribute.
                int titleBarColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
                titleHeadView.setBackgroundColor(titleBarColor);
                typedArray.recycle();
            }
            ivTitleBg.setVisibility(View.VISIBLE);
            ivCustomLogo.setVisibility(View.GONE);
        }
    }

    private void refreshItems() {
    }

    private void synUserInfo() {
        try {
            // The device is pushed new user info only when the connect state equals 2. The sync
            // call then depends on the stored watch type, 2 or 3, and any other type pushes
            // nothing.
            if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == 2) {
                int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
                if (watchType == 2) {
                    //启动连上手表后的同步方式
                    L2Send.getUserInfoData(BTNotificationApplication.getInstance());
                } else if (watchType == 3) {

                    //启动MTK平台连接后的同步方式
                    BluetoothMtkChat.getInstance().synUserInfo(BTNotificationApplication.getInstance());
                }
            }
            // Posted whether or not a device was synced, so other listeners learn of the local
            // change. Any exception along the way is only printed.
            EventBus.getDefault().post(new MessageEvent.SyncSettingEvent.UpdateUserInfoPositive());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setBackgroundAlpha(float bgAlpha, boolean isDim) {
        // Alpha applies to the whole host window, not just this fragment. The changed attributes
        // take effect only once setAttributes is called at the end.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (isDim) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getActivity().getWindow().setAttributes(lp);
    }

    public String fetchStepGoal() {
        // 5000 is the default when nothing is stored yet.
        long stepgoalcount = 5000;
        SharedPreferences sp = getActivity().getSharedPreferences("goalstepfiles", Context.MODE_PRIVATE);
        String resultStr = "";
        try {
            try {
                stepgoalcount = sp.getInt("setgoalstepcount", 5000);
                // For a stored 8000 the result is "8000 " followed by the localized unit string.
                resultStr = stepgoalcount + " " + getString(com.valbelia.fundo.btnotification.R.string.allfinishstep);
            } catch (ClassCastException e) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("setgoalstepcount", 5000);
                editor.commit();
                resultStr = "5000 " + getString(com.valbelia.fundo.btnotification.R.string.allfinishstep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            // Catches errors raised inside the catch blocks themselves, such as a failing
            // getString, and returns an empty string.
            resultStr = "";
        }


        return resultStr;
    }

    public void refreshStepGoal() {
        try {
            MinePageBean stepGoalPageBean = null;
            // Walks the shared list and stops at the first STEP_GOAL row. That bean is then
            // updated in place.
            ListIterator<MinePageBean> listIterator = mItemList.listIterator();
            while (listIterator.hasNext()) {
                stepGoalPageBean = listIterator.next();
                if (stepGoalPageBean.tag == MinePageBean.Tag.STEP_GOAL) {
                    break;
                }
            }

            if (stepGoalPageBean != null) {
                // The String overload clears the resource id, so getReminderString returns this
                // text directly.
                stepGoalPageBean.setReminderString(fetchStepGoal());
                mFunctionsAdapter.setData(mItemList);
                // -1 selects a full notifyDataSetChanged, because the row's index is not tracked
                // here.
                adapterNotifyDataSetChanged(-1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private boolean isContain(MinePageBean.Tag tag) {
        if (mItemList != null) {
            for (MinePageBean itemBean : mItemList) {
                if (itemBean != null && tag.equals(itemBean.tag)) return true;
            }
        }
        return false;
    }

    private boolean removeItem(MinePageBean.Tag tag) {
        boolean result = false;
        if (mItemList != null) {
            for (MinePageBean itemBean : mItemList) {
                if (itemBean != null && tag.equals(itemBean.tag)) {
                    result = mItemList.remove(itemBean);
                }
            }
        }
        return result;
    }

    /**
     * Scans the whole list and keeps the last match. It returns null when no row has the tag.
     */
    private MinePageBean getItem(MinePageBean.Tag tag) {
        MinePageBean result = null;
        if (mItemList != null) {
            for (MinePageBean itemBean : mItemList) {
                if (itemBean != null && tag.equals(itemBean.tag)) {
                    result = itemBean;
                }
            }
        }
        return result;
    }

    private void adapterNotifyDataSetChanged(int position) {
        if (mFunctionsAdapter != null) {
            // Any negative position requests a full refresh, and a position of zero or more
            // refreshes that single row.
            if (position >= 0) {
                mFunctionsAdapter.notifyItemChanged(position);
            } else {
                mFunctionsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshItemRedPointStatus(MinePageBean itemBean, int position, boolean isShowRed, boolean isRefresh) {
        if (itemBean != null) {
            // The adapter is notified only when the badge value actually changes and isRefresh is
            // true. A null bean, as getItem returns for a missing tag, is ignored.
            boolean isChanged = itemBean.isShowRedBadge != isShowRed;
            itemBean.isShowRedBadge = isShowRed;
            if (isChanged && isRefresh)
                adapterNotifyDataSetChanged(position);
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppUpgradeRemind(MessageEvent.OnUpgradeRemindEvent.OnAppEvent event) {
        if (event == null) return;
        // Any remind level of 1 or more shows the badge. For example, level 0 hides it and level 2
        // shows it.
        boolean isShowRed = event.remindLevel >= 1;
        // Sticky, so a pending upgrade reminder still reaches the about row once the fragment
        // registers after its delayed inflation.
        refreshItemRedPointStatus(getItem(MinePageBean.Tag.ABOUT), -1, isShowRed, true);
    }

    /**
     * Holds one row's display state. Its constructors chain into the ten-argument one, filling in
     * no toggle, unchecked, no badge, arrow shown and a LOW divider unless told otherwise.
     */
    private static class MinePageBean {
        public enum Tag {
            PERSONAL_INFO,
            STEP_GOAL,
            WECHAT_MOVEMENT,
            PERMISSION_SETTINGS,
            HOT_ISSUE,
            ABOUT,
        }

        public enum DividerType {
            LOW,
            HIGH,
        }

        public Tag tag;
        public int iconAttrId;
        public int contentStringId;
        private int reminderStringId;
        private String reminderString;
        public boolean isShowToggle = false;
        public boolean isToggleChecked = false;
        public boolean isShowRedBadge = false;
        public boolean isShowMoreIndicateArrow = true;
        public DividerType dividerType;

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId) {
            this(tag, iconAttrId, contentStringId, DividerType.LOW);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, DividerType dividerType) {
            this(tag, iconAttrId, contentStringId, false, true, dividerType);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, boolean isShowToggle, boolean isShowMoreIndicateArrow) {
            this(tag, iconAttrId, contentStringId, isShowToggle, isShowMoreIndicateArrow, DividerType.LOW);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, boolean isShowToggle, boolean isShowMoreIndicateArrow, DividerType dividerType) {
            this(tag, iconAttrId, contentStringId, 0, isShowToggle, isShowMoreIndicateArrow, dividerType);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId, boolean isShowToggle, boolean isShowMoreIndicateArrow) {
            this(tag, iconAttrId, contentStringId, reminderStringId, null, isShowToggle, false, false, isShowMoreIndicateArrow, DividerType.LOW);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId, boolean isShowToggle, boolean isShowMoreIndicateArrow, DividerType dividerType) {
            this(tag, iconAttrId, contentStringId, reminderStringId, null, isShowToggle, false, false, isShowMoreIndicateArrow, dividerType);
        }

        private MinePageBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId, String reminderString,
                             boolean isShowToggle, boolean isToggleChecked, boolean isShowRedBadge, boolean isShowMoreIndicateArrow,
                             DividerType dividerType) {
            this.tag = tag;
            this.iconAttrId = iconAttrId;
            this.contentStringId = contentStringId;
            this.reminderStringId = reminderStringId;
            this.reminderString = reminderString;
            this.isShowToggle = isShowToggle;
            this.isToggleChecked = isToggleChecked;
            this.isShowRedBadge = isShowRedBadge;
            this.isShowMoreIndicateArrow = isShowMoreIndicateArrow;
            this.dividerType = dividerType;
        }

        public static List<MinePageBean> convMapToList(Map<Tag, MinePageBean> map) {
            List<MinePageBean> result = new ArrayList<>();
            Tag[] tagArray;
            if (map != null && (tagArray = Tag.values()) != null) {
                for (Tag t : tagArray) {
                    MinePageBean bean = map.get(t);
                    if (bean != null) result.add(bean);
                }
            }
            return result;
        }

        public static Map<Tag, MinePageBean> convListToMap(List<MinePageBean> list) {
            Map<Tag, MinePageBean> result = new HashMap<>();
            if (list != null) {
                for (MinePageBean itemBean : list) {
                    result.put(itemBean.tag, itemBean);
                }
            }
            return result;
        }

        /**
         * Setting a resource id clears any literal text, so the two reminder sources never both
         * apply.
         */
        public void setReminderString(int reminderStringId) {
            reminderString = null;
            this.reminderStringId = reminderStringId;
        }

        /**
         * Setting literal text resets the id to 0, so getReminderString uses this string instead
         * of a resource.
         */
        public void setReminderString(String reminderString) {
            this.reminderString = reminderString;
            this.reminderStringId = 0;
        }

        public String getReminderString(Context context) {
            // Literal text takes priority. Only when it is empty is the resource id looked up.
            String result = reminderString;
            if (TextUtils.isEmpty(result)) {
                try {
                    // With an id of 0, getString throws Resources.NotFoundException. That is
                    // swallowed, and the caller gets an empty string, which hides the reminder
                    // view.
                    result = context.getString(reminderStringId);
                } catch (Throwable t) {/*Neglected*/}
            }
            if (TextUtils.isEmpty(result)) result = "";
            return result;
        }
    }
}
