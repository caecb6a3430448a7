/*
 * Edits one contact's name and phone in a dialog fragment. A ContactsData passed as a Serializable
 * under KEY_DATA pre-fills both fields. Confirm validates the fields, builds the result and passes
 * it to the listener, along with a flag telling whether the phone number stayed the same. onCreate
 * reads the argument, and onCreateView inflates the layout and runs initData, initView and
 * initEvent in that order. onStart sizes the window to 85% of the screen width.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obvelio.utils.LengthLimitTextWatcher;
import com.jinyichen.healthday.R;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;

import java.nio.charset.StandardCharsets;

public class ContactsEditDialog extends DialogFragment {
    Dialog mDialog;
    Window mWindow;
    EditText etName, etPhone;
    TextView tvCancel, tvConfirm;
    ContactsData contactsData;
    DialogCustomClickListener customClickListener;

    public void setCustomClickListener(DialogCustomClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    public interface DialogCustomClickListener{
        void onCancel(View view);
        void onConfirm(View view,ContactsData contactsData,boolean isModify);
    }

    //主要为了传值使用
    public static final String KEY_DATA = "KEY_DATA";

    public EditText getEtName() {
        return etName;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // Stays null when no argument is given; Confirm then closes the dialog without calling
            // the listener.
            contactsData = (ContactsData)args.getSerializable(KEY_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.ui2_dialog_contacts_edit,container,false);

        initData();

        initView(mView);

        initEvent();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog = getDialog();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // 85% of the screen width with wrapped height; a 1080 px wide screen gives 918 px.
        int width = (int) (dm.widthPixels * 0.85f);
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mWindow.setAttributes(params);
    }

    private void initView(View view){
        etName = (EditText) view.findViewById(R.id.et_name);

        etPhone = (EditText) view.findViewById(R.id.et_phone);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);

        // The watchers are built with caps of 16 and 30 and the UTF-8 charset. If a construction
        // throws, the stack trace is printed and the dialog goes on without the watchers not yet
        // added.
        try {
            etName.addTextChangedListener(new LengthLimitTextWatcher(etName, 16, StandardCharsets.UTF_8, false));
            etPhone.addTextChangedListener(new LengthLimitTextWatcher(etPhone, 30, StandardCharsets.UTF_8, false));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(null != contactsData){
            etName.setText(contactsData.getName());
            etPhone.setText(contactsData.getPhone());

            // Places the cursor at the end of the pre-filled text.
            etName.setSelection(etName.getText().toString().length());
            etPhone.setSelection(etPhone.getText().toString().length());
        }
    }

    private void initEvent(){
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (customClickListener != null) {
                    customClickListener.onCancel(view);
                }
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkData shows a toast and returns false when the trimmed name or phone is
                // empty, and the dialog then stays open.
                if (checkData()) {
                    dismiss();
                    // Without a source contact there is nothing to edit, so the dialog closes with
                    // no callback.
                    if (contactsData == null) return;
                    String oldPhone = contactsData.getPhone();
                    String newName = etName.getText().toString().trim();
                    String newPhone = etPhone.getText().toString().trim();
                    // Compares the trimmed input before spaces and hyphens are removed. An old
                    // phone of 123 and an input of 12 3 count as changed, and the new contact then
                    // gets 123.
                    boolean isModify = oldPhone.equals(newPhone);//号码是否未改变
                    if(!TextUtils.isEmpty(newPhone)){
                        // Removes every run of spaces and then every run of hyphens from the
                        // phone.
                        newPhone = newPhone.replaceAll(" +","").replaceAll("-+","");
                    }
                    ContactsData resultData;
                    if (isModify) {//号码未变，直接改原对象的参数
                        contactsData.setName(newName);
                        contactsData.setPhone(newPhone);
                        resultData = contactsData;
                    } else {//号码已变，新建联系人对象
                        resultData = new ContactsData();
                        resultData.setName(newName);
                        resultData.setPhone(newPhone);
                        // The new contact takes the MAC from the edited contact, and the original
                        // object is left untouched in this branch.
                        resultData.setMac(contactsData.getMac());
                    }
                    if (customClickListener != null) {
                        customClickListener.onConfirm(view, resultData, isModify);
                    }
                }
            }
        });
    }

    private void initData() {

    }

    /**
     * The name is checked first, so only one toast shows when both fields are empty.
     */
    private boolean checkData(){
        boolean result = false;
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if(TextUtils.isEmpty(name)) ToastUtils.showShort(getContext(),R.string.name_is_empty);
        else{
            if (TextUtils.isEmpty(phone)) ToastUtils.showShort(getContext(),R.string.phone_is_empty);
            else result = true;
        }
        return result;
    }
}
