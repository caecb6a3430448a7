/*
 * Binds an expandable two-level sport history list to a RecyclerView through
 * BaseMultiItemQuickAdapter: group rows hold a date header with the summed distance and record
 * count of their children, and child rows show one GpsPointDetailData record. convert dispatches
 * on the view type; each group binding stores its child count and first and last child ids in
 * fields that later child bindings read to widen the outer card margins. Child binding picks a
 * name and icon from two parallel resource tables, then chooses between distance, climb height or
 * heart rate, and between pace, step count or a stored speed string, from the sport type, watch
 * type and metric setting. Clicks on a group expand or collapse it, and clicks on a child go to an
 * optional OnChildClickListener.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.home.SportGroupItemEntity;
import com.valbelia.fundo.util.UIUtil;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.TextSizeUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @description: 运动历史多布局展示
 */

public class SportExpandableHistoryAdapterUI2 extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Log tag used for the group and child position traces and the sport type mapping trace.
     */
    public static final String TAG = SportExpandableHistoryAdapterUI2.class.getSimpleName();

    /**
     * View type constants registered with addItemType in the constructor; each entity's item type
     * must equal one of these for convert to bind it.
     */
    public static final int TYPE_SPORT_GROUP = 0;
    public static final int TYPE_SPORT_CHILD = 1;

    /**
     * Icon theme attributes indexed by sport type minus one, kept in the same order and length (31
     * entries) as SECTION_STRINGS_WATCH so that one index selects a matching name and icon.
     */
    public static final int[] SECTION_DRAWABLE_WATCH_ATTRS = new int[]{
            R.attr.style_sportshistory_jianzou_icon,
            R.attr.style_sportshistory_huwaipao_icon,
            R.attr.style_sportshistory_shineipao_icon,
            R.attr.style_sportshistory_dengshan_icon,
            R.attr.style_sportshistory_yueyepao_icon,
            R.attr.style_sportshistory_banma_icon,
            R.attr.style_sportshistory_quanma_icon,
            R.attr.style_sportshistory_tiaoshen_icon,
            R.attr.style_sportshistory_yumaoqiu_icon,
            R.attr.style_sportshistory_lanqiu_icon,
            R.attr.style_sportshistory_qixing_icon,
            R.attr.style_sportshistory_huabing_icon,
            R.attr.style_sportshistory_jiansheng_icon,
            R.attr.style_sportshistory_yujia_icon,
            R.attr.style_sportshistory_wangqiu_icon,
            R.attr.style_sportshistory_pingpang_icon,
            R.attr.style_sportshistory_zuqiu_icon,
            R.attr.style_sportshistory_youyong_icon,
            R.attr.style_sportshistory_xingai_icon,
            R.attr.style_sportshistory_cycling_indoor_icon,        //室内骑行
            R.attr.style_sportshistory_walking_indoor_icon,        //室内步行
            R.attr.style_sportshistory_free_training_icon,        //自由训练
            R.attr.style_sportshistory_bangqiu_icon,
            R.attr.style_sportshistory_louti_icon,
            R.attr.style_sportshistory_paiqiu_icon,
            R.attr.style_sportshistory_tubu_icon,    // 徒步
            R.attr.style_sportshistory_banqiu_icon,    // 板球
            R.attr.style_sportshistory_guangjie_icon,    // 逛街
            R.attr.style_sportshistory_hulaquan_icon,    // 呼啦圈
            R.attr.style_sportshistory_tiaowu_icon,    // 跳舞
            R.attr.style_sportshistory_youyangyundong_icon,    // 有氧运动
    };

    /**
     * Name strings indexed by sport type minus one; convertChild clamps the type to 1..length, so
     * adding a sport means appending to both tables at the same position.
     */
    public static final int[] SECTION_STRINGS_WATCH = new int[]{
            R.string.sportshistory_jianzou,
            R.string.sportshistory_huwaipao,
            R.string.sportshistory_shineipao,
            R.string.sportshistory_dengshan,
            R.string.sportshistory_yueyepao,
            R.string.sportshistory_banma,
            R.string.sportshistory_quanma,
            R.string.sportshistory_tiaosheng,
            R.string.sportshistory_yumaoqiu,
            R.string.sportshistory_lanqiu,
            R.string.sportshistory_qixing,
            R.string.sportshistory_huabing,
            R.string.sportshistory_jianshen,
            R.string.sportshistory_yujia,
            R.string.sportshistory_wangqiu,
            R.string.sportshistory_pingpang,
            R.string.sportshistory_zuqiu,
            R.string.sportshistory_youyong,
            R.string.sportshistory_xingai,
            R.string.sportshistory_cycling_indoor,        //室内骑行
            R.string.sportshistory_walking_indoor,        //室内步行
            R.string.sportshistory_free_training,        //自由训练
            R.string.sportshistory_bangqiu,
            R.string.sportshistory_louti,
            R.string.sportshistory_paiqiu,
            R.string.sportshistory_tubu,    // 徒步
            R.string.sportshistory_banqiu,    // 板球
            R.string.sportshistory_guangjie,    // 逛街
            R.string.sportshistory_hulaquan,    // 呼啦圈
            R.string.sportshistory_tiaowu,    // 跳舞
            R.string.sportshistory_youyangyundong,  // 有氧运动

    };
    /**
     * Calorie values at or below this are treated as zero, which also hides values such as "0.0"
     * or "0.0000001" that the literal "0" check misses.
     */
    private static final double THRESHOLD = 0.000001;
    private double minSportData;
    private double maxSportData;
    /**
     * Optional receiver for child click and long click; when null, child taps do nothing but long
     * taps are still consumed.
     */
    private OnChildClickListener childClickListener;
    /**
     * Shared binding state written by each group row in convert and read by the child rows bound
     * after it, so the margins are right only when a group is bound before its children.
     */
    private int childSize = 0;
    /**
     * Id of the first child of the most recently bound group; a child with this id gets a 10dp top
     * margin.
     */
    private long firstChildId = 0;
    /**
     * Id of the last child of the most recently bound group; a child with this id gets a 10dp
     * bottom margin.
     */
    private long lastChildId = 0;

    /**
     * Database helper taken from the application singleton, used during child binding to look up
     * GPS interconnect records by device MAC and start time.
     */
    DBHelper dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());

    /**
     * Registers the group and child layouts against their view types; the max and min values are
     * only stored on the instance.
     */
    public SportExpandableHistoryAdapterUI2(List<MultiItemEntity> data, double maxSportData, double minSportData) {
        super(data);
        this.minSportData = minSportData;
        this.maxSportData = maxSportData;
        addItemType(TYPE_SPORT_GROUP, R.layout.ui2_item_group_sport_history);
        addItemType(TYPE_SPORT_CHILD, R.layout.ui2_item_sport_history);
    }

    /**
     * Replaces the child listener; it is read at click time, so a listener set after binding still
     * receives later clicks.
     */
    public void setChildClickListener(OnChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    /**
     * Binds a row by its view type; a group row first records its child count and first and last
     * child ids in the shared fields, which the following child rows then receive as arguments.
     */
    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case TYPE_SPORT_GROUP:
                SportGroupItemEntity sportGroupItemEntity = (SportGroupItemEntity) item;
                List<GpsPointDetailData> list = sportGroupItemEntity.getSubItems();
                // Size is taken before the guard, so a group with no children sets childSize to 0
                // but leaves the previous first and last ids in place.
                childSize = list.size();
                if (childSize > 0) {
                    //得到GPS历史记录的Id
                    firstChildId = list.get(0).getId();
                    lastChildId = list.get(childSize - 1).getId();
                }
                // Group views are filled after the shared fields are updated, though convertGroup
                // itself does not read them.
                convertGroup(helper, sportGroupItemEntity);
                break;
            case TYPE_SPORT_CHILD:
                GpsPointDetailData gpsPointDetailData = (GpsPointDetailData) item;
                // The cast assumes every child-type entity is a GpsPointDetailData.
                convertChild(helper, gpsPointDetailData, childSize, firstChildId, lastChildId);
                break;
        }
    }

    /**
     * Swaps the adapter's backing list reference directly; no notify call is made here, so callers
     * trigger the refresh themselves.
     */
    public void setDatas(List<MultiItemEntity> datas) {
        this.mData = datas;
    }

    /**
     * 设置运动历史一级菜单布局
     *
     * @param helper
     * @param sportGroupItemEntity
     */
    private void convertGroup(BaseViewHolder helper, SportGroupItemEntity sportGroupItemEntity) {
        // Group layout: date text, summed distance with unit, record count, expand arrow and a
        // divider; every view is looked up before the null check on the entity.
        TextView tv_sport_date = helper.getView(R.id.tv_sport_date);
        TextView tv_month_total_sport_distance = helper.getView(R.id.tv_month_total_sport_distance);
        TextView tv_distance_unit = helper.getView(R.id.tv_distance_unit);
        ImageView iv_arrow = helper.getView(R.id.iv_arrow);
        TextView tv_data_count = helper.getView(R.id.tv_data_count);
        View divider = helper.getView(R.id.divider);

        if (sportGroupItemEntity != null) {
            tv_sport_date.setText(sportGroupItemEntity.sportDate);
            List<GpsPointDetailData> sportDatas = sportGroupItemEntity.getSubItems();
            // Distances are summed as stored and divided by 1000 for display, e.g. children of
            // 1500 and 2250 give 3750, shown as "3.75" km; null children are skipped.
            double monthSportDistance = 0;
            if (sportDatas != null) {
                // Count label is the number of children followed by the localized suffix string,
                // and it is set only when the child list is non-null.
                tv_data_count.setText(String.valueOf(sportDatas.size()) + mContext.getResources().getString(R.string.data_count));
                for (int i = 0; i < sportDatas.size(); i++) {
                    GpsPointDetailData gpsPointData = sportDatas.get(i);
                    if (gpsPointData != null) {
                        monthSportDistance += gpsPointData.getDistance();
                    }
                }
            }

            // Metric is assumed unless the USER preference METRIC holds something other than
            // "YES"; the imperial branch passes the kilometre value through Utils.getUnit_km
            // before formatting to two decimals.
            if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                tv_month_total_sport_distance.setText(Utils.setformat(2, monthSportDistance / 1000.0 + ""));
                tv_distance_unit.setText("km");

            } else {
                tv_month_total_sport_distance.setText(Utils.setformat(2, Utils.getUnit_km(monthSportDistance / 1000.0) + ""));
                tv_distance_unit.setText("mile");
            }

            //获取运动历史菜单展开折叠箭头样式
            TypedArray typedArray = mContext.obtainStyledAttributes(new int[]{R.attr.style_common_arrow_up_icon, R.attr.style_common_arrow_down_icon});
            // Fallback grey arrows are used when the current theme does not define the arrow
            // attributes.
            int arrowUpId = R.drawable.arrow_up_grey_icon;
            int arrowDownId = R.drawable.arrow_down_grey_icon;
            // The TypedArray is recycled as soon as both ids are read, because styled attribute
            // arrays are pooled by the framework.
            if (typedArray != null) {
                arrowUpId = typedArray.getResourceId(0, R.drawable.arrow_up_grey_icon);
                arrowDownId = typedArray.getResourceId(1, R.drawable.arrow_down_grey_icon);
                typedArray.recycle();
            }
            // An expanded group shows the up arrow and hides its divider, so the divider only
            // separates collapsed groups.
            if (sportGroupItemEntity.isExpanded()) {
                iv_arrow.setImageResource(arrowUpId);
                divider.setVisibility(View.GONE);
            } else {
                iv_arrow.setImageResource(arrowDownId);
                divider.setVisibility(View.VISIBLE);
            }

            // Compares the stored group position with the last index of the whole row list, which
            // includes any expanded child rows, and hides the divider for that row.
            if (sportGroupItemEntity.groupPosition == mData.size() - 1) {
                divider.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind so it captures the entity currently shown by
            // this recycled holder.
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at click time instead of bind time, because expanding or
                    // collapsing other groups shifts the adapter positions of later rows.
                    final int pos = helper.getAdapterPosition();
                    Log.d(TAG, "group pos=" + pos);
                    if (sportGroupItemEntity.isExpanded()) {
                        // The expansion state is read from the entity on each click, so the same
                        // listener toggles between collapse and expand.
                        collapse(pos);
                    } else {
                        expand(pos);
                    }
                }
            });
        }
    }

    /**
     * 设置运动历史二级菜单布局
     *
     * @param helper
     * @param gpsData
     */
    private void convertChild(BaseViewHolder helper, final GpsPointDetailData gpsData, int childSize, long firstChildId, long lastChildId) {
        // Child layout for one record; childSize is passed in but the margins depend only on
        // comparing this record's id with firstChildId and lastChildId.
        CardView cv_content = helper.getView(R.id.cv_content);
        ImageView iv_sport_type = helper.getView(R.id.iv_sport_type);
        TextView tv_sport_type = helper.getView(R.id.tv_sport_type);
        ImageView iv_distance_icon = helper.getView(R.id.iv_distance_icon);
        TextView tv_sport_distance = helper.getView(R.id.tv_sport_distance);
        TextView tv_distance_unit = helper.getView(R.id.tv_distance_unit);
        TextView tv_sport_calories = helper.getView(R.id.tv_sport_calories);
        TextView tv_calories_unit = helper.getView(R.id.tv_calories_unit);
        TextView tv_sport_time = helper.getView(R.id.tv_sport_time);
        ImageView iv_sport_speed = helper.getView(R.id.iv_sport_speed);
        TextView tv_sport_speed = helper.getView(R.id.tv_sport_speed);
        TextView tv_date = helper.getView(R.id.tv_date);
        ImageView iv_right_arrow = helper.getView(R.id.iv_right_arrow);

        LinearLayout ll_distance_content = (LinearLayout) helper.getView(R.id.ll_distance_content);
        LinearLayout ll_calorie_content = (LinearLayout) helper.getView(R.id.ll_calorie_content);
        LinearLayout ll_time_content = (LinearLayout) helper.getView(R.id.ll_time_content);


        // Margins are written into the existing LayoutParams object of the card, which is a
        // LinearLayout.LayoutParams by the cast.
        LinearLayout.LayoutParams cvLayoutParams = (LinearLayout.LayoutParams) cv_content.getLayoutParams();

        Log.d(TAG, "child pos=" + helper.getAdapterPosition());

        if (gpsData != null) {
            int watch_type = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());

            // Both margins are reset to 5dp on every bind so a recycled card that was first or
            // last in a group does not keep its 10dp margin.
            cvLayoutParams.topMargin = UIUtil.dip2px(mContext, 5);
            cvLayoutParams.bottomMargin = UIUtil.dip2px(mContext, 5);
            // When a group has one child, its id equals both first and last, so that card gets
            // 10dp on both sides.
            if (gpsData.getId() == firstChildId) {
                cvLayoutParams.topMargin = UIUtil.dip2px(mContext, 10);
            }
            if (gpsData.getId() == lastChildId) {
                cvLayoutParams.bottomMargin = UIUtil.dip2px(mContext, 10);
            }

            // The click reports the current adapter position and the record captured at bind time.
            cv_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SportExpandableHistoryAdapterUI2.this.childClickListener != null) {
                        SportExpandableHistoryAdapterUI2.this.childClickListener.onItemClick(v, helper.getAdapterPosition(), gpsData);
                    }
                }
            });
            // The long click returns true even with no listener, consuming the event so a plain
            // click does not also fire.
            cv_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (SportExpandableHistoryAdapterUI2.this.childClickListener != null) {
                        SportExpandableHistoryAdapterUI2.this.childClickListener.onItemLongClick(v, helper.getAdapterPosition(), gpsData);
                    }
                    return true;
                }
            });

            // White drawables are the defaults when the theme lacks the home sport icon
            // attributes; the theme ids replace them below.
            int distanceIconId = R.drawable.sport_distance_icon_white;
            int heartIconId = R.drawable.sport_heart_icon_white;
            int climbingIconId = R.drawable.sport_dengshan_icon_white;
            int waterIconId = R.drawable.sport_huashui_icon_white;


            // The four attributes are read in the same order as the defaults above, so index 0 is
            // distance, 1 heart, 2 climbing and 3 swim.
            TypedArray typedArray = mContext.obtainStyledAttributes(new int[]{
                    R.attr.style_home_sport_distance_icon,
                    R.attr.style_home_sport_heart_icon,
                    R.attr.style_home_sport_climbing_icon,
                    R.attr.style_home_sport_swim_icon});
            if (typedArray != null) {
                distanceIconId = typedArray.getResourceId(0, R.drawable.sport_distance_icon_white);
                heartIconId = typedArray.getResourceId(1, R.drawable.sport_heart_icon_white);
                climbingIconId = typedArray.getResourceId(2, R.drawable.sport_dengshan_icon_white);
                waterIconId = typedArray.getResourceId(3, R.drawable.sport_huashui_icon_white);
                typedArray.recycle();
            }

            //运动历史记录时间
            if (Utils.isDe()) {
                // When Utils.isDe() is true the record date is formatted day first, otherwise
                // month first, in both cases with "/" as the separator.
                tv_date.setText(DateUtils.formatDate_ddMMHHmmWithSymbol(gpsData.getDate(), "/"));
            } else {
                tv_date.setText(DateUtils.formatDate_MMddHHmmWithSymbol(gpsData.getDate(), "/"));
            }
            //运动持续时间
            tv_sport_time.setText("" + gpsData.getSportTime());

            // Adaptive sizing is applied to the type label before its text is set below.
            TextSizeUtils.setAdaptiveTextSize(tv_sport_type);
            //设置运动类型名称和图标
            int sportType = Utils.toint(gpsData.getSportType());
            // Out-of-range types are clamped to the table bounds, e.g. "0" or an unparsable value
            // giving 0 becomes 1 (first entry), and 40 becomes 31 (last entry).
            if (sportType <= 0) {
                sportType = 1;
            } else if (sportType > SECTION_STRINGS_WATCH.length) {
                sportType = SECTION_STRINGS_WATCH.length;
            }
            Log.d(TAG, "sportType=" + gpsData.getSportType() + " -> " + sportType);
            // After clamping, sportType - 1 already lies in 0..30, so the modulo never changes the
            // index while both tables keep the same length.
            tv_sport_type.setText(mContext.getString(SECTION_STRINGS_WATCH[(sportType - 1) % SECTION_STRINGS_WATCH.length]));

            // The icon theme array is resolved on each bind; a missing attribute yields resource
            // id 0, which clears the image.
            TypedArray sectionIconArray = mContext.obtainStyledAttributes(SECTION_DRAWABLE_WATCH_ATTRS);
            if (sectionIconArray != null) {
                iv_sport_type.setImageResource(sectionIconArray.getResourceId((sportType - 1) % SECTION_DRAWABLE_WATCH_ATTRS.length, 0));
                sectionIconArray.recycle();
            }

            // The pace icon is reset on each bind because the swim branch below swaps it, and
            // recycled holders keep the last image.
            iv_sport_speed.setImageResource(R.drawable.peisu);
            TypedArray typedArrayText = mContext.obtainStyledAttributes(new int[]{R.attr.global_text_color});
            if (typedArrayText != null) {
                // Distance text color comes from the theme's global text color, with white as the
                // fallback.
                tv_sport_distance.setTextColor(typedArrayText.getColor(0, Color.parseColor("#ffffff")));
                typedArrayText.recycle();
            }

            // Calorie and distance rows are filled only when the raw type string is non-empty and
            // does not contain "end"; both rows are made visible first so a recycled row hidden
            // earlier reappears.
            if (!TextUtils.isEmpty(gpsData.getSportType()) && !gpsData.getSportType().contains("end")) {
                ll_calorie_content.setVisibility(View.VISIBLE);
                ll_distance_content.setVisibility(View.VISIBLE);
                // The calorie string must be empty or numeric here, as Double.parseDouble throws
                // on any other text.
                double cal = TextUtils.isEmpty(gpsData.getCalorie()) ? 0 : Double.parseDouble(gpsData.getCalorie());
                ll_distance_content.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                ll_calorie_content.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                ll_time_content.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            //卡路里
            if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                // Empty, "0" or near-zero calories show the no-value text and hide the calorie
                // row; otherwise the stored value is formatted to two decimals with the Kcal unit.
                if (TextUtils.isEmpty(gpsData.getCalorie()) || "0".equals(gpsData.getCalorie()) || (cal <= THRESHOLD)) {
                    tv_sport_calories.setText(mContext.getResources().getString(R.string.no_value));
                    ll_calorie_content.setVisibility(View.GONE);
                } else {
                    tv_sport_calories.setText(Utils.setformat(2, gpsData.getCalorie()));
                }
                // Only the unit label differs between the metric and imperial calorie branches;
                // the hide rule is the same in both.
                tv_calories_unit.setText("Kcal");
            } else {
                // Imperial settings convert the calorie value through Utils.getUnit_kal and label
                // it KJ.
                if (TextUtils.isEmpty(gpsData.getCalorie()) || "0".equals(gpsData.getCalorie()) || (cal <= THRESHOLD)) {
                    tv_sport_calories.setText(mContext.getResources().getString(R.string.no_value));
                    ll_calorie_content.setVisibility(View.GONE);
                } else {
                    tv_sport_calories.setText(Utils.decimalTo2(Utils.getUnit_kal(Double.parseDouble(gpsData.getCalorie())), 2) + "");
                }
                tv_calories_unit.setText("KJ");
            }
            // Latitude and longitude strings are trimmed before the emptiness checks, so a record
            // with a null coordinate string fails here.
            String arrLat = gpsData.getArrLat().trim();
            String arrLng = gpsData.getArrLng().trim();
            //登山 距离改为爬高
            if (sportType == 4) {
                    // A record counts as GPS when its coordinate strings are non-empty, not "0"
                    // and not a lone "&"; otherwise a matching interconnect record in the database
                    // still marks it as GPS.
                    boolean isGpsSport = true;
                    if (TextUtils.isEmpty(arrLat) || "0".equals(arrLat) || TextUtils.isEmpty(arrLng) || "0".equals(arrLng) || "&".equals(arrLat) || "&".equals(arrLng)) {
                        isGpsSport = false;
                        Date startTime = gpsData.getStartTime();
                        // The lookup matches the current device MAC and the exact sport start
                        // time; limit(1) is used because only the presence of a row matters.
                        long count = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(startTime)).limit(1).count();
                        if (count > 0) {
                            isGpsSport = true;
                        }
                    }
                    // The altitude string drives the climb display; it must hold at least one "&"
                    // separator, so a single value such as "120" is treated as no altitude series.
                    String altitude = gpsData.getArraltitude().trim();
                    boolean isGps = true;
                    if (TextUtils.isEmpty(altitude) || "0".equals(altitude) || "&".equals(altitude)) {
                        isGps = false;
                    } else if (!altitude.contains("&")) {
                        isGps = false;
                    }
                    // For any watch type other than 3, a record without GPS data shows heart rate
                    // even when it has an altitude series.
                    if (watch_type != 3) {
                        if (!isGpsSport) {
                            isGps = false;
                        }
                    }
                    if (isGps) {
                        //登山
                        iv_distance_icon.setImageResource(climbingIconId);
                        // Altitude samples are split on "&" and parsed one by one, silently
                        // dropping any piece that is not a number.
                        List<Double> arrayAltitude = new ArrayList<>();
                        String[] methodAltitude = altitude.split("&");
                        if (methodAltitude != null) {
                            for (String str : methodAltitude) {
                                try {
                                    arrayAltitude.add(Double.parseDouble(str));
                                } catch (Throwable e) {
                                }
                            }
                        }
                        // Climb is the sum of positive steps between consecutive samples, e.g.
                        // "100&110&105&120" gives steps +10, -5, +15, so up is 25 and the row
                        // shows "25" m.
                        double up = 0;
                        double down = 0;
                        for (int i = 1; i < arrayAltitude.size(); i++) {
                            double distance = arrayAltitude.get(i) - arrayAltitude.get(i - 1);
                            if (distance > 0) {
                                up += distance;
                            } else if (distance < 0) {
                                down += distance;
                            }
                        }
                        down = Math.abs(down);
                        // m
                        tv_sport_distance.setText(Utils.setformat(0, up + ""));
                        tv_distance_unit.setText("m");
                    } else {
                        //心率
                        iv_distance_icon.setImageResource(heartIconId);

                        // Heart rate is shown as stored; an empty or "0" value shows the no-value
                        // text and hides the distance row.
                        if (TextUtils.isEmpty(gpsData.getHeartRate()) || "0".equals(gpsData.getHeartRate())) {
                            tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                            ll_distance_content.setVisibility(View.GONE);
                        } else {
                            tv_sport_distance.setText(gpsData.getHeartRate());
                        }
                        tv_distance_unit.setText("bpm");
                    }
                } else if (sportType == 11) {
                    // This sport type shows distance only when the record has GPS coordinates or a
                    // matching interconnect record, using the same test as the branch above.
                    boolean isDistance = true;
                    if (TextUtils.isEmpty(arrLat) || "0".equals(arrLat) || TextUtils.isEmpty(arrLng) || "0".equals(arrLng) || "&".equals(arrLat) || "&".equals(arrLng)) {
                        isDistance = false;
                        Date startTime = gpsData.getStartTime();
                        long count = dbHelper.getGpsInterconnDao().queryBuilder().where(GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance()))).where(GPSInterconnDao.Properties.SportStartTime.eq(startTime)).limit(1).count();
                        if (count > 0) {
                            isDistance = true;
                        }
                    }
                    if (isDistance) {
                        //距离
                        iv_distance_icon.setImageResource(distanceIconId);

                        // A stored distance of exactly 0 hides the row; otherwise it is divided by
                        // 1000 and formatted to two decimals, e.g. 5230 becomes "5.23" km.
                        if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                            if (gpsData.getDistance() == 0) {
                                tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                                ll_distance_content.setVisibility(View.GONE);
                            } else {
                                // The division is done in double arithmetic before formatting, so
                                // no precision is lost before Utils.setformat rounds to two
                                // places.
                                tv_sport_distance.setText(Utils.setformat(2, (gpsData.getDistance()) / 1000.0 + ""));
                            }
                            tv_distance_unit.setText("km");
                        } else {
                            if (gpsData.getDistance() == 0) {
                                tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                                ll_distance_content.setVisibility(View.GONE);
                            } else {
                                tv_sport_distance.setText(Utils.setformat(2, (Utils.getUnit_km((gpsData.getDistance()) / 1000.0) + "")));
                            }
                            tv_distance_unit.setText("mile");
                        }
                    } else {
                        //心率
                        iv_distance_icon.setImageResource(heartIconId);
                        if (TextUtils.isEmpty(gpsData.getHeartRate()) || "0".equals(gpsData.getHeartRate())) {
                            tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                            ll_distance_content.setVisibility(View.GONE);
                        } else {
                            tv_sport_distance.setText(gpsData.getHeartRate());
                        }
                        tv_distance_unit.setText("bpm");
                    }
                } else {
                    // For other sport types, SportUtils.isShowDistance decides between the heart
                    // rate and distance displays.
                    if (!SportUtils.isShowDistance(sportType)) {
                        //心率
                        iv_distance_icon.setImageResource(heartIconId);
                        if (TextUtils.isEmpty(gpsData.getHeartRate()) || "0".equals(gpsData.getHeartRate())) {
                            tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                            ll_distance_content.setVisibility(View.GONE);
                        } else {
                            tv_sport_distance.setText(gpsData.getHeartRate());
                        }
                        tv_distance_unit.setText("bpm");
                    } else {
                        //距离
                        iv_distance_icon.setImageResource(distanceIconId);
                        // Same metric and imperial distance formatting and zero-hide rule as the
                        // previous distance branch.
                        if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                            if (gpsData.getDistance() == 0) {
                                tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                                ll_distance_content.setVisibility(View.GONE);
                            } else {
                                tv_sport_distance.setText(Utils.setformat(2, (gpsData.getDistance()) / 1000.0 + ""));
                            }
                            tv_distance_unit.setText("km");
                        } else {
                            if (gpsData.getDistance() == 0) {
                                tv_sport_distance.setText(mContext.getResources().getString(R.string.no_value));
                                ll_distance_content.setVisibility(View.GONE);
                            } else {
                                tv_sport_distance.setText(Utils.setformat(2, (Utils.getUnit_km((gpsData.getDistance()) / 1000.0) + "")));
                            }
                            tv_distance_unit.setText("mile");
                        }
                    }
                }
            }


            //配速、速度
            if (watch_type == 3) {

                // For watch type 3 the pace comes from the record's current speed string, which
                // Utils.parsePaceString turns into a number read here as seconds.
                String mCurrentSpeed = gpsData.getmCurrentSpeed();
                if (!StringUtils.isEmpty(mCurrentSpeed)) {
                    // The parsed value is truncated to whole seconds; imperial settings convert it
                    // through Utils.getUnit_pace before the minute split.
                    int currentSpeed = (int) Utils.parsePaceString(mCurrentSpeed);
                    if (!"YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                        currentSpeed = Utils.getUnit_pace(currentSpeed);
                    }
                    // Seconds are split into minutes and seconds, e.g. 330 gives 5 and 30,
                    // formatted as 05'30''.
                    int minSpeed = currentSpeed / 60;
                    int secSpeed = currentSpeed % 60;
                    // Very large minute counts shrink the text from 12 to 10 so the value fits the
                    // row.
                    if (minSpeed > 1000) {
                        tv_sport_speed.setTextSize(10);
                    } else {
                        tv_sport_speed.setTextSize(12);
                    }
                    // Locale.ENGLISH keeps ASCII digits in the zero-padded pace whatever the
                    // device locale is.
                    tv_sport_speed.setText(String.format(Locale.ENGLISH, "%1$02d'%2$02d''", minSpeed, secSpeed));

                    // When a total speed series exists, its last "&"-separated entry replaces the
                    // formatted pace text unless that entry is "0".
                    if (!StringUtils.isEmpty(gpsData.getArrTotalSpeed())) {
                        String[] arrTotalSpeed = gpsData.getArrTotalSpeed().split("&");
                        if (arrTotalSpeed != null && arrTotalSpeed.length > 0 && !"0".equals(arrTotalSpeed[arrTotalSpeed.length - 1])) {
                            tv_sport_speed.setText(arrTotalSpeed[arrTotalSpeed.length - 1]);
                        }
                    }
                } else {
                    // With no current speed string the pace text is cleared, so a recycled row
                    // does not keep another record's pace.
                    tv_sport_speed.setText("");
                }

            } else {
                if (watch_type == 1) {
                    // For watch type 1 the pace is computed from duration and distance by
                    // Utils.getPaceForWatch1 and rounded to whole seconds before the same minute
                    // and second split.
                    double pace = Math.round(Utils.getPaceForWatch1(gpsData.getDuration(), String.valueOf(gpsData.getDistance())));
                    int min = (int) (pace / 60);
                    if (min > 1000) {
                        tv_sport_speed.setTextSize(10);
                    } else {
                        tv_sport_speed.setTextSize(12);
                    }
                    // Seconds are pace modulo 60 cast to int, e.g. a pace of 275 shows as 04'35''.
                    tv_sport_speed.setText(String.format(Locale.ENGLISH, "%1$02d'%2$02d''", min, (int) (pace % 60)));

                    if (!StringUtils.isEmpty(gpsData.getArrTotalSpeed())) {
                        String[] arrTotalSpeed = gpsData.getArrTotalSpeed().split("&");
                        if (arrTotalSpeed != null && arrTotalSpeed.length > 0 && !"0".equals(arrTotalSpeed[arrTotalSpeed.length - 1])) {
                            tv_sport_speed.setText(arrTotalSpeed[arrTotalSpeed.length - 1]);
                        }
                    }
                } else {
                    // Other watch types prefer the stored current speed string, using the same
                    // parsing, unit conversion and text sizing as watch type 3.
                    String mCurrentSpeed = gpsData.getmCurrentSpeed();
                    if (!StringUtils.isEmpty(mCurrentSpeed)) {
                        int currentSpeed = (int) Utils.parsePaceString(mCurrentSpeed);
                        if (!"YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))) {
                            currentSpeed = Utils.getUnit_pace(currentSpeed);
                        }
                        int minSpeed = currentSpeed / 60;
                        int secSpeed = currentSpeed % 60;
                        if (minSpeed > 1000) {
                            tv_sport_speed.setTextSize(10);
                        } else {
                            tv_sport_speed.setTextSize(12);
                        }
                        // Sport type 18 shows the record's step value with its own icon instead of
                        // a pace, which is why the icon is set in both branches.
                        if (sportType == 18) {
                            iv_sport_speed.setImageResource(R.drawable.swim_th);
                            tv_sport_speed.setText(gpsData.getStep() + "");
                        } else {
                            iv_sport_speed.setImageResource(R.drawable.peisu);
                            tv_sport_speed.setText(String.format(Locale.ENGLISH, "%1$02d'%2$02d''", minSpeed, secSpeed));
                        }
                    } else {
                        // Without a stored speed, Utils.getPace returns whole minutes in the first
                        // entry and the fractional digits in the second, which become seconds
                        // below.
                        String[] paces = Utils.getPace(gpsData.getDuration(), String.valueOf(gpsData.getDistance()));
                        String pace1 = paces[0];
                        // The fractional digits are read as a decimal fraction of a minute, e.g.
                        // "5" gives 0.5 * 60 = 30 seconds.
                        double pace2 = Double.valueOf("0." + paces[1]) * 60;
                        pace2 = Utils.decimalTo2(pace2, 2);
                        // Seconds are rounded to two decimals and then truncated by the int cast,
                        // so 29.99 shows as 29.
                        tv_sport_speed.setText(String.format(Locale.ENGLISH, "%1$02d'%2$02d''", Integer.valueOf(pace1), (int) pace2));
                    }
                }
            }

        }
    }

    /**
     * Callback for child cards; both methods receive the card view, the adapter position at event
     * time and the record bound to that card.
     */
    public interface OnChildClickListener {
        /**
         * Called on a plain tap of a child card when a listener is set.
         */
        void onItemClick(View v, int position, GpsPointDetailData gpsData);

        /**
         * Called on a long press of a child card; the adapter consumes the event whether or not a
         * listener is set.
         */
        void onItemLongClick(View v, int position, GpsPointDetailData gpsData);
    }
}
