/*
 * Base class for every screen, which registers each instance in static registries and sets up its
 * theme, content frame, status-bar styling and swipe-back gesture before the subclass adds its
 * layout. onCreate puts the instance in a per-class map and a creation-ordered list, and onDestroy
 * takes it out; static queries read both to answer which screens exist, which is current, and
 * whether the app counts as foreground. Subclasses place their own layout through
 * setContentView(int), which fills a ViewStub inside a shared base layout. EventBus carries
 * UI-refresh and exit messages between live screens, and a weakly bound Handler runs posted work
 * on the main thread.
 */
package com.obvelio.fundo.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.valbelia.bluetooth.utils.Log;
import com.gyf.immersionbar.ImmersionBar;
import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui.event.EvbExitMessage;
import com.valbelia.fundo.btnotification.newui.event.EvbRefreshUiMessage;
import com.valbelia.fundo.btnotification.newui2.analysis.AnalysisLog;
import com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType;
import com.valbelia.fundo.btnotification.newui2.analysis.PageAnalysisInterface;
import com.valbelia.fundo.btnotification.newui2.bp.BloodPressureListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.dialpush.DialPushActivityUI3;
import com.valbelia.fundo.btnotification.newui2.ecg.HeartEnterCheckActivityUI2;
import com.valbelia.fundo.btnotification.newui2.heart.HeartReportActivityUI2;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualActivity;
import com.valbelia.fundo.btnotification.newui2.oxygen.OxygenListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.sleep.SleepStatisticsActivityUI2;
import com.valbelia.fundo.btnotification.newui2.sport.SportDetailListActivity;
import com.valbelia.fundo.btnotification.newui2.step.StepCountActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.TemperatureDetailActivityUI2;
import com.valbelia.fundo.util.UIUtil;
import com.valbelia.utils.PtrCLog;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.Utils;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityBase;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements SwipeBackActivityBase, PageAnalysisInterface {
	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Protected alias of this activity for subclasses that need a Context.
	 */
	protected Context mContext = this;
	/**
	 * Most recently created, started or resumed instance; it is cleared only when that same
	 * instance is destroyed, so getCurrentActivity can return null.
	 */
	private static BaseActivity currentActivity;
	/**
	 * Starts true so that a screen counts as stopped until onStart runs.
	 */
	private boolean mStopped = true;
	private boolean mResumed;
	/**
	 * Starts true, so a new screen counts as foreground before its first onPause.
	 */
	private boolean isForeground = true;
	private boolean isFinish;
	/**
	 * Created during construction, so its Handler binds to the thread that builds the activity,
	 * which is normally the main thread.
	 */
	private Executor mExecutor = new Executor(this);

	private RxPermissions mBaseRxPermissions;

	/**
	 * Maps a class name to its live instances, so two open copies of one screen share a single
	 * key; this map is also the lock for every static field below.
	 */
	private static final Map<String, List<BaseActivity>> activityMap = new ConcurrentHashMap<>();
	/**
	 * All live instances in creation order; getPreviousActivity reads the second-to-last entry.
	 */
	private static List<BaseActivity> activityList = new ArrayList<>();
	/**
	 * Set while a screen transition is under way, so isAppRunOnForeground still reports true
	 * between one screen pausing and the next resuming.
	 */
	private static boolean isOpeningActivity = false;
	private Toast mToast;
	private java.util.List<String> actions;
	/**
	 * Subclasses add their pending tasks here; onDestroy cancels each one without interrupting it.
	 */
	public ArrayList<Future<Runnable>> futures;

	private SwipeBackActivityHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 26 the platform rejects a fixed orientation for translucent or floating
		// activities, so the orientation is cleared before super.onCreate performs that check.
		if (Build.VERSION.SDK_INT == 26 && isTranslucentOrFloating()) {
			boolean result = fixOrientation();
			PtrCLog.i("onCreate fixOrientation when Oreo, result = " + result);
		}

		super.onCreate(savedInstanceState);

		// Registration happens before the launcher check below, so an instance that finishes early
		// is still registered and is later removed by onDestroy.
		synchronized (activityMap) {
			final String key = getClass().getName();
			List<BaseActivity> list = activityMap.get(key);
			if (list == null) {
				list = new ArrayList<>();
				activityMap.put(key, list);
			}
			list.add(this);
			activityList.add(this);
			isOpeningActivity = true;
			// Claims current status and marks a transition until onResume clears the flag.
			currentActivity = this;
		}
		mBaseRxPermissions = new RxPermissions(this);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// A launcher intent that reaches a task which already has a root would stack a second
		// entry screen on top, so the instance finishes and skips all of the setup below.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		// The theme has to be set before the base layout inflates, or the layout's theme
		// attributes would resolve against the wrong style.
		setCustomTheme();
		setCustomContentView(R.layout.ui2_aty_base_layout);
		// The stub has to be found after the base layout is set; until then vsContent stays null
		// and setContentView(int) does nothing.
		vsContent = (ViewStub) findViewById(R.id.vs_content);

		_initData();

		if (useEventBus())
			registerEventBus();

		// The helper is created after the content view exists, and findViewById falls back to it
		// once it is set.
		mHelper = new SwipeBackActivityHelper(this);
		mHelper.onActivityCreate();
		// Edge size converts 10 dp to pixels, so on a 3.0-density screen only the leftmost 30 px
		// start a swipe-back gesture.
		mHelper.getSwipeBackLayout().setSensitivity(this, 1f);
		mHelper.getSwipeBackLayout().setEdgeSize(UIUtil.dip2px(this, 10));
		mHelper.getSwipeBackLayout().setEnableGesture(isSwipeBackOn());

		if (isSetStatusBar())
		    setStatusBar();
		// Reports a page view only for subclasses that getAnalysisType maps to a type other than
		// DEFAULT.
		updateAnalysisData(BaseActivity.this);
	}

	/**
	 * Calls the platform's hidden isTranslucentOrFloating check through reflection using the
	 * internal Window styleable; any reflection failure yields false, so the orientation change is
	 * skipped.
	 */
	private boolean isTranslucentOrFloating(){
		boolean isTranslucentOrFloating = false;
		try {
			int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
					.getField("Window").get(null);
			final TypedArray ta = obtainStyledAttributes(styleableRes);
			Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
			m.setAccessible(true);
			isTranslucentOrFloating = (boolean)m.invoke(null, ta);
			m.setAccessible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTranslucentOrFloating;
	}

	private boolean fixOrientation(){
		try {
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo o = (ActivityInfo)field.get(this);
			// -1 is SCREEN_ORIENTATION_UNSPECIFIED, written straight into the activity's own
			// ActivityInfo.
			o.screenOrientation = -1;
			field.setAccessible(false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private ViewStub vsContent;

	/**
	 * Inflates against the decor view without attaching it, so the root's layout params are kept,
	 * then passes it through the View overload, which this class does not override.
	 */
	private void setCustomContentView(int layoutResID) {
		View view = LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) getWindow().getDecorView(), false);
		setContentView(view);
	}

	/**
	 * Fills the content stub with the subclass layout. Inflating a ViewStub detaches it from its
	 * parent, so only the first call has any effect and later calls are ignored.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (vsContent != null && vsContent.getParent() != null) {
			vsContent.setLayoutResource(layoutResID);
			vsContent.inflate();
		}
	}

	@Override
	public Resources getResources() {
		//UI上是直接以app的字体，因此在activity中不使用系统的fontScale
		Resources resource = super.getResources();
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		resource.updateConfiguration(configuration, resource.getDisplayMetrics());
		return resource;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	//check & set light/dark theme
	protected boolean isWhiteTheme;
	/**
	 * Stored value "0" selects the white style. Any other value selects the black style, as does a
	 * missing one if readPre returns some other string.
	 */
	private void setCustomTheme() {
		String strTheme = SharedPreUtil.readPre(this, "USER", "THEME_WHITE");
		if(strTheme.equals("0") ) {
			setTheme(R.style.KCTStyleWhite);
			isWhiteTheme = true;
		}else{
			setTheme(R.style.KCTStyleBlack);
			isWhiteTheme = false;
		}
	}

	/**
	 * Set light/dark theme of statusbar & navigationbar depended on the current theme color
	 */
	public void setStatusBar() {
		// Paints the base layout's status_bar_fix view with the theme's status-bar color
		// attribute.
		setStatusBarFixBgColor();

		getStatusBarColor();
		int navigationBarColor = getNavigationBarColor();
		// The status_bar_fix view is passed to ImmersionBar as the title bar, and the navigation
		// bar gets the theme's color with automatic dark-icon mode.
		ImmersionBar immersionBar = ImmersionBar
				.with(this)
				.titleBar(titleBarViewId())
				.navigationBarColorInt(navigationBarColor)
				.autoNavigationBarDarkModeEnable(true)
				;
                // The white theme asks for dark status-bar icons so they remain visible on a light
                // background.
                if (isWhiteTheme) {
                    immersionBar.statusBarDarkFont(true, 0.2f).init();
                }else{
                    immersionBar.init();
                }
	}

	/**
	 * The default of opaque white is used when the theme does not define the attribute. The
	 * TypedArray is recycled after its one read.
	 */
	public void setStatusBarFixBgColor() {
		int defaultColor = Color.parseColor("#ffffff");
		TypedArray statusBarColors = obtainStyledAttributes(new int[]{R.attr.style_default_status_bar_color});
		if (statusBarColors != null) {
			int color = statusBarColors.getColor(0, defaultColor);
            findViewById(R.id.status_bar_fix).setBackgroundColor(color);
			statusBarColors.recycle();
		}
	}

    public int getStatusBarColor() {
        int defaultColor = Color.parseColor("#ffffff");
        TypedArray statusBarColors = obtainStyledAttributes(new int[]{R.attr.style_default_status_bar_color});
        if (statusBarColors != null) {
            defaultColor = statusBarColors.getColor(0, defaultColor);
            statusBarColors.recycle();
        }
        return defaultColor;
    }

	public int getNavigationBarColor() {
		int defaultColor = Color.parseColor("#ffffff");
		TypedArray statusBarColors = obtainStyledAttributes(new int[]{R.attr.style_default_navigation_bar_color});
		if (statusBarColors != null) {
			defaultColor = statusBarColors.getColor(0, defaultColor);
			statusBarColors.recycle();
		}
		return defaultColor;
	}

	public int titleBarViewId() {
		return R.id.status_bar_fix;
	}

    /**
	 * 是否设置 Status Bar
	 * @return boolean
	 */
	protected boolean isSetStatusBar() {
		return true;
	}


	/**
     * 是否使用 EventBus
     * @return boolean
     */
    protected boolean useEventBus() {
        return true;
    }

    /**
     * 是否使用了滑动返回
     * @return boolean
     */
    protected boolean isSwipeBackOn() {
        return true;
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}

	/**
	 * Views that the swipe-back helper wraps are outside the normal hierarchy lookup, so a miss
	 * falls back to the helper; before the helper exists the plain result is returned.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v == null && mHelper != null) {
			return (T) mHelper.findViewById(id);
		}
		return v;
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}


	@Override
	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	/**
	 * The window has to become translucent first so that the screen underneath shows while this
	 * one slides away.
	 */
	@Override
	public void scrollToFinishActivity() {
		Utils.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}


	/**
	 * Only clears the stopped flag; foreground state changes in onResume and onPause.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.mStopped = false;
		synchronized (activityMap) {
			isOpeningActivity = true;
			currentActivity = this;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mResumed = true;
		this.isForeground = true;

		// The transition ends here: this screen is visible and current, and isOpeningActivity goes
		// back to false.
		synchronized (activityMap) {
			isOpeningActivity = false;
			currentActivity = this;
		}

        onMobclickAgentOnResume();
	}

    protected void onMobclickAgentOnResume() {
	}
	@Override
	protected void onPause() {
		super.onPause();
		this.mResumed = false;
		this.isForeground = false;
        onMobclickAgentOnPause();
	}
    protected void onMobclickAgentOnPause() {
	}
	@Override
	protected void onStop() {
		super.onStop();
		this.mStopped = true;
	}

	/**
	 * Mirrors the registration done in onCreate. A class key whose list empties is removed, so
	 * containActivity then returns false for that class.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.isFinish = true;
		synchronized (activityMap) {
			final String key = getClass().getName();
			List<BaseActivity> list = activityMap.get(key);
			if (list != null) {
				list.remove(this);
				if (list.isEmpty()) {
					activityMap.remove(key);
				}
			}
			activityList.remove(this);
			if (currentActivity == this) {
				currentActivity = null;
			}
		}

		// Cancels all futures.
		if (null != this.futures) {
			// cancel(false) stops queued tasks but lets a task that is already running finish.
			for (Future<Runnable> future : this.futures) {
				if (future != null) {
					future.cancel(false);
				}
			}
		}

		unRegisterEventBus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.isForeground = true;
	}

	/**
	 * Marks a transition only for explicit intents whose target class name contains this app's
	 * package name; implicit intents have no component and are ignored.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		ComponentName componentName = intent.getComponent();
		if (componentName != null) {
			String activityName = componentName.getClassName();
			if (!TextUtils.isEmpty(activityName) && activityName.contains(getApplication().getPackageName())) {//From this application.
				synchronized (activityMap) {
					isOpeningActivity = true;
				}
			}
		}
	}

	/**
	 * If another tracked screen is left to come forward, a transition is marked so the app keeps
	 * counting as foreground while it resumes.
	 */
	@Override
	public void finish() {
		synchronized (activityMap) {
			if (activityList.size() > 1) {
				isOpeningActivity = true;
			}
		}
		super.finish();
		this.isFinish = true;
	}

	public boolean isResumed2() {
		return mResumed;
	}

	public boolean isStopped() {
		return mStopped;
	}


	public boolean isFinish() {
		return isFinish;
	}

	public boolean isForeground() {
		return isForeground;
	}

	/**
	 * Returns the instance created just before the newest one, which is not necessarily the
	 * caller; with fewer than two entries the index is invalid and null is returned.
	 */
	protected BaseActivity getPreviousActivity() {
		try {
			return activityList.get(activityList.size() - 2);
		} catch (Exception e) {
			return null;
		}
	}

	private ActivityManager mActivityManager;

	/**
	 * Looks up the system service lazily on first use and reuses it after that.
	 */
	protected ActivityManager getActivityManager() {
		if (mActivityManager == null) {
			synchronized (this) {
				if (mActivityManager == null) {
					mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				}
			}
		}
		return mActivityManager;
	}

	/**
	 * Whether activity with specified name is the top activity.
	 *
	 * @param activityName Name of the activity. Equals to {@code activity.getClass().getName()}.
	 * @return {@code true}: Activity with given name is the top activity.<br>{@code false}: In the other status.
	 */
	protected boolean isTopActivity(String activityName) {
		ActivityManager am = getActivityManager();
		if (am == null) {
			return false;
		}
		// Since API 21 getRunningTasks returns only the caller's own tasks, so this compares
		// against the top of this app's most recent task.
		List<ActivityManager.RunningTaskInfo> appTasks = am.getRunningTasks(1);
		if (appTasks == null || appTasks.isEmpty()) {
			return false;
		}
		String topActivityShortName = appTasks.get(0).topActivity.getClassName();
		return topActivityShortName != null && topActivityShortName.equals(activityName);
	}

	/**
	 * Returns -1 when the service or task information is unavailable, which sets it apart from a
	 * real activity count.
	 */
	protected int getTaskNumActivities() {
		ActivityManager am = getActivityManager();
		if (am == null) {
			return -1;
		}
		List<ActivityManager.RunningTaskInfo> appTasks = am.getRunningTasks(1);
		if (appTasks == null || appTasks.isEmpty()) {
			return -1;
		}
		return appTasks.get(0).numActivities;
	}

	/**
	 * @return Whether this activity is the top activity.
	 */
	protected boolean isTopActivity() {
		return isTopActivity(getClass().getName());
	}

	/**
	 * True while a transition is marked or any live instance is between onResume and onPause.
	 * Example: after A pauses and before B resumes, B's onStart has raised the flag, so the result
	 * is true.
	 */
	public static boolean isAppRunOnForeground() {
		if (isOpeningActivity) {
			return true;
		}
		synchronized (activityMap) {
			for (BaseActivity activity : activityList) {
				if (activity.isForeground) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the resumed flag of the current instance only, not that of every live screen.
	 */
	public static boolean isAppResumed() {
		synchronized (activityMap) {
			return currentActivity != null && currentActivity.mResumed;
		}
	}

	public static @Nullable
	BaseActivity getCurrentActivity() {
		synchronized (activityMap) {
			return currentActivity;
		}
	}

	public static boolean containActivity(Class<? extends Activity> activityClass) {
		synchronized (activityMap) {
			List<BaseActivity> list = activityMap.get(activityClass.getName());
			return list != null && !list.isEmpty();
		}
	}

	/**
	 * Returns a copy, so callers may iterate it while screens are being created or destroyed; an
	 * unknown class gives an immutable empty list.
	 */
	public static List<BaseActivity> getActivity(Class<? extends Activity> activityClass) {
		List<BaseActivity> list;
		synchronized (activityMap) {
			list = activityMap.get(activityClass.getName());
			if (list != null && !list.isEmpty()) {
				return new ArrayList<>(list);
			}
		}
		return Collections.<BaseActivity>emptyList();
	}

	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	/**
	 * 通知是否打开
	 *
	 * @param context context
	 * @return 是否打开
	 */
	public static boolean isNotificationEnabled(Context context) {
		// From API 19 onward the compat library answers directly.
		if (Build.VERSION.SDK_INT >= 19) {
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
			return notificationManagerCompat.areNotificationsEnabled();
		} else {
			AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			Class<AppOpsManager> appOpsClass;
			try {
				appOpsClass = AppOpsManager.class;
				// Below API 19 the hidden checkOpNoThrow method and the OP_POST_NOTIFICATION
				// constant are reached through reflection; any reflection error is logged and
				// reported as disabled.
				Method checkOpNoThrowMethod = appOpsClass.getDeclaredMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
				checkOpNoThrowMethod.setAccessible(true);
				Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
				opPostNotificationValue.setAccessible(true);
				// The field is static, so the argument passed to get is ignored.
				int value = (int) opPostNotificationValue.get(Integer.class);
				return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
			} catch (Exception e) {
				Log.w(TAG, "isNotificationEnabled", e);
				return false;
			}
		}
	}

	public boolean isNotificationEnabled() {
		return isNotificationEnabled(this);
	}

	private volatile InputMethodManager mInputMethodManager;

	/**
	 * Lazily looks up the input method service once, with a second null check inside the lock.
	 */
	public InputMethodManager getInputMethodManager() {
		if (mInputMethodManager == null) {
			synchronized (this) {
				if (mInputMethodManager == null) {
					mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				}
			}
		}
		return mInputMethodManager;
	}

	public void hideSoftKeyBoard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = getInputMethodManager();
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * showSoftInput is posted to the view's queue so it runs after the focus request has taken
	 * effect; if the service is unavailable nothing happens, not even the focus change.
	 */
	public void showSoftKeyboard(final EditText editText) {
		final InputMethodManager imm = getInputMethodManager();
		if (imm != null) {
			editText.requestFocus();
			editText.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(editText, 0);
				}
			});

		}
	}

	/**
	 * Three paths by API level: above 26 each call creates a new toast; on 26 the previous toast
	 * is cancelled before a new one is made; below 26 one toast is reused and updated, so rapid
	 * calls replace the text rather than queue.
	 */
	public void toast(CharSequence text, @Duration int duration) {
		if (Build.VERSION.SDK_INT > 26) {
			Toast.makeText(this, text, duration).show();
		} else if (Build.VERSION.SDK_INT == 26) {
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(this, text, duration);
			mToast.show();
		} else {
			if (mToast == null) {
				mToast = Toast.makeText(this, text, duration);
			} else {
				mToast.setText(text);
				mToast.setDuration(duration);
			}
			mToast.show();
		}
	}

	/**
	 * Same three paths as the text overload; the check for 27 or higher equals the check for above
	 * 26.
	 */
	public void toast(@StringRes int resId, @Duration int duration) {
		if (Build.VERSION.SDK_INT >= 27) {
			Toast.makeText(this, resId, duration).show();
		} else if (Build.VERSION.SDK_INT == 26) {
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(this, resId, duration);
			mToast.show();
		} else {
			if (mToast == null) {
				mToast = Toast.makeText(this, resId, duration);
			} else {
				mToast.setText(resId);
				mToast.setDuration(duration);
			}
			mToast.show();
		}
	}

	public void toast(CharSequence text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public void toast(@StringRes int resId) {
		toast(resId, Toast.LENGTH_SHORT);
	}

	public void runOnMainThread(Runnable runnable) {
		mExecutor.exec(runnable);
	}

	public void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
		mExecutor.execDelayed(runnable, delayMillis);
	}

	public void cancelRunnableOnMainThread(Runnable runnable) {
		mExecutor.cancel(runnable);
	}

	protected void onRefreshSticky(String action, Object obj) {

	}

	protected void onRefresh(String action, Object obj) {

	}

	/**
	 * Main-thread Handler that holds its activity weakly; once the activity has been garbage
	 * collected, queued runnables are silently dropped.
	 */
	private static class Executor extends Handler {
		private static final int EXEC_RUNNABLE = 0;

		private WeakReference<BaseActivity> mActivity;

		private Executor(BaseActivity activity) {
			super();
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A destroyed activity that has not yet been collected still runs its queued
			// runnables.
			BaseActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			if (msg.what == EXEC_RUNNABLE) {
				((Runnable) msg.obj).run();
			}
		}

		private void exec(Runnable runnable) {
			Message msg = obtainMessage(EXEC_RUNNABLE, runnable);
			msg.sendToTarget();
		}

		private void execDelayed(Runnable runnable, long delayMillis) {
			Message msg = obtainMessage(EXEC_RUNNABLE, runnable);
			sendMessageDelayed(msg, delayMillis);
		}

		/**
		 * removeMessages matches obj by identity, so the same Runnable instance that was posted
		 * must be passed to cancel it.
		 */
		private void cancel(Runnable runnable) {
			removeMessages(EXEC_RUNNABLE, runnable);
		}
	}

	/**
	 * Source-only marker that lets lint limit toast durations to LENGTH_SHORT or LONG.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({Toast.LENGTH_SHORT, Toast.LENGTH_LONG})
	public @interface Duration {
	}

	private void _initData() {
		futures = new ArrayList<>();
		actions = new ArrayList<>();
	}

	/**
	 * The isRegistered guard keeps repeated calls from registering twice, which EventBus rejects.
	 */
	protected void registerEventBus() {
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	/**
	 * Safe to call when useEventBus returned false or onCreate returned early, because nothing is
	 * unregistered unless it is registered.
	 */
	private void unRegisterEventBus() {
		if (EventBus.getDefault().isRegistered(this))
           	EventBus.getDefault().unregister(this);
	}

	/**
	 * 注册消息后，发送 EvbExitMessage.action 的消息 都会关闭该界面
	 * @param clsName 类完整路径
	 */
	public void registerActivityExitAction(String clsName) {
		// Duplicates are skipped, so one unregister call removes the name completely.
		if (!actions.contains(clsName))
			actions.add(clsName);
	}

	/**
	 *取消注册消息
	 * @param clsName 类完整路径
	 */
	public void unregisterActivityExitAction(String clsName) {
		if (actions.contains(clsName))
			actions.remove(clsName);
	}

	/**
	 * 清除对应路径的 activity
	 * @param clsName 类完整路径
	 */
	public void clearActivity(String clsName) {
		// Every registered screen that listed clsName through registerActivityExitAction finishes,
		// and the sender does too if it listed the name.
		EvbExitMessage data = new EvbExitMessage(clsName);
		EventBus.getDefault().post(data);
	}

	/**
	 * Every registered screen receives each non-sticky refresh on the main thread and hands the
	 * tag and payload to onRefresh.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void doEvbRefrehUiMessage(EvbRefreshUiMessage data) {
		if(data != null){
			onRefresh(data.tag, data.data);
		}
	}
	/**
	 * Sticky refreshes are also handed to screens that register after the post, so a screen opened
	 * later still sees the last value.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void doEvbRefrehStickyUiMessage(EvbRefreshUiMessage data){
		if(data != null){
		     onRefreshSticky(data.tag, data.data);
		}
	}
	/**
	 * The exit action "exit_message" finishes every registered screen; any other action finishes
	 * only screens that registered that name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void doEvbExitMessage(EvbExitMessage data){
		if(data != null){
			if("exit_message".equals(data.action)){
				finish();
			}else {
				if (actions.contains(data.action)) {
					finish();
				}
			}
		}
	}

	/***
	 * 退出应用
	 */
	public void exit(){
		EvbExitMessage data = new EvbExitMessage("exit_message");
		EventBus.getDefault().post(data);
	}

	protected void refresh(String action){
		refresh(action, null);
	}
	protected void refresh(String action, Object obj){
		EvbRefreshUiMessage data = new EvbRefreshUiMessage(action, obj);
		EventBus.getDefault().post(data);
	}

	protected void refreshSticky(String action){
		refreshSticky(action, null);
	}

	protected void refreshSticky(String action, Object obj){
		EvbRefreshUiMessage data = new EvbRefreshUiMessage(action, obj);
		EventBus.getDefault().postSticky(data);
	}

	/**
	 * type is an AnalysisType ordinal; DEFAULT means the page is not tracked, so no update is
	 * sent.
	 */
	public void updateAnalysisData(PageAnalysisInterface base) {
		if(base == null) return;
		int type = base.getAnalysisType();
		if(type == AnalysisType.DEFAULT.ordinal()) return;
		//刷新统计数据
		AnalysisLog.getInstance().updateAnalysisDataAsync(BaseActivity.this, type, null);
	}

	/**
	 * Fixed table of screens whose openings are counted, keyed by analysis type.
	 */
	private static Map<AnalysisType,Class<? extends BaseActivity>> mAnalyzeActivityClass = new EnumMap<>(AnalysisType.class);
	static{
		mAnalyzeActivityClass.put(AnalysisType.STEP, StepCountActivityUI2.class);
		mAnalyzeActivityClass.put(AnalysisType.HEART, HeartReportActivityUI2.class);
		mAnalyzeActivityClass.put(AnalysisType.SLEEP, SleepStatisticsActivityUI2.class);
		mAnalyzeActivityClass.put(AnalysisType.BLOOD_PRESSURE, BloodPressureListActivityUI2Modify.class);
		mAnalyzeActivityClass.put(AnalysisType.BLOOD_OXYGEN, OxygenListActivityUI2Modify.class);
		mAnalyzeActivityClass.put(AnalysisType.BODY_TEMPERATURE, TemperatureDetailActivityUI2.class);
		mAnalyzeActivityClass.put(AnalysisType.ECG, HeartEnterCheckActivityUI2.class);
		mAnalyzeActivityClass.put(AnalysisType.MENSTRUAL_CYCLE, MenstrualActivity.class);
		mAnalyzeActivityClass.put(AnalysisType.SPORT_DETAIL, SportDetailListActivity.class);
		mAnalyzeActivityClass.put(AnalysisType.DIAL_PUSH, DialPushActivityUI3.class);
	}

	@Override
	public int getAnalysisType() {
		// Classes are compared by exact identity, so a subclass of a listed screen still gets
		// DEFAULT. Example: StepCountActivityUI2 returns STEP's ordinal, while a subclass of it
		// returns DEFAULT.
		for(Map.Entry<AnalysisType, Class<? extends BaseActivity>> next : mAnalyzeActivityClass.entrySet()) {
			if(next != null && getClass() == next.getValue()){
				return next.getKey().ordinal();
			}
		}
		return AnalysisType.DEFAULT.ordinal();
	}
}
