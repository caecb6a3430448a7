/*
 * Shows a centered dialog with an optional title, message and name field, plus left and right
 * buttons. onCreate inflates the layout and binds the views, so the chained setters and getEtName
 * must be used after show(). Either button closes the dialog when it belongs to a live Activity,
 * then reports the tap through MyDialogInterface. A right-button handler can read the typed text
 * through getEtName, since the view survives the dismiss.
 */
package com.valbelia.fundo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jinyichen.healthday.R;

public class EditNameDialog extends Dialog {

    private Context mContext;
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvLeft;
    private TextView tvRight;
    private EditText etName;
    MyDialogInterface mDialogInterface;

    /**
     * Both buttons close the dialog before calling back, but only when the context is an Activity
     * that is not finishing. With any other context, the dialog stays open and the owner must
     * close it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.tv_left) {
                if (mContext instanceof Activity) {
                    if (!((Activity) mContext).isFinishing()) {
                        dismiss();
                    }
                }

                if (mDialogInterface != null) {
                    mDialogInterface.leftClick(v);
                }
            } else if (i == R.id.tv_right) {
                if (mContext instanceof Activity) {
                    if (!((Activity) mContext).isFinishing()) {
                        dismiss();
                    }
                }

                if (mDialogInterface != null) {
                    mDialogInterface.rightClick(v);
                }
            }
        }
    };

    public EditNameDialog(Context context) {
        this(context, 0);
    }

    public EditNameDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    /**
     * Setting a title, message or name also makes that view visible, so a part that is never set
     * keeps its layout visibility.
     */
    public EditNameDialog setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public EditNameDialog setMessage(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public EditNameDialog setName(String name) {
        etName.setText(name);
        // Puts the cursor after the last character. A null name leaves the cursor at 0.
        etName.setSelection(name != null ? name.length() : 0);
        etName.setVisibility(View.VISIBLE);
        return this;
    }


    public EditNameDialog setMyDialogInterface(MyDialogInterface dialogInterface) {
        mDialogInterface = dialogInterface;
        return this;
    }

    public EditText getEtName() {
        return etName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name);
        init();
        initView();
        initEvent();
    }

    private void init() {
        // An outside tap does not close the dialog; the back key still can, because cancelable is
        // left on.
        setCanceledOnTouchOutside(false);
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The width is 80% of the screen, truncated. For example, 1080 px gives 864 px.
        int dimensionRatio = (int) (screenWidth * 0.8f);
        lp.width = dimensionRatio;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        win.setGravity(Gravity.CENTER);
        // The fully transparent window background lets the layout's own shape show without the
        // default dialog frame.
        win.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        win.setWindowAnimations(R.style.PopWindowAnimStyle);
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvMessage = findViewById(R.id.tv_message);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        etName = findViewById(R.id.et_name);
    }

    private void initEvent() {
        tvLeft.setOnClickListener(clickListener);
        tvRight.setOnClickListener(clickListener);
    }

    public interface MyDialogInterface {
        void leftClick(View view);

        void rightClick(View view);
    }

}
