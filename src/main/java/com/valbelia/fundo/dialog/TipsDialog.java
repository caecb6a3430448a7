/*
 * Inflates the tips layout, fills its text from the arguments and makes the confirm button dismiss
 * the dialog. onStart then reshapes the dialog window, which exists only once the dialog has
 * started.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valbelia.fundo.btnotification.R;

/**
 * Explains a health card: shows the string whose id the caller passes under KEY_TIPS, closed by
 * its OK button.
 */
public class TipsDialog extends DialogFragment {
    public static final String KEY_TIPS = "KEY_TIPS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui2_dialog_tips, container, false);
        TextView tvTips = view.findViewById(R.id.tv_tips);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        Bundle args = getArguments();
        // getInt yields 0 when the key is absent, and 0 is never a valid resource id, so in that
        // case the text from the layout is kept.
        if (args != null && args.getInt(KEY_TIPS) != 0) {
            tvTips.setText(args.getInt(KEY_TIPS));
        }
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // A transparent window background lets only the layout's own background show around
            // the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With widthPixels 1080 the width below is (int) 918.0 = 918 px; the height follows
            // the content.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            // 85% of the screen width, as the other dialogs of the app.
            params.width = (int) (dm.widthPixels * 0.85f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }
}
