/*
 * Shows the same blood pressure form in a PopupWindow. The constructor inflates the layout, sets
 * the window up for keyboard input and wires the buttons, so a caller only sets a listener and
 * shows the popup. OK validates both fields, dismisses the popup and gives the two integers to the
 * ClickListener. Cancel only dismisses.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.jinyichen.healthday.R;
import com.valbelia.utils.ToastUtils;

public class BloodPressureCalibrationPopupWindow extends PopupWindow {

    private Context mContext;
    private ClickListener listener;

    EditText etSystolic;
    EditText etDiastolic;
    Button btnCancel;
    Button btnOk;

    public BloodPressureCalibrationPopupWindow(Context context) {
        this(context, null);

    }

    public BloodPressureCalibrationPopupWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here. The context is kept for string lookup and toasts, and the
     * inflated layout becomes the popup content before initView looks up its fields.
     */
    public BloodPressureCalibrationPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_blood_pressure_calibration, null);
        setContentView(view);
        initView(view);
        initEvent();
    }
    public void setListener(ClickListener listener){
        this.listener = listener;
    }
    private void initView(View view) {


        etSystolic = view.findViewById(R.id.et_systolic);
        etDiastolic = view.findViewById(R.id.et_diastolic);

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnOk = view.findViewById(R.id.btn_ok);


        // An alpha-0 background leaves only the layout's own drawing visible. Focusable lets the
        // fields take focus and open the keyboard. Outside touches are not delivered to the popup.
        // INPUT_METHOD_NEEDED and ADJUST_RESIZE make the popup work with the soft keyboard and
        // resize for it.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        this.setFocusable(true);
        this.setOutsideTouchable(false);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Enter and exit animations come from the PopWindowAnimStyle style resource.
        this.setAnimationStyle(R.style.PopWindowAnimStyle);

        SpannableString spannableString = new SpannableString(mContext.getString(R.string.systolic));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        spannableString.setSpan(ass, 0, spannableString.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etSystolic.setHint(new SpannedString(spannableString));

        SpannableString spannableString1 = new SpannableString(mContext.getString(R.string.diastolic));
        AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(12, true);
        spannableString1.setSpan(ass1, 0, spannableString1.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etDiastolic.setHint(new SpannedString(spannableString1));
    }

    private void initEvent(){
        btnCancel.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initEvent attaches it to the buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_cancel){
                dismiss();
            }else if(v.getId() == R.id.btn_ok){
                // The popup closes before the listener is told. With no listener set, a successful
                // OK only closes it.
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
     * Returns false at the first empty field. Otherwise both inclusive limits are checked on their
     * own (systolic 50–250, diastolic 30–150), so two bad values toast the same message twice.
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
     * Only hands off to PopupWindow. parent supplies the window token, and x and y offset the
     * popup from the position that gravity picks.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }
    /**
     * Receives the OK button and the two parsed values after a successful check.
     */
    public interface ClickListener{
        void onConfirm(View v,int systolic , int diastolic);
    }
}
