/*
 * Offers camera, album and delete-background choices in a framework DialogFragment. Its dialog is
 * an AppCompatDialog built in onCreateDialog from dial_change_bg_layout. Each option forwards its
 * click to the View.OnClickListener set through the chained setters and skips that call when none
 * is set.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.jinyichen.healthday.R;

public class DialDialogFragment extends DialogFragment {
    private View.OnClickListener mFromCameraOnClickListener;

    private View.OnClickListener mFromAlbumOnClickListener;

    private View.OnClickListener mDelBackgroundOnClickListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The content view is set on the dialog here, so the option views are looked up on the
        // dialog rather than in a separate view.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());

        dialog.setContentView(R.layout.dial_change_bg_layout);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog.
                DialDialogFragment.this.dismiss();
            }
        });
        dialog.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera and album run their listener first and then dismiss.
                if (mFromCameraOnClickListener != null) {
                    mFromCameraOnClickListener.onClick(v);
                }
                DialDialogFragment.this.dismiss();
            }
        });
        dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFromAlbumOnClickListener != null) {
                    mFromAlbumOnClickListener.onClick(v);
                }
                DialDialogFragment.this.dismiss();
            }
        });
        dialog.findViewById(R.id.del_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete-background notifies the listener but leaves the dialog open.
                if (mDelBackgroundOnClickListener != null) {
                    mDelBackgroundOnClickListener.onClick(v);
                }
            }
        });
        return dialog;
    }

    /**
     * The listeners are read at click time, so a setter affects every later click, even after the
     * dialog is shown.
     */
    public DialDialogFragment setFromCameraOnClickListener(View.OnClickListener fromCameraOnClickListener) {
        mFromCameraOnClickListener = fromCameraOnClickListener;
        return this;
    }

    public DialDialogFragment  setFromAlbumOnClickListener(View.OnClickListener fromAlbumOnClickListener) {
        mFromAlbumOnClickListener = fromAlbumOnClickListener;
        return this;
    }

    public DialDialogFragment setDelBackgroundOnClickListener(View.OnClickListener delBackgroundOnClickListener) {
        mDelBackgroundOnClickListener = delBackgroundOnClickListener;
        return this;
    }
}
