/*
 * A Dialog that shows the gender-selection layout and anchors its window to the bottom of the
 * screen; all three constructors pass straight to Dialog.
 */
package com.valbelia.fundo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import com.jinyichen.healthday.R;

public class GenderSelectorDialog extends Dialog {
    public GenderSelectorDialog(Context context) {
        super(context);
    }

    public GenderSelectorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public GenderSelectorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_gender);

        Window window = getWindow();
        // Bottom gravity places the dialog against the lower edge instead of the default centre,
        // and it is applied on each onCreate.
        window.setGravity(Gravity.BOTTOM);
    }
}
