/*
 * Shows a week-day repeat picker in a dialog fragment. A boolean array passed in the arguments
 * under KEY_SELECT seeds one ClockRepeatBean per day name, and the list is shown through
 * AlarmClockRepeatAdapter. On Confirm, each bean's isSelected is copied back into that array,
 * which is then handed to the listener. onCreate reads the arguments, onCreateView builds the
 * data, the views and the click handlers in that order, and onStart sizes the window. Cancel and
 * Confirm both dismiss first and then call the listener if one is set.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.btnotification.newui2.alarm.AlarmClockRepeatAdapter;
import com.valbelia.fundo.btnotification.newui2.alarm.ClockRepeatBean;

import java.util.ArrayList;
import java.util.List;

public class AlarmColockRepeatDialog extends DialogFragment {
    /**
     * Arguments key for the array of selected-day flags, index-aligned with the day-name string
     * array.
     */
    public static final String KEY_SELECT = "KEY_SELECT"; // 传值定义
    List<ClockRepeatBean> datas;
    Dialog mDialog;
    Window mWindow;
    ListView lvSelect;
    TextView tvCancel, tvConfirm;
    AlarmClockRepeatAdapter adapter;
    String[] DAYS = new String[7];
    /**
     * Per-day selection flags. They are replaced by the argument array in onCreate and written
     * back on Confirm, so the array's length caps how many days are listed.
     */
    boolean[] select = new boolean[7];

    public AlarmColockRepeatDialog(){
    }

    public void setCustomClickListener(DialogCustomClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    DialogCustomClickListener customClickListener;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public interface DialogCustomClickListener{
        void onCancel(View view);
        void onConfirm(View view, boolean[] selects);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            select = args.getBooleanArray(KEY_SELECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.ui2_dialog_alarm_clock_repeat,container,false);

        // initData must run before initView because the adapter is created from datas.
        initData();

        initView(mView);

        initEvent();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog = getDialog();
        // Outside taps do not close the dialog, but the back key still does.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // Width is 85% of the screen width, truncated to an int; a 1080 px wide screen gives 918
        // px. Height wraps the content.
        int width = (int) (dm.widthPixels * 0.85f);
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mWindow.setAttributes(params);
    }

    private void initData() {
        // The list is only created when absent; day entries are appended to whatever it already
        // holds.
        if (datas == null) datas = new ArrayList<>();

        DAYS = getResources().getStringArray(R.array.day_of_week_forx2);
        for (int i = 0; i < DAYS.length; i++) {
            // Days past the length of select are skipped, so a shorter array lists fewer days.
            if (i < select.length) {
                ClockRepeatBean item = new ClockRepeatBean();
                item.isSelected = select[i];
                item.name = DAYS[i];
                datas.add(item);
            }
        }
    }

    private void initView(View view) {
        lvSelect = (ListView) view.findViewById(R.id.lv_select);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);

        // The adapter receives datas itself, and Confirm reads isSelected from that same list, so
        // selection changes must be made on these beans.
        adapter = new AlarmClockRepeatAdapter(getActivity(),datas);
        lvSelect.setAdapter(adapter);
    }

    private void initEvent() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(customClickListener!=null){
                    customClickListener.onCancel(view);
                }
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (datas != null) {
                    for (int i = 0; i < datas.size(); i++) {
                        // Index i of datas matches index i of select, because both follow the
                        // day-name order from initData.
                        select[i] = datas.get(i).isSelected;
                    }
                }
                if(customClickListener!=null){
                    customClickListener.onConfirm(view,select);
                }
            }
        });
    }
}
