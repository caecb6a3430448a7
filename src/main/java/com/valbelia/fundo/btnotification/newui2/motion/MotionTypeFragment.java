/*
 * Shows three motion-type views once the lazy fragment builds its view. Tapping one opens
 * MotionGoalSettingActivity and passes that view's position as the KEY_MOTION_TYPE extra.
 */
package com.valbelia.fundo.btnotification.newui2.motion;

import android.content.Intent;
import android.os.Bundle;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.btnotification.newui2.motion.goals.MotionGoalSettingActivity;

/**
 * Lazily loaded fragment that shows the motion types; choosing one opens its goal setting.
 */
public class MotionTypeFragment extends MyLazyFragment {
    public static MotionTypeFragment newInstance() {
        return new MotionTypeFragment();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        setContentView(R.layout.ui3_frament_motion_type);
        // In the order of MotionConstants.RUNNING, WALKING and RIDING.
        int[] typeViewIds = {R.id.tv_motion_running, R.id.tv_motion_walking, R.id.tv_motion_riding};
        for (int i = 0; i < typeViewIds.length; i++) {
            // A final copy is needed because the lambda cannot capture the changing loop counter.
            // Tapping the walking view passes 1 and riding passes 2.
            final int motionType = i;
            findViewById(typeViewIds[i]).setOnClickListener(v -> startActivity(new Intent(getContext(), MotionGoalSettingActivity.class).putExtra("KEY_MOTION_TYPE", motionType)));
        }
    }
    
}
