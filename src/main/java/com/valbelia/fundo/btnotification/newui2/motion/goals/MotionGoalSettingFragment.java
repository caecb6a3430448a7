/*
 * Builds the goal list for one goal type from PRESET_GOALS, labelled with a unit that follows the
 * metric setting, and starts MotionRunningActivity with the chosen value. A goal of one's own
 * comes back from MotionGoalsCustomEditActivity through onActivityResult and takes the same path
 * through startMotion. The goal type and motion type come from the arguments and are read only in
 * onCreateViewLazy.
 */
package com.valbelia.fundo.btnotification.newui2.motion.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.MyLazyFragment;
import com.valbelia.fundo.btnotification.newui2.motion.MotionConstants;
import com.valbelia.fundo.btnotification.newui2.motion.running.MotionRunningActivity;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

/**
 * One page of the goal setting: the preset goals of its goal type (KEY_GOALS_TYPE) and a goal of
 * one's own. Choosing one starts the workout of the motion type (KEY_MOTION_TYPE) with that goal.
 */
public class MotionGoalSettingFragment extends MyLazyFragment {
    /**
     * Identifies the custom-goal result in onActivityResult.
     */
    private static final int REQUEST_CUSTOM_GOALS = 1;
    /**
     * By goal type: kilometres (or miles), minutes, kcal (or kJ).
     */
    private static final String[][] PRESET_GOALS = {
            {"1", "3", "5", "10", "21.0975", "42.195"},
            {"15", "30", "45", "60", "90"},
            {"100", "200", "300", "500", "800"}
    };

    private int mGoalsType;
    private int mMotionType;

    public static MotionGoalSettingFragment newInstance() {
        return new MotionGoalSettingFragment();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.ui3_fragment_motion_goal_setting);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mGoalsType = bundle.getInt(MotionGoalSettingActivity.KEY_GOALS_TYPE, MotionConstants.TYPE_GOALS_DISTANCE);
            // The key is a literal that must equal the one startMotion writes for
            // MotionRunningActivity.
            mMotionType = bundle.getInt("KEY_MOTION_TYPE", MotionConstants.RUNNING);
        }

        // The setting is stored as text and a missing value means metric; only the exact "YES"
        // counts as metric, so any other value gives miles and kJ.
        boolean isMetric = "YES".equals(SharedPreUtil.getParam(getContext(), "USER", "METRIC", "YES"));
        String unit;
        if (mGoalsType == MotionConstants.TYPE_GOALS_DISTANCE) {
            unit = getString(isMetric ? R.string.kilometer : R.string.unit_mi);
        } else if (mGoalsType == MotionConstants.TYPE_GOALS_DURATION) {
            unit = getString(R.string.minute);
        } else {
            unit = getString(isMetric ? R.string.realtime_calorie : R.string.unit_kj);
        }
        // The unit is used for labels only: a row shows "5", a space and the unit, while goals
        // keeps the bare "5" that is sent.
        final String[] goals = PRESET_GOALS[mGoalsType];
        String[] items = new String[goals.length];
        for (int i = 0; i < goals.length; i++) {
            items[i] = goals[i] + " " + unit;
        }

        ListView lvGoals = findViewById(R.id.lv_goals);
        lvGoals.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        lvGoals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the bare preset value of the tapped row, without its unit.
                startMotion(goals[position]);
            }
        });
        findViewById(R.id.tv_custom_goals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MotionGoalsCustomEditActivity.class);
                intent.putExtra(MotionGoalSettingActivity.KEY_GOALS_TYPE, mGoalsType);
                // The edit screen receives the goal type so it shows the same unit and input kind.
                startActivityForResult(intent, REQUEST_CUSTOM_GOALS);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed custom goal starts the workout; cancelling leaves this list open.
        if (requestCode == REQUEST_CUSTOM_GOALS && resultCode == Activity.RESULT_OK && data != null) {
            startMotion(data.getStringExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE));
        }
    }

    private void startMotion(String goalsValue) {
        Intent intent = new Intent(getContext(), MotionRunningActivity.class);
        intent.putExtra("KEY_MOTION_TYPE", mMotionType);
        intent.putExtra(MotionGoalSettingActivity.KEY_GOALS_TYPE, mGoalsType);
        intent.putExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE, goalsValue);
        startActivity(intent);
        // The hosting activity is closed, so going back from the workout does not return to the
        // goal choice.
        getActivity().finish();
    }
}
