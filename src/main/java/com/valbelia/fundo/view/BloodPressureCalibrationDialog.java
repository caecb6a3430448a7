/*
 * Shows a blood pressure entry form as a DialogFragment, with systolic and diastolic number fields
 * and Cancel and OK buttons. onAttach keeps the context used for toasts and the screen size.
 * onCreateView inflates the layout and wires the buttons, and onStart sizes the window each time
 * the fragment starts. OK runs checkData. Only when both values are present and in range does it
 * dismiss and pass them to the ClickListener given to setListener.
 */
package com.valbelia.fundo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jinyichen.healthday.R;
import com.valbelia.utils.ToastUtils;

public class BloodPressureCalibrationDialog extends DialogFragment {
    Context mContext;

    Dialog mDialog;
    Window mWindow;

    ClickListener listener;

    EditText etSystolic;
    EditText etDiastolic;
    Button btnCancel;
    Button btnOk;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * Applied on every start: a transparent background so only the layout's own background shows,
     * a centred window with content height, and 90% of the screen width. On a screen 1080 pixels
     * wide that is 972 pixels.
     */
    @Override
    public void onStart() {
        super.onStart();
        //首先获得DialogFragment所在的类对象
        mDialog = getDialog();
        mDialog.setCanceledOnTouchOutside(true);//当点击dialog之外的区域冲dialog消失
        mDialog.setCancelable(true);

        mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //获取window的LayoutParams
        DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = (int) (d.widthPixels * 0.9f);    //宽度设置
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;    //高度设置
        lp.gravity = Gravity.CENTER;    //设置Gravity，这里显示在中央，默认为居中
        mWindow.setAttributes(lp);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout root's own size parameters are not applied. The window
        // attributes set in onStart decide the size instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_blood_pressure_calibration,null);
        initView(view);
        initEvent();
        return view;
    }
    public void setListener(ClickListener listener){
        this.listener = listener;
    }
    private void initView(View view){
        etSystolic = view.findViewById(R.id.et_systolic);
        etDiastolic = view.findViewById(R.id.et_diastolic);

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnOk = view.findViewById(R.id.btn_ok);

        // The absolute 12 dp span covers the whole hint string, so the hint has that size whatever
        // the field's text size is.
        SpannableString spannableString = new SpannableString(getString(R.string.systolic));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        spannableString.setSpan(ass, 0, spannableString.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etSystolic.setHint(new SpannedString(spannableString));

        SpannableString spannableString1 = new SpannableString(getString(R.string.diastolic));
        AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(12, true);
        spannableString1.setSpan(ass1, 0, spannableString1.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etDiastolic.setHint(new SpannedString(spannableString1));
    }
    private void  initEvent(){
        btnCancel.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);
    }

    /**
     * Built by the field initializer when the fragment is constructed, so it is already set when
     * initEvent runs from onCreateView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_cancel){
                dismiss();
            }else if(v.getId() == R.id.btn_ok){
                // The dialog closes before the callback runs, and with no listener it just closes.
                // checkData has already parsed both fields, so parsing here gives the same
                // numbers. The zero values remain only if a parse throws.
                if(checkData()){
                    dismiss();
                    if(listener != null){
                        int systolic = 0;
                        int diastolic = 0;
                        try {

                            String systolicStr = etSystolic.getText().toString();
                            String diastolicStr = etDiastolic.getText().toString();

                            systolic = TextUtils.isEmpty(systolicStr)? 0 : Integer.parseInt(systolicStr);
                            diastolic = TextUtils.isEmpty(diastolicStr)? 0 : Integer.parseInt(diastolicStr);
                        }catch (Exception e){
                        }
                        listener.onConfirm(v,systolic,diastolic);
                    }
                }
            }
        }
    };
    /**
     * Stops at the first empty field and toasts which one is missing. Otherwise both inclusive
     * range checks run separately (systolic 50–250, diastolic 30–150). So 40/20 shows the range
     * message twice, while 120/80 passes.
     */
    private boolean checkData(){
        boolean flag = true;
        String systolic = etSystolic.getText().toString();
        String diastolic = etDiastolic.getText().toString();
        if(TextUtils.isEmpty(systolic)){
            ToastUtils.showShort(mContext,R.string.systolic_text);
            flag = false;
        }else if(TextUtils.isEmpty(diastolic)){
            ToastUtils.showShort(mContext,R.string.diastolic_text);
            flag = false;
        }else {
            int systolicInt = Integer.parseInt(systolic);
            int diastolicInt = Integer.parseInt(diastolic);
            if((systolicInt < 50) || (systolicInt > 250)){
                ToastUtils.showShort(mContext,R.string.Systolic_Diastolic_text);
                flag = false;
            }
            if((diastolicInt < 30) || (diastolicInt > 150)){
                ToastUtils.showShort(mContext,R.string.Systolic_Diastolic_text);
                flag = false;
            }
        }
        return flag;
    }
    /**
     * Called with the OK button and the two validated values.
     */
    public interface ClickListener{
        void onConfirm(View v,int systolic , int diastolic);
    }
}
