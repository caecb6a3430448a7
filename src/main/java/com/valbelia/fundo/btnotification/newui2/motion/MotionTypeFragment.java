package com.valbelia.fundo.btnotification.newui2.motion;

import android.os.Bundle;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;

/**
 * Lazily loaded fragment whose only work is to show the motion type layout.
 */
public class MotionTypeFragment extends MyLazyFragment {
    public static MotionTypeFragment newInstance() {
        MotionTypeFragment fragment = new MotionTypeFragment();
        return fragment;
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        // Set when the lazy base class first builds the view, not in onCreate.
        setContentView(R.layout.ui3_frament_motion_type);
    }
    
}
