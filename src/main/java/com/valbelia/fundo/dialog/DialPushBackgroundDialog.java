/*
 * Shows a bottom sheet with four choices for a dial background: take a photo, pick from the album,
 * delete the background, or cancel. onCreateView inflates the layout and wires each of the four
 * text views to one shared click listener. onStart then sizes and places the window, so it must
 * run after the view exists. Every choice forwards the tapped view to the optional
 * DialogCustomClickListener and then closes the fragment; the host sets the listener with
 * setCustomClickListener before or after showing.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jinyichen.healthday.R;
import com.valbelia.utils.ButtonUtils;

public class DialPushBackgroundDialog extends DialogFragment {

    Window mWindow;
    Dialog mDialog;

    TextView tv_take_photo;
    TextView tv_del_background;
    TextView tv_album;
    TextView tv_cancel;

    /**
     * Optional. When it is null, a tap still closes the dialog but nothing else happens.
     */
    DialogCustomClickListener customClickListener;

    public void setCustomClickListener(DialogCustomClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    /**
     * One listener serves all four buttons and routes by view id, so a new button needs both a
     * case here and a setOnClickListener call in initEvent.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When ButtonUtils reports a fast double click, the tap is dropped before any callback
            // or dismiss, so a quick double tap cannot fire two actions.
            if (ButtonUtils.isFastDoubleClick()) return;

            switch (v.getId()) {
                case R.id.tv_take_photo:
                    if (customClickListener != null) {
                        customClickListener.onTakePhoto(v);
                    }
                    // The dialog closes only after the callback returns, so the callback still
                    // runs while the fragment is attached.
                    dismiss();
                    break;
                case R.id.tv_album:
                    if (customClickListener != null) {
                        customClickListener.onAlbum(v);
                    }
                    dismiss();
                    break;
                case R.id.tv_del_background:
                    if (customClickListener != null) {
                        customClickListener.onDelBackground(v);
                    }
                    dismiss();
                    break;
                case R.id.tv_cancel:
                    if (customClickListener != null) {
                        customClickListener.onCancel(v);
                    }
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates against the container with attachToRoot false, because DialogFragment adds the
        // returned view to the dialog itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ui2_dialog_dial_push_bg, container, false);
        initView(view);
        initEvent();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is read here and not in onCreateView because the window's attributes are
        // applied once the dialog is about to show.
        mDialog = getDialog();
        // An outside tap does not close the sheet, but the back key still does, and onCancel is
        // then not called.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);

        mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The width is 85% of the screen, truncated to an int. For example, a 1080 px wide display
        // gives (int)(1080 * 0.85) = 918 px.
        int width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.85f);

        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        mParams.width = width;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The gravity anchors the window to the bottom edge, and its height wraps the four rows.
        mParams.gravity = Gravity.BOTTOM;
        mWindow.setAttributes(mParams);
        mWindow.setWindowAnimations(R.style.PopWindowAnimStyle);
    }

    private void initView(View view) {
        tv_take_photo = view.findViewById(R.id.tv_take_photo);
        tv_album = view.findViewById(R.id.tv_album);
        tv_del_background = view.findViewById(R.id.tv_del_background);
        tv_cancel = view.findViewById(R.id.tv_cancel);
    }

    private void initEvent() {
        tv_take_photo.setOnClickListener(clickListener);
        tv_album.setOnClickListener(clickListener);
        tv_del_background.setOnClickListener(clickListener);
        tv_cancel.setOnClickListener(clickListener);
    }


    /**
     * Host callbacks, one per button. Each receives the clicked TextView.
     */
    public interface DialogCustomClickListener {
        void onTakePhoto(View view);

        void onAlbum(View view);

        void onDelBackground(View view);

        void onCancel(View view);
    }
}
