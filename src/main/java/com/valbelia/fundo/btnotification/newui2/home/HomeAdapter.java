/*
 * Binds the home screen's health cards using the BRVAH multi-type adapter. Each bean reports a
 * TYPE_ constant from getItemType, and the base adapter uses it as the view type. Every type
 * shares the same card layout, ui2_item_home. On each bind, convert does four things: it sets the
 * card height, fills the shared header from the BaseHomeBean fields, inflates a type-specific body
 * into the card's ViewStub the first time that holder is bound, and then fills the body from the
 * bean's own fields. The distance and temperature unit preferences are read from SharedPreUtil on
 * every bind, so a changed setting appears the next time a card is bound.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.BloodView;
import com.valbelia.fundo.view.CircleProgress;
import com.valbelia.fundo.view.HeartView;
import com.valbelia.fundo.view.SleepDistributeView;
import com.valbelia.fundo.view.StressView;
import com.valbelia.fundo.view.TemperatureView;
import com.valbelia.fundo.view.WaveProgress;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

/**
 * Apart from the date formatter, the adapter keeps no state of its own; the item list lives in the
 * base class's mData.
 */
public class HomeAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * View-type keys. Each bean subclass returns one from getItemType, and each value needs both a
     * registration in the constructor and a case in convert to be shown.
     */
    public static final int TYPE_SPORT_HISTORY = 0;
    public static final int TYPE_STEP = 1;
    public static final int TYPE_SLEEP = 2;
    public static final int TYPE_HEART = 3;
    public static final int TYPE_BP = 4;
    public static final int TYPE_OXYGEN = 5;
    public static final int TYPE_STRESS = 6;
    public static final int TYPE_TEMPERATURE = 7;
    public static final int TYPE_MENSTRUAL = 8;

    /**
     * Formats the sport card's last workout time with the pattern MM/dd HH:mm. It is kept as a
     * field so one formatter serves every bind.
     */
    private final SimpleDateFormat mSdfMMddHHmm = Utils.setSimpleDateFormat("MM/dd HH:mm");

    /**
     * The given list becomes the base adapter's data; convert reads its items by position through
     * the base class.
     */
    public HomeAdapter(List<MultiItemEntity> datas) {
        super(datas);

        // All nine types use the same layout, but registering them separately keeps holders of
        // different types in separate RecyclerView pools. A holder whose ViewStub was inflated
        // with, say, the step body is therefore only ever rebound to step items.
        this.addItemType(TYPE_SPORT_HISTORY, R.layout.ui2_item_home);
        this.addItemType(TYPE_STEP, R.layout.ui2_item_home);
        this.addItemType(TYPE_SLEEP, R.layout.ui2_item_home);
        this.addItemType(TYPE_HEART, R.layout.ui2_item_home);
        this.addItemType(TYPE_BP, R.layout.ui2_item_home);
        this.addItemType(TYPE_OXYGEN, R.layout.ui2_item_home);
        this.addItemType(TYPE_STRESS, R.layout.ui2_item_home);
        this.addItemType(TYPE_TEMPERATURE, R.layout.ui2_item_home);
        this.addItemType(TYPE_MENSTRUAL, R.layout.ui2_item_home);
    }

    /**
     * Switches on the holder's view type rather than inspecting the item. The two agree because
     * the base adapter derives the view type from the item's getItemType. Each case repeats the
     * same steps: card height, header fields, one-time body inflation, then body binding.
     */
    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {

            case TYPE_SPORT_HISTORY:
                // The height is written into the card's existing LayoutParams object. The cast
                // requires cv_content to be laid out inside a LinearLayout.
                LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                TextView tvItemName = helper.getView(R.id.tv_item_name);
                ImageView ivItem = helper.getView(R.id.iv_item);
                TextView tvItemReminder = helper.getView(R.id.tv_item_reminder);
                ViewStub vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 200);
                // Every TYPE_SPORT_HISTORY item must be a HomeSportHistoryBeanUI3. A plain
                // BaseHomeBean, whose getItemType also returns 0, would throw ClassCastException
                // at this cast.
                HomeSportHistoryBeanUI3 homeSportHistoryBean = (HomeSportHistoryBeanUI3) item;
                if (homeSportHistoryBean != null) {
                    tvItemName.setText(homeSportHistoryBean.itemName);
                    ivItem.setImageResource(homeSportHistoryBean.itemResId);
                    tvItemReminder.setText(homeSportHistoryBean.itemReminder);
                }
                // Every card type except menstrual shows the header reminder.
                tvItemReminder.setVisibility(View.VISIBLE);

                // A ViewStub can inflate only once; it then removes itself from its parent. So
                // getParent() is null on later binds of a recycled holder and the body is not
                // inflated a second time, which would throw IllegalStateException.
                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui3_layout_home_sport_history);
                    vs.inflate();
                }
                // These body views exist only after the stub has been inflated, on this bind or an
                // earlier one.
                ImageView ivSportHistory = helper.getView(R.id.iv_sport_history);
                TextView tvSportDistance = helper.getView(R.id.tv_sport_distance);
                TextView tvSportDistanceUnit = helper.getView(R.id.tv_sport_distance_unit);
                // Any stored METRIC value other than the exact string YES selects miles. When
                // nothing is stored, the default YES selects kilometres.
                boolean isMetric = SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES").equals("YES");
                // The unit label starts hidden and is shown only when there is a distance. This
                // way a recycled holder never keeps a unit beside the placeholder dashes.
                tvSportDistanceUnit.setVisibility(View.GONE);
                // Same object as homeSportHistoryBean, cast again.
                HomeSportHistoryBeanUI3 homeSportHistory = (HomeSportHistoryBeanUI3) item;
                if (homeSportHistory != null) {
                    // A known last workout time replaces the itemReminder text set above with the
                    // formatted time. With no time the reminder is cleared, so itemReminder never
                    // stays on this card when the bean is present.
                    if (homeSportHistory.lastSportTime != null) {
                        tvItemReminder.setText(mSdfMMddHHmm.format(homeSportHistory.lastSportTime));
                        tvItemReminder.setVisibility(View.VISIBLE);
                    }else {
                        tvItemReminder.setText("");
                    }
                    // Status image: index 1 of sportHistoryStatusResIds when the workout has GPS
                    // data, otherwise index 0.
                    if (homeSportHistory.isHaveGpsData) {
                        ivSportHistory.setImageResource(HomeSportHistoryBeanUI3.sportHistoryStatusResIds[1]);
                    }else{
                        ivSportHistory.setImageResource(HomeSportHistoryBeanUI3.sportHistoryStatusResIds[0]);
                    }
                    // The stored distance is divided by 1000 before display; for example, 2345
                    // becomes 2.345 and goes to Utils.setformat with 2. In imperial mode that
                    // quotient is first passed through Utils.getUnit_km. A distance of zero or
                    // below shows dashes instead.
                    if (homeSportHistory.lastSportDistance > 0) {

                        tvSportDistanceUnit.setVisibility(View.VISIBLE);
                        if(isMetric) {
                            tvSportDistance.setText(Utils.setformat(2, homeSportHistory.lastSportDistance / 1000));
                            tvSportDistanceUnit.setText(R.string.kilometer);
                        }else{
                            tvSportDistance.setText(Utils.setformat(2, Utils.getUnit_km(homeSportHistory.lastSportDistance / 1000)));
                            tvSportDistanceUnit.setText(R.string.unit_mi);
                        }
                    } else {
                        // The unit text still follows the preference here, but the label stays
                        // GONE in this branch.
                        tvSportDistance.setText("--");
                        if(isMetric) {
                            tvSportDistanceUnit.setText(R.string.kilometer);
                        }else{
                            tvSportDistanceUnit.setText(R.string.unit_mi);
                        }
                    }
                }
                break;

            // Step card: same header steps, with the ui2_layout_home_step body.
            case TYPE_STEP:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 200);
                // Every TYPE_STEP item must be a HomeStepBean, or this cast throws.
                HomeStepBean homeStepBean = (HomeStepBean) item;
                if (homeStepBean != null) {
                    tvItemName.setText(homeStepBean.itemName);
                    ivItem.setImageResource(homeStepBean.itemResId);
                    tvItemReminder.setText(homeStepBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_step);
                    vs.inflate();
                }
                CircleProgress cpStep = helper.getView(R.id.cp_step);
                TextView tvStep = helper.getView(R.id.tv_step);
                TextView tvGoalStep = helper.getView(R.id.tv_goal_step);
                HomeStepBean homeStep = (HomeStepBean) item;
                if (homeStep != null) {
                    // Both counts are shown exactly as the bean formatted them; only the ring
                    // progress is computed here.
                    tvStep.setText(homeStep.stepStr);
                    tvGoalStep.setText(homeStep.goalStepStr);
                    // Progress is the truncated percentage of the goal. For example, 4500 of 6000
                    // gives 4500*100f/6000 = 75, and 4499 gives 74.98, cast to 74. Exceeding the
                    // goal gives more than 100: 9000 of 6000 gives 150. A goal of 0 or below skips
                    // the division and sets 0.
                    if (homeStep.goalStep > 0) {
                        cpStep.setProgress((int) (homeStep.step * 100f / homeStep.goalStep));
                    }else {
                        cpStep.setProgress(0);
                    }
                }
                break;

            // Sleep card: same header steps, with the ui2_layout_home_sleep body.
            case TYPE_SLEEP:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 200);
                HomeSleepBean homeSleepBean = (HomeSleepBean) item;
                if (homeSleepBean != null) {
                    tvItemName.setText(homeSleepBean.itemName);
                    ivItem.setImageResource(homeSleepBean.itemResId);
                    tvItemReminder.setText(homeSleepBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_sleep);
                    vs.inflate();
                }
                SleepDistributeView sdvSleep = helper.getView(R.id.sleep_distribute_view);
                TextView tvTotalSleepTime = helper.getView(R.id.tv_total_sleep_time);
                HomeSleepBean homeSleep = (HomeSleepBean) item;
                if (homeSleep != null) {
                    // The total is rounded to a whole number and split by 60 into quotient and
                    // remainder for the two sleep_time_format placeholders. For example, 445.6
                    // rounds to 446 and gives 7 and 26. Locale.ENGLISH keeps the digits Western
                    // whatever the device language.
                    int totalSleepTime = Math.round(homeSleep.totalSleepTime);

                    tvTotalSleepTime.setText(String.format(Locale.ENGLISH, mContext.getResources().getString(R.string.sleep_time_format),
                            totalSleepTime / 60, totalSleepTime % 60));

                    // The four stage values go to the view in a fixed order: deep, light,
                    // rapidEyeMovementTime, then wakeup. The view receives the raw floats, not the
                    // rounded total.
                    sdvSleep.setValue(new float[]{homeSleep.deepSleepTime, homeSleep.lightSleepTime, homeSleep.rapidEyeMovementTime, homeSleep.wakeupTime});
                }
                break;

            // Heart card: the heart, stress and temperature cards use 150 dp, and the others use
            // 200 dp.
            case TYPE_HEART:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 150);
                // Every TYPE_HEART item must be a HomeHeartBean, or this cast throws.
                HomeHeartBean homeHeartBean = (HomeHeartBean) item;
                if (homeHeartBean != null) {
                    tvItemName.setText(homeHeartBean.itemName);
                    ivItem.setImageResource(homeHeartBean.itemResId);
                    tvItemReminder.setText(homeHeartBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_heart);
                    vs.inflate();
                }
                HeartView hvHeart = helper.getView(R.id.heart_view);
                TextView tvHeartRate = helper.getView(R.id.tv_heart_rate);
                HomeHeartBean homeHeart = (HomeHeartBean) item;
                if (homeHeart != null) {
                    // lastHeartRate is already a String and is shown unchanged. heartRateList is
                    // handed to HeartView as the same list reference.
                    tvHeartRate.setText(homeHeart.lastHeartRate);
                    hvHeart.setValue(homeHeart.heartRateList);
                }
                break;

            // Blood-pressure card: same header steps, with the ui2_layout_home_bp body.
            case TYPE_BP:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 200);
                HomeBpBean homeBpBean = (HomeBpBean) item;
                if (homeBpBean != null) {
                    tvItemName.setText(homeBpBean.itemName);
                    ivItem.setImageResource(homeBpBean.itemResId);
                    tvItemReminder.setText(homeBpBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_bp);
                    vs.inflate();
                }
                BloodView bvBp = helper.getView(R.id.bp_view);
                TextView tvHighBloodPressure = helper.getView(R.id.tv_high_blood_pressure);
                TextView tvLowBloodPressure = helper.getView(R.id.tv_low_blood_pressure);
                HomeBpBean homeBp = (HomeBpBean) item;
                if (homeBp != null) {
                    // Labels and drawing use separate fields: highBpStr and lowBpStr for the text,
                    // highBp and lowBp for BloodView.setBlood. The bean must keep each pair in
                    // agreement.
                    tvHighBloodPressure.setText(homeBp.highBpStr);
                    tvLowBloodPressure.setText(homeBp.lowBpStr);
                    bvBp.setBlood(homeBp.highBp, homeBp.lowBp);
                }
                break;

            // Oxygen card: same header steps, with the ui2_layout_home_oxygen body.
            case TYPE_OXYGEN:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 200);
                HomeOxygenBean homeOxygenBean = (HomeOxygenBean) item;
                if (homeOxygenBean != null) {
                    tvItemName.setText(homeOxygenBean.itemName);
                    ivItem.setImageResource(homeOxygenBean.itemResId);
                    tvItemReminder.setText(homeOxygenBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_oxygen);
                    vs.inflate();
                }
                WaveProgress wpOxygen = helper.getView(R.id.wp_oxygen);
                TextView tvOxygen = helper.getView(R.id.tv_oxygen);
                HomeOxygenBean homeOxygen = (HomeOxygenBean) item;
                if (homeOxygen != null) {
                    // lastOxygenStr labels the reading and lastOxygen drives the wave, so the bean
                    // must fill both.
                    tvOxygen.setText(homeOxygen.lastOxygenStr);
                    wpOxygen.setProgress(homeOxygen.lastOxygen);
                }
                break;

            // Stress card: same header steps as the heart card, at 150 dp.
            case TYPE_STRESS:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 150);
                HomeStressBean homeStressBean = (HomeStressBean) item;
                if (homeStressBean != null) {
                    tvItemName.setText(homeStressBean.itemName);
                    ivItem.setImageResource(homeStressBean.itemResId);
                    tvItemReminder.setText(homeStressBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_stress);
                    vs.inflate();
                }
                StressView svStress = helper.getView(R.id.stress_view);
                TextView tvStress = helper.getView(R.id.tv_stress);
                HomeStressBean homeStress = (HomeStressBean) item;
                if (homeStress != null) {
                    // lastStressStr labels the reading and lastStress sets the StressView
                    // progress. The two are taken separately from the bean.
                    tvStress.setText(homeStress.lastStressStr);
                    svStress.setProgress(homeStress.lastStress);
                }
                break;

            // Temperature card: same header steps at 150 dp, with the ui2_layout_home_temperature
            // body.
            case TYPE_TEMPERATURE:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                clp.height = UIUtil.dip2px(mContext, 150);
                HomeTemperatureBean homeTemperatureBean = (HomeTemperatureBean) item;
                if (homeTemperatureBean != null) {
                    tvItemName.setText(homeTemperatureBean.itemName);
                    ivItem.setImageResource(homeTemperatureBean.itemResId);
                    tvItemReminder.setText(homeTemperatureBean.itemReminder);
                }
                tvItemReminder.setVisibility(View.VISIBLE);

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_temperature);
                    vs.inflate();
                }
                // Despite its tv prefix, this is the TemperatureView; tvTemperatureValue is the
                // TextView.
                TemperatureView tvTemperature = helper.getView(R.id.temperature_view);
                TextView tvTemperatureValue = helper.getView(R.id.tv_temperature);
                TextView tvTemperatureUnit = helper.getView(R.id.tv_temperature_unit);
                HomeTemperatureBean homeTemperature = (HomeTemperatureBean) item;
                // Only the exact stored value NO selects the ℉ branch. When nothing is stored, the
                // default YES selects the other branch.
                boolean isHomeTemperatureUnitSetHalf= SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");
                if (homeTemperature != null) {
                    // Both branches show lastTemperatureStr and lastTemperature unchanged. Only
                    // the view's unit type (1 here, 0 otherwise) and the unit label differ, so
                    // this adapter does no conversion.
                    if (isHomeTemperatureUnitSetHalf) {
                        tvTemperatureValue.setText(homeTemperature.lastTemperatureStr);
                        tvTemperature.setUnitType(1, false);
                        tvTemperature.setValue(homeTemperature.lastTemperature, true);
                        tvTemperatureUnit.setText("℉");
                    } else {
                        tvTemperatureValue.setText(homeTemperature.lastTemperatureStr);
                        tvTemperature.setUnitType(0, false);
                        tvTemperature.setValue(homeTemperature.lastTemperature, true);
                        tvTemperatureUnit.setText(mContext.getResources().getString(R.string.temperature_unit));
                    }
                }
                break;

            // Menstrual card: its body carries its own reminder line in place of the header
            // reminder.
            case TYPE_MENSTRUAL:
                clp = (LinearLayout.LayoutParams) ((CardView) helper.getView(R.id.cv_content)).getLayoutParams();
                tvItemName = helper.getView(R.id.tv_item_name);
                ivItem = helper.getView(R.id.iv_item);
                tvItemReminder = helper.getView(R.id.tv_item_reminder);
                vs = helper.getView(R.id.vs_item_content);
                tvItemReminder.setVisibility(View.GONE);//隐藏默认的，自己设置
                clp.height = UIUtil.dip2px(mContext, 200);
                HomeMenstrualBean homeMenstrualBean = (HomeMenstrualBean) item;
                if (homeMenstrualBean != null) {
                    tvItemName.setText(homeMenstrualBean.itemName);
                    ivItem.setImageResource(homeMenstrualBean.itemResId);
                    // The header reminder is still filled from itemReminder even though it is
                    // hidden above; tv_period_reminder in the body is what shows.
                    tvItemReminder.setText(homeMenstrualBean.itemReminder);
                }

                if (vs != null && vs.getParent() != null) {
                    vs.setLayoutResource(R.layout.ui2_layout_home_menstrual);
                    vs.inflate();
                }
                ImageView ivPeriodType = helper.getView(R.id.iv_period_type);
                TextView tvPeriodType = helper.getView(R.id.tv_period_type);
                TextView tvPeriodReminder = helper.getView(R.id.tv_period_reminder);
                HomeMenstrualBean homeMenstrual = (HomeMenstrualBean) item;
                if (homeMenstrual != null) {
                    // periodType indexes both five-entry tables in HomeMenstrualBean, so it must
                    // be 0 to 4. For example, 1 picks the menses image with period_text. Any other
                    // value throws ArrayIndexOutOfBoundsException.
                    ivPeriodType.setImageResource(HomeMenstrualBean.typeImgResId[homeMenstrual.periodType]);
                    tvPeriodType.setText(HomeMenstrualBean.typeStringResId[homeMenstrual.periodType]);
                    tvPeriodReminder.setText(homeMenstrual.periodReminder);
                }
                break;

            // A type with no case binds nothing, not even the header.
            default:
                break;
        }
    }

    /**
     * Replaces the base adapter's list reference with the given list, without copying it or
     * notifying the adapter. The caller must trigger a notify call for the change to show, and
     * later edits to the passed list are seen directly.
     */
    public void setDatas(List<MultiItemEntity> data) {
        mData = data;
    }
}
