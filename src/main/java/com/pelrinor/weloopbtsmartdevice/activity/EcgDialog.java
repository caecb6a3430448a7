/*
 * Shows a live ECG trace in a dialog fragment that is driven entirely by EventBus events. The
 * fragment registers on the default bus when its view is built and unregisters in onDestroy. Lead
 * data events append points to the trace view. EcgMessage events carry a code that selects one of
 * four actions: begin a check, finish, clear the data, or apply a new gain and dimension. The
 * static isShow flag reports whether a dialog is showing, and onStart widens the window to 90% of
 * the screen width.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.fundo.view.EcgViewUI2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EcgDialog extends DialogFragment implements View.OnClickListener {
    public EcgViewUI2 mEcgviews;
    public TextView tv_repeat_check;
    public TextView mTvFinish;
    public OnDialogListener mlistener;
    /**
     * Static, so it is shared by every instance; it is set in show() and cleared in onDismiss(),
     * so it stays true from showing until dismissal.
     */
    public static boolean isShow;
    public LinearLayout liner_finish;

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static EcgDialog newInstance() {
        Bundle args = new Bundle();
        EcgDialog fragment = new EcgDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        isShow =true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShow = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's dialog theme and removes the title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ecgdialog_layout, null, false);
        mEcgviews = view.findViewById(R.id.ecg);
        tv_repeat_check = view.findViewById(R.id.tv_repeat_check_2);
        mTvFinish = view.findViewById(R.id.tv_finish_2);
        liner_finish = view.findViewById(R.id.liner_finish);
        // This registration pairs with the unregister in onDestroy, and events reach this dialog
        // only while it is registered.
        EventBus.getDefault().register(this);
        getDialog().getWindow().getAttributes();
        tv_repeat_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mTvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is 90% of the screen width, truncated by the int cast; a 1080 px screen gives
            // 972 px. Height follows the content.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void setOnDialogListener(OnDialogListener listener) {
        this.mlistener = listener;
    }

    @Override
    public void onClick(View v) {
        // Translates the clicked id into the id reported to the listener, so tv_repeat_check
        // becomes tv_repeat_check_2 and tv_finish becomes tv_finish_2; other ids are ignored. A
        // listener must be set through setOnDialogListener before a matching click arrives.
        switch (v.getId()) {
            case R.id.tv_repeat_check:
                mlistener.onDialogClick(R.id.tv_repeat_check_2);
                break;
            case R.id.tv_finish:
                mlistener.onDialogClick(R.id.tv_finish_2);
                break;
        }
    }


    public interface OnDialogListener {
        void onDialogClick(int id);
    }

    /**
     * MAIN delivery runs this on the UI thread, so view calls are allowed even when the event is
     * posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeadDataPoint(MessageEvent.Ecg.LeadDataPoint event) {
        // The first data point hides the finish bar, so it disappears once a new trace starts
        // arriving.
        if (liner_finish.getVisibility() != View.GONE) {
            liner_finish.setVisibility(View.GONE);
        }
        Log.v("Az","onPreEcgData  mEcgviews.addEcgData0(data);");
        mEcgviews.addEcgData0(event.point);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcgStatusChange(EcgMessage event){
        // Codes that match no case are ignored.
        switch (event.code){
            case ECG_CHECK_BEGIN:
                Log.v("Qz","ECG_CHECK_BEGIN");
                // Begin shows the trace view, hides the finish bar and drops any previously drawn
                // data.
                mEcgviews.setSleepTime(30);
                mEcgviews.setVisibility(View.VISIBLE);
                liner_finish.setVisibility(View.GONE);
                mEcgviews.clearData();
                break;
            case ECG_CHECK_FINISH:
                Log.v("Qz","ECG_CHECK_FINISH");
                liner_finish.setVisibility(View.VISIBLE);
                break;
            case ECG_CLEAR_DATA:
                Log.v("Qz","ECG_CLEAR_DATA");
                mEcgviews.clearData();
                break;
            case ECG_UPDATE_CONFIG:
                Log.v("Qz","ECG_UPDATE_CONFIG");
                // Uses the values from the three-argument constructor; the one-argument
                // constructor leaves gain and dimension at zero.
                mEcgviews.setDimension(event.dimension);
                mEcgviews.setGain(event.gain);
                break;
        }
    }

    /**
     * These values are the codes compared in onEcgStatusChange.
     */
    static public final int ECG_CHECK_BEGIN = 10085;
    static public final int ECG_CHECK_FINISH = 10086;
    static public final int ECG_CLEAR_DATA = 10087;
    static public final int ECG_UPDATE_CONFIG = 10088;

    /**
     * Posting an instance to the default bus delivers it to onEcgStatusChange; the class is
     * package-private, so only this package can create one.
     */
    static class EcgMessage{
        private int code;
        private int gain;
        private int dimension;

        public EcgMessage(int code) {
            this.code = code;
        }

        public EcgMessage(int code, int gain, int dimension) {
            this.code = code;
            this.gain = gain;
            this.dimension = dimension;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
