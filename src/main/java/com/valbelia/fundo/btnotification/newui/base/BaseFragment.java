/*
 * Base class for the app's fragments. It keeps one cached root view across view re-creation, wires
 * optional EventBus refresh messages, offers toasts that depend on the Android version, and
 * reports which analysis type a fragment has. Subclasses build their layout inside the
 * onCreateView(Bundle) hook by calling setContentView, and findViewById then searches that root.
 * Refresh messages are EvbRefreshUiMessage events. refresh and refreshSticky post them, and every
 * registered BaseFragment receives them on the main thread through onRefresh and onRefreshSticky.
 * The static map from AnalysisType to fragment class decides getAnalysisType, and becoming visible
 * hands the fragment to the host activity's updateAnalysisData.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.newui.event.EvbRefreshUiMessage;
import com.valbelia.fundo.btnotification.newui2.analysis.AnalysisType;
import com.valbelia.fundo.btnotification.newui2.analysis.PageAnalysisInterface;
import com.valbelia.fundo.btnotification.newui2.sport.SportExpandableFragmentUI2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.EnumMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements OnLoadPageListener , PageAnalysisInterface {

    /**
     * Bundle key for the hidden flag, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";


    //解析类型到Fragment类型的映射
    private static Map<AnalysisType, Class<? extends BaseFragment>> mAnalyzeFragmentClass = new EnumMap<AnalysisType, Class<? extends BaseFragment>>(AnalysisType.class);
    static {
        //请将需要解析数据刷新UI的Fragment类型注册到此map中,
        mAnalyzeFragmentClass.put(AnalysisType.SPORT, SportExpandableFragmentUI2.class);
    }


    private Context appContext;
    /**
     * The single content view. It is kept after onDestroyView and returned again on later
     * onCreateView calls, so its view state survives page swaps.
     */
    private View rootView;
    /**
     * Set on every onCreateView before the hook runs. setContentView(int) depends on them, so it
     * only works from inside that hook.
     */
    protected ViewGroup container;
    protected LayoutInflater inflater;
    /**
     * Toast reused on API 26 and lower; see toast.
     */
    private Toast mToast;
    /**
     * Null when the host is not a BaseActivity, so callers must check it.
     */
    protected BaseActivity baseActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // baseActivity is set only for BaseActivity hosts, while appContext is taken from any
        // host.
        if (getActivity() instanceof BaseActivity)
        {
            baseActivity=(BaseActivity)getActivity();
        }
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts until onDestroy, so events arrive for the whole fragment lifetime,
        // not only while its view is shown.
        if (isRegisterEventBus())
        {
            registerEventBus();
        }
        // On re-creation, reapplies the hidden flag saved earlier, so a fragment that was hidden
        // when its state was saved comes back hidden rather than shown.
        if (savedInstanceState != null) {
            boolean isHide = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            if (isHide) {
                fragmentTransaction.hide(this);
            } else {
                fragmentTransaction.show(this);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records the hidden flag that onCreate reads back.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterEventBus();
    }

    /**
     * 注册eventbus
     */
    protected void registerEventBus(){
        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 取消注册eventbus
     */
    protected  void unRegisterEventBus(){
        // Guarded so onDestroy can call it even for fragments that never registered.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * 是否需要注册eventbus
     */
    public abstract boolean isRegisterEventBus();
    /**
     * Both subscriber methods take the same event type, so a plain post reaches both onRefresh and
     * onRefreshSticky. Only this sticky-less one misses the last sticky event that EventBus
     * delivers when a fragment registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doEvbRefreshUIMessage(EvbRefreshUiMessage evb){
        if(evb!=null){
            // Every registered fragment receives every message, so overrides must check tag to act
            // only on their own messages.
            onRefresh(evb.tag,evb.data);
        }
    }

    /**
     * 接收刷新数据的方法
     * @param tag
     * @param data
     */
    protected void onRefresh(String tag,Object data){

    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void doEvbRefrehStickyUiMessage(EvbRefreshUiMessage evb){
        if(evb!=null){
            onRefreshSticky(evb.tag,evb.data);
        }
    }

    /**
     * 接收到sticky事件
     *
     * @param tag
     * @param data
     */
    protected void onRefreshSticky(String tag, Object data)
    {

    }


    /**
     * 刷新通知UI
     * @param tag
     */
    protected void refresh(String tag){
        // Posts with null data, so receivers get the tag and a null payload.
        refresh(tag,null);
    }


    /**
     * 发送sticky刷新事件
     * @param tag
     */
    protected void refreshSticky(String tag){
        refreshSticky(tag,null);
    }

    /**
     * 发送sticky刷新事件
     * @param tag
     * @param data
     */
    protected void refreshSticky(String tag,Object data){
        // EventBus keeps only the latest sticky event of each class. This replaces any earlier
        // sticky refresh message whatever its tag.
        EvbRefreshUiMessage evb = new EvbRefreshUiMessage(tag,data);
        EventBus.getDefault().postSticky(evb);
    }

    /**
     * 刷新通知UI
     * @param tag
     * @param data
     */
    protected void refresh(String tag,Object data){
        // Delivered only to current subscribers; a fragment that registers afterwards never sees
        // it.
        EvbRefreshUiMessage evb = new EvbRefreshUiMessage(tag,data);
        EventBus.getDefault().post(evb);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // On the first call the hook builds rootView. Later calls reuse the cached view and first
        // detach it from its old parent, because a view can have only one parent and adding it
        // again would throw.
        if (rootView == null) {
            onCreateView(savedInstanceState);
        }
        else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Null if the hook never called setContentView.
        return rootView;
    }

    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public Context getApplicationContext() {
        return appContext;
    }

    public void setContentView(int layoutResID) {
        // attachToRoot is false: container only supplies layout params, and the fragment manager
        // attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(layoutResID, container, false);
        setContentView(rootView);
    }

    public void setContentView(View rootView) {
        this.rootView = rootView;
    }

    public View getContentView() {
        return this.rootView;
    }

    /**
     * Searches only the cached root and returns null before setContentView. The generic return
     * type is an unchecked cast at the caller.
     */
    public <T extends View> T findViewById(@IdRes int resId) {
        if (rootView != null) {
            return rootView.findViewById(resId);
        }
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Lint-only restriction of toast durations to the two Toast constants; it is kept in source
     * only.
     */
    @IntDef({Toast.LENGTH_SHORT, Toast.LENGTH_LONG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {

    }

    public void toast(CharSequence msg, @Duration int duration) {
        // On API 27 and up, each call makes a new Toast. On API 26, the previous toast is
        // cancelled before a new one is shown. On older versions, one Toast is reused with its
        // text and duration updated, so a new message replaces the one on screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            Toast.makeText(getContext(), msg, duration).show();
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getContext(), msg, duration);
            mToast.show();
        }
        else {
            if (mToast == null) {
                mToast = Toast.makeText(getContext(), msg, duration);
            }
            else {
                mToast.setText(msg);
                mToast.setDuration(duration);
            }

            mToast.show();
        }

    }

    public void toast(@StringRes int id, @Duration int duration) {
        // O_MR1 is API 27, so this is the same split as in the CharSequence overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Toast.makeText(getContext(), id, duration).show();
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getContext(), id, duration);
            mToast.show();
        }
        else {
            if (mToast == null) {
                mToast = Toast.makeText(getContext(), id, duration);
            }
            else {
                mToast.setText(id);
                mToast.setDuration(duration);
            }

            mToast.show();
        }
    }

    public void toast(CharSequence msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void toast(@StringRes int id) {
        toast(id, Toast.LENGTH_SHORT);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a true hint is reported; a false hint does nothing here.
        if (isVisibleToUser )
        {
            if (baseActivity!=null) {
                baseActivity.updateAnalysisData(this);
            }
        }
    }


    @Override
    public void onLoadPage() {

    }

    @Override
    public int getAnalysisType() {
        // Matches the exact class only, so a subclass of a registered class gets DEFAULT. For
        // example, a SportExpandableFragmentUI2 instance returns AnalysisType.SPORT.ordinal(), and
        // any other class returns AnalysisType.DEFAULT.ordinal().
        for(Map.Entry<AnalysisType,Class<? extends BaseFragment>> entry:mAnalyzeFragmentClass.entrySet())
        {
            if (entry!=null){
                Class<? extends BaseFragment> f=entry.getValue();
                if (this.getClass()==f)
                {
                    return entry.getKey().ordinal();
                }
            }
        }
        return AnalysisType.DEFAULT.ordinal();
    }
}
