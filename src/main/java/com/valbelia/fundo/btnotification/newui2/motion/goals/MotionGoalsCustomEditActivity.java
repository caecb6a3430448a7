/*
 * Reads one positive number for a goal, shown with the unit and keyboard of its goal type, and
 * returns it to MotionGoalSettingFragment as text. The metric setting only changes the unit label;
 * the value itself is never converted. Empty, unparsable or non-positive input is refused with a
 * toast and the screen stays open.
 */
package com.valbelia.fundo.btnotification.newui2.motion.goals;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.motion.MotionConstants;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

/**
 * A goal value of one's own for the goal type it is given (KEY_GOALS_TYPE): kilometres or miles,
 * minutes, or kcal or kJ. The confirmed value goes back to the caller as KEY_GOALS_VALUE.
 */
public class MotionGoalsCustomEditActivity extends BaseActivity {
    @BindView(R.id.et_value)
    EditText etValue;
    @BindView(R.id.tv_unit)
    TextView tvUnit;
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.ll_left)
    LinearLayout llLeft;
    @BindView(R.id.ll_right)
    LinearLayout llRight;
    @BindView(R.id.ll_middle)
    LinearLayout llMiddle;
    @BindView(R.id.title_divider)
    View titleDivider;

    private int mGoalsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_activity_motion_goals_custom_edit);
        ButterKnife.bind(this);

        // Without the extra, the screen works as a distance goal.
        mGoalsType = getIntent().getIntExtra(MotionGoalSettingActivity.KEY_GOALS_TYPE, MotionConstants.TYPE_GOALS_DISTANCE);
        boolean isMetric = "YES".equals(SharedPreUtil.getParam(this, "USER", "METRIC", "YES"));

        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.motion_goals_confirm_icon);
        titleDivider.setVisibility(View.VISIBLE);
        // goalsItemResIds is indexed by goal type, so it needs an entry for every type value
        // passed in.
        tvTitle.setText(getString(MotionGoalSettingActivity.goalsItemResIds[mGoalsType]));

        if (mGoalsType == MotionConstants.TYPE_GOALS_DISTANCE) {
            // Only distance accepts a decimal point, as in 21.0975; minutes and energy take whole
            // digits only.
            etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            tvUnit.setText(isMetric ? R.string.kilometer : R.string.unit_mi);
        } else if (mGoalsType == MotionConstants.TYPE_GOALS_DURATION) {
            etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            tvUnit.setText(R.string.minute);
        } else {
            etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            tvUnit.setText(isMetric ? R.string.realtime_calorie : R.string.unit_kj);
        }
    }

    /**
     * ll_left goes back and iv_right confirms.
     */
    @OnClick({R.id.ll_left, R.id.iv_right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_left:
                finish();
                break;
            case R.id.iv_right:
                // The same trimmed text is both checked and returned.
                String value = etValue.getText().toString().trim();
                double goal = 0;
                try {
                    goal = TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    goal = 0;
                }
                // Zero is refused as well as empty input, so "0" or "0.0" shows the toast.
                if (goal <= 0) {
                    ToastUtils.showShort(this, R.string.motion_goals_invalid);
                    return;
                }
                Intent data = new Intent();
                // The text is returned, not the parsed number, so "05" goes back as "05".
                data.putExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE, value);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
