/*
 * Shows the installed apps as two switch lists, personal and system, so the user can choose which
 * apps' notifications pass, and also holds switches for SMS and call notifications.
 * LoadPackageTask builds row maps on a background thread, wraps each list in a BaseAppListClass,
 * and posts INIT_APP_LIST_FINISH to mHandler, which builds the ViewPager pages on the main thread.
 * Until that message arrives, both list wrappers and both select-all toggles are null, so every
 * later use checks them. Turning a row off adds its package to IgnoreList, and turning it on
 * removes it from IgnoreList and BlockList. onStop rebuilds and saves the ignore set from the
 * switch values.
 */
package com.jalrarel.app.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.util.Consumer;
import androidx.viewpager.widget.ViewPager;

import com.obvelio.fundo.NotificationUtils;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.activity.KeepAliveSettings;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NotificationListenerUtils;
import com.obvelio.utils.PermissionUtils;
import com.obvelio.utils.PhoneCallUtils;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.utils.PinyinUtils;
import com.pelrinor.adapter.ViewPagerAdapter;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppNotificationActivity extends BaseActivity {
	private static final String TAG = AppNotificationActivity.class.getSimpleName();

	/**
	 * Keys shared by every row map: a Drawable icon, the String label, the Boolean switch state
	 * and the String package name.
	 */
	private final static String VIEW_ITEM_ICON = "package_icon";
	private final static String VIEW_ITEM_TEXT = "package_text";
	private final static String VIEW_ITEM_CHECKBOX = "package_switch";
	private final static String VIEW_ITEM_NAME = "package_name";

	/**
	 * Rows for apps where Utils.isSystemApp is true. loadPackageList fills this off the main
	 * thread and the adapters then read it on the main thread.
	 */
	private final ArrayList<Map<String, Object>> mSystemAppList = new ArrayList<>();
	/**
	 * Rows for non-system apps whose label is not empty.
	 */
	private final ArrayList<Map<String, Object>> mPersonalAppList = new ArrayList<>();
	private BaseAppListClass mSystemAppListClass;
	private BaseAppListClass mPersonalAppListClass;
	private ViewPager vPager;
	private TextView per_ti;
	private TextView sys_ti;
	private ToggleButton tbSelectAllPerson;
	private ToggleButton tbSelectAllSystem;
	private ViewPagerAdapter vpAdapter;
	/**
	 * 0 is the personal page and 1 is the system page, matching the order of the views given to
	 * ViewPagerAdapter in setupViewPager.
	 */
	private int currentViewPage = 0;

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sys_ti:
					currentViewPage = 1;
					refreshViewPagerIndicator();
					break;

				case R.id.per_ti:
					currentViewPage = 0;
					refreshViewPagerIndicator();
					break;

				case R.id.iv_back:
					finish();
					break;

				// Both pages inflate the same layout, so both select-all buttons share this id;
				// comparing the view identity picks the list to change.
				case R.id.bt_selectAll:
					if (v == tbSelectAllPerson) {
						mPersonalAppListClass.setAllItemChecked(tbSelectAllPerson.isChecked());
					} else if (v == tbSelectAllSystem) {
						mSystemAppListClass.setAllItemChecked(tbSelectAllSystem.isChecked());
					}
					break;

				case R.id.appbaohuo:
					startActivity(new Intent(AppNotificationActivity.this, KeepAliveSettings.class));
					break;

				// Once the switch is stored, SMS rows in the system list take the live SmsService
				// state and are redrawn.
				case R.id.tb_sms_notify: {
					setToggleButton((ToggleButton) v, "TB_SMS_NOTIFY");

					List<Map<String, Object>> list = mSystemAppListClass.attachAppList();
					for (Map<String, Object> map : list) {
						if (NotificationUtils.isSMS((String) map.get(VIEW_ITEM_NAME))) {
							map.put(VIEW_ITEM_CHECKBOX, SmsService.isNotifyUsable(mContext));
						}
					}
					mSystemAppListClass.adapter.notifyDataSetChanged();
				}
				break;

				// Same as the SMS case, but for call rows and PhoneCallUtils.
				case R.id.tb_call_notify: {
					setToggleButton((ToggleButton) v, "TB_CALL_NOTIFY");

					List<Map<String, Object>> list = mSystemAppListClass.attachAppList();
					for (Map<String, Object> map : list) {
						if (NotificationUtils.isCall((String) map.get(VIEW_ITEM_NAME))) {
							map.put(VIEW_ITEM_CHECKBOX, PhoneCallUtils.isNotifyUsable(mContext));
						}
					}
					mSystemAppListClass.adapter.notifyDataSetChanged();
				}
				break;

				default:
					break;
			}
		}
	};
	private final List<ToggleButton> callOptions = new ArrayList<>();

	/**
	 * Swiping changes the page, and this keeps currentViewPage, the tab styling and the select-all
	 * state in step with it.
	 */
	final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrolled(int position, float v, int i) {
		}

		public void onPageSelected(int arg0) {
			currentViewPage = arg0;
			refreshViewPagerIndicator();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Set on ACTION_DOWN of a row switch, so onCheckedChanged can tell a user tap from a
	 * setChecked call made while rows are rebound. It lets a single row turned off also clear the
	 * page's select-all toggle.
	 */
	private boolean isSingleItemClicked = false;

	/**
	 * Ties one row list to its select-all toggle and the activity. The constructor calls the
	 * abstract attachAppList, which works because the anonymous subclasses return fields of the
	 * outer activity rather than their own uninitialised fields. It sorts the list by label and
	 * creates the adapter, and this happens on the background thread in doInBackground.
	 */
	private abstract class BaseAppListClass {
		private final Comparator<Map<String, Object>> comparator = new MapComparator();
		protected BaseAdapter adapter;

		public BaseAppListClass() {
			Collections.sort(attachAppList(), comparator);
			adapter = new AppListAdapter();
		}

		/**
		 * true removes every package from both the ignore and block lists, and false only adds
		 * them to the ignore list. notifyDataSetChanged then rebinds the visible switches to the
		 * new values.
		 */
		public void setAllItemChecked(boolean checked) {
			for (Map<String, Object> map : attachAppList()) {
				String packageName = (String) map.get(VIEW_ITEM_NAME);

				if (!checked) {
					IgnoreList.getInstance().addIgnoreItem(packageName);
				} else {
					IgnoreList.getInstance().removeIgnoreItem(packageName);
					BlockList.getInstance().removeBlockItem(packageName);
				}

				map.remove(VIEW_ITEM_CHECKBOX);
				map.put(VIEW_ITEM_CHECKBOX, checked);
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Counts rows whose value parses as true, and a missing value counts as false. For
		 * example, with 5 rows and 4 true the toggle is unchecked. An empty list gives 0 == 0, so
		 * the toggle is checked.
		 */
		public void updateToggleButtonState() {
			if (attachAppList() != null && attachToggleButton() != null) {
				int count = 0;
				for (Map map : attachAppList()) {
					if (map.get(VIEW_ITEM_CHECKBOX) != null) {
						count += (Boolean.parseBoolean(map.get(VIEW_ITEM_CHECKBOX).toString()) ? 1 : 0);
					}
				}
				attachToggleButton().setChecked(count == attachAppList().size() ? true : false);
			}
		}

		public abstract ArrayList<Map<String, Object>> attachAppList();

		public abstract ToggleButton attachToggleButton();

		public abstract Context attachContext();

		/**
		 * Orders rows by the pinyin form of their labels, so Chinese labels sort by reading among
		 * Latin ones.
		 */
		private class MapComparator implements Comparator<Map<String, Object>> {
			@Override
			public int compare(Map<String, Object> first, Map<String, Object> second) {
				String name_first = (String) first.get(VIEW_ITEM_TEXT);
				String name_second = (String) second.get(VIEW_ITEM_TEXT);
				return PinyinUtils.ccs2Pinyin(name_first).compareTo(PinyinUtils.ccs2Pinyin(name_second));
			}
		}

		private class AppListAdapter extends BaseAdapter {
			/**
			 * attachContext must return this activity, or the cast fails when the adapter is
			 * created.
			 */
			private final LayoutInflater mInflater = ((AppNotificationActivity) attachContext()).getLayoutInflater();

			public AppListAdapter() {
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return attachAppList().size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the index, not the row map. Row data is always read through
				// attachAppList().get(position).
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A new row view is inflated only when none is recycled. Its child views are
				// cached in a ViewHolder stored as the view's tag.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.package_list_layout, null);
					convertView.setPadding(0, 5, 0, 5);
					holder.tvAppName = (TextView) convertView.findViewById(R.id.package_text);
					holder.ivIcon = (ImageView) convertView.findViewById(R.id.package_icon);
					holder.swPush = (ToggleButton) convertView.findViewById(R.id.package_switch);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Listeners are set again on every bind because a recycled view still carries
				// listeners for the row it showed before.
				holder.swPush.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							isSingleItemClicked = true;
						}
						return false;
					}
				});

				// This must come before the setChecked calls below. If rebinding flips the switch,
				// the listener then writes to this row's map and not to the row the recycled view
				// showed earlier.
				holder.swPush.setOnCheckedChangeListener(new AppItemCheckedChangeListener(position));
				Map<String, Object> appInfo = attachAppList().get(position);
				//set name and icon
				holder.ivIcon.setImageDrawable((Drawable) appInfo.get(VIEW_ITEM_ICON));
				holder.tvAppName.setText((String)appInfo.get(VIEW_ITEM_TEXT));
				Boolean bPush = (Boolean)appInfo.get(VIEW_ITEM_CHECKBOX);

				String pkgName = String.valueOf(attachAppList().get(position).get(VIEW_ITEM_NAME));

				// SMS and call rows show the live service state. All other rows use the stored
				// Boolean, and null counts as off.
				if(NotificationUtils.isSMS(pkgName)) {
					holder.swPush.setChecked(SmsService.isNotifyUsable(mContext));
				} else if(NotificationUtils.isCall(pkgName)) {
					holder.swPush.setChecked(PhoneCallUtils.isNotifyUsable(mContext));
				} else {
					holder.swPush.setChecked(bPush == null ? false : bPush);
				}

				return convertView;
			}



			public class ViewHolder {
				public ImageView ivIcon;
				public ToggleButton swPush;
				public TextView tvAppName;
			}
		}

		/**
		 * Bound to one row index. It writes the new state into that row's map, updates the ignore
		 * and block lists, then syncs the select-all toggle.
		 */
		private class AppItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
			private int position;

			public AppItemCheckedChangeListener(int position) {
				this.position = position;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bStatus) {
				int pos = position;
				Map<String, Object> map = attachAppList().get(pos);

				if (map == null) {
					return;
				}

				map.remove(VIEW_ITEM_CHECKBOX);
				map.put(VIEW_ITEM_CHECKBOX, bStatus);

				String packageName = (String) map.get(VIEW_ITEM_NAME);
				if (!bStatus) {
					IgnoreList.getInstance().addIgnoreItem(packageName);
					// If the user switched this row off while select-all is checked, select-all is
					// unchecked. setChecked does not fire the toggle's click listener, so the
					// other rows keep their values.
					if(isSingleItemClicked){
						//if ToggleButton ischeck set false
						if(attachToggleButton().isChecked()){
							attachToggleButton().setChecked(false);
						}else{
							isSingleItemClicked = false;
						}
					}
				} else {
					IgnoreList.getInstance().removeIgnoreItem(packageName);
					BlockList.getInstance().removeBlockItem(packageName);

					if (NotificationUtils.isSMS(packageName)) {
						boolean isEnabled = SmsService.hasPermissions(mContext);
						if (isEnabled) {
							buttonView.setChecked(false);
						}
					} else if (NotificationUtils.isCall(packageName)) {
						boolean isEnabled = PhoneCallUtils.hasPermissions(mContext);
						if (isEnabled) {
							buttonView.setChecked(false);
						}
					}

					if(isSingleItemClicked){
						isSingleItemClicked = false;
					}
				}
				// Runs after every change, so select-all may be checked again once all rows are
				// on.
				updateToggleButtonState();
			}
		}
	}

	/**
	 * Sent from doInBackground only after both list wrappers exist.
	 */
	private static final int INIT_APP_LIST_FINISH = 10001;
	/**
	 * Bound to the main looper so the view work runs on the UI thread even though the message
	 * comes from the background thread. It refreshes the current page's adapter, then
	 * setupViewPager attaches both adapters and builds fresh pages.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == INIT_APP_LIST_FINISH) {

				int page = currentViewPage;
				switch (page) {
					case 0:
						mPersonalAppListClass.adapter.notifyDataSetChanged();
						break;
					case 1:
						mSystemAppListClass.adapter.notifyDataSetChanged();
						break;

				}
				setupViewPager();
			}
		}
	};

	private RelativeLayout rlSMS;
	private RelativeLayout rlCall;

	private View keepAliveView;
	private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	private View ll_appbaohuo;

	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled, doInBackground loads the rows
	 * and creates both list wrappers, and onPostExecute dismisses the dialog. Any exception is
	 * printed, and the message is then not sent, so the pages are not built.
	 */
	private class LoadPackageTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog mProgressDialog;
		private final Context mContext;
		private final Handler handler;

		public LoadPackageTask(Context mContext, Handler handler) {
			super();
			Log.i(TAG, "LoadPackageTask(), Create LoadPackageTask!");
			this.handler = handler;
			this.mContext = mContext;
		}

		private void createProgressDialog() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle(R.string.progress_dialog_title);
			mProgressDialog.setMessage(mContext.getString(R.string.progress_dialog_message));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			Log.i(TAG, "createProgressDialog(), ProgressDialog shows");
		}

		@Override
		protected void onPreExecute() {
			createProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.i(TAG, "doInBackground(), Begin load and sort package list!");
			try {
				loadPackageList();
				mSystemAppListClass = new BaseAppListClass() {

					@Override
					public ArrayList<Map<String, Object>> attachAppList() {
						return mSystemAppList;
					}

					@Override
					public ToggleButton attachToggleButton() {
						return tbSelectAllSystem;
					}

					@Override
					public Context attachContext() {
						return AppNotificationActivity.this;
					}
				};
				mPersonalAppListClass = new BaseAppListClass() {

					@Override
					public ArrayList<Map<String, Object>> attachAppList() {
						return mPersonalAppList;
					}

					@Override
					public ToggleButton attachToggleButton() {
						return tbSelectAllPerson;
					}

					@Override
					public Context attachContext() {
						return AppNotificationActivity.this;
					}
				};
				handler.sendEmptyMessage(INIT_APP_LIST_FINISH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is true even when loading threw. onPostExecute does not read it anyway.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "onPostExecute(), Load and sort package list complete!");
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.setCancelable(true);
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
		}

		//load pkg.
		private synchronized void loadPackageList() {
			// Filters installed packages into the two row lists. Entries newly added to the ignore
			// set are saved once at the end, and only if there were any.
			boolean needSave = false;
			HashSet<String> ignoreList = IgnoreList.getInstance().getIgnoreList();
			HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
			HashSet<String> exclusionList = IgnoreList.getInstance().getExclusionList();
			// Cleared first so a second run rebuilds the lists rather than appending to them.
			mPersonalAppList.clear();
			mSystemAppList.clear();

			List<PackageInfo> appInfoList = getPackageManager().getInstalledPackages(0);
			if(appInfoList==null) return;
			for (PackageInfo packageInfo : appInfoList) {
				if (packageInfo == null) {
					Log.d(TAG, "packageInfo = null");
					continue;
				}

				// A substring test. It skips this app's own package and also any package whose
				// name appears inside it.
				if (getPackageName().contains(packageInfo.packageName)) {
					Log.d(TAG, "packageName is current app packageName");
					continue;
				}

				//ignore apps(notification) which are never used.
				if (mContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
					// A package with no launch intent gets no row. It is added to the ignore set,
					// and needSave marks the set for one save after the loop.
					if (ignoreList != null) {
						if (!ignoreList.contains(packageInfo.packageName)) {
							ignoreList.add(packageInfo.packageName);
							needSave = true;
						}
					}
					continue;
				}
				{
					boolean isMusicApp = false;
					isMusicApp = NotificationUtils.isMusic(packageInfo.packageName);
					boolean isCallApp = false;
					isCallApp = NotificationUtils.isCallOrSMS(packageInfo.packageName);
					// Music packages and call or SMS packages are left out of both lists. Call and
					// SMS have their own switches above the lists.
					if (isMusicApp || isCallApp) {
						continue;
					}
				}

				if (exclusionList.contains(packageInfo.packageName)) {
					continue;
				}

				Map<String, Object> mapApp = new HashMap<>();
				String appName = mContext.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
				mapApp.put(VIEW_ITEM_ICON, mContext.getPackageManager().getApplicationIcon(packageInfo.applicationInfo));
				mapApp.put(VIEW_ITEM_TEXT, appName);
				mapApp.put(VIEW_ITEM_NAME, packageInfo.packageName);

				// A switch starts on unless the package is in the ignore set or the block set.
				mapApp.put(VIEW_ITEM_CHECKBOX, !(ignoreList.contains(packageInfo.packageName) || blockList.contains(packageInfo.packageName)));

				// System apps are always listed, while personal apps are listed only with a
				// non-empty label.
				if (Utils.isSystemApp(packageInfo.applicationInfo)) {
					mSystemAppList.add(mapApp);
				} else {
					if(!StringUtils.isEmpty((String)mapApp.get(VIEW_ITEM_TEXT))) {
						mPersonalAppList.add(mapApp);
					}
				}
			}

			if (needSave) {
				IgnoreList.getInstance().saveIgnoreList(ignoreList);
			}
		}
	}

	/**
	 * Moves the pager to currentViewPage, syncs that page's select-all toggle, and highlights the
	 * active tab by text size and colour. For example, with "ru" on page 1 the personal tab gets
	 * size 6 and the system tab size 10.
	 */
	private void refreshViewPagerIndicator() {
		String lang = Utils.getLanguage();

		vPager.setCurrentItem(currentViewPage);
		switch (currentViewPage) {
			case 0:
				if (mPersonalAppListClass != null) {
					mPersonalAppListClass.updateToggleButtonState();
				}
				break;
			case 1:
				if (mSystemAppListClass != null) {
					mSystemAppListClass.updateToggleButtonState();
				}
				break;
		}

		if (lang.equals("tr") || lang.equals("pl")) {
			per_ti.setTextSize(currentViewPage==0?13:9);
			sys_ti.setTextSize(currentViewPage==0?9:13);
		} else if (lang.equals("ru")) {
			per_ti.setTextSize(currentViewPage==0?10:6);
			sys_ti.setTextSize(currentViewPage==0?6:10);
		} else if (lang.equals("zh")) {
			per_ti.setTextSize(currentViewPage==0?18:14);
			sys_ti.setTextSize(currentViewPage==0?14:18);
		} else {
			per_ti.setTextSize(currentViewPage==0?18:14);
			sys_ti.setTextSize(currentViewPage==0?14:18);
		}

		int[] attrs = {R.attr.title_primary_color, R.attr.title_secondary_color};
		// The value "0" selects the white style and any other value the black style. The active
		// tab gets the primary colour and the other tab the secondary colour.
		String theme = SharedPreUtil.readPre(AppNotificationActivity.this, "USER", "THEME_WHITE");
		TypedArray a = getTheme().obtainStyledAttributes(theme.equals("0") ? R.style.KCTStyleWhite : R.style.KCTStyleBlack, attrs);
		int color_primary = a.getColor(0, Color.BLACK);
		int color_secondary = a.getColor(1, Color.GRAY);
		int  othercolor_secondary = a.getColor(1, Color.GRAY);
		a.recycle();


		per_ti.setTextColor(currentViewPage==0?color_primary:color_secondary);
		sys_ti.setTextColor(currentViewPage==0?color_secondary:color_primary);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_notification);

		initView();
		initEvent();
		initService();
	}

	private void setToggleButton(ToggleButton tButton, String key) {
		// Called from a click, after the toggle has already flipped, so bStatus is the new state.
		// Turning a switch off stores it and stops the service at once. Turning it on first
		// requests any required permissions and stores and starts the service only when they are
		// granted.
		boolean bStatus = tButton.isChecked();
		switch (key) {
			case "TB_SMS_NOTIFY":
				if(bStatus) {
					String smsPermissions[] = SmsService.requiredPermissions(this);
					if(smsPermissions != null && smsPermissions.length > 0) {
						requestPermissions(smsPermissions, () -> {
							setToggleButton(tButton, key, bStatus);
							SmsService.getInstance(this).start();
						});
					} else {
						setToggleButton(tButton, key, bStatus);
						SmsService.getInstance(this).start();
					}
				} else {
					setToggleButton(tButton, key, bStatus);
					SmsService.getInstance(this).stop();
				}
				break;
			case "TB_CALL_NOTIFY":
				if(bStatus) {
					String callPermissions[] = PhoneCallUtils.requiredPermissions();
					if(callPermissions != null && callPermissions.length > 0) {

						List<String> permissionList = new ArrayList<>(Arrays.asList(callPermissions));
						// Without READ_CONTACTS already held, a dialog explains it before any
						// request is made. If it is held, or not needed, the request goes straight
						// ahead.
						if(permissionList.contains(Manifest.permission.READ_CONTACTS)) {

							if(PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
								doRequestCallNotifyPermissions(permissionList, tButton, key, bStatus);
							} else {
								showContactsListTipDialog(permissionList, tButton, key, bStatus);
							}
						} else {
							doRequestCallNotifyPermissions(permissionList, tButton, key, bStatus);
						}
					} else {
						setToggleButton(tButton, key, bStatus);
						MainService.startCallService();
					}
				} else {
					setToggleButton(tButton, key, bStatus);
					MainService.stopCallService();
				}
				break;
		}
	}

	/**
	 * Requests every permission in the list. Only when all are granted does it store the switch
	 * and start the call service.
	 */
	private void doRequestCallNotifyPermissions(List<String> permissions, ToggleButton tButton, String key, boolean bStatus) {
		requestPermissions(permissions.toArray(new String[0]), () -> {
			setToggleButton(tButton, key, bStatus);
			MainService.startCallService();
		});
	}

	/**
	 * Stores the switch under the given key in the "USER" preferences. saveIgnoreList writes the
	 * same two keys from the toggles.
	 */
	private void setToggleButton(ToggleButton tButton, String key, boolean bStatus) {
		tButton.setChecked(bStatus);
		SharedPreUtil.setParam(this, "USER", key, bStatus);
	}

	private void initView() {
		vPager = (ViewPager) findViewById(R.id.applist_vp);
		per_ti = (TextView) findViewById(R.id.per_ti);
		sys_ti = (TextView) findViewById(R.id.sys_ti);

		rlSMS = (RelativeLayout) findViewById(R.id.rl_sms_notify);
		rlCall = (RelativeLayout) findViewById(R.id.rl_call_notify);

		tbSmsNotify = (ToggleButton) findViewById(R.id.tb_sms_notify);
		tbCallNotify = (ToggleButton) findViewById(R.id.tb_call_notify);

		keepAliveView = findViewById(R.id.appbaohuo);
		ll_appbaohuo = findViewById(R.id.ll_appbaohuo);
		ll_appbaohuo.setVisibility(View.GONE);
	}

	private ToggleButton tbSmsNotify;
	private ToggleButton tbCallNotify;

	/**
	 * The tab and select-all listeners are set later, in setupViewPager, because those views exist
	 * only once loading is finished.
	 */
	private void initEvent() {
		keepAliveView.setOnClickListener(clickListener);
		tbSmsNotify.setOnClickListener(clickListener);
		tbCallNotify.setOnClickListener(clickListener);
		findViewById(R.id.iv_back).setOnClickListener(clickListener);
	}

	/**
	 * Both pages inflate sysapplist, so the list and select-all views have the same ids in each
	 * page. Each call replaces the pages and the select-all toggle fields.
	 */
	private void setupViewPager() {
		per_ti.setOnClickListener(clickListener);
		sys_ti.setOnClickListener(clickListener);

		vPager.setOnPageChangeListener(pageChangeListener);

		View personal = LayoutInflater.from(this).inflate(R.layout.sysapplist, null);
		View system = LayoutInflater.from(this).inflate(R.layout.sysapplist, null);

		ListView perapp = (ListView) personal.findViewById(R.id.list_notify_personal_app);
		ListView sysapp = (ListView) system.findViewById(R.id.list_notify_personal_app);
		perapp.setAdapter(mPersonalAppListClass.adapter);
		sysapp.setAdapter(mSystemAppListClass.adapter);

		tbSelectAllPerson = (ToggleButton) personal.findViewById(R.id.bt_selectAll);
		tbSelectAllSystem = (ToggleButton) system.findViewById(R.id.bt_selectAll);
		tbSelectAllPerson.setOnClickListener(clickListener);
		tbSelectAllSystem.setOnClickListener(clickListener);

		vpAdapter = new ViewPagerAdapter(Arrays.asList(personal, system));
		vPager.setAdapter(vpAdapter);
	}



	/**
	 * Unless Utils.mtyb matches one of the two listed values, the notification listener settings
	 * open when the listener is not enabled. The app list is loaded in every case.
	 */
	private void initService() {
		//判断是否授权
		if(!"Lenovo".equals(Utils.mtyb)&&!"HUAWEI".equals(Utils.mtyb)){
			if (!NotificationListenerUtils.isEnabled(this)) {
				startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), ACTIVITY_REQUEST_CODE_request_permission);
			}
		}
		//不管怎么样都要加载APP
		new LoadPackageTask(this, mHandler).execute();
		// A short toast appears when notifications are turned off for the application.
		if(!Utils.notificationIsOpen(BTNotificationApplication.getInstance())){
			Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.notnotification), Toast.LENGTH_SHORT).show();
		}
	}

	private static final int ACTIVITY_REQUEST_CODE_request_permission = 1;

	/**
	 * Stores the select-all states as "YES" or "NO", then rebuilds the ignore set and saves the
	 * block list.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(tbSelectAllPerson != null) {
			SharedPreUtil.savePre(getApplicationContext(), "USER", "CB_ISSELECT_ALLPERSONAPP", tbSelectAllPerson.isChecked() ? "YES" : "NO");
		}

		if (tbSelectAllSystem != null) {
			SharedPreUtil.savePre(getApplicationContext(), "USER", "CB_ISSELECT_ALLSYSTEMAPP", tbSelectAllSystem.isChecked() ? "YES" : "NO");
		}

		saveIgnoreList();
		saveBlockList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mCompositeDisposable.dispose();
		hideContactsListTipDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshSmsAndCallButton();
		refreshViewPagerIndicator();
	}

	/**
	 * The call row is hidden for watch type 3. Otherwise the SMS and call rows follow the
	 * MainService flags, and the switches show the live usability rather than the stored
	 * preference.
	 */
	private void refreshSmsAndCallButton() {
		if(SharedPreUtil.getWatchType(this) == 3) {
			rlCall.setVisibility(View.GONE);
		} else {
			rlCall.setVisibility(MainService.MESSAGE_PUSH ? View.VISIBLE : View.GONE);
		}

		rlSMS.setVisibility(MainService.SMS_NOTIFICATION 	? View.VISIBLE : View.GONE);

		tbCallNotify.setChecked(PhoneCallUtils.isNotifyUsable(mContext));
		tbSmsNotify.setChecked(SmsService.isNotifyUsable(mContext));
	}

	private void saveBlockList() {
		BlockList.getInstance().saveBlockList();
	}

	/**
	 * Rebuilds the saved set from scratch. It holds only listed packages whose switch is off, so
	 * packages without a row are not in it. Each row has a Boolean set in loadPackageList, so the
	 * unboxing casts find a value.
	 */
	private void saveIgnoreList() {
		HashSet<String> ignoreList = new HashSet<>();

		if (mPersonalAppListClass != null && mPersonalAppListClass.attachAppList() != null) {
			if (mPersonalAppListClass.attachAppList().size() > 0) {
				List<Map<String, Object>> list = mPersonalAppListClass.attachAppList();
				for (Map<String, Object> map : list) {
					boolean bStatus = (boolean) map.get(VIEW_ITEM_CHECKBOX);
					if (!bStatus) {
						ignoreList.add((String)map.get(VIEW_ITEM_NAME));
					}
				}
			}
		}
		if (mSystemAppListClass != null && mSystemAppListClass.attachAppList() != null) {
			if (mSystemAppListClass.attachAppList().size() > 0) {
				List<Map<String, Object>> list = mSystemAppListClass.attachAppList();
				for (Map<String, Object> map : list) {
					boolean bStatus = (boolean) map.get(VIEW_ITEM_CHECKBOX);
					if (!bStatus) {
						ignoreList.add((String)map.get(VIEW_ITEM_NAME));
					}
				}
			}
		}

		SharedPreUtil.setParam(this, "USER", "TB_SMS_NOTIFY",  tbSmsNotify.isChecked());
		SharedPreUtil.setParam(this, "USER", "TB_CALL_NOTIFY",  tbCallNotify.isChecked());

		Log.i(TAG, "saveIgnoreList(), ignoreList=" + ignoreList);
		// Nothing is saved if the activity stops before loading finished, so the stored ignore set
		// is left as it was.
		if (mPersonalAppListClass != null && mSystemAppListClass != null) {
			IgnoreList.getInstance().saveIgnoreList(ignoreList);
		}
	}

	/**
	 * Delivered on the main thread by EventBus. "deviceState" clears the stored watch when the
	 * device is no longer bound, and "update_view" just refreshes the switches.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onServiceEventMainThread(MessageEvent event) {
		if(event == null || event.getMessage() == null) {
			return;
		}

		switch (event.getMessage()) {
			case "deviceState":
				if(!MainService.getDeviceConnectivity(this).bounded) {
					SharedPreUtil.setParam(this, "USER", "WATCH", "");
					refreshSmsAndCallButton();
				}
				break;

			case "update_view":
				refreshSmsAndCallButton();
				break;
		}
	}

	/**
	 * RxPermissions emits true only when every requested permission is granted. Only then does the
	 * callback run; otherwise a need-permission prompt is shown.
	 */
	private void requestPermissions(String[] permissions, Runnable callback) {
		requestPermissions(permissions, agreed -> {
			if(agreed != null && agreed) {
				if(callback != null) {
					callback.run();
				}
			} else {
				PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_permission, permissions);
			}
		});
	}

	@SuppressLint("CheckResult")
	private void requestPermissions(String[] permissions, Consumer<Boolean> agreed) {
		new RxPermissions(this)
				.request(permissions)
				.subscribe(agreed::accept);
	}

	private MyDialogUI2 mContactsListTipsDialog;
	/**
	 * The right button requests READ_CONTACTS, then continues with the full list whatever the
	 * answer. That subscription is kept in mCompositeDisposable, which onDestroy disposes.
	 */
	private void showContactsListTipDialog(List<String> permissionList, ToggleButton tb, String key, boolean en) {
		mContactsListTipsDialog = new MyDialogUI2(this);
		mContactsListTipsDialog.setShowBottom(false);
		mContactsListTipsDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
			@Override
			public void leftClick(View view) {
				// The left button drops READ_CONTACTS and asks for the rest, keeping the requested
				// state, so success stores the call switch as it was set.
				if(permissionList != null) {
					permissionList.remove(Manifest.permission.READ_CONTACTS);

					doRequestCallNotifyPermissions(permissionList, tb, key, en);
				}
			}

			@Override
			public void rightClick(View view) {
				String [] permissions = new String[] { Manifest.permission.READ_CONTACTS };
				RxPermissions rxPermissions = new RxPermissions(AppNotificationActivity.this);
				mCompositeDisposable.add(rxPermissions.request(permissions)
						.subscribe(granted -> doRequestCallNotifyPermissions(permissionList, tb, key, en)));
			}
		});

		mContactsListTipsDialog.show();
		mContactsListTipsDialog.setTitle(R.string.prompt);
		mContactsListTipsDialog.getTvTitle().setTypeface(Typeface.DEFAULT);
		mContactsListTipsDialog.getTvTitle().setTextSize(14);
		mContactsListTipsDialog.setMessage(R.string.contacts_list_permission_tips);
		mContactsListTipsDialog.getTvMessage().setTypeface(Typeface.DEFAULT);
		mContactsListTipsDialog.getTvMessage().setTextSize(16);
		mContactsListTipsDialog.getTvMessage().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mContactsListTipsDialog.getTvRight().setTextSize(14);
		mContactsListTipsDialog.getTvLeft().setTextSize(14);
	}

	/**
	 * Only a dialog that is still showing is cancelled, and the field is cleared only in that
	 * case.
	 */
	private void hideContactsListTipDialog() {
		if(mContactsListTipsDialog != null && mContactsListTipsDialog.isShowing()) {
			mContactsListTipsDialog.cancel();
			mContactsListTipsDialog = null;
		}
	}
}
